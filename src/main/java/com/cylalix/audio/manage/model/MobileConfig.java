/*
 * Holds one parameter set as plain data. Public String fields carry the tuning values as text.
 * Private fields with accessors carry the baud rate, the default flag and three class names.
 * Setters only assign, with no check or conversion, so null and malformed text are stored as given
 * and any parsing falls to the code that reads the values.
 */
package com.cylalix.audio.manage.model;

import java.io.Serializable;

/**
 * One phone/reader parameter set as the manager keeps it: the 17 tuning strings under the names the
 * config-side MobileConfig classes declare (BeanUtil copies them by name), and the classes of the
 * driver chain that applies them. Cached serialized under "mobileConfigs".
 */
public class MobileConfig implements Serializable {
    /**
     * Fixed at 1L so instances written to the cache still deserialize after compatible field
     * changes; changing it makes previously cached instances fail to load.
     */
    private static final long serialVersionUID = 1L;

    public String deviceType;
    public String factory;
    public String model;
    /**
     * Every tuning value is a String, so a numeric setting stays as the text it was copied with
     * and readers convert it themselves.
     */
    public String MinAmplitude;
    public String PCMBuffer;
    public String SampleRate;
    public String ResponseDelayFir;
    public String Timeout;
    public String PlayDelay;
    public String InitTrackArgs;
    /**
     * The leading underscore is part of the name, and set_support_3675_only keeps it, so copying
     * by name matches exactly this spelling.
     */
    public String _support_3675_only;
    public String MaxAmplitude;
    public String ResponseDelay;
    public String ResponsePreLength;
    public String PreLength;
    public String EndLength;
    public String immediate;

    /**
     * Unlike the tuning strings these are private and reached only through their accessors;
     * baudrate starts at 0 and defaultSDK at false until set.
     */
    private int baudrate;
    private boolean defaultSDK;
    /**
     * The three class settings are held as names in String form rather than as Class objects, so
     * they serialize as text with the rest of the object.
     */
    private String targetClass;
    private String configClass;
    private String mobileConfigClass;

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setFactory(String factory) {
        this.factory = factory;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getMinAmplitude() {
        return MinAmplitude;
    }

    public void setMinAmplitude(String MinAmplitude) {
        this.MinAmplitude = MinAmplitude;
    }

    public void setPCMBuffer(String PCMBuffer) {
        this.PCMBuffer = PCMBuffer;
    }

    public String getSampleRate() {
        return SampleRate;
    }

    public void setSampleRate(String SampleRate) {
        this.SampleRate = SampleRate;
    }

    public void setResponseDelayFir(String ResponseDelayFir) {
        this.ResponseDelayFir = ResponseDelayFir;
    }

    public void setTimeout(String Timeout) {
        this.Timeout = Timeout;
    }

    public String getPlayDelay() {
        return PlayDelay;
    }

    public void setPlayDelay(String PlayDelay) {
        this.PlayDelay = PlayDelay;
    }

    public void setInitTrackArgs(String InitTrackArgs) {
        this.InitTrackArgs = InitTrackArgs;
    }

    public void set_support_3675_only(String _support_3675_only) {
        this._support_3675_only = _support_3675_only;
    }

    public String getMaxAmplitude() {
        return MaxAmplitude;
    }

    public void setMaxAmplitude(String MaxAmplitude) {
        this.MaxAmplitude = MaxAmplitude;
    }

    public void setResponseDelay(String ResponseDelay) {
        this.ResponseDelay = ResponseDelay;
    }

    public void setResponsePreLength(String ResponsePreLength) {
        this.ResponsePreLength = ResponsePreLength;
    }

    public String getPreLength() {
        return PreLength;
    }

    public void setPreLength(String PreLength) {
        this.PreLength = PreLength;
    }

    public void setEndLength(String EndLength) {
        this.EndLength = EndLength;
    }

    public void setImmediate(String immediate) {
        this.immediate = immediate;
    }

    public int getBaudrate() {
        return baudrate;
    }

    public void setBaudrate(int baudrate) {
        this.baudrate = baudrate;
    }

    public boolean isDefaultSDK() {
        return defaultSDK;
    }

    public void setDefaultSDK(boolean defaultSDK) {
        this.defaultSDK = defaultSDK;
    }

    public String getTargetClass() {
        return targetClass;
    }

    public void setTargetClass(String targetClass) {
        this.targetClass = targetClass;
    }

    public String getConfigClass() {
        return configClass;
    }

    public void setConfigClass(String configClass) {
        this.configClass = configClass;
    }

    public String getMobileConfigClass() {
        return mobileConfigClass;
    }

    public void setMobileConfigClass(String mobileConfigClass) {
        this.mobileConfigClass = mobileConfigClass;
    }
}

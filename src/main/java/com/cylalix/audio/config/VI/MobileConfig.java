/*
 * Holds one mobile entry's settings as the raw text of its child elements; DovilaConfig converts
 * them with Integer.valueOf and skips any equal to n. Fields stay null for elements the entry
 * lacks, and only getPreLength ever changes a stored value.
 */
package com.cylalix.audio.config.VI;

public class MobileConfig {
	private String deviceType;
	private String factory;
	private String model;
	private String MinAmplitude;
	private String PCMBuffer;
	private String SampleRate;
	private String ResponseDelayFir;
	private String Timeout;
	private String PlayDelay;
	private String InitTrackArgs;
	/**
	 * DovilaConfig.autoDetect treats s, in any case, as permission to fall back to level 3675.
	 */
	private String _support_3675_only;
	private String MaxAmplitude;
	private String ResponseDelay;
	private String ResponsePreLength;
	private String PreLength;
	private String EndLength;
	/**
	 * Text of an immediate element; loadConfigFromString applies the config at once only when it
	 * is exactly true.
	 */
	private String immediate;

	public String getDeviceType() {
		return this.deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getFactory() {
		return this.factory;
	}

	public void setFactory(String factory) {
		this.factory = factory;
	}

	public String getModel() {
		return this.model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getMinAmplitude() {
		return this.MinAmplitude;
	}

	public void setMinAmplitude(String minAmplitude) {
		this.MinAmplitude = minAmplitude;
	}

	public String getPCMBuffer() {
		return this.PCMBuffer;
	}

	public void setPCMBuffer(String pCMBuffer) {
		this.PCMBuffer = pCMBuffer;
	}

	public String getSampleRate() {
		return this.SampleRate;
	}

	public void setSampleRate(String sampleRate) {
		this.SampleRate = sampleRate;
	}

	public String getResponseDelayFir() {
		return this.ResponseDelayFir;
	}

	public void setResponseDelayFir(String responseDelayFir) {
		this.ResponseDelayFir = responseDelayFir;
	}

	public String getTimeout() {
		return this.Timeout;
	}

	public void setTimeout(String timeout) {
		this.Timeout = timeout;
	}

	public String getPlayDelay() {
		return this.PlayDelay;
	}

	public void setPlayDelay(String playDelay) {
		this.PlayDelay = playDelay;
	}

	public String getInitTrackArgs() {
		return this.InitTrackArgs;
	}

	public void setInitTrackArgs(String initTrackArgs) {
		this.InitTrackArgs = initTrackArgs;
	}

	public String get_support_3675_only() {
		return this._support_3675_only;
	}

	public void set_support_3675_only(String _support_3675_only) {
		this._support_3675_only = _support_3675_only;
	}

	public String getMaxAmplitude() {
		return this.MaxAmplitude;
	}

	public void setMaxAmplitude(String maxAmplitude) {
		this.MaxAmplitude = maxAmplitude;
	}

	public String getResponseDelay() {
		return this.ResponseDelay;
	}

	public void setResponseDelay(String responseDelay) {
		this.ResponseDelay = responseDelay;
	}

	public String getResponsePreLength() {
		return this.ResponsePreLength;
	}

	public void setResponsePreLength(String responsePreLength) {
		this.ResponsePreLength = responsePreLength;
	}

	// numeric values below 10 are raised to 10
	public String getPreLength() {
		// The clamp is written back to the field, so the raised value persists. Null or
		// non-numeric text such as n throws inside valueOf and is returned unchanged; 4 and -3
		// both become 10, while 12 stays 12.
		try {
			Integer parsed = Integer.valueOf(this.PreLength);
			if (parsed.intValue() < 10)
				PreLength = "10";
		} catch (Exception e) {
		}
		return this.PreLength;
	}

	public void setPreLength(String preLength) {
		this.PreLength = preLength;
	}

	public String getEndLength() {
		return this.EndLength;
	}

	public void setEndLength(String endLength) {
		this.EndLength = endLength;
	}

	public String getImmediate() {
		return this.immediate;
	}

	public void setImmediate(String immediate) {
		this.immediate = immediate;
	}
}

/*
 * Holds one device entry's settings as raw text from the XML, filled by MobileConfigHandler and
 * read by DovilaConfig, where the string "n" means the setting is skipped. Values are not parsed
 * here, except that getPreLength raises small numbers to 10.
 */
package com.cylalix.audio.config.D;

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
	 * Read by detectAndConfig, which lowercases it and compares it with "s" to allow the 3675
	 * fallback.
	 */
	private String _support_3675_only;

	private String MaxAmplitude;


	/**
	 * Unlike the other settings, this and ResponsePreLength are sent as commands in doConfig's
	 * final loop and never by applyConfigBasic.
	 */
	private String ResponseDelay;

	private String ResponsePreLength;

	private String PreLength;



	private String EndLength;
	
	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	/**
	 * Compared with the exact, case-sensitive string "true" by loadConfigFromXml to decide whether
	 * to apply the entry at once.
	 */
	private String immediate;

	public String getFactory() {
		return factory;
	}

	public void setFactory(String factory) {
		this.factory = factory;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getMinAmplitude() {
		return MinAmplitude;
	}

	public void setMinAmplitude(String minAmplitude) {
		MinAmplitude = minAmplitude;
	}

	public String getPCMBuffer() {
		return PCMBuffer;
	}

	public void setPCMBuffer(String pCMBuffer) {
		PCMBuffer = pCMBuffer;
	}

	public String getSampleRate() {
		return SampleRate;
	}

	public void setSampleRate(String sampleRate) {
		SampleRate = sampleRate;
	}

	public String getResponseDelayFir() {
		return ResponseDelayFir;
	}

	public void setResponseDelayFir(String responseDelayFir) {
		ResponseDelayFir = responseDelayFir;
	}

	public String getTimeout() {
		return Timeout;
	}

	public void setTimeout(String timeout) {
		Timeout = timeout;
	}

	public String getPlayDelay() {
		return PlayDelay;
	}

	public void setPlayDelay(String playDelay) {
		PlayDelay = playDelay;
	}

	public String getInitTrackArgs() {
		return InitTrackArgs;
	}

	public void setInitTrackArgs(String initTrackArgs) {
		InitTrackArgs = initTrackArgs;
	}

	public String get_support_3675_only() {
		return _support_3675_only;
	}

	public void set_support_3675_only(String _support_3675_only) {
		this._support_3675_only = _support_3675_only;
	}

	public String getMaxAmplitude() {
		return MaxAmplitude;
	}

	public void setMaxAmplitude(String maxAmplitude) {
		MaxAmplitude = maxAmplitude;
	}

	public String getResponseDelay() {
		return ResponseDelay;
	}

	public void setResponseDelay(String responseDelay) {
		ResponseDelay = responseDelay;
	}

	public String getResponsePreLength() {
		return ResponsePreLength;
	}

	public void setResponsePreLength(String responsePreLength) {
		ResponsePreLength = responsePreLength;
	}

	/**
	 * Rewrites the stored value to "10" when it parses below 10, so "5" and "-3" both come back as
	 * "10"; "n", null or other non-numeric text fails to parse and is returned unchanged.
	 */
	public String getPreLength() {
        try {
            int temp = Integer.valueOf(PreLength);
            if (temp < 10) {
                PreLength = "10";
            }
        } catch (Exception ex) {

        }
		return PreLength;
	}

	public void setPreLength(String preLength) {
		PreLength = preLength;
	}

	public String getEndLength() {
		return EndLength;
	}

	public void setEndLength(String endLength) {
		EndLength = endLength;
	}

	public String getImmediate() {
		return immediate;
	}

	public void setImmediate(String immediate) {
		this.immediate = immediate;
	}
}

/*
 * Holds one device's audio settings, each kept as the raw text read from XML, so that "n" can mark
 * a setting to skip. The setters store what they are given without checks, and the configuration
 * code parses numeric values itself. getPreLength is the only accessor that interprets or changes
 * its value.
 */
package com.cylalix.audio.config.V;

public class MobileConfig {
	
	/**
	 * Like the settings below, this may hold "n". DovilaConfig parses it with Integer.valueOf only
	 * when it is not "n".
	 */
	private String MinAmplitude;
	
	private String PCMBuffer;
	
	/**
	 * autoConfigAny also passes this to initSDK as the baud rate, with "n" standing for 44100.
	 */
	private String SampleRate;
	
	private String ResponseDelayFir;
	
	private String Timeout;
	
	private String PlayDelay;
	
	private String InitTrackArgs;
	
	/**
	 * autoConfigAny compares this case-insensitively with "s" to decide whether mode 3675 may be
	 * tried.
	 */
	private String _support_3675_only;
	
	private String MaxAmplitude;
	
	private String ResponseDelay;
	
	private String ResponsePreLength;
	
	private String PreLength;
	
	private String EndLength;
	
	/**
	 * 设备类型
	 */
	private String deviceType;
	
	private String factory;
	
	private String model;
	
	/**
	 * 是否立即生效的标志位
	 */
	private String immediate;

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	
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
	
	public String getPreLength() {
		try
		{
			// A numeric value under 10, negatives included, is overwritten with "10" in the field
			// itself, so "3" reads back as "10" from then on. "n", other text and null fail to
			// parse, the exception is swallowed, and the value is returned unchanged.
			int iPreLength = Integer.valueOf(PreLength).intValue();
			if(iPreLength < 10)
			{
				PreLength = "10";
			}
		}
		catch(Exception e)
		{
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

	/**
	 * applyConfigXml runs autoConfig only when this is exactly "true".
	 */
	public String getImmediate() {
		return immediate;
	}

	public void setImmediate(String immediate) {
		this.immediate = immediate;
	}
	
	
}

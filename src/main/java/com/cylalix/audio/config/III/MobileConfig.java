/*
 * Holds one device entry from a configuration table as plain strings. MobileConfigHandler fills it
 * field by field, and DovilaConfig reads it, passing each value through Integer.valueOf. Every
 * field stays null until set, and DovilaConfig treats the string "n" as nothing to apply. Only
 * getPreLength does more than return its field.
 */
package com.cylalix.audio.config.III;

public class MobileConfig {
	private String factory;
	private String model;
	private String MinAmplitude;
	private String PCMBuffer;
	private String SampleRate;
	private String ResponseDelay;
	private String Timeout;
	private String PlayDelay;
	private String InitTrackArgs;
	/**
	 * Lower-cased and compared with "s" during auto-detection to decide whether a 3675 attempt may
	 * follow a failed 14700 one.
	 */
	private String _support_3675_only;
	private String MaxAmplitude;
	private String deviceType;
	
	/**
	 * Sent as a response-delay command during the main setup, separately from ResponseDelay, which
	 * is sent later in a repeated loop.
	 */
	private String ResponseDelayFir;
	private String ResponsePreLength;
	private String PreLength;
	private String EndLength;
	
	/**
	 * Only the exact string "true" makes a config loaded from a string get applied at once. The
	 * handler sets it from an immediate element that may sit outside the mobile element.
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
	public void setResponseDelayFir(String responseDelay) {
		ResponseDelayFir = responseDelay;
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
	public void set_support_3675_only(String supportPrintOnly) {
		_support_3675_only = supportPrintOnly;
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
		// 防止preLength太小
		try{
			// The clamp writes back into the field, so a stored "4" is returned as "10" on this
			// call and every later one. For "n", other non-numeric text or null, valueOf throws,
			// the exception is swallowed, and the value comes back unchanged.
			int preLength = Integer.valueOf(PreLength);
			if(preLength < 10) {
				PreLength = "10";
			}
		}catch(Exception e) {
			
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

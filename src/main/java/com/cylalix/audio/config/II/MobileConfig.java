/*
 * Holds one device entry's settings as raw strings. MobileConfigHandler fills it from the XML,
 * with model taken from the mobile element's attribute. DovilaConfig reads it, treats n as "skip
 * this item" and parses other values with Integer.valueOf. Values are stored as found, untrimmed,
 * and only getPreLength does more than return its field.
 */
package com.cylalix.audio.config.II;

public class MobileConfig {
	private String deviceType;//产品型号
	private String factory;
	private String model;
	private String	MinAmplitude;//最小有效振幅
	private String	PCMBuffer;//录音缓存大小
	private String	SampleRate;//采样率
	private String	ResponseDelayFir;//先于其他参数设置的响应延时
	private String	Timeout;//超时时间
	private String	PlayDelay;//播放延迟
	private String	InitTrackArgs;//AudioTrack缓存参数
	/**
	 * Compared case-insensitively against s, and only on the 14700 entry, by detectAndConfigure.
	 */
	private String	_support_3675_only;//为s时允许按3675检测
	private String	MaxAmplitude;//最大振幅
	private String	ResponseDelay;//响应延时
	private String	ResponsePreLength;//响应前导码长度
	private String	PreLength;//前导码长度，小于10时按10处理
	private String	EndLength;//尾部长度
	/**
	 * Compared case-sensitively against true by loadConfigFromXml. The handler sets it outside its
	 * per-field chain.
	 */
	private String	immediate;//为true时加载后立即进行配置
	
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
		this.MinAmplitude = minAmplitude;
	}
	public String getPCMBuffer() {
		return PCMBuffer;
	}
	public void setPCMBuffer(String pCMBuffer) {
		this.PCMBuffer = pCMBuffer;
	}
	public String getSampleRate() {
		return SampleRate;
	}
	public void setSampleRate(String sampleRate) {
		this.SampleRate = sampleRate;
	}
	public String getResponseDelayFir() {
		return ResponseDelayFir;
	}
	public void setResponseDelayFir(String responseDelayFir) {
		this.ResponseDelayFir = responseDelayFir;
	}
	public String getTimeout() {
		return Timeout;
	}
	public void setTimeout(String timeout) {
		this.Timeout = timeout;
	}
	public String getPlayDelay() {
		return PlayDelay;
	}
	public void setPlayDelay(String playDelay) {
		this.PlayDelay = playDelay;
	}
	public String getInitTrackArgs() {
		return InitTrackArgs;
	}
	public void setInitTrackArgs(String initTrackArgs) {
		this.InitTrackArgs = initTrackArgs;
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
		this.MaxAmplitude = maxAmplitude;
	}
	public String getResponseDelay() {
		return ResponseDelay;
	}
	public void setResponseDelay(String responseDelay) {
		this.ResponseDelay = responseDelay;
	}
	public String getResponsePreLength() {
		return ResponsePreLength;
	}
	public void setResponsePreLength(String responsePreLength) {
		this.ResponsePreLength = responsePreLength;
	}
	
	public String getPreLength() {
		// A value that parses below 10 is rewritten in the field itself, so "5" becomes "10" for
		// this and every later call. Values such as n, null or other non-integers fail to parse
		// and are returned unchanged.
		try {
			if(Integer.valueOf(PreLength)<10){
				PreLength = "10";
				return PreLength;
			}
		} catch (Exception e) {
		}
		return PreLength;
	}
	public void setPreLength(String preLength) {
		this.PreLength = preLength;
	}
	public String getEndLength() {
		return EndLength;
	}
	public void setEndLength(String endLength) {
		this.EndLength = endLength;
	}
	public String getImmediate() {
		return immediate;
	}
	public void setImmediate(String immediate) {
		this.immediate = immediate;
	}

}

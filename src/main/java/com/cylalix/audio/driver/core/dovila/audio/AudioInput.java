package com.cylalix.audio.driver.core.dovila.audio;

/**
 * 封装AudioRecord<br/>
 */
public interface AudioInput {
	/** 准备AudioRecord（打开录音设备） */
	public boolean prepare();

	/** 关闭并释放录音设备 */
	public boolean release();

	/** 读取一段录音数据 */
	public int read(short[] buffer, int offsetInShorts, int sizeInShorts);

	/** 获取录音状态 */
	public int getRecordingState();

	/** 开始录音 */
	public void startRecording();
}

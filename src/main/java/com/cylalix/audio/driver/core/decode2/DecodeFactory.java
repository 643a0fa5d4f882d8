package com.cylalix.audio.driver.core.decode2;

import com.cylalix.audio.driver.core.util3.Log2;

import java.util.LinkedList;

/**
 * 解码线程工厂
 *
 */
class DecodeFactory {

	private static final String TAG = "DecodeFactory";

	/**
	 * 解码器工厂
	 * 
	 * @param sampleRate
	 *            : 采样率
	 * @param baudrate
	 *            : 波特率
	 * @param queue
	 *            : 输入队列
	 * @param manager
	 *            : 数据通道管理
	 * @return 解码线程，不支持的组合返回null
	 */
	public static FrameDecodeThread create(int sampleRate, int baudrate,
			LinkedList<short[]> queue, DecodeManager manager) {
		// baudrate is a type code, not bps: 0 means 3675 and 3 means 14700. The integer
		// samples-per-bit ratio picks the decoder.
		int sl = 0;
		switch (baudrate) {
		case 0:// 3675bps
			sl = sampleRate / 3675;
			break;
		case 3:// 14700bps
			sl = sampleRate / 14700;
			break;
		default:
			return null;
		}
		// Examples: 44100/14700 = 3, 22050/3675 = 6 and 44100/3675 = 12. 22050/14700 = 1 falls to
		// default and gives null.
		switch (sl) {
		case 3:// 11025's、44100's
			Log2.debug(TAG, "create D14700 thread!");
			return new Decode14700(queue, manager);
		case 6:// 22050's
			Log2.debug(TAG, "create D22050 thread!");
			return new Decode22050(queue, manager);
		case 12:// 44100's
			Log2.debug(TAG, "create D3675 thread!");
			return new Decode3675(queue, manager);
		default:
			return null;
		}
	}
}

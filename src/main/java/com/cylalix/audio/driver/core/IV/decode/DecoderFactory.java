/*
 * Picks a decoder subclass from the baud code and the sample rate, and returns null for any pair
 * it does not support.
 */
package com.cylalix.audio.driver.core.IV.decode;

import com.cylalix.audio.driver.core.IV.util.Log2;

import java.util.LinkedList;

class DecoderFactory {
	private static final String TAG = "DecodeFactory";

	/**
	 * The ratio decides. Code 0 divides by 3675, so 44100 gives 12, 22050 gives 6 and 11025 gives
	 * 3. Code 3 divides by 14700, so only 44100 (ratio 3) is accepted. Integer division makes e.g.
	 * 48000 / 3675 = 13, which returns null.
	 */
	public static SyncFindThread createDecoder(final int sampleRate, final int baudRate, final LinkedList queue,
			final DecodeManager dm) {
		int baudIndex = 0;
		switch (baudRate) {
		case 0:
			baudIndex = sampleRate / 3675;
			break;
		case 3:
			baudIndex = sampleRate / 14700;
			break;
		default:
			return null;
		}
		SyncFindThread decoder = null;
		switch (baudIndex) {
		case 12:
			Log2.info(TAG, "create D3675 thread!");
			decoder = new Decoder3675(queue, dm);
			break;
		case 6:
			Log2.info(TAG, "create D22050 thread!");
			decoder = new Decoder22050(queue, dm);
			break;
		case 3:
			Log2.info(TAG, "create D14700 thread!");
			decoder = new Decoder14700(queue, dm);
			break;
		default:
			return null;
		}
		return decoder;
	}
}

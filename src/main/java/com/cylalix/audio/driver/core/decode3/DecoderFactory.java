/*
 * Picks the decoder from the sample rate: mode 0 divides it by 3675 and mode 3 by 14700, and a
 * quotient of 3, 6 or 12 selects one. For example, 44100 gives 12 in mode 0 and 3 in mode 3;
 * anything else returns null.
 */
package com.cylalix.audio.driver.core.decode3;

import com.cylalix.audio.driver.core.common.Log2;

import java.util.LinkedList;

class DecoderFactory {

	private static final String TAG = "DecodeFactory";

	public static FrameDecodeThread createDecoder(int simple, int mode,
			LinkedList queue, DecodeManager mgr) {

		int teeth = -1;

		switch (mode) {
		case 0:
			teeth = simple / 3675;
			break;
		case 3:
			teeth = simple / 14700;
			break;
		}

		switch (teeth) {
		case 3:
			Log2.info(TAG, "create D14700 thread!");
			return new Decoder14700(queue, mgr);

		case 6:
			Log2.info(TAG, "create D22050 thread!");
			return new Decoder22050(queue, mgr);

		case 12:
			Log2.info(TAG, "create D3675 thread!");
			return new Decoder3675(queue, mgr);

		default:
			return null;
		}

	}

}

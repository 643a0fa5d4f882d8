package com.cylalix.audio.driver.core.adjust;

import java.util.LinkedList;

/**
 * Picks the decoder for the samples per half-bit slot: rate / 3675 for code 0, rate / 14700 for
 * code 3. Any other combination has no decoder and gives null.
 */
public class FindThreadFactory {

	public static FindThread create(int sampleRate, int codecType, LinkedList queue, DecodeManager dm) {
		int ratio = -1;
		if (codecType == 0) {
			ratio = sampleRate / 3675;
		} else if (codecType == 3) {
			ratio = sampleRate / 14700;
		}
		switch (ratio) {
		case 12:
			return new LongAdjuster(queue, dm);
		case 6:
			return new MediumAdjuster(queue, dm);
		case 3:
			return new ShortAdjuster(queue, dm);
		default:
			return null;
		}
	}
}

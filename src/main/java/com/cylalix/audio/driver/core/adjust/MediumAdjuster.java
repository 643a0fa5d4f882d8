/*
 * Maps a segment's span (end - start) to zero to three signed bits, using mid-sized bands and a
 * bitLength of 6.
 */
package com.cylalix.audio.driver.core.adjust;

import java.util.LinkedList;

import com.cylalix.audio.driver.core.util.AudioFrame;

public class MediumAdjuster extends FindThread {
	public MediumAdjuster(final LinkedList sf, final DecodeManager dm) {
		super(sf, dm);
		bitLength = 6;
	}

	@Override
	protected int validateSegment(final AudioFrame af) {
		final int segment_len = af.end - af.start;
		// Spans under 4 push a 0 and return 0 without touching af.bitCount.
		if (segment_len < 4) {
			pushBit(0);
			return 0;
		}
		if (segment_len <= 8) {
			pushBit(af.positive ? 1 : -1);
			af.bitCount = 1;
			return 1;
		}
		if (segment_len <= 15) {
			pushBit(af.positive ? 1 : -1);
			pushBit(af.positive ? 1 : -1);
			af.bitCount = 2;
			return 2;
		}
		// For example, a span of 18 is over 15 but not over 20, so it pushes three bits of the
		// segment's sign.
		if (segment_len <= 20) {
			pushBit(af.positive ? 1 : -1);
			pushBit(af.positive ? 1 : -1);
			pushBit(af.positive ? 1 : -1);
			af.bitCount = 3;
			return 3;
		}
		pushBit(0);
		af.bitCount = 0;
		return 0;
	}

}

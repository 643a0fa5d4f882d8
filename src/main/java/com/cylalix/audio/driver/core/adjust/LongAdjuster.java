/*
 * Turns the sample span of one audio segment (end - start) into zero to three signed bits, using
 * the widest length bands of the three adjusters. It logs the span with the current bitCount and
 * bitStart before choosing a band.
 */
package com.cylalix.audio.driver.core.adjust;

import java.util.LinkedList;

import com.cylalix.audio.driver.core.util.AudioFrame;
import com.cylalix.audio.driver.core.util.LogBuffer;

public class LongAdjuster extends FindThread {
	public LongAdjuster(final LinkedList sf, final DecodeManager dm) {
		super(sf, dm);
		bitLength = 12;
	}

	@Override
	protected int validateSegment(final AudioFrame af) {
		final int segment_len = af.end - af.start;
		LogBuffer.append(segment_len + "/" + bitCount + "/" + bitStart);

		// Each band pushes one bit per unit, +1 for a positive segment and -1 otherwise. For
		// example, a span of 25 is past 16, so it lands in the 28 band and pushes two bits.
		if (segment_len <= 16) {
			pushBit(af.positive ? 1 : -1);
			af.bitCount = 1;
			return 1;
		}
		if (segment_len < 16) {
			pushBit(0);
			af.bitCount = 0;
			return 0;
		}
		if (segment_len <= 28) {
			pushBit(af.positive ? 1 : -1);
			pushBit(af.positive ? 1 : -1);
			af.bitCount = 2;
			return 2;
		}
		if (segment_len <= 40) {
			pushBit(af.positive ? 1 : -1);
			pushBit(af.positive ? 1 : -1);
			pushBit(af.positive ? 1 : -1);
			af.bitCount = 3;
			return 3;
		}
		// Spans over 40 get a single 0 bit and return 0.
		pushBit(0);
		af.bitCount = 0;
		return 0;
	}
}

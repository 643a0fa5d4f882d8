/*
 * Classifies segments with the narrowest bands and a bitLength of 3, counting the span
 * inclusively. It replaces the segment step so that a frame is accepted only when it yields at
 * least one bit.
 */
package com.cylalix.audio.driver.core.adjust;

import java.util.LinkedList;

import com.cylalix.audio.driver.core.util.AudioFrame;
import com.cylalix.audio.driver.core.util.LogBuffer;
import com.cylalix.audio.driver.core.util.Profiler;

public class ShortAdjuster extends FindThread {
	public ShortAdjuster(final LinkedList sf, final DecodeManager dm) {
		super(sf, dm);
		bitLength = 3;
	}

	@Override
	protected int validateSegment(AudioFrame af) {
		// The +1 counts both endpoints. For example, start 10 and end 13 give 4, which falls in
		// the one-bit band.
		int segment_len = af.end - af.start + 1;
		LogBuffer.append(segment_len + "/" + bitCount + "/" + bitStart);

		if (segment_len <= 4) {
			pushBit(af.positive ? 1 : -1);
			af.bitCount = 1; // segment adjust to 1.
			return 1;
		} else if (segment_len <= 7) {
			pushBit(af.positive ? 1 : -1);
			pushBit(af.positive ? 1 : -1);
			af.bitCount = 2; // segment adjust to 2.
			return 2;
		} else if (segment_len <= 11) {
			pushBit(af.positive ? 1 : -1);
			pushBit(af.positive ? 1 : -1);
			pushBit(af.positive ? 1 : -1);
			af.bitCount = 3; // segment adjust to 3.
			return 3;
		} else {
			pushBit(0);
			af.bitCount = 0;
			return 0;
		}
	}

	@Override
	protected int processSegment() {
		Profiler.enterSegmentCheck();
		// A missing next segment or a zero-bit result calls setState(0) and returns early. Neither
		// early return reaches Profiler.exitSegmentCheck.
		if (findNextSegment() == -1) {
			setState(0);
			return 0;
		}
		int validateResult = validateSegment(next);
		if (validateResult == 0) {
			setState(0);
			return 0;
		}
		// The two frame objects are swapped rather than copied, so they are reused between calls.
		// frameStart takes the end of the frame that was current before the swap.
		next.valid = true;
		final AudioFrame t = current;
		current = next;
		next = t;
		frameStart = next.end;
		Profiler.exitSegmentCheck();
		return 0;
	}
}

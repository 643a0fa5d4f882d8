/*
 * Decodes pulse frames at three samples per half bit. decodeFrameBits maps each pulse's length to
 * one, two or three bits of its polarity. advanceFrame finds the next peak, decodes it and swaps
 * curFrame with nextFrame, so that the next search starts where this pulse ended.
 */
package com.cylalix.audio.driver.core.decode3;

import com.cylalix.audio.driver.core.common.PulseFrame;
import com.cylalix.audio.driver.core.common.RecentLog;
import com.cylalix.audio.driver.core.common.TimeProfiler;

import java.util.LinkedList;

public class Decoder14700 extends FrameDecodeThread {


	public Decoder14700(LinkedList queue, DecodeManager mgr) {

		super(queue, mgr);

		halfBitSpan = 3;
	}


	@Override
	protected int decodeFrameBits(PulseFrame frame) {

		int from = frame.pulseStart;
		int to = frame.pulseEnd;
		// The span counts both ends: start 10 and end 15 give 6, which falls in the two-bit band;
		// a span over 11 is pushed as 0 and rejected.
		int span = to - from + 1;

		RecentLog.add(span + "/" + bitCount + "/" + bitStart);

		if (span <= 4) {

			pushBit(frame.polarity ? 1 : -1);
			frame.type = 1;

			return 1;
		}


		if (span <= 7) {
			pushBit(frame.polarity ? 1 : -1);
			pushBit(frame.polarity ? 1 : -1);

			frame.type = 2;

			return 2;
		}

		if (span <= 11) {
			pushBit(frame.polarity ? 1 : -1);
			pushBit(frame.polarity ? 1 : -1);
			pushBit(frame.polarity ? 1 : -1);

			frame.type = 3;

			return 3;
		}

		pushBit(0);
		frame.type = 0;
		return 0;

	}


	@Override
	protected int advanceFrame() {

		TimeProfiler.markAnalyseStart();

		if (findPeekIndex() == -1) {

			setState(0);

			return 0;
		}

		if (decodeFrameBits(nextFrame) == 0) {

			setState(0);

			return 0;
		}

		nextFrame.valid = true;


		PulseFrame tmpFrame = curFrame;
		curFrame = nextFrame;
		nextFrame = tmpFrame;

		//下一针的开始点设置为这针的结束点
		readPos = nextFrame.pulseEnd;

		TimeProfiler.markAnalyseEnd();

		return 0;
	}
}

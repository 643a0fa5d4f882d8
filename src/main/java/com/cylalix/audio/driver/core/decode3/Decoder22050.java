/*
 * Decodes pulses at six samples per half bit using end minus start: a span under 4 counts as
 * noise, 4 to 8 gives one bit, 9 to 15 two bits and 16 to 20 three bits, while anything longer
 * pushes 0.
 */
package com.cylalix.audio.driver.core.decode3;

import com.cylalix.audio.driver.core.common.PulseFrame;

import java.util.LinkedList;

public class Decoder22050 extends FrameDecodeThread {

	public Decoder22050(LinkedList queue, DecodeManager mgr) {

		super(queue, mgr);

		halfBitSpan = 6;
	}


	@Override
	protected int decodeFrameBits(PulseFrame frame) {

		int from = frame.pulseStart;
		int to = frame.pulseEnd;
		int span = to - from;


		if (span < 4) {
			pushBit(0);

			return 0;
		}


		if (span <= 8) {
			pushBit(frame.polarity ? 1 : -1);

			frame.type = 1;

			return 1;
		}


		if (span <= 15) {
			pushBit(frame.polarity ? 1 : -1);
			pushBit(frame.polarity ? 1 : -1);

			frame.type = 2;
			return 2;
		}


		if (span <= 20) {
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

}

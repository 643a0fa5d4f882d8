/*
 * Maps the sample length of one signal run to pushed bits for a symbol length of 6: 4 to 8 samples
 * give one bit, 9 to 15 two and 16 to 20 three, each signed by the run's polarity.
 */
package com.cylalix.audio.driver.core.decode2;

import com.cylalix.audio.driver.core.util3.BitWindow;

import java.util.LinkedList;

public class Decode22050 extends FrameDecodeThread {

	public Decode22050(LinkedList<short[]> inputQueue, DecodeManager manager) {
		super(inputQueue, manager);
		this.symbolLen = 6;
	}

	@Override
	protected int decodeSegment(BitWindow segment) {
		// The length excludes the end sample, so a slice from 10 to 22 is 12 samples and gives two
		// bits.
		int len = segment.sliceEnd - segment.sliceStart;
		// Under 4 samples is noise: a 0 is pushed, but segment.bitCount is left as it was.
		if (len < 4) {
			this.pushBit(0);
			return 0;
		} else if (len <= 8) {
			this.pushBit(segment.polarity ? 1 : -1);
			segment.bitCount = 1;
			return 1;
		} else if (len <= 15) {
			this.pushBit(segment.polarity ? 1 : -1);
			this.pushBit(segment.polarity ? 1 : -1);
			segment.bitCount = 2;
			return 2;
		} else if (len <= 20) {
			this.pushBit(segment.polarity ? 1 : -1);
			this.pushBit(segment.polarity ? 1 : -1);
			this.pushBit(segment.polarity ? 1 : -1);
			segment.bitCount = 3;
			return 3;
		} else {
			this.pushBit(0);
			segment.bitCount = 0;
			return 0;
		}
	}
}

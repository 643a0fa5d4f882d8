/*
 * Maps the sample length of one signal run to pushed bits for a symbol length of 12: up to 16
 * samples give one bit, 17 to 28 two and 29 to 40 three, each signed by the run's polarity.
 */
package com.cylalix.audio.driver.core.decode2;

import com.cylalix.audio.driver.core.util3.BitWindow;
import com.cylalix.audio.driver.core.util3.LogStack;

import java.util.LinkedList;

public class Decode3675 extends FrameDecodeThread {

	public Decode3675(LinkedList<short[]> inputQueue, DecodeManager manager) {
		super(inputQueue, manager);
		this.symbolLen = 12;
	}

	@Override
	protected int decodeSegment(BitWindow segment) {
		// The length excludes the end sample, so a slice from 100 to 130 is 30 samples and falls
		// in the three-bit range.
		int len = segment.sliceEnd - segment.sliceStart;
		LogStack.addEntry(len + "/" + this.bitCount + "/" + this.bitReadIndex);
		if (len <= 16) {
			this.pushBit(segment.polarity ? 1 : -1);
			segment.bitCount = 1;
			return 1;
		} else if (len < 16) {
			this.pushBit(0);
			segment.bitCount = 0;
			return 0;
		} else if (len <= 28) {
			this.pushBit(segment.polarity ? 1 : -1);
			this.pushBit(segment.polarity ? 1 : -1);
			segment.bitCount = 2;
			return 2;
		} else if (len <= 40) {
			this.pushBit(segment.polarity ? 1 : -1);
			this.pushBit(segment.polarity ? 1 : -1);
			this.pushBit(segment.polarity ? 1 : -1);
			segment.bitCount = 3;
			return 3;
		} else {
			// 其他为无效信号
			this.pushBit(0);
			segment.bitCount = 0;
			return 0;
		}
	}
}

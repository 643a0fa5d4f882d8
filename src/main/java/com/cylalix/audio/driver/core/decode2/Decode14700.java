/*
 * Turns the sample length of one same-polarity signal run into up to three bits, each signed by
 * the run's polarity, for a symbol length of 3. advanceSegment finds and decodes the next run,
 * then swaps the two window objects so both are reused. It sets state 0 when no run is found or a
 * run decodes to nothing.
 */
package com.cylalix.audio.driver.core.decode2;

import com.cylalix.audio.driver.core.util3.BitWindow;
import com.cylalix.audio.driver.core.util3.LogStack;
import com.cylalix.audio.driver.core.util3.Timing;

import java.util.LinkedList;

public class Decode14700 extends FrameDecodeThread {

	public Decode14700(LinkedList<short[]> inputQueue, DecodeManager manager) {
		super(inputQueue, manager);
		this.symbolLen = 3;
	}

	@Override
	protected int decodeSegment(BitWindow segment) {
		// Length counts both ends, so a slice from 10 to 14 is 5 samples, which pushes two bits.
		int len = segment.sliceEnd - segment.sliceStart + 1;
		// 记录段长与解码位置
		LogStack.addEntry(len + "/" + this.bitCount + "/" + this.bitReadIndex);
		if (len <= 4) {
			this.pushBit(segment.polarity ? 1 : -1);
			segment.bitCount = 1;
			return 1;
		} else if (len <= 7) {
			this.pushBit(segment.polarity ? 1 : -1);
			this.pushBit(segment.polarity ? 1 : -1);
			segment.bitCount = 2;
			return 2;
		} else if (len <= 11) {
			this.pushBit(segment.polarity ? 1 : -1);
			this.pushBit(segment.polarity ? 1 : -1);
			this.pushBit(segment.polarity ? 1 : -1);
			segment.bitCount = 3;
			return 3;
		} else {
			// Runs over 11 samples push 0 and return 0, which advanceSegment treats as a lost
			// signal.
			this.pushBit(0);
			segment.bitCount = 0;
			return 0;
		}

	}
	
	@Override
	protected int advanceSegment() {
		Timing.markAnalyseStart();
		//查找失败  无信号
		if (this.findNextSegment() == -1) {
			this.setState(0);
			return 0;
		}
		// 解码下一个信号段
		if (this.decodeSegment(nextSegment) == 0) {
			this.setState(0);
			return 0;
		}
		nextSegment.valid = true;
		// 替换相应变量
		BitWindow tmp = currentSegment;
		currentSegment = nextSegment;
		nextSegment = tmp;
		// This is read after the swap, so it takes sliceEnd from the window that was current
		// before this call.
		this.startIndex = this.nextSegment.sliceEnd;
		Timing.markAnalyseEnd();
		return 0;
	}
}

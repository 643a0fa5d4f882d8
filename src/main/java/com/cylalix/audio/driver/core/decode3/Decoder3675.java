/*
 * Decodes pulses at twelve samples per half bit, turning each pulse's length (end minus start)
 * into repeated bits of its polarity.
 */
package com.cylalix.audio.driver.core.decode3;

import com.cylalix.audio.driver.core.common.PulseFrame;
import com.cylalix.audio.driver.core.common.RecentLog;

import java.util.LinkedList;

public class Decoder3675 extends FrameDecodeThread {

	public Decoder3675(LinkedList queue, DecodeManager mgr) {

		super(queue, mgr);

		halfBitSpan = 12;
	}

	@Override
	protected int decodeFrameBits(PulseFrame frame) {

		int from = frame.pulseStart;
		int to = frame.pulseEnd;
		int span = to - from;

		RecentLog.add(span + "/" + bitCount + "/" + bitStart);
		// Example: a span of 20 passes 16 but not 28, so two bits are pushed; a span up to 16
		// gives one bit and up to 40 gives three.
		if (span <= 16) {
			pushBit(frame.polarity ? 1 : -1);
			frame.type = 1;
			return 1;
		}

		//小于1 针,干扰针，跳过
		if (span < 16) {
			pushBit(0);
			frame.type = 0;
			return 0;
		}

		//比2针短，但比1针长,一个bit一针
		if (span <= 28) {
			pushBit(frame.polarity ? 1 : -1);
			pushBit(frame.polarity ? 1 : -1);
			frame.type = 2;
			return 2;
		}

		//比3 针短，但比二针长
		if (span <= 40) {
			pushBit(frame.polarity ? 1 : -1);
			pushBit(frame.polarity ? 1 : -1);
			pushBit(frame.polarity ? 1 : -1);
			frame.type = 3;
			return 3;
		}

		//比三针长,不解码
		pushBit(0);
		frame.type = 0;
		return 0;
	}
}

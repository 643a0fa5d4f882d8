/*
 * Maps a frame's width to zero to three symbols signed by its polarity, with bands around
 * multiples of a searchWidth of 12, and logs each width with the symbol counters.
 */
package com.cylalix.audio.driver.core.thread;

import com.cylalix.audio.driver.core.II.util.FrameState;
import com.cylalix.audio.driver.core.II.util.LogHistory;
import java.util.LinkedList;

/**
 * @brief 44100采样率分析线程
 */
public class Decoder3675 extends FindThread {
	
	public Decoder3675(LinkedList sampleQueue, SampleSink sampleSink) {
		super(sampleQueue, sampleSink);
		searchWidth = 12;
	}
	
	@Override
	protected int decodeFrame(FrameState frame) {
		int ret = -1;
		// Width here is exclusive: 24 falls in 17–28 and pushes two symbols, and 36 pushes three.
		// Any width of 16 or less pushes one symbol, and a width over 40 pushes a 0 symbol and
		// returns 0.
		int frameWidth = frame.endIndex - frame.startIndex;
		
		LogHistory.record(frameWidth + "/" + symbolCount + "/" + symbolStart);
		// 根据帧宽决定写入的码元个数
		if (frameWidth <= 16) {
			pushSymbol(frame.positive?1:-1);
			frame.bitCount = 1;
			ret = 1;
		}
		else if (frameWidth < 16) {
			pushSymbol(0);
			frame.bitCount = 0;
			ret = 0;
		}
		else if (frameWidth <= 28) {
			pushSymbol(frame.positive?1:-1);
			pushSymbol(frame.positive?1:-1);
			frame.bitCount = 2;
			ret = 2;
		}
		else if (frameWidth <= 40) {
			pushSymbol(frame.positive?1:-1);
			pushSymbol(frame.positive?1:-1);
			pushSymbol(frame.positive?1:-1);
			frame.bitCount = 3;
			ret = 3;
		} else {
			pushSymbol(0);
			frame.bitCount = 0;
			ret = 0;
		}
		
		return ret;
	}
}

/*
 * Maps a frame's width to zero to three symbols signed by its polarity, using bands around
 * multiples of a searchWidth of 6.
 */
package com.cylalix.audio.driver.core.thread;

import com.cylalix.audio.driver.core.II.util.FrameState;
import java.util.LinkedList;

/**
 * @brief 22050采样率解码线程
 */
public class Decoder22050 extends FindThread {
	
	public Decoder22050(LinkedList sampleQueue, SampleSink sampleSink) {
		super(sampleQueue, sampleSink);
		searchWidth = 6;
	}
	
	@Override
	protected int decodeFrame(FrameState frame) {
		int ret = -1;
		// Width here is exclusive: start 20 and end 32 give 12, which is in the 9–15 band, so two
		// symbols are pushed. A width under 4 or over 20 pushes one 0 symbol and returns 0, and
		// the under-4 case leaves bitCount as it was.
		int frameWidth = frame.endIndex - frame.startIndex;
		
		if (frameWidth < 4) {	// 帧太短，不能解码
			pushSymbol(0);
			ret = 0;
		}
		else if (frameWidth <= 8) {
			pushSymbol(frame.positive?1:-1);
			frame.bitCount = 1;
			ret = 1;
		}
		else if (frameWidth <= 15) {
			pushSymbol(frame.positive?1:-1);
			pushSymbol(frame.positive?1:-1);
			frame.bitCount = 2;
			ret = 2;
		}
		else if (frameWidth <= 20) {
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

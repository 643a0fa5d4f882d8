/*
 * Turns each located frame into zero to three symbols signed by its polarity, with width bands
 * sized for a searchWidth of 3, and rotates the current/next frame pair.
 */
package com.cylalix.audio.driver.core.thread;

import com.cylalix.audio.driver.core.II.util.FrameState;
import com.cylalix.audio.driver.core.II.util.LogHistory;
import com.cylalix.audio.driver.core.II.util.Profiler;
import java.util.LinkedList;

/**
 * @brief 11025采样率解码线程
 */
public class Decoder14700 extends FindThread {
	
	/**
	 * Returns 0 on every path; no frame, or a frame too wide to decode, sets state 0 and returns
	 * before markAnalyseEnd is reached.
	 */
	@Override
	protected int switchFrame() {
		int ret = 0;
		Profiler.markAnalyseStart();
		
		if (findNextFrame() == -1) {
			setState(0);
			return ret;
		}

		if (decodeFrame(nextFrame) == 0) {
			setState(0);
			return ret;
		}
		
		nextFrame.decoded = true;
		// 交换当前帧与下一帧
		FrameState tmp = curFrame;
		curFrame = nextFrame;
		nextFrame = tmp;
		// After the swap nextFrame holds the old current frame, whose end index becomes
		// frameStart.
		frameStart = nextFrame.endIndex;
		
		Profiler.markAnalyseEnd();
		
		return ret;
	}
	
	public Decoder14700(LinkedList sampleQueue,  SampleSink sampleSink) {
		super(sampleQueue, sampleSink);
		searchWidth = 3;
	}
	
	@Override
	protected int decodeFrame(FrameState frame) {
		int ret = -1;
		// Width here is inclusive: start 10 and end 15 give 6, which is in the 5–7 band, so two
		// symbols are pushed. A width over 11 pushes a 0 symbol and returns 0.
		int frameWidth = frame.endIndex - frame.startIndex + 1;
		
		LogHistory.record(frameWidth + "/" + symbolCount + "/" + symbolStart);
		
		if (frameWidth <= 4) {
			pushSymbol(frame.positive?1:-1);
			frame.bitCount = 1;
			ret = 1;
		} else if (frameWidth <= 7) {
			pushSymbol(frame.positive?1:-1);
			pushSymbol(frame.positive?1:-1);
			frame.bitCount = 2;
			ret = 2;
		} else if (frameWidth <= 11) {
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

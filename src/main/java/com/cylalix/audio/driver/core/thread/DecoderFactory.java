/*
 * Chooses a decoder by dividing the sample rate by a per-mode divisor and matching the integer
 * quotient.
 */
package com.cylalix.audio.driver.core.thread;

import com.cylalix.audio.driver.core.II.util.Logger;
import java.util.LinkedList;

/**
 * @brief 解码线程创建工厂
 */
class DecoderFactory {
	
	private static final String TAG = "DecodeFactory";
	
	/**
	 * 工厂函数, 根据采样率、模式、sampleQueue、sampleSink创建解码线程
	 */
	public static FindThread createDecoder(int sampleRate, 
		int mode, LinkedList sampleQueue, SampleSink sampleSink) {
		
		int frameRate = 0;
		
		switch (mode) {
		case WaveformCodec.MODE_0:
			frameRate = sampleRate / 3675;
			break;
		case WaveformCodec.MODE_3:
			frameRate = sampleRate / 14700;
			break;
		default:
			return null;
		}
		
		{
			// For example, MODE_0 gives 12 at 44100 (Decoder3675), 6 at 22050 and 3 at 11025,
			// while MODE_3 gives 3 at 44100. Any other mode or quotient, such as 48000 / 3675 =
			// 13, returns null.
			switch (frameRate)
			{
			case 12:
				Logger.log(TAG, "create D3675 thread!");
				return new Decoder3675(sampleQueue, sampleSink);
			case 3:
				Logger.log(TAG, "create D14700 thread!");
				return new Decoder14700(sampleQueue, sampleSink);
			case 6:
				Logger.log(TAG, "create D22050 thread!");
				return new Decoder22050(sampleQueue, sampleSink);	
			}
		}
		
		return null;
	}
	
	
}

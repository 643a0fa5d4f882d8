package com.cylalix.audio.driver.core.decode;

import java.util.LinkedList;

/**
 * Decoder for 3675 half slots at 44100 Hz: 12 samples a half slot. The base class's run lengths
 * (9-17, 18-30, 31-40) are the ones for this rate.
 */
public class Decode3675Thread extends FrameDecodeThread {

	public Decode3675Thread(LinkedList l, DecodeManager s) {
		super(l, s);
		syncWindow = 12;
	}
}

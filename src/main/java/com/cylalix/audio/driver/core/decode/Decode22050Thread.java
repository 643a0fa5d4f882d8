package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.util2.DebugInfo;
import com.cylalix.audio.driver.core.util2.FrameInfo;

import java.util.LinkedList;

/**
 * Decoder for 3675 half slots at 22050 Hz: 6 samples a half slot.
 */
public class Decode22050Thread extends FrameDecodeThread {

	public Decode22050Thread(LinkedList l, DecodeManager s) {
		super(l, s);
		syncWindow = 6;
	}

	/**
	 * The length excludes the end sample: under 4 is no slot, up to 8 one, up to 15 two, up to 20
	 * three; anything longer breaks the frame.
	 */
	@Override
	protected int classifyFrame(FrameInfo frame) {
		int length = frame.lastEdge - frame.firstEdge;
		DebugInfo.push(String.valueOf(length));
		int kind = 0;
		if (length >= 4) {
			kind = length <= 8 ? 1 : length <= 15 ? 2 : length <= 20 ? 3 : 0;
		}
		return pushSlots(frame, kind);
	}
}

package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.util2.DebugInfo;
import com.cylalix.audio.driver.core.util2.FrameInfo;

import java.util.LinkedList;

/**
 * Decoder for 14700 half slots at 44100 Hz: 3 samples a half slot.
 */
public class Decode14700Thread extends FrameDecodeThread {

	public Decode14700Thread(LinkedList l, DecodeManager s) {
		super(l, s);
		syncWindow = 3;
	}

	/**
	 * The length counts both ends: up to 4 samples is one slot, up to 7 two, up to 11 three;
	 * anything longer breaks the frame.
	 */
	@Override
	protected int classifyFrame(FrameInfo frame) {
		int length = frame.lastEdge - frame.firstEdge + 1;
		DebugInfo.push(String.valueOf(length));
		int kind = length <= 4 ? 1 : length <= 7 ? 2 : length <= 11 ? 3 : 0;
		return pushSlots(frame, kind);
	}
}

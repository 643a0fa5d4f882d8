package com.cylalix.audio.driver.core.adjust;

import com.cylalix.audio.driver.core.util.AudioFrame;

/**
 * Offline decoder for the amplitude scan at 14700: 3 samples per half-bit slot, so runs are
 * measured as ShortAdjuster does and the clock is found as FindThread finds it.
 */
public class DecodeTask14700 extends DecodeCallable {

	public DecodeTask14700(DecodeManager dm) {
		super(dm);
		peekWindow = 3;
	}

	@Override
	protected int emitFrameBits(AudioFrame peek) {
		int length = peek.endIndex - peek.startIndex + 1;
		int count = length <= 4 ? 1 : length <= 7 ? 2 : length <= 11 ? 3 : 0;
		if (count == 0) {
			pushHistory(0);
		}
		for (int i = 0; i < count; i++) {
			pushHistory(peek.polarity ? 1 : -1);
		}
		peek.bitCount = count;
		return count;
	}

	@Override
	protected boolean detectFrame() {
		int maxIndex = decodeIndex + (peekWindow + 3) * 3;
		for (int i = decodeIndex; i < maxIndex && i < bufferCount - 5; i++) {
			int s = dataBuff[i];
			if (s != 0 && dataBuff[i + 1] == s
					&& (dataBuff[i + 3] == -s || dataBuff[i + 4] == -s || dataBuff[i + 5] == -s)) {
				currentFrame.peekIndex = i + 4;
				currentFrame.peekValue = dataBuff[i + 4];
				currentFrame.startIndex = i + 3;
				currentFrame.endIndex = i + 5;
				currentFrame.valid = true;
				currentFrame.polarity = s < 0;
				currentFrame.bitCount = 1;
				pushHistory(s);
				pushHistory(-s);
				decodeIndex = i + 5;
				return true;
			}
		}
		pushHistory(0);
		decodeIndex += peekWindow;
		return false;
	}
}

package com.cylalix.audio.driver.core.adjust;

/**
 * Offline decoder for the amplitude scan at 3675: 12 samples per half-bit slot, which the base
 * class's run lengths already fit.
 */
public class DecodeTask3675 extends DecodeCallable {

	public DecodeTask3675(DecodeManager dm) {
		super(dm);
		peekWindow = 12;
	}
}

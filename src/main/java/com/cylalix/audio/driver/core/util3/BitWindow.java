package com.cylalix.audio.driver.core.util3;

/**
 * One run of equal level in the binarized samples: its anchor sample (index, value), first and
 * last sample, the half-symbols it holds, whether it was accepted, and its sign.
 */
public class BitWindow {
	public int index;
	public int value;
	public int sliceStart;
	public int sliceEnd;
	public int bitCount;
	public boolean valid;
	public boolean polarity;
}

package com.cylalix.audio.driver.core.util;

/**
 * One run of equal-sign samples in the binarized signal. FindThread and its adjusters use the
 * first set of fields, DecodeCallable the second.
 */
public class AudioFrame {
	public int start;
	public int end;
	public int anchor;
	public short anchorValue;
	public int bitCount;
	public boolean valid;
	public boolean positive;

	public int startIndex;
	public int endIndex;
	public int peekIndex;
	public short peekValue;
	public boolean polarity;
}

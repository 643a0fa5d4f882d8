package com.cylalix.audio.driver.core.util2;

/**
 * One run of equal-sign samples found by the decoder: where the search started, the first and
 * last sample of the run, its sign and how many half slots it stands for.
 */
public class FrameInfo {
	public int startIndex;
	public short startValue;
	public int firstEdge;
	public int lastEdge;
	public int kind;
	public boolean valid;
	public boolean positive;
}

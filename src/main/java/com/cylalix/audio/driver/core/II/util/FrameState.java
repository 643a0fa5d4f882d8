package com.cylalix.audio.driver.core.II.util;

/**
 * One run of equal level in the binarized samples: its anchor sample (index, value), first and
 * last sample, the half-symbols it holds, whether it was decoded, and its sign.
 */
public class FrameState {
    public int index;
    public int value;
    public int startIndex;
    public int endIndex;
    public int bitCount;
    public boolean decoded;
    public boolean positive;
}

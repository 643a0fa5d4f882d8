package com.cylalix.audio.driver.core.common;

/*
 * One level run found by FrameDecodeThread: it spans samples pulseStart..pulseEnd, searched from
 * startIndex, polarity true for a high run, type half-cells wide, valid once classified.
 */
public class PulseFrame {
    public int startIndex;
    public short peekValue;
    public int pulseStart;
    public int pulseEnd;
    public int type;
    public boolean polarity;
    public boolean valid;
}

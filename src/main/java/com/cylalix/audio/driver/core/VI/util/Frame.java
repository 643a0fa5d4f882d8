package com.cylalix.audio.driver.core.VI.util;

/*
 * One level run found by FindThread: it spans samples startPos..endPos, searched from index,
 * polarity true for a high run, count half-cells wide, active once classified.
 */
public class Frame {
    public int index;
    public short value;
    public int startPos;
    public int endPos;
    public int count;
    public boolean polarity;
    public boolean active;
}

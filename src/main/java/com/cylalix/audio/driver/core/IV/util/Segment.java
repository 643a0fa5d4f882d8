package com.cylalix.audio.driver.core.IV.util;

/*
 * One level run found by SyncFindThread: it spans samples left..right, searched from origin,
 * positive for a high run, etus half-cells wide, valid once classified.
 */
public class Segment {
	public int origin;
	public short originLevel;
	public int left;
	public int right;
	public int etus;
	public boolean positive;
	public boolean valid;
}

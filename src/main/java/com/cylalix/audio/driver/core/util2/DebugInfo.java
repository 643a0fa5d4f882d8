package com.cylalix.audio.driver.core.util2;

/**
 * The last run lengths the decoders measured, kept for the error log. getInfo empties it.
 */
public class DebugInfo {
	private static final int SIZE = 20;
	private static final String[] entries = new String[SIZE];
	private static int count = 0;

	public static synchronized void push(String entry) {
		entries[count % SIZE] = entry;
		count++;
	}

	public static synchronized String getInfo() {
		StringBuilder sb = new StringBuilder();
		for (int i = Math.max(0, count - SIZE); i < count; i++) {
			sb.append(entries[i % SIZE]).append(' ');
		}
		count = 0;
		return sb.toString();
	}
}

/*
 * Keeps up to the 20 most recent log strings, in a queue shared by all threads. dump takes all of
 * them out.
 */
package com.cylalix.audio.driver.core.util;

import java.util.LinkedList;
import java.util.Queue;

public class LogBuffer {
	
	private static Queue entries = new LinkedList();
	
	public static void append(String text) {
		synchronized (entries) {
			entries.add(text);
			// When a 21st entry is added, the oldest one is dropped.
			if (entries.size() > 20) {
				entries.poll();
			}
		}
	}

	/**
	 * Empties the buffer while building the string, so a second dump returns just "stack:".
	 */
	public static String dump() {
		StringBuffer sb = new StringBuffer();
		synchronized (entries) {
			while(!entries.isEmpty()) {
				sb.append(entries.poll());
				sb.append(" ");
			}
		}
		return "stack:" + sb.toString();
	}
	
}

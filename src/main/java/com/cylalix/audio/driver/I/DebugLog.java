/*
 * Forwards verbose, debug and error messages to android.util.Log while one static switch, on by
 * default, is set; enable and disable flip that switch for every caller at once.
 */
package com.cylalix.audio.driver.I;

import android.util.Log;

/**
 * Log helper with a global switch.
 */

public class DebugLog {
	
	/** Log switch */
	private static boolean enabled = true;

	/**
	 * Disable log
	 */
	protected static void disable() {
		enabled = false;
	}

	/**
	 * Enable log
	 */
	protected static void enable() {
		enabled = true;
	}

	protected static void verbose(String tag, String message) {
		// A message sent while the switch is off is dropped, and enabling later does not replay
		// it.
		if (enabled) {
			Log.v(tag, message);
		}
	}

	protected static void debug(String tag, String message) {
		if (enabled) {
			Log.d(tag, message);
		}
	}
	
	protected static void error(String tag, String message) {
		if (enabled) {
			Log.e(tag, message);
		}
	}
	
	public static void main(String[] args) {
		System.out.print(0);
	}

}

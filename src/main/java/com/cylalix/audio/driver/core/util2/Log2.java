package com.cylalix.audio.driver.core.util2;

import android.util.Log;

/**
 * Log helper of the decode layer.
 */
public class Log2 {

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void info(String tag, String message) {
		Log.i(tag, message);
	}

	public static void warn(String tag, String message) {
		Log.w(tag, message);
	}
}

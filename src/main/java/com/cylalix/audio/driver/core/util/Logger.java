package com.cylalix.audio.driver.core.util;

import android.util.Log;

/**
 * Chain D's log calls; they print only while Constants.ENABLED (DovilaApi.debugModel) is on.
 */
public class Logger {

	public static void debug(String tag, String msg) {
		if (Constants.ENABLED) {
			Log.d(tag, msg);
		}
	}

	public static void info(String tag, String msg) {
		if (Constants.ENABLED) {
			Log.i(tag, msg);
		}
	}

	public static void error(String tag, String msg) {
		if (Constants.ENABLED) {
			Log.e(tag, msg);
		}
	}
}

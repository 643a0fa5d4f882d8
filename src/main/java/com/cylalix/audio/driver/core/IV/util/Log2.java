/*
 * Forwards debug, info and error messages to android.util.Log, each only while Config.enabled is
 * set, read on every call.
 */
package com.cylalix.audio.driver.core.IV.util;

import android.util.Log;

/*
 * Core log, switched by DovilaApi.debugModel through Config.enabled.
 */
public class Log2 {

	public static void debug(String tag, String msg) {
		if (Config.enabled) {
			Log.d(tag, msg);
		}
	}

	public static void info(String tag, String msg) {
		if (Config.enabled) {
			Log.i(tag, msg);
		}
	}

	/**
	 * Errors are dropped too while the flag is off.
	 */
	public static void error(String tag, String msg) {
		if (Config.enabled) {
			Log.e(tag, msg);
		}
	}
}

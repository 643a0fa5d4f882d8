package com.cylalix.audio.driver.core.util3;

import android.util.Log;

/**
 * Log output of the core, on while AudioConfig.recordingEnabled is set (DovilaApi.debugModel);
 * errors always go out.
 */
public class Log2 {

	public static void d(String tag, String msg) {
		if (AudioConfig.recordingEnabled) {
			Log.d(tag, msg);
		}
	}

	public static void debug(String tag, String msg) {
		d(tag, msg);
	}

	public static void info(String tag, String msg) {
		if (AudioConfig.recordingEnabled) {
			Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}
}

package com.cylalix.device.utils;

import android.util.Log;

/**
 * Log output of the device facade, switched on per level by AbsDeviceTotalAbility.setDebugLevel.
 * Silent until switched on.
 */
public class DeviceLogger {

	private static boolean debug = false;
	private static boolean info = false;
	private static boolean error = false;

	/**
	 * debug covers trace, debug and log; info covers info; error covers warn and error.
	 */
	public static void setLevel(boolean debugOn, boolean infoOn, boolean errorOn) {
		debug = debugOn;
		info = infoOn;
		error = errorOn;
	}

	public static void trace(String tag, String msg) {
		if (debug) {
			Log.v(tag, msg);
		}
	}

	public static void debug(String tag, String msg) {
		if (debug) {
			Log.d(tag, msg);
		}
	}

	public static void log(String tag, String msg) {
		if (debug) {
			Log.d(tag, msg);
		}
	}

	public static void info(String tag, String msg) {
		if (info) {
			Log.i(tag, msg);
		}
	}

	public static void warn(String tag, String msg) {
		if (error) {
			Log.w(tag, msg);
		}
	}

	public static void error(String tag, String msg) {
		if (error) {
			Log.e(tag, msg);
		}
	}
}

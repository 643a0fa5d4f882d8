/*
 * Routes android.util.Log calls through a single static flag that DovilaSDKInterface.setLog
 * switches, and drops all verbose, debug and error lines while it is off.
 */
package com.cylalix.audio.driver.III;

import android.util.Log;

public class LogUtil {

	/**
	 * Starts true, so output is written even before setLog runs.
	 */
	private static boolean enabled = true;

	protected static void disableLog() {
		enabled = false;
	}

	protected static void enableLog() {
		enabled = true;
	}

	protected static void logVerbose(String TAG, String logText) {
		if (enabled) {
			Log.v(TAG, logText);
		}
	}

	protected static void logDebug(String TAG, String logText) {
		if (enabled) {
			Log.d(TAG, logText);
		}
	}

	protected static void logError(String TAG, String logText) {
		if (enabled) {
			Log.e(TAG, logText);
		}
	}

	public static void main(String[] args) {
		System.out.print(0);
	}

}

/*
 * Static switch over Android logging: the three log methods pass tag and message to
 * android.util.Log only while loggingEnabled is set, which starts true and is flipped by enableLog
 * and disableLog.
 */
package com.cylalix.audio.driver.V;

import android.util.Log;

public class DebugLog {
	private static boolean loggingEnabled = true;

	protected static void disableLog() {
		loggingEnabled = false;
	}

	protected static void enableLog() {
		loggingEnabled = true;
	}

	protected static void logVerbose(String tag, String msg) {
		if (loggingEnabled) {
			Log.v(tag, msg);
		}
	}

	protected static void logDebug(String tag, String msg) {
		if (loggingEnabled) {
			Log.d(tag, msg);
		}
	}

	protected static void logError(String tag, String msg) {
		if (loggingEnabled) {
			Log.e(tag, msg);
		}
	}

    public static void printZero(String[] args) {
    	System.out.print(0);
    }
    
}

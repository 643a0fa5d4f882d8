/*
 * Forwards each message to android.util.Log at debug, info or warning level, but only while
 * AudioConfig.recordingEnabled is true; with it false every call does nothing.
 */
package com.cylalix.audio.driver.core.util2;

import android.util.Log;

/**
 * Log of the decode layer, switched by DovilaApi.debugModel through AudioConfig.recordingEnabled.
 */
public class Log2 {

	public static void debug(String tag, String message) {
		if (AudioConfig.recordingEnabled) {
			Log.d(tag, message);
		}
	}

	public static void info(String tag, String message) {
		if (AudioConfig.recordingEnabled) {
			Log.i(tag, message);
		}
	}

	public static void warn(String tag, String message) {
		if (AudioConfig.recordingEnabled) {
			Log.w(tag, message);
		}
	}
}

/*
 * Gates the SDK's Android logging behind one static switch: enableLog and disableLog flip the
 * flag, and each log method checks it before passing tag and message to android.util.Log.
 */
package com.cylalix.audio.driver.D;

import android.util.Log;

/**
 * Dovila音频通信SDK日志工具类，供SDK内部进行日志打印，内部控制是否调用android自带的Log模块类的方法。
 *
 */
public class DovilaLog {

	/**
	 * Starts true, so logging is on until disableLog runs.
	 */
	private static boolean enabled = true;

	protected static void disableLog() {
		enabled = false;
	}

	protected static void enableLog() {
		enabled = true;
	}

	/**
	 * 调用android.util.Log.v(...)
	 */
	protected static void logVerbose(String tag, String msg) {
		if (enabled) {
			Log.v(tag, msg);
		}
	}

	/**
	 * 调用android.util.Log.d(...)
	 */
	protected static void logDebug(String tag, String msg) {
		if (enabled) {
			Log.d(tag, msg);
		}
	}

	/**
	 * 调用android.util.Log.e(...)
	 */
	protected static void logError(String tag, String msg) {
		if (enabled) {
			Log.e(tag, msg);
		}
	}

	public static void main(String[] args) {
		System.out.print(0);
	}
}

package com.cylalix.audio.driver.core.II.util;

import android.util.Log;

/**
 * Log output of the core, on while Constants.enableSmoothing is set (DovilaApi.debugModel, the
 * driver's setLog); errors always go out.
 */
public class Logger {

    public static void debug(String tag, String msg) {
        if (Constants.enableSmoothing) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (Constants.enableSmoothing) {
            Log.i(tag, msg);
        }
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}

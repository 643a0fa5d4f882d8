package com.cylalix.audio.driver.VI;

import android.util.Log;

/**
 * The driver's log, switched on and off through DovilaSDKInterface.setLog.
 */
class DovilaLog {

    /**
     * Logging is on by default.
     */
    private static boolean enabled = true;

    static void disable() {
        enabled = false;
    }

    static void enable() {
        enabled = true;
    }

    static void logVerbose(String tag, String msg) {
        if (enabled) {
            Log.v(tag, msg);
        }
    }

    static void logDebug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    static void logError(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }
}

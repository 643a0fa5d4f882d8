package com.cylalix.audio.driver.VI;

import android.util.Log;

/**
 * The driver's log, switched on and off through DovilaSDKInterface.setLog: b() enables, a()
 * disables; a(tag, msg) is verbose, b(tag, msg) debug and c(tag, msg) error.
 */
class b {

    /**
     * Logging is on by default.
     */
    private static boolean enabled = true;

    static void a() {
        enabled = false;
    }

    static void b() {
        enabled = true;
    }

    static void a(String tag, String msg) {
        if (enabled) {
            Log.v(tag, msg);
        }
    }

    static void b(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    static void c(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }
}

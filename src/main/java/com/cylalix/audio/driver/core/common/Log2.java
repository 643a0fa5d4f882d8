/*
 * Forwards debug, info and error messages to android.util.Log, each only while AudioConfig.enabled
 * is set at the moment of the call.
 */
package com.cylalix.audio.driver.core.common;

import android.util.Log;

/*
 * Core log, switched by DovilaApi.debugModel through AudioConfig.enabled.
 */
public class Log2 {

    public static void debug(String tag, String msg) {
        if (AudioConfig.enabled) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (AudioConfig.enabled) {
            Log.i(tag, msg);
        }
    }

    /**
     * Errors also go nowhere when the flag is off.
     */
    public static void error(String tag, String msg) {
        if (AudioConfig.enabled) {
            Log.e(tag, msg);
        }
    }
}

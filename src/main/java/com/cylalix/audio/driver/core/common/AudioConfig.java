/*
 * Process-wide audio settings held as static fields: fixed error codes, sample rates and a
 * timeout, plus mutable flags, state values and counts that any class can read or change. Success
 * is the positive ERROR_NONE, and each failure code is negative.
 */
package com.cylalix.audio.driver.core.common;

public class AudioConfig {
    public static final int ERROR_NONE = 1;
    public static final int ERROR_INIT_FAILED = -5;
    public static final int ERROR_PARAM = -6;
    public static final int ERROR_BUFFER = -4;
    public static final int ERROR_TIMEOUT = -9;
    public static int STATE_IDLE = 0;
    public static int STATE_RECORDING = 1;
    public static int STATE_PAUSED = 2;
    public static int STATE_STOPPED = 3;
    public static int currentState;
    public static final int SAMPLE_RATE_44K = 44100;
    public static final int SAMPLE_RATE_22K = 22050;
    public static final int SAMPLE_RATE_11K = 11025;
    public static final long TIMEOUT_MS = 3000L;
    public static boolean enabled = true;
    public static boolean debug = false;
    public static boolean cancelled = false;
    public static boolean paused = false;
    public static int connectTimeout = 3000;
    public static int readTimeout = 3000;
    public static int bufferCount = 4;
    public static int channelCount = 1;
    public static boolean useHeadset = true;
    public static int retryCount = 0;

    static {
        // Static initializers run in text order, so STATE_IDLE already holds 0 here.
        currentState = STATE_IDLE;
    }

    public AudioConfig() {
    }
}

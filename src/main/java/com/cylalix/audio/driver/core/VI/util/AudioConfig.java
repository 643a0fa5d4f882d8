/*
 * Holds process-wide audio settings and result codes as static fields; any caller can change the
 * non-final ones at run time.
 */
package com.cylalix.audio.driver.core.VI.util;

public class AudioConfig {

    /**
     * Success is the only positive code; every error code is negative.
     */
    public static final int CODE_OK = 1;

    public static final int CODE_ERROR_STATE = -5;

    public static final int CODE_ERROR_PARAM = -6;

    public static final int CODE_ERROR_BUSY = -4;

    public static final int CODE_ERROR_IO = -9;

    /**
     * These status values are not final, so the values themselves can be reassigned.
     */
    public static int STATUS_IDLE = 0;

    public static int STATUS_RECORDING = 1;

    public static int STATUS_ENCODING = 2;

    public static int STATUS_DECODING = 3;

    /**
     * Copied from STATUS_IDLE when the class loads; later changes to STATUS_IDLE do not reach it.
     */
    public static int defaultStatus = STATUS_IDLE;

    public static final int SAMPLE_RATE_HIGH = 44100;

    public static final int SAMPLE_RATE_MID = 22050;

    public static final int SAMPLE_RATE_LOW = 11025;

    public static final long TIMEOUT_MS = 3000;

    public static boolean enabled = true;

    public static boolean loopback = false;

    public static boolean verbose = false;

    public static boolean muted = false;

    /**
     * Both start at 3000 ms, taken from TIMEOUT_MS.
     */
    public static int connectTimeout = (int) TIMEOUT_MS;
    public static int readTimeout = (int) TIMEOUT_MS;

    public static int retryCount = 4;

    public static int channelCount = 1;

    public static boolean resampleEnabled = true;

    public static int errorCount = 0;

}

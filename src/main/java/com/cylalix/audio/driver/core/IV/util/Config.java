/*
 * Holds process-wide constants and mutable static settings: result codes, run states, sample
 * rates, timeouts, flags, and buffer and channel counts.
 */
package com.cylalix.audio.driver.core.IV.util;

/*
 * 简单的配置类。
 */
public class Config {
    /**
     * Success is positive and each error code is negative.
     */
    public static final int CODE_OK = 1;
    public static final int ERROR_READ = -5;
    public static final int ERROR_WRITE = -6;
    public static final int ERROR_DEVICE = -4;
    public static final int ERROR_PARAM = -9;

    /**
     * These state values are not final, so any code can reassign them.
     */
    public static int STATE_IDLE = 0;
    public static int STATE_START = 1;
    public static int STATE_RUNNING = 2;
    public static int STATE_STOP = 3;

    public static int defaultState = STATE_IDLE;

    public static final int SAMPLE_RATE_HIGH = 44100;
    public static final int SAMPLE_RATE_MID = 22050;
    public static final int SAMPLE_RATE_LOW = 11025;

    public static final long TIMEOUT_MS = 3000;

    public static boolean enabled = true;
    public static boolean verbose = false;
    public static boolean paused = false;
    public static boolean forceMono = false;
    
    /**
     * Both default to TIMEOUT_MS, 3000, narrowed to int.
     */
    public static int readTimeout = (int) TIMEOUT_MS;
    public static int writeTimeout = (int) TIMEOUT_MS;
    public static int bufferCount = 4;
    public static int channelCount = 1;

    public static boolean autoRestart = true;
    public static int retryCount = 0;
}

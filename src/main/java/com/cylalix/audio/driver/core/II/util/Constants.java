/*
 * Holds result codes, sample rates, timeouts and mutable settings as static fields, read and
 * written as process-wide state.
 */
package com.cylalix.audio.driver.core.II.util;

public class Constants {

    /**
     * Success is 1 and each error code is negative.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_ERR_INIT = -5;
    public static final int RESULT_ERR_READ = -6;
    public static final int RESULT_ERR_PARAM = -4;
    public static final int RESULT_ERR_BUSY = -9;

    public static int STATE_IDLE = 0;
    public static int saveModeOne = 1;
    public static int saveModeZero = 2;
    public static int saveModeBoth = 3;

    public static int currentState = STATE_IDLE;


    /**
     * Each lower rate is half the one above: 44100 / 2 = 22050, and 22050 / 2 = 11025.
     */
    public static final int SAMPLE_RATE_44100 = 44100;
    public static final int SAMPLE_RATE_22050 = 22050;
    public static final int SAMPLE_RATE_11025 = 11025;

    /**
     * In milliseconds, so 3000 is three seconds. readTimeoutMs and writeTimeoutMs start at the
     * same value but, unlike this one, can be reassigned.
     */
    public static final long TIMEOUT_MS = 3000;

    public static boolean enableSmoothing = true;
    public static boolean debugEnabled = false;
    public static boolean keepAlive = false;
    public static boolean paused = false;

    public static int readTimeoutMs = 3000;
    public static int writeTimeoutMs = 3000;

    public static int bufferCount = 4;

    public static int channelCount = 1; //通道数，默认单通道数据
    public static boolean enableFilter = true;

    public static int errorCode = 0;
}

package com.cylalix.audio.driver.core.util3;

public class AudioConfig {

	public static final int RESULT_OK = 1;

	public static final int RESULT_ERROR_5 = -5;

	public static final int RESULT_ERROR_6 = -6;

	public static final int RESULT_ERROR_4 = -4;

	public static final int RESULT_ERROR_9 = -9;

	public static int MODE_0 = 0;

	public static int MODE_1 = 1;

	public static int MODE_2 = 2;

	public static int MODE_3 = 3;

	public static int currentMode = MODE_0;

	public static final int SAMPLE_RATE_44100 = 44100;

	public static final int SAMPLE_RATE_22050 = 22050;

	public static final int SAMPLE_RATE_11025 = 11025;

	public final static long SEND_TIMEOUT = 3000L;

	public static boolean enabled = true;

	public static boolean debug = false;

	public static boolean saveData = false;

	public static boolean useFile = false;

	public static int sendTimeout = 3000;

	public static int receiveTimeout = 3000;

	public static int retryTimes = 4;

	public static int resendTimes = 1;

	public static boolean checkEnabled = true;

	public static int errorCode = 0;
}

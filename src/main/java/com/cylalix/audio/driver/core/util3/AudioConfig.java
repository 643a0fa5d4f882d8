package com.cylalix.audio.driver.core.util3;

public class AudioConfig {

	public static final int RESULT_OK = 1;

	public static final int RESULT_ERROR_5 = -5;

	public static final int RESULT_ERROR_6 = -6;

	public static final int RESULT_ERROR_4 = -4;

	public static final int RESULT_ERROR_9 = -9;

	public static int STAGE_IDLE = 0;

	public static int STAGE_READ = 1;

	public static int STAGE_ENCODE = 2;

	public static int STAGE_DECODE = 3;

	public static int stage = STAGE_IDLE;

	public static final int SAMPLE_RATE_44100 = 44100;

	public static final int SAMPLE_RATE_22050 = 22050;

	public static final int SAMPLE_RATE_11025 = 11025;

	public final static long TIMEOUT_MS = 3000L;

	public static boolean recordingEnabled = true;

	public static boolean isPlaying = false;

	public static boolean saveData = false;

	public static boolean isRecording = false;

	public static int SEND_TIMEOUT = 3000;

	public static int RECV_TIMEOUT = 3000;

	public static int RETRY_COUNT = 4;

	public static int CHANNEL_COUNT = 1;

	public static boolean crcEnabled = true;

	public static int errorCount = 0;
}

/*
 * Holds process-wide settings and codes as static fields that the threads read directly. The
 * fields that are not final can be changed at run time.
 */
package com.cylalix.audio.driver.core.util2;

public class AudioConfig {

	/* 状态编码 */
	public static final int RESULT_OK = 1;
	/**
	 * Error codes are negative, while RESULT_OK is positive.
	 */
	public static final int ERR_INIT = -5;
	public static final int ERR_WRITE = -6;
	public static final int ERR_READ = -4;
	public static final int ERR_TIMEOUT = -9;
	public static int MODE_NONE = 0;
	public static int MODE_ONE = 1;
	public static int MODE_TWO = 2;
	public static int MODE_THREE = 3;

	/**
	 * ReceiveThread analyses samples whenever this differs from MODE_NONE.
	 */
	public static int mode = MODE_NONE;

	/* 采样率编码 */
	public static final int SAMPLE_RATE_44100 = 44100;
	public static final int SAMPLE_RATE_22050 = 22050;
	public static final int SAMPLE_RATE_11025 = 11025;

	/* 超时 */
	public static final long TIMEOUT_MS = 3000;

	/* 开关 */
	public static boolean recordingEnabled = true;
	public static boolean loopbackEnabled = false;
	public static boolean echoCancelEnabled = false;
	public static boolean resendEnabled = false;

	/* 发送接收的超时 */
	public static int sendTimeoutMs = 3000;
	public static int receiveTimeoutMs = 3000;

	/* 最大重发次数 */
	public static int maxResend = 4;

	/* 最大重试次数 */
	public static int maxRetry = 1;

	/* 播放开关 */
	public static boolean playbackEnabled = true;

	/* 帧发送后停止播放前的等待时间 */
	public static int sendDelayMs = 0;

}

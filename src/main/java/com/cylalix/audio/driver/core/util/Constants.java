/*
 * Holds shared result codes, state values, sample rates and mutable global switches and limits for
 * the audio driver.
 */
package com.cylalix.audio.driver.core.util;

public class Constants {
	public final static int RESULT_OK = 1;
	public final static int ERROR_NO_DEVICE = -5;
	public final static int ERROR_CRC = -6;
	public final static int ERROR_SEND = -4;
	public final static int ERROR_INIT = -9;
	/**
	 * The state values and switches are non-final statics, so any code can change them at run time
	 * for every user.
	 */
	public static int STATE_IDLE = 0;
	public static int STATE_SENDING = 1;
	public static int STATE_RECEIVING = 2;
	public static int STATE_DONE = 3;
	/**
	 * Copies STATE_IDLE once, when the class is loaded; later changes to STATE_IDLE do not reach
	 * this field.
	 */
	public static int DEFAULT_STATE = STATE_IDLE;
	public final static int SAMPLE_RATE_44100 = 44100;
	public final static int SAMPLE_RATE_22050 = 22050;
	public final static int SAMPLE_RATE_11025 = 11025;

	/**
	 * Both TIMEOUT_MS and RECEIVE_TIMEOUT_MS are 3000 ms; TIMEOUT_MS is final and
	 * RECEIVE_TIMEOUT_MS can be changed at run time.
	 */
	public final static long TIMEOUT_MS = 3000;



	// 相关功能的控制开关
	public static boolean ENABLED = true;							// 总开关
	public static boolean DEBUG = false;								// 调试模式
	public static boolean VERBOSE = false;							// 详细模式
	public static boolean RETRY_ENABLED = false;					// 重发开关
	public static int RECEIVE_TIMEOUT_MS = 3000;					// 接收超时
	public static int TRANSCOMMAND_TIMEOUT_MS = 3000;				// 主函数通信超时
	public static int MAX_RETRY = 4;									// 最大重发次数
	public static int CHANNELS = 1;									// 声道个数，默认单声道
	public static boolean CHECK_SEND_ID = true;						// 校验发送标识
	
	public static int errorCount = 0;
	public static int sequence = 0;
	public static int SILENCE_MS = 250;
	public static long LONG_TIMEOUT_MS = 1500;

	public static boolean USE_FILTER = true;
}

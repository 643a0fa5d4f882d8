package com.cylalix.audio.driver.I;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.cylalix.audio.config.I.DovilaConfig;
import com.cylalix.audio.driver.core.I.DovilaApi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Static driver of chain I (terminal PN A10071623) over core I's DovilaApi, as the audio manager
 * drives it by reflection. Loading the class starts the SDK at 14700 baud and 44100 Hz.
 */
public class DovilaSDKInterface {

	public static final String TAG = "DovilaSDKInterface";
	public static final int ERR_CMD_NULL = -11;// cmd is null, or too short.
	public static final int ERR_RES_NULL = -12;// res is null, or too short.
	public static final int ERR_CMD_LEN = -13;// cmdLen out of 1..cmd.length.
	public static final int BAUDRATE_LOW = 0;// 3675 bps.
	public static final int BAUDRATE_HIGH = 3;// 14700 bps.
	public static final int SAMPLE_RATE_44100 = 44100;
	/**
	 * Returned by autoCheck. BaudCheckTask maps only RESULT_SUCCESS to true.
	 */
	protected static final int RESULT_DISABLED = 1000;
	protected static final int RESULT_FAILED = 1001;
	protected static final int RESULT_SUCCESS = 1002;

	private static boolean autoCheckEnabled = true;

	/**
	 * One worker, so headset checks run one at a time.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(1);

	static {
		initDovilaSDK();
	}

	private static void initDovilaSDK() {
		DebugLog.debug(TAG, "Call DovilaSDKInterface.initDovilaSDK().");
		DovilaApi.initSDK(BAUDRATE_HIGH, SAMPLE_RATE_44100);
		DovilaApi.setCmdPrefix(true);
		DovilaApi.debugModel(true);
		DovilaApi.setFileSaveMode(0);
	}

	/**
	 * Sends a command and gathers a reply that may come in parts: a part ending 88 81 carries the
	 * length of the next part before the marker, and the next part is asked for with F0 80 00 00
	 * len. Returns the length gathered in res (at most res.length) or a negative error code.
	 */
	public static int transCommand(byte[] cmd, int cmdLen, byte[] res) {
		if (cmd == null || cmd.length < 5) {
			DebugLog.error(TAG, "cmd is null, or too short.");
			return ERR_CMD_NULL;
		}
		if (res == null || res.length < 250) {
			DebugLog.error(TAG, "res is null, or too short.");
			return ERR_RES_NULL;
		}
		if (cmdLen <= 0 || cmdLen > cmd.length) {
			DebugLog.error(TAG, "cmdLen is less than 0, or larger than length of cmd.");
			return ERR_CMD_LEN;
		}
		int responseLen = 0;
		while (true) {
			byte[] respond = new byte[300];
			int resLen = DovilaApi.transCommand(cmd, cmdLen, respond);
			if (resLen <= 0) {
				return resLen;
			}
			if (resLen < 4 || respond[resLen - 2] != (byte) 0x88 || respond[resLen - 1] != (byte) 0x81) {
				// A reply without the marker is complete.
				int n = Math.min(resLen, res.length - responseLen);
				System.arraycopy(respond, 0, res, responseLen, n);
				return responseLen + n;
			}
			int dataLen = resLen - 4;
			int desiredLen = (respond[resLen - 4] << 8) | (respond[resLen - 3] & 0xFF);
			int room = res.length - responseLen;
			if (dataLen >= room) {
				// Fills res and stops; parts still announced are not asked for.
				System.arraycopy(respond, 0, res, responseLen, room);
				return res.length;
			}
			System.arraycopy(respond, 0, res, responseLen, dataLen);
			responseLen += dataLen;
			if (desiredLen <= 0) {
				return responseLen;
			}
			cmd = new byte[] { (byte) 0xF0, (byte) 0x80, 0x00, 0x00, (byte) desiredLen };
			cmdLen = 5;
		}
	}

	/**
	 * Tries 14700 then 3675: at each, the phone's settings for that rate are applied and F0 C3 00
	 * 00 00 must be answered with 90 00. The 1000 ms timeout is left for the caller to reset.
	 */
	static int autoCheck(Context context) {
		if (!autoCheckEnabled) {
			return RESULT_DISABLED;
		}
		byte[] cmd = new byte[] { (byte) 0xF0, (byte) 0xC3, 0x00, 0x00, 0x00 };
		int[] rates = { BAUDRATE_HIGH, BAUDRATE_LOW };
		for (int baudrate : rates) {
			if (!DovilaApi.changeBaudrate(baudrate)) {
				return RESULT_FAILED;
			}
			DovilaConfig.autoConfig(baudrate, context);
			DovilaApi.setTimeOut(1000);
			byte[] respond = new byte[260];
			int resLen = DovilaApi.transCommand(cmd, cmd.length, respond);
			if (resLen >= 2 && respond[resLen - 2] == (byte) 0x90 && respond[resLen - 1] == 0x00) {
				DebugLog.debug(TAG, "autoCheck() success at baud code " + baudrate);
				return RESULT_SUCCESS;
			}
		}
		return RESULT_FAILED;
	}

	/**
	 * On plug in, sets the music volume to max and runs the auto check (blocking until it ends);
	 * on plug out, stops a running check and releases the audio.
	 */
	public static boolean handleHeadSet(Context context, boolean plugIn) {
		DebugLog.debug(TAG, "handleHeadSet to " + plugIn);
		if (!plugIn) {
			executor.shutdownNow();
			DovilaApi.uninitAudio();
			return true;
		}
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		if (executor.isShutdown()) {
			executor = Executors.newFixedThreadPool(1);
		}
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		Future<?> checkResult = executor.submit(new BaudCheckTask(context));
		try {
			return (Boolean) checkResult.get();
		} catch (Exception e) {
			// An interrupted or failed check counts as a failed detection.
			DebugLog.error(TAG, "handleHeadSet() check did not complete: " + e);
			return false;
		}
	}

	public static boolean changeBaudrate(int baudrate) {
		try {
			if (DovilaApi.changeBaudrate(baudrate)) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		DebugLog.error(TAG, "Fail to change baudrate to " + baudrate);
		return false;
	}

	public static boolean changeSampleRate(int sampleRate) {
		try {
			if (DovilaApi.changeSampleRate(sampleRate)) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		DebugLog.error(TAG, "Fail to change sample rate to " + sampleRate);
		return false;
	}

	public static boolean initSDK(int baudrate, int sampleRate) {
		DovilaApi.initSDK(baudrate, sampleRate);
		return true;
	}

	/**
	 * Turns the headset auto check on or off; while off, autoCheck returns RESULT_DISABLED.
	 */
	private static void setAutoCheck(boolean enabled) {
		autoCheckEnabled = enabled;
	}

	public static void initAudio() {
		DovilaApi.initAudio();
	}

	public static void uninitAudio() {
		DovilaApi.uninitAudio();
	}

	public static boolean setCmdPrefix(boolean prefix) {
		DovilaApi.setCmdPrefix(prefix);
		return true;
	}

	public static boolean setTimeOut(int time) {
		DovilaApi.setTimeOut(time);
		return true;
	}

	public static boolean setPlayDelay(int delay) {
		DovilaApi.setPlayDelay(delay);
		return true;
	}

	public static boolean setPreLength(int length) {
		DovilaApi.setPreLength(length);
		return true;
	}

	public static boolean setEndLength(int length) {
		DovilaApi.setEndLength(length);
		return true;
	}

	public static boolean setMinAvailableAmplitude(int minA) {
		DovilaApi.setMinAvailableAmplitude(minA);
		return true;
	}

	public static boolean registerFileUtils(Class c) {
		DovilaApi.registerFileUtils(c);
		return true;
	}

	public static boolean setFileSaveMode(int mode) {
		DovilaApi.setFileSaveMode(mode);
		return true;
	}
}

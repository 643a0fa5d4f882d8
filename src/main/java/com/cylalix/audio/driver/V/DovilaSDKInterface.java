/*
 * Static facade over DovilaApi for a device reached through the audio channel, sharing cached
 * baudrate and sample rate plus auto-check flags across all calls. Class loading turns logging on
 * and initializes the SDK at baudrate code 3 and 44100 Hz. transCommand sends a command and
 * follows replies that end in 0x88 0x81, asking for each pending part with an F0 80 command until
 * the reply is complete. The auto checks send F0 C3 00 00 00 and treat a reply ending in 0x90 0x00
 * as success; handleHeadSet runs one such check on a single worker thread when a headset is
 * plugged in and shuts audio down when it is unplugged. Most remaining public methods forward one
 * setting to DovilaApi, turning exceptions into a logged false or empty result.
 */
package com.cylalix.audio.driver.V;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Log;

import com.cylalix.audio.config.V.DovilaConfig;
import com.cylalix.audio.config.V.MobileConfig;
import com.cylalix.audio.driver.core.V.DovilaApi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DovilaSDKInterface {
	public static final String TAG = "DovilaSDKInterface";

	public static final String AUTO_CHECK_ACTION = "cn.com.whty.DovilaSDKLib.AUTO_CHECK";

	public static final String DOVILA_STATE_KEY = "Dovila State";

	public static final String HEADSET_PLUG_STATE_KEY = "Headset Plug State";

	/**
	 * Negative results that transCommand returns in place of a byte count; ERR_CMD_NULL,
	 * ERR_RES_NULL and ERR_LENGTH are the ones this class returns.
	 */
	public static final int ERR_CMD_NULL = -11;

	public static final int ERR_RES_NULL = -12;

	public static final int ERR_LENGTH = -13;

	public static final int ERR_OTHER_14 = -14;

	public static final int ERR_OTHER_15 = -15;

	// Baudrate code for 3675 baud.
	public static final int BAUDRATE_3675 = 0;

	// Baudrate code for 14700 baud.
	public static final int BAUDRATE_14700 = 3;

	/**
	 * applySampleRate accepts only these three rates.
	 */
	public static final int SAMPLE_RATE_44100 = 44100;

	public static final int SAMPLE_RATE_22050 = 22050;

	public static final int SAMPLE_RATE_11025 = 11025;

	/**
	 * Results of autoCheck4, autoCheckByConfig and verifyAck; AutoCheckTask maps only
	 * RESULT_SUCCESS to true.
	 */
	protected static final int RESULT_DISABLED = 1000;

	protected static final int RESULT_FAILED = 1001;

	protected static final int RESULT_SUCCESS = 1002;

	/**
	 * Cached code, changed only after DovilaApi accepts a switch or when an auto check records the
	 * rate it succeeded at.
	 */
	private static int baudrate = BAUDRATE_14700;

	private static int sampleRate = SAMPLE_RATE_44100;

	/**
	 * When false, autoConfig returns without asking DovilaConfig for settings.
	 */
	private static boolean autoConfigEnabled = true;

	/**
	 * When false, both auto checks return RESULT_DISABLED without touching the device.
	 */
	private static boolean autoCheckEnabled = true;

	private static int pendingMode = 0;

	private static boolean sdkInitialized = false;

	/**
	 * Set true only on a 0x90 0x00 reply; each failing path in the check methods resets it to
	 * false, except autoCheckByConfig when no config loads.
	 */
	protected static boolean autoCheckPassed = false;

	/**
	 * True while a probe is in flight; setAutoCheck(false) also sets it true.
	 */
	private static boolean autoCheckRunning = false;

	/**
	 * One worker thread, so checks submitted by handleHeadSet run one after another; handleHeadSet
	 * creates a new pool after an unplug has shut this one down.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(1);

	/**
	 * Returns the bytes written into res or a non-positive error, with cmd of at least 5 bytes,
	 * res of at least 250 and cmdLen from 1 to cmd.length. A reply ending in 0x88 0x81 carries in
	 * the two bytes before that trailer the length still pending; the data before those four bytes
	 * is appended to res and the next part is requested, until a reply without the trailer or with
	 * pending length 0 ends the loop.
	 */
	public static int transCommand(byte[] cmd, int cmdLen, byte[] res) {
		DebugLog.logDebug(TAG, "Call DovilaSDKInterface.transCommand(byte[], int, byte[])");

		if (cmd == null || cmd.length < 5) {
			DebugLog.logError(TAG, "cmd is null, or too short.");
			return ERR_CMD_NULL;
		}

		if (res == null || res.length < 250) {
			DebugLog.logError(TAG, "res is null, or too short.");
			return ERR_RES_NULL;
		}

		if (cmdLen <= 0 || cmdLen > cmd.length) {
			DebugLog.logError(TAG, "cmdLen is less than 0, or larger than length of cmd.");
			return ERR_LENGTH;
		}

		// The loop ends only through one of the returns inside it.
		boolean receiving = true;
		int nTotal_trans_len = 0;

		while (receiving) {
			// A fresh 300-byte buffer for each part; a reported length above 300 is rejected just
			// below.
			byte[] tempbuf = new byte[300];
			int result = DovilaApi.transCommand(cmd, cmdLen, tempbuf);
			Log.d(TAG, "complete Dovila Api transCommand...");

			// A zero or negative result from DovilaApi is passed back as it is, even when earlier
			// parts were already stored in res.
			if (result <= 0)
				return result;

			if (result > tempbuf.length) {
				DebugLog.logError(TAG, "Response length is larger than receive buffer.");
				return ERR_LENGTH;
			}

			// A response without the 0x88 0x81 trailer is returned as it is.
			if (result < 2 || tempbuf[result - 2] != -120 || tempbuf[result - 1] != -127) {
				// The copy is clipped to the space left in res: with a 250-byte res holding 200
				// bytes, a 100-byte reply copies 50 and returns 250.
				int copyLen = Math.min(result, res.length - nTotal_trans_len);
				System.arraycopy(tempbuf, 0, res, nTotal_trans_len, copyLen);
				return copyLen + nTotal_trans_len;
			}

			// Two length bytes plus the two trailer bytes need at least 4 bytes.
			if (result < 4) {
				DebugLog.logError(TAG, "Response is too short to hold a length.");
				return ERR_LENGTH;
			}

			// The two bytes before the trailer hold the length still pending.
			byte len_high = tempbuf[result - 4];
			byte len_low = tempbuf[result - 3];
			result -= 4;
			// The low byte is masked so 0x80 counts as 128, not -128; a high byte of 0x01 with a
			// low byte of 0x2C gives 300.
			int tmplen = ((len_high << 8) | (len_low & 0x00ff));
			if (tmplen > 0) {
				// Overflow below zero means this part fits with room to spare; a part that exactly
				// fills res goes to the else branch and returns without asking for more.
				int overflow = (nTotal_trans_len + result) - res.length;
				if (overflow < 0) {
					System.arraycopy(tempbuf, 0, res, nTotal_trans_len, result);
					nTotal_trans_len += result;
					// Request the next part of the response.
					cmd = new byte[5];
					cmdLen = 5;
					cmd[0] = (byte) 0xf0;
					cmd[1] = (byte) 0x80;
					cmd[2] = 0;
					cmd[3] = 0;
					// Only the low 8 bits of the pending length fit in this byte, so 300 is sent
					// as 44.
					cmd[4] = (byte) tmplen;
				} else {
					// Out of room: the copy fills res to its end and the return value equals
					// res.length.
					int remaining = res.length - nTotal_trans_len;
					System.arraycopy(tempbuf, 0, res, nTotal_trans_len, remaining);
					return remaining + nTotal_trans_len;
				}
			} else if (tmplen == 0) {
				// A pending length of 0 marks the last part, which is stored with the same
				// clipping and the total returned.
				int overflow = (nTotal_trans_len + result) - res.length;
				if (overflow < 0) {
					System.arraycopy(tempbuf, 0, res, nTotal_trans_len, result);
					return result + nTotal_trans_len;
				} else {
					int remaining = res.length - nTotal_trans_len;
					System.arraycopy(tempbuf, 0, res, nTotal_trans_len, remaining);
					return remaining + nTotal_trans_len;
				}
			}
		}
		return ERR_LENGTH;
	}

	/**
	 * Used by the auto checks; accepts only the two codes and caches the new code only if
	 * DovilaApi reports success.
	 */
	private static boolean applyBaudrate(int baudrate) {
		DebugLog.logDebug(TAG, "Call DovilaSDKInterface.changeBaudrate(int)");

		if ((baudrate != BAUDRATE_3675) && (baudrate != BAUDRATE_14700)) {
			DebugLog.logError(TAG, "Wrong baudrate.");
			return false;
		}

		if (DovilaApi.changeBaudrate(baudrate)) {
			DebugLog.logDebug(TAG, "Change baudrate success.");
			DovilaSDKInterface.baudrate = baudrate;
			return true;
		} else {
			DebugLog.logError(TAG, "Change baudrate failed.");
			return false;
		}
	}

	public static int getBaudrate() {
		return baudrate;
	}

	/**
	 * Rejects any rate other than the three constants before asking DovilaApi, and caches the rate
	 * only on success.
	 */
	private static boolean applySampleRate(int sampleRate) {
		DebugLog.logDebug(TAG, "Call DovilaSDKInterface.changeSamplerate(int)");
		if ((sampleRate != SAMPLE_RATE_44100) && (sampleRate != SAMPLE_RATE_22050) && (sampleRate != SAMPLE_RATE_11025)) {
			DebugLog.logError(TAG, "Wrong samplerate.");
			return false;
		}

		if (DovilaApi.changeSampleRate(sampleRate)) {
			DebugLog.logDebug(TAG, "Change samplerate success.");
			DovilaSDKInterface.sampleRate = sampleRate;
			return true;
		} else {
			DebugLog.logError(TAG, "Change samplerate failed.");
			return false;
		}
	}

	public static int getSampleRate() {
		return sampleRate;
	}

	private static void setAutoConfig(boolean enabled) {
		if (enabled) {
			DebugLog.logDebug(TAG, "openAutoConfig");
			DovilaSDKInterface.autoConfigEnabled = true;
		} else {
			DebugLog.logDebug(TAG, "closeAutoConfig");
			DovilaSDKInterface.autoConfigEnabled = false;
		}
	}

	/**
	 * Disabling also marks a check as running and enabling clears that mark, so the two flags move
	 * together here.
	 */
	private static void setAutoCheck(boolean enabled) {
		if (enabled) {
			DebugLog.logDebug(TAG, "openAutoCheck");
			DovilaSDKInterface.autoCheckEnabled = true;
			DovilaSDKInterface.autoCheckRunning = false;
		} else {
			DebugLog.logDebug(TAG, "closeAutoCheck");
			DovilaSDKInterface.autoCheckEnabled = false;
			DovilaSDKInterface.autoCheckRunning = true;
		}
	}

	public static void initAudio() {
		DovilaApi.initAudio();
	}

	public static void uninitAudio() {
		DovilaApi.uninitAudio();
	}

	/**
	 * Switches the DovilaApi debug model and the local DebugLog flag together.
	 */
	public static void setLog(boolean logEnabled) {
		if (logEnabled) {
			DovilaApi.debugModel(true);
			DebugLog.enableLog();
		} else {
			DovilaApi.debugModel(false);
			DebugLog.disableLog();
		}
	}

	/**
	 * The cached fields are reset before being passed to initSDK so that getBaudrate and
	 * getSampleRate match what the SDK was started with.
	 */
	private static void initDovilaSDK() {
		DebugLog.logDebug(TAG, "Call DovilaSDKInterface.initDovilaSDK().");
		baudrate = BAUDRATE_14700;
		sampleRate = SAMPLE_RATE_44100;

		// initialize dovila sdk.
		DovilaApi.initSDK(baudrate, sampleRate);

		DovilaApi.setCmdPrefix(true);
		DovilaApi.debugModel(true);

		DovilaApi.setFileSaveMode(0);

		DebugLog.logDebug(TAG, "initDovilaSDK() finished.");

		sdkInitialized = true;
	}

	private static void autoConfig(int baudrate, Context context) {
		if (!autoConfigEnabled) {
			return;
		}
		DebugLog.logDebug(TAG, "Call DovilaSDKInterface.autoConfig(int).");
		DovilaConfig.autoConfig(baudrate, context);
	}

	/**
	 * Probes at code 3 first and, if the reply lacks the 0x90 0x00 status, switches to code 0 and
	 * probes once more. A rejected switch to either code returns RESULT_FAILED at once; each probe
	 * uses a 1000 ms timeout, and the timeout is left at that value on return.
	 */
	static int autoCheck4(Context context) {
		if (!autoCheckEnabled) {
			return RESULT_DISABLED;
		}

		DebugLog.logDebug(TAG, "Call DovilaSDKInterface.autoCheck().");
		autoCheckRunning = true;
		byte[] cmd = new byte[] { (byte) 0xF0, (byte) 0xC3, 0, 0, 0 };
		// Replies go straight to DovilaApi.transCommand, not to this class's chained transCommand,
		// so a reply marked with 0x88 0x81 is not followed up.
		byte[] res = new byte[260];

		if (!applyBaudrate(BAUDRATE_14700)) {
			autoCheckRunning = false;
			autoCheckPassed = false;
			return RESULT_FAILED;
		}

		autoConfig(BAUDRATE_14700, context);
		DovilaApi.setTimeOut(1000);

		int lenRes = DovilaApi.transCommand(cmd, cmd.length, res);

		// lenRes of at least 2 guards the indexes, so an error code or a one-byte reply fails; a
		// 2-byte reply 90 00 passes.
		if ((lenRes >= 2) && (res[lenRes - 1] == 0x00) && (res[lenRes - 2] == (byte) 0x90)) {
			DebugLog.logDebug(TAG, "autoCheck() success. Current baudrate = 14700.");

			autoCheckRunning = false;
			autoCheckPassed = true;
			baudrate = BAUDRATE_14700;

			return RESULT_SUCCESS;
		} else if (applyBaudrate(BAUDRATE_3675)) {
			autoConfig(BAUDRATE_3675, context);
			DovilaApi.setTimeOut(1000);

			lenRes = DovilaApi.transCommand(cmd, cmd.length, res);

			if ((lenRes >= 2) && (res[lenRes - 1] == 0x00) && (res[lenRes - 2] == (byte) 0x90)) {
				DebugLog.logDebug(TAG, "autoCheck() success. Current baudrate = 3675.");

				autoCheckRunning = false;
				autoCheckPassed = true;
				baudrate = BAUDRATE_3675;

				return RESULT_SUCCESS;
			}
		} else {
			autoCheckRunning = false;
			autoCheckPassed = false;
			return RESULT_FAILED;
		}

		// Reached when the switch to code 0 worked but its probe still got no 0x90 0x00 status.
		DebugLog.logError(TAG, "autoCheck() failed. Current baudrate = 3675.");
		autoCheckRunning = false;
		autoCheckPassed = false;
		return RESULT_FAILED;
	}

	/**
	 * Loads stored configs for both codes, switches to code 3 if its config loaded and otherwise
	 * to code 0, then probes once with no fallback to the other code. Unlike autoCheck4 it does
	 * not call autoConfig; when neither config loads it returns RESULT_FAILED without touching the
	 * flags.
	 */
	static int autoCheckByConfig(Context context) {
		if (!autoCheckEnabled) {
			return RESULT_DISABLED;
		}

		MobileConfig mobileConfig0 = DovilaConfig.loadConfig(BAUDRATE_3675, context);
		MobileConfig mobileConfig1 = DovilaConfig.loadConfig(BAUDRATE_14700, context);
		if (mobileConfig0 == null && mobileConfig1 == null)
			return RESULT_FAILED;

		// If second config successfully get, use it and no need to try first one.
		if (mobileConfig1 != null) {
			if (!applyBaudrate(BAUDRATE_14700)) {
				autoCheckRunning = false;
				autoCheckPassed = false;
				return RESULT_FAILED;
			}
			baudrate = BAUDRATE_14700;
		} else if (mobileConfig0 != null) {
			if (!applyBaudrate(BAUDRATE_3675)) {
				autoCheckRunning = false;
				autoCheckPassed = false;
				return RESULT_FAILED;
			}
			baudrate = BAUDRATE_3675;
		}

		// Marked as running only after the baudrate switch has succeeded.
		autoCheckRunning = true;

		byte[] cmd = new byte[] { (byte) 0xF0, (byte) 0xC3, 0, 0, 0 };
		byte[] res = new byte[260];

		DovilaApi.setTimeOut(1000);
		int transResult = DovilaApi.transCommand(cmd, cmd.length, res);
		if ((transResult >= 2) && (res[transResult - 1] == 0x00) && (res[transResult - 2] == (byte) 0x90)) {
			if (baudrate == BAUDRATE_3675)
				DebugLog.logDebug(TAG, "autoCheck() success. Current baudrate = 3675.");
			else if (baudrate == BAUDRATE_14700)
				DebugLog.logDebug(TAG, "autoCheck() success. Current baudrate = 14700.");

			autoCheckRunning = false;
			autoCheckPassed = true;
			return RESULT_SUCCESS;
		}

		autoCheckRunning = false;
		autoCheckPassed = false;
		return RESULT_FAILED;
	}

	/**
	 * Sends the whole cmd once and applies the same 0x90 0x00 status test, updating the shared
	 * flags with the outcome.
	 */
	protected static int verifyAck(byte[] cmd, byte[] resBuff, String infoSuccess) {
		int resLen = DovilaApi.transCommand(cmd, cmd.length, resBuff);
		if ((resLen >= 2) && (resBuff[resLen - 1] == 0x00) && (resBuff[resLen - 2] == (byte) 0x90)) {
			DebugLog.logDebug(DovilaSDKInterface.TAG, infoSuccess);
			DovilaSDKInterface.autoCheckRunning = false;
			DovilaSDKInterface.autoCheckPassed = true;
			return RESULT_SUCCESS;
		}
		DovilaSDKInterface.autoCheckRunning = false;
		DovilaSDKInterface.autoCheckPassed = false;
		return RESULT_FAILED;
	}

	/**
	 * Plugged in: sets music volume to its maximum, then blocks the calling thread until
	 * AutoCheckTask finishes and returns its outcome. Unplugged: interrupts any running check,
	 * releases audio and returns true.
	 */
	public static boolean handleHeadSet(Context context, boolean plugged) {
		try {
			DebugLog.logDebug(TAG, "handleHeadSet to " + plugged);

			if (plugged) {
				// Set volume to max.
				AudioManager audioManager = (AudioManager) context
						.getSystemService(Context.AUDIO_SERVICE);
				int maxVolume = audioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume,
						0);
				DebugLog.logDebug(TAG, "Set music volumn to max.");

				// shutdownNow leaves the old pool unable to accept tasks, so a plug event after an
				// unplug needs a new one.
				if (executor.isShutdown()) {
					executor = Executors.newFixedThreadPool(1);
				}

				// Looper.prepare throws if the thread already has a looper, hence the check.
				if (Looper.myLooper() == null)
					Looper.prepare();

				// get() blocks the caller for at least the task's 1.5 s sleep plus the probe
				// timeouts. An interrupted or failed check counts as a failed detection.
				boolean result;
				try {
					result = (Boolean) executor.submit(new AutoCheckTask(context)).get();
				} catch (Exception e) {
					DebugLog.logError(TAG, "handleHeadSet() check did not complete: " + e);
					result = false;
				}
				if (result) {
					DebugLog.logError(TAG, "handleHeadSet() success.");
					return true;
				} else {
					DebugLog.logError(TAG, "handleHeadSet() failed.");
					return false;
				}
			} else {
				// A check already running is interrupted, so a caller waiting in get() above
				// receives false.
				executor.shutdownNow();
				DovilaApi.uninitAudio();
				return true;
			}
		} catch (Throwable t) {
			// Anything else thrown here is unchecked and is passed on unchanged.
			throw rethrow(t);
		}
	}

	public static String getConfig(Context context) {
		return DovilaConfig.getConfigVersion(context);
	}

	/**
	 * The string is passed as it is to DovilaConfig.applyConfigXml for the given baudrate code.
	 */
	public static void saveConfig(String jsonConfig, int baudrate, Context context) {
		DovilaConfig.applyConfigXml(jsonConfig, baudrate, context);
	}

	/**
	 * Unlike applyBaudrate, accepts any code. Returns false if DovilaApi throws or reports
	 * failure; the cached baudrate changes only on success.
	 */
	public static boolean changeBaudrate(int baudrate) {
		try {
			if (DovilaApi.changeBaudrate(baudrate)) {
				DovilaSDKInterface.baudrate = baudrate;
			} else {
				DebugLog.logError(TAG, "Fail: Fail to change baudrate! ==> DovilaSDKinterface.changeBaudrate(...)");
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logError(TAG, "Fail: Fail to change baudrate! ==> DovilaSDKinterface.changeBaudrate(...)");
			return false;
		}

		DebugLog.logVerbose(DovilaSDKInterface.TAG, "Success:change baudrate to " + baudrate);
		return true;
	}

	/**
	 * Like changeBaudrate, accepts any value and updates the cached rate only when DovilaApi
	 * reports success.
	 */
	public static boolean changeSampleRate(int samplerate) {
		try {
			if (DovilaApi.changeSampleRate(samplerate)) {
				DovilaSDKInterface.sampleRate = samplerate;
			} else {
				DebugLog.logError(TAG, "Fail: Fail to change samplerate! ==> DovilaSDKinterface.changeSampleRate(...)");
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logError(TAG, "Fail: Fail to change samplerate! ==> DovilaSDKinterface.changeSampleRate(...)");
			return false;
		}

		DebugLog.logVerbose(DovilaSDKInterface.TAG, "Success:change samplerate to " + samplerate);
		return true;
	}

	/**
	 * Exceptions are printed and swallowed; the caller gets no result.
	 */
	public static void debugFile(boolean isSaveAll, boolean isResample, boolean isAddHead, boolean isBPF, String fileName) {
		try {
			DovilaApi.debugFile(isSaveAll, isResample, isAddHead, isBPF, fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void debugModel(boolean isDebug) {
		try {
			DovilaApi.debugModel(isDebug);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void debugModel(boolean isDebug, boolean isSaveOriginalFile, boolean isSaveCmdVoice) {
		try {
			DovilaApi.debugModel(isDebug, isSaveOriginalFile, isSaveCmdVoice);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false only if DovilaApi throws.
	 */
	public static boolean fixWave(boolean isUsingAudioTrack) {
		try {
			DovilaApi.fixWave(isUsingAudioTrack);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * An exception yields an empty string instead of the version.
	 */
	public static String getSdkVersion() {
		String version = "";
		try {
			version = DovilaApi.getSdkVersion();
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logError(TAG, "Fail: Fail to get SDK version! ==> DovilaSDKInterface.getSdkVersion()");
			return "";
		}

		return version;
	}

	/**
	 * Unlike initDovilaSDK, leaves the cached baudrate and sample rate unchanged, so the getters
	 * keep their earlier values.
	 */
	public static boolean initSDK(int baudrate, int samplerate) {
		try {
			DovilaApi.initSDK(baudrate, samplerate);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logError(TAG, "Fail: Fail to init SDK! ==> DovilaSDKInterface.initSDK()");
			return false;
		}

		DebugLog.logVerbose(DovilaSDKInterface.TAG, "Success: InitSDK Success, baudrate = " + baudrate
				+ ", samplerate = " + samplerate);

		return true;
	}

	public static boolean registerFileUtils(Class<?> fileUtilClass) {
		try {
			DovilaApi.registerFileUtils(fileUtilClass);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logError(TAG, "Fail: Fail to registerFileUtils! ==> DovilaSDKInterface.registerFileUtils()");
			return false;
		}

		DebugLog.logVerbose(DovilaSDKInterface.TAG, "Success: RegisterFileUtils Success");

		return true;
	}

	public static void setAbsZero(boolean isChecked) {
		try {
			DovilaApi.setAbsZero(isChecked);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean setCmdPrefix(boolean isAddPrefix) {
		try {
			DovilaApi.setCmdPrefix(isAddPrefix);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logError(TAG, "Fail: Fail to setCmdPrefix! ==> DovilaSDKInterface.setCmdPrefix(...)");
			return false;
		}
		DebugLog.logVerbose(DovilaSDKInterface.TAG, "Success: Set CmdPrefix to " + isAddPrefix);
		return true;
	}

	public static boolean setFileSaveMode(int mode) {
		try {
			DovilaApi.setFileSaveMode(mode);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logError(TAG, "Fail: Fail to setFileSaveMode! ==> DovilaSDKInterface.setFileSaveMode(...)");
			return false;
		}
		DebugLog.logVerbose(DovilaSDKInterface.TAG, "Success: set FileSaveMode to " + mode);
		return true;
	}

	/**
	 * The new size takes effect through an audio restart; if the restart throws, the new argument
	 * has already been passed to DovilaApi.
	 */
	public static boolean setAudioTrackBuffer(int newSamplePerBuffer) {
		try {
			DovilaApi.setInitTrackBufferArgs(newSamplePerBuffer);
			DovilaApi.uninitAudio();
			DovilaApi.initAudio();
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logError(TAG, "Fail: Fail to setAudioTrackBuffer! ==> DovilaSDKInterface.setAudioTrackBuffer(...)");
			return false;
		}
		DebugLog.logVerbose(DovilaSDKInterface.TAG, "Success: set AudioTrackBuffer to " + newSamplePerBuffer);
		return true;
	}

	/**
	 * Same restart sequence as setAudioTrackBuffer, for the record-side buffer.
	 */
	public static boolean setAudioRecordBuffer(int newSamplePerBuffer) {
		try {
			DovilaApi.setInitBufferArgs(newSamplePerBuffer);
			DovilaApi.uninitAudio();
			DovilaApi.initAudio();
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logError(TAG, "Fail: Fail to setAudioRecordBuffer! ==> DovilaSDKInterface.setAudioRecordBuffer(...)");
			return false;
		}
		DebugLog.logVerbose(DovilaSDKInterface.TAG, "Success: set AudioRecordBuffer to " + newSamplePerBuffer);
		return true;
	}

	public static boolean setPreLength(int preLength) {
		try {
			DovilaApi.setPreLength(preLength);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logError(TAG, "Fail: Fail to setPreLength! ==> DovilaSDKInterface.setPreLength(...)");
			return false;
		}
		DebugLog.logVerbose(DovilaSDKInterface.TAG, "Success: set setPreLength to " + preLength);
		return true;
	}

	public static boolean setEndLength(int endLength) {
		try {
			DovilaApi.setEndLength(endLength);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logError(TAG, "Fail: Fail to setEndLength! ==> DovilaSDKInterface.setEndLength(...)");
			return false;
		}
		DebugLog.logVerbose(DovilaSDKInterface.TAG, "Success: set setEndLength to " + endLength);
		return true;
	}

	public static boolean setPlayDelay(int delayMs) {
		try {
			DovilaApi.setPlayDelay(delayMs);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logError(TAG, "Fail: Fail to setPlayDelay! ==> DovilaSDKInterface.setPlayDelay(...)");
			return false;
		}
		DebugLog.logVerbose(DovilaSDKInterface.TAG, "Success: set PlayDelay to " + delayMs);
		return true;
	}

	public static boolean setMaxAmplitude(int max) {
		try {
			DovilaApi.setMaxAmplitude(max);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logError(TAG, "Fail: Fail to setMaxAmplitude! ==> DovilaSDKInterface.setMaxAmplitude(...)");
			return false;
		}
		DebugLog.logVerbose(DovilaSDKInterface.TAG, "Success: set MaxAmplitude to " + max);
		return true;
	}

	public static boolean setMinAvailableAmplitude(int min) {
		try {
			DovilaApi.setMinAvailableAmplitude(min);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logError(TAG, "Fail: Fail to setMinAvailableAmplitude! ==> DovilaSDKInterface.setMinAvailableAmplitude(...)");
			return false;
		}
		DebugLog.logVerbose(DovilaSDKInterface.TAG, "Success: set MinAvailableAmplitude to " + min);
		return true;
	}

	/**
	 * The auto checks set the timeout to 1000 ms and AutoCheckTask sets it to 3000 ms afterwards,
	 * so a value set here is replaced by any check run through handleHeadSet.
	 */
	public static boolean setTimeOut(int timeOut) {
		try {
			DovilaApi.setTimeOut(timeOut);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logError(TAG, "Fail: Fail to setTimeOut! ==> DovilaSDKInterface.setTimeOut(...)");
			return false;
		}
		DebugLog.logVerbose(DovilaSDKInterface.TAG, "Success: set Timeout to " + timeOut);
		return true;
	}

	/**
	 * Unlike setAudioRecordBuffer, stores the argument without restarting audio.
	 */
	public static boolean setInitBufferArgs(int sampleRatePerSecond) {
		try {
			DovilaApi.setInitBufferArgs(sampleRatePerSecond);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logError(TAG, "Fail: Fail to setInitBufferArgs! ==> DovilaSDKInterface.setInitBufferArgs(...)");
			return false;
		}
		DebugLog.logVerbose(DovilaSDKInterface.TAG, "Success: setInitBuffer ");
		return true;
	}

	/**
	 * Unlike setAudioTrackBuffer, stores the argument without restarting audio.
	 */
	public static boolean setInitTrackBufferArgs(int sampleRatePerSecond) {
		try {
			DovilaApi.setInitTrackBufferArgs(sampleRatePerSecond);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logError(TAG, "Fail: Fail to setInitTrackBufferArgs! ==> DovilaSDKInterface.setInitTrackBufferArgs(...)");
			return false;
		}
		DebugLog.logVerbose(DovilaSDKInterface.TAG, "Success: setInitTrackBuffer ");
		return true;
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked, so the original throwable is thrown unchanged, and the declared
		// return type lets callers write throw rethrow(t).
		throw (T) thrown;
	}

	/* Initialize. */
	static {
		// Logging is switched on first so that the debug lines written during initDovilaSDK are
		// emitted.
		setLog(true);
		initDovilaSDK();
	}
}

package com.cylalix.audio.driver.II;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Log;

import com.cylalix.audio.config.II.DovilaConfig;
import com.cylalix.audio.config.II.MobileConfig;
import com.cylalix.audio.driver.core.II.DovilaApi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Static wrapper over DovilaApi. All state is static and shared by every caller. The static
 * initializer starts the SDK at BAUDRATE_HIGH and 44100 Hz before any method here runs.
 */
public class DovilaSDKInterface {

	// Const.
	public static final String TAG = "DovilaSDKInterface";
	public static final String AUTO_CHECK_ACTION = "cn.com.whty.DovilaSDKLib.AUTO_CHECK";
	public static final String DOVILA_STATE_KEY = "Dovila State";
	public static final String HEADSET_PLUG_STATE_KEY = "Headset Plug State";
	public static final int ERR_CMD_NULL = -11;// cmd is null, or too short.
	public static final int ERR_RES_NULL = -12;// res is null, or too short.
	public static final int ERR_CMD_LEN = -13;// cmdLen is less than 0, or
												// larger than length of cmd.
	public static final int ERR_RESERVED_14 = -14;
	public static final int ERR_RESERVED_15 = -15;
	public static final int BAUDRATE_LOW = 0;// 3675 bps.
	public static final int BAUDRATE_HIGH = 3;// 14700 bps.
	public static final int SAMPLE_RATE_44100 = 44100;// 44100 hz sample rate.
	public static final int SAMPLE_RATE_22050 = 22050;// 22050 hz sample rate.
	public static final int SAMPLE_RATE_11025 = 11025;// 11025 hz sample rate.
	/**
	 * Returned by autoCheck2 and autoCheckWithConfig. BaudCheckTask maps only RESULT_SUCCESS to
	 * true.
	 */
	protected static final int RESULT_DISABLED = 1000;
	protected static final int RESULT_FAILED = 1001;
	protected static final int RESULT_SUCCESS = 1002;

	// Static data.
	private static int currentBaudrate = BAUDRATE_HIGH;
	private static int currentSampleRate = SAMPLE_RATE_44100;
	private static boolean autoConfigEnabled = true;
	private static boolean autoCheckEnabled = true;
	private static int reserved = 0;
	private static boolean initialized = false;
	protected static boolean autoCheckPassed = false;
	private static boolean autoChecking = false;

	/**
	 * A single worker thread, so checks submitted by handleHeadSet run one at a time, in
	 * submission order.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(1);

	static {
		// Turns logging on in both DovilaApi and DebugLog before the SDK is started.
		setLog(true);
		initDovilaSDK();
	}

	/**
	 * <p>
	 * Sends a command and collects a response that may come in several parts.
	 * A part ending with 0x88 0x81 carries the length of the next part right
	 * before the marker; the next part is then requested with F0 80 00 00 len.
	 * </p>
	 * 
	 * @param cmd
	 *            Command bytes.
	 * @param cmdLen
	 *            Length of command bytes.
	 * @param res
	 *            Response bytes.
	 * 
	 * @return Length of response, or a negative error code.
	 */
	public static int transCommand(byte[] cmd, int cmdLen, byte[] res) {
		DebugLog.debug(TAG, "Call DovilaSDKInterface.transCommand(byte[], int, byte[])");
		// The checks run in this order. A short cmd reports ERR_CMD_NULL even when res is also
		// unusable. Valid input needs cmd of at least 5 bytes, res of at least 250 bytes, and 0 <
		// cmdLen <= cmd.length.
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
		boolean loop = true;
		int responseLen = 0;
		while (loop) {
			// A fresh 300-byte buffer for every part, so bytes from an earlier part never meet the
			// marker test.
			byte[] respond = new byte[300];
			int resLen = DovilaApi.transCommand(cmd, cmdLen, respond);
			Log.d(TAG, "complete Dovila Api transCommand...");
			if (resLen > 0) {
				if (resLen >= 4 && respond[resLen - 2] == (byte) 0x88
						&& respond[resLen - 1] == (byte) 0x81) {
					// Data is followed by 2 length bytes and the 0x88 0x81 marker.
					int dataLen = resLen - 4;
					// The high byte is shifted and only the low byte is masked. For example, 0x00
					// and 0x20 give desiredLen 32.
					int desiredLen = (respond[resLen - 4] << 8)
							| (respond[resLen - 3])&0xFF;
					if (desiredLen > 0) {
						// Counts the bytes that would not fit in res. With res of 250, 200 bytes
						// held and 60 new data bytes, overflow is 10. Only 50 are copied and 250
						// is returned. An overflow of exactly 0 also ends the transfer, even when
						// more data is announced.
						int overflow = responseLen + dataLen - res.length;
						if (overflow < 0) {
							// dataLen leaves out the two length bytes and the marker, so they
							// never reach res.
							System.arraycopy(respond, 0, res, responseLen, dataLen);
							responseLen += dataLen;
							// Request the next part.
							cmd = new byte[5];
							cmdLen = 5;
							cmd[0] = (byte) 0xF0;
							cmd[1] = (byte) 0x80;
							cmd[2] = 0x00;
							cmd[3] = 0x00;
							// The cast keeps only the low 8 bits of desiredLen.
							cmd[4] = (byte) desiredLen;
						} else {
							// Fills res exactly and stops. Any parts still announced are never
							// requested.
							System.arraycopy(respond, 0, res, responseLen, dataLen
									- overflow);
							return responseLen + dataLen - overflow;
						}
					} else if (desiredLen == 0) {
						int overflow = responseLen + dataLen - res.length;
						if (overflow < 0) {
							System.arraycopy(respond, 0, res, responseLen, dataLen);
							return responseLen + dataLen;
						} else {
							System.arraycopy(respond, 0, res, responseLen, dataLen
									- overflow);
							return responseLen + dataLen - overflow;
						}
					}
				} else {
					// A response without the 0x88 0x81 marker is taken as complete. It is copied
					// up to the end of res, and the total gathered over all parts is returned.
					int n = Math.min(resLen, res.length - responseLen);
					System.arraycopy(respond, 0, res, responseLen, n);
					return responseLen + n;
				}
			} else {
				// A zero or negative length from DovilaApi is passed straight to the caller and
				// ends the transfer.
				return resLen;
			}
		}
		return ERR_CMD_LEN;
	}

	/**
	 * Change baudrate, now support 3675bps and 14700bps.
	 * 
	 * NOTE: Remember changing to correct baudrate.
	 * 
	 * @param baudrate
	 *            BAUDRATE_LOW (3675) or BAUDRATE_HIGH (14700).
	 * @return True for success.
	 */
	private static boolean applyBaudrate(int baudrate) {
		DebugLog.debug(TAG, "Call DovilaSDKInterface.changeBaudrate(int)");
		// Only the two supported codes reach DovilaApi. currentBaudrate changes only when
		// DovilaApi reports success.
		if (baudrate != BAUDRATE_LOW && baudrate != BAUDRATE_HIGH) {
			DebugLog.error(TAG, "Wrong baudrate.");
			return false;
		}
		boolean result = DovilaApi.changeBaudrate(baudrate);
		if (result) {
			DebugLog.debug(TAG, "Change baudrate success.");
			currentBaudrate = baudrate;
			return true;
		} else {
			DebugLog.error(TAG, "Change baudrate failed.");
			return false;
		}
	}

	/**
	 * Get current baudrate. Mostly used in
	 * getting the after-changed baudrate/sample rate.
	 * 
	 * @return Current baudrate
	 */
	public static int getCurrentBaudrate() {
		return currentBaudrate;
	}

	/**
	 * Change sample rate. Remember changing to correct sample rate.
	 * 
	 * @param sampleRate
	 *            44100, 22050 or 11025.
	 * @return True for success.
	 */
	private static boolean applySampleRate(int sampleRate) {
		DebugLog.debug(TAG, "Call DovilaSDKInterface.changeSamplerate(int)");
		// Only the three listed rates reach DovilaApi. currentSampleRate changes only on success.
		if (sampleRate != SAMPLE_RATE_44100 && sampleRate != SAMPLE_RATE_22050
				&& sampleRate != SAMPLE_RATE_11025) {
			DebugLog.error(TAG, "Wrong samplerate.");
			return false;
		}
		boolean result = DovilaApi.changeSampleRate(sampleRate);
		if (result) {
			DebugLog.debug(TAG, "Change samplerate success.");
			currentSampleRate = sampleRate;
			return true;
		} else {
			DebugLog.error(TAG, "Change samplerate failed.");
			return false;
		}
	}

	/**
	 * Get current sample rate. Mostly used in
	 * getting the after-changed baudrate/sample rate.
	 * 
	 * @return Current sample rate
	 */
	public static int getCurrentSampleRate() {
		return currentSampleRate;
	}

	/**
	 * Enables or disables auto configuration during auto checking.
	 * 
	 * @param enabled
	 */
	private static void setAutoConfigEnabled(boolean enabled) {
		if (enabled) {
			DebugLog.debug(TAG, "openAutoConfig");
			autoConfigEnabled = true;
		} else {
			DebugLog.debug(TAG, "closeAutoConfig");
			autoConfigEnabled = false;
		}
	}

	/**
	 * Enables or disables auto checking.
	 * 
	 * @param enabled
	 */
	private static void setAutoCheck(boolean enabled) {
		// Enabling clears autoChecking and disabling sets it. Both check methods return
		// RESULT_DISABLED while autoCheckEnabled is false.
		if (enabled) {
			DebugLog.debug(TAG, "openAutoCheck");
			autoCheckEnabled = true;
			autoChecking = false;
		} else {
			DebugLog.debug(TAG, "closeAutoCheck");
			autoCheckEnabled = false;
			autoChecking = true;
		}
	}

	/**
	 * Invoke audio init function.
	 */
	public static void initAudio() {
		DovilaApi.initAudio();
	}

	/**
	 * Invoke audio uninit function.
	 */
	public static void uninitAudio() {
		DovilaApi.uninitAudio();
	}

	/**
	 * Set log.
	 */
	public static void setLog(boolean enable) {
		if (enable) {
			DovilaApi.debugModel(true);
			DebugLog.enable();
		} else {
			DovilaApi.debugModel(false);
			DebugLog.disable();
		}
	}

	/**
	 * Initialize Dovila SDK when loading DovilaSDKInterface class.
	 */
	private static void initDovilaSDK() {
		// Runs once, from the static initializer. The stored rates are reset first so the getters
		// match what initSDK receives.
		DebugLog.debug(TAG, "Call DovilaSDKInterface.initDovilaSDK().");
		currentBaudrate = BAUDRATE_HIGH;
		currentSampleRate = SAMPLE_RATE_44100;
		DovilaApi.initSDK(currentBaudrate, currentSampleRate);
		DovilaApi.setCmdPrefix(true);
		DovilaApi.debugModel(true);
		DovilaApi.setFileSaveMode(0);
		DebugLog.debug(TAG, "initDovilaSDK() finished.");
		initialized = true;
	}

	/**
	 * Applies the configuration for the given baudrate, if auto config is
	 * enabled.
	 */
	private static void autoConfig(int baudrate, Context context) {
		// When disabled, the baudrate is still switched, but no stored configuration is applied.
		if (!autoConfigEnabled)
			return;
		DebugLog.debug(TAG, "Call DovilaSDKInterface.autoConfig(int).");
		DovilaConfig.autoConfigure(baudrate, context);
	}

	/**
	 * Auto checking: tries the high baudrate first, then the low one.
	 * 
	 * @return RESULT_SUCCESS, RESULT_FAILED or RESULT_DISABLED.
	 */
	static int autoCheck2(Context context) {
		// Probes at the high rate first and falls back to the low rate only if that probe fails.
		// On failure the device stays at the last rate that applyBaudrate set. The 1000 ms timeout
		// is not restored here, so callers must reset it.
		if (!autoCheckEnabled) {
			return RESULT_DISABLED;
		}
		DebugLog.debug(TAG, "Call DovilaSDKInterface.autoCheck().");
		autoChecking = true;
		// Probe command. A reply counts as valid only if it ends with status bytes 90 00.
		byte[] cmd = new byte[] { (byte) 0xF0, (byte) 0xC3, 0x00, 0x00, 0x00 };

		int resLen = 0;
		byte[] respond = new byte[260];

		// high baudrate
		boolean result = applyBaudrate(BAUDRATE_HIGH);
		if (result) {
			autoConfig(BAUDRATE_HIGH, context);
			DovilaApi.setTimeOut(1000);
			resLen = DovilaApi.transCommand(cmd, cmd.length, respond);
			// resLen < 2 is tested first so the index reads never go below zero for short or error
			// replies.
			if (resLen < 2 || respond[resLen - 1] != 0x00
					|| respond[resLen - 2] != (byte) 0x90) {
				// low baudrate
				result = applyBaudrate(BAUDRATE_LOW);
				if (result) {
					autoConfig(BAUDRATE_LOW, context);
					DovilaApi.setTimeOut(1000);
					resLen = DovilaApi.transCommand(cmd, cmd.length, respond);
					if (resLen < 2 || respond[resLen - 1] != 0x00
							|| respond[resLen - 2] != (byte) 0x90) {
						DebugLog.error(TAG,
								"autoCheck() failed. Current baudrate = 3675.");
						// Every exit path clears autoChecking and records the outcome in
						// autoCheckPassed.
						autoChecking = false;
						autoCheckPassed = false;
						return RESULT_FAILED;
					} else {
						DebugLog.debug(TAG,
								"autoCheck() success. Current baudrate = 3675.");
						autoChecking = false;
						autoCheckPassed = true;
						currentBaudrate = BAUDRATE_LOW;
						return RESULT_SUCCESS;
					}
				} else {
					autoChecking = false;
					autoCheckPassed = false;
					return RESULT_FAILED;
				}
			} else {
				DebugLog.debug(TAG,
						"autoCheck() success. Current baudrate = 14700.");
				autoChecking = false;
				autoCheckPassed = true;
				currentBaudrate = BAUDRATE_HIGH;
				return RESULT_SUCCESS;
			}
		} else {
			autoChecking = false;
			autoCheckPassed = false;
			return RESULT_FAILED;
		}
	}

	/**
	 * Auto checking with the baudrate that has a stored configuration.
	 */
	static int autoCheckWithConfig(Context context) {
		// Probes only one rate, chosen by stored configuration. The high rate is used if a
		// configuration for it exists, otherwise the low rate. It returns RESULT_FAILED when
		// neither exists.
		if (!autoCheckEnabled)
			return RESULT_DISABLED;
		MobileConfig config = DovilaConfig.loadConfig(
				DovilaSDKInterface.BAUDRATE_LOW, context);
		MobileConfig high = DovilaConfig.loadConfig(
				DovilaSDKInterface.BAUDRATE_HIGH, context);
		if (config == null && high == null)
			return RESULT_FAILED;
		else if (high != null) {
			if (applyBaudrate(BAUDRATE_HIGH))
				currentBaudrate = BAUDRATE_HIGH;
			else {
				autoChecking = false;
				autoCheckPassed = false;
				return RESULT_FAILED;
			}
		} else {
			if (applyBaudrate(BAUDRATE_LOW))
				currentBaudrate = BAUDRATE_LOW;
			else {
				autoChecking = false;
				autoCheckPassed = false;
				return RESULT_FAILED;
			}
		}
		autoChecking = true;
		byte[] cmd = new byte[] { (byte) 0xF0, (byte) 0xC3, 0x00, 0x00, 0x00 };
		byte[] respond = new byte[260];
		DovilaApi.setTimeOut(1000);
		int resLen = DovilaApi.transCommand(cmd, cmd.length, respond);
		if (resLen < 2 || respond[resLen - 1] != 0x00
				|| respond[resLen - 2] != (byte) 0x90)
			return RESULT_FAILED;
		else {
			if (currentBaudrate == BAUDRATE_LOW)
				DebugLog.debug(TAG, "autoCheck() success. Current baudrate = 3675.");
			else if (currentBaudrate == BAUDRATE_HIGH)
				DebugLog.debug(TAG,
						"autoCheck() success. Current baudrate = 14700.");
			autoChecking = false;
			autoCheckPassed = true;
			return RESULT_SUCCESS;
		}
	}

	/**
	 * Small method for checking response.
	 */
	protected static int checkResponse(byte[] cmd, byte[] respond,
			String debugInfo) {
		// Sends cmd once at the current rate, using the same 90 00 status test. respond must be
		// large enough for the reply. autoChecking is cleared on both outcomes.
		int resLen;
		resLen = DovilaApi.transCommand(cmd, cmd.length, respond);
		if (resLen < 2 || respond[resLen - 1] != 0x00
				|| respond[resLen - 2] != (byte) 0x90) {
			autoChecking = false;
			autoCheckPassed = false;
			return RESULT_FAILED;
		} else {
			DebugLog.debug(TAG, debugInfo);
			autoChecking = false;
			autoCheckPassed = true;
			return RESULT_SUCCESS;
		}
	}

	/**
	 * Handles plugging in or out the headset: on plug in, sets the music
	 * volume to max and runs the auto check; on plug out, stops it and
	 * releases the audio.
	 * 
	 * @param context
	 * @param plugIn
	 * @return True for success.
	 */
	public static boolean handleHeadSet(Context context, boolean plugIn) {
		// On plug in, this blocks the calling thread until the check finishes, which takes at
		// least the task's 1500 ms wait. On plug out, it stops the executor and releases audio.
		DebugLog.debug(TAG, "handleHeadSet to " + plugIn);
		if (plugIn) {
			// set volumn to max.
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);// 获取系统音量
			// A flag of 0 sets the volume without showing any volume UI.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
					0);
			DebugLog.debug(TAG, "Set music volumn to max.");

			// A plug out shuts the executor down, so the next plug in needs a new one.
			if (executor.isShutdown()) {
				executor = Executors.newFixedThreadPool(1);
			}
			
			// Looper.prepare throws if the thread already has a looper, hence the test.
			if (Looper.myLooper() == null)
				Looper.prepare();

			Future<Boolean> checkResult = executor
					.submit(new BaudCheckTask(context));
			try {
				Boolean result = checkResult.get();
				if (result) {
					DebugLog.error(TAG, "handleHeadSet() success.");
					return true;
				} else {
					DebugLog.error(TAG, "handleHeadSet() failed.");
					return false;
				}
			} catch (Exception e) {
				// An interrupted check, or one that ended with an error (wrapped in an
				// ExecutionException), counts as a failed detection.
				DebugLog.error(TAG, "handleHeadSet() check did not complete: " + e);
				return false;
			}
		} else {
			// shutdownNow interrupts a check still running, which ends it with
			// InterruptedException at its sleep.
			executor.shutdownNow();
			DovilaApi.uninitAudio();
			return true;
		}
	}

	/**
	 * Get the string describing the configuration in use.
	 * 
	 * @return
	 */
	public static String getConfig(Context context) {
		return DovilaConfig.getConfigVersion(context);
	}

	/**
	 * Save configuration file from XML text.
	 * 
	 * @param xmlText
	 * @param baudrate
	 */
	public static void saveConfig(String xmlText, int baudrate, Context context) {
		DovilaConfig.loadConfigFromXml(xmlText, baudrate, context);
	}

	// ===================== Config Related =====================

	/**
	 * Change baudrate.
	 * 
	 * @param baudrate
	 *            New <code>int</code> value of baudrate, BAUDRATE_LOW (3675)
	 *            or BAUDRATE_HIGH (14700).
	 * @return True for success.
	 * 
	 * @see #BAUDRATE_LOW
	 * @see #BAUDRATE_HIGH
	 */
	public static boolean changeBaudrate(int baudrate) {
		// Does no range check, unlike applyBaudrate. It returns false when DovilaApi throws or
		// reports failure; currentBaudrate changes only on success.
		try {
			boolean result = DovilaApi.changeBaudrate(baudrate);
			if (result) {
				currentBaudrate = baudrate;
			} else {
				DebugLog.error(TAG,
						"Fail: Fail to change baudrate! ==> DovilaSDKinterface.changeBaudrate(...)");
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.error(TAG,
					"Fail: Fail to change baudrate! ==> DovilaSDKinterface.changeBaudrate(...)");
			return false;
		}
		DebugLog.verbose(TAG, "Success:change baudrate to "
				+ String.valueOf(baudrate));
		return true;
	}

	/**
	 * Change sample rate.
	 * 
	 * @param sampleRate
	 *            New <code>int</code> value of sample rate, maybe 44100, 22050,
	 *            11025.
	 * @return True for success.
	 * 
	 * @see #SAMPLE_RATE_44100
	 * @see #SAMPLE_RATE_22050
	 * @see #SAMPLE_RATE_11025
	 */
	public static boolean changeSampleRate(int sampleRate) {
		// Returns false when DovilaApi throws or reports failure; currentSampleRate changes only
		// on success.
		try {
			boolean result = DovilaApi.changeSampleRate(sampleRate);
			if (result) {
				currentSampleRate = sampleRate;
			} else {
				DebugLog.error(TAG,
						"Fail: Fail to change samplerate! ==> DovilaSDKinterface.changeSampleRate(...)");
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.error(TAG,
					"Fail: Fail to change samplerate! ==> DovilaSDKinterface.changeSampleRate(...)");
			return false;
		}
		DebugLog.verbose(TAG, "Success:change samplerate to "
				+ String.valueOf(sampleRate));
		return true;
	}

	/**
	 * 
	 * @param exec_command
	 *            执行指令的文件是否保存
	 * @param write_record
	 *            录音文件是否保存
	 * @param write_track
	 *            播放音频是否保存
	 * @param save_world
	 *            上一次的录音文件和制作的播放音频是否保存
	 * @param new_path
	 *            以上所有保存的文件存放的目录
	 */
	public static void debugFile(boolean exec_command, boolean write_record,
			boolean write_track, boolean save_world, String new_path) {
		try {
			DovilaApi.debugFile(exec_command, write_record, write_track,
					save_world, new_path);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 
	 * @param rece
	 *            接收<Original.wav>信号是否经过翻转保存
	 * @param prepare
	 *            准备阶段发送的<sendSound.raw>未经翻转的信号是否保存
	 * @param send
	 *            发送阶段产生的<sendBuffer.raw>经过翻转的信号是否保存
	 * 
	 */
	public static void debugModel(boolean rece, boolean prepare, boolean send) {
		try {
			DovilaApi.debugModel(rece, prepare, send);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param save_original
	 *            接收阶段得到的原始文件<Original.wav>是否保存
	 */
	public static void debugModel(boolean save_original) {
		try {
			DovilaApi.debugModel(save_original);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param fix
	 *            true表示对接收到的录音信号不取绝对值，false表示对接收到的录音信号取绝对值
	 * @return
	 */
	public static boolean fixWave(boolean fix) {
		// Returns false only if DovilaApi throws.
		try {
			DovilaApi.fixWave(fix);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 
	 * @return the version of Audio SDK
	 */
	public static String getSdkVersion() {

		try {
			return DovilaApi.getSdkVersion();
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.error(TAG,
					"Fail: Fail to get SDK version! ==> DovilaSDKInterface.getSdkVersion()");
			return "";
		}

	}

	/**
	 * 
	 * @param checkRate
	 *            使用检测的烧写频率
	 * @param setRate
	 *            (默认为44100)使用设置的频率
	 * @return 初始化sdk中的一些参数
	 */
	public static boolean initSDK(int checkRate, int setRate) {
		try {
			DovilaApi.initSDK(checkRate, setRate);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.error(TAG,
					"Fail: Fail to init SDK! ==> DovilaSDKInterface.initSDK()");
			return false;
		}
		DebugLog.verbose(TAG, "Success: InitSDK Success, baudrate = "
				+ String.valueOf(checkRate) + ", samplerate = "
				+ String.valueOf(setRate));
		return true;
	}

	/**
	 * 
	 * @param c
	 * @return 传入文件工具类
	 */
	public static boolean registerFileUtils(Class c) {
		try {
			DovilaApi.registerFileUtils(c);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.error(TAG,
					"Fail: Fail to registerFileUtils! ==> DovilaSDKInterface.registerFileUtils()");
			return false;
		}
		DebugLog.verbose(TAG, "Success: RegisterFileUtils Success");
		return true;
	}

	/**
	 * 
	 * @param isabs
	 *            (true代表发送前消除连续零)
	 * @param isabs
	 *            (false不消除连续零)
	 */
	public static void setAbsZero(boolean isabs) {
		try {
			DovilaApi.setAbsZero(isabs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param prefix
	 *            (true发送命令前加前缀)
	 * @param prefix
	 *             (false不加前缀)
	 */
	public static boolean setCmdPrefix(boolean prefix) {
		try {
			DovilaApi.setCmdPrefix(prefix);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.error(TAG,
					"Fail: Fail to setCmdPrefix! ==> DovilaSDKInterface.setCmdPrefix(...)");
			return false;
		}
		DebugLog.verbose(TAG, "Success: Set CmdPrefix to " + String.valueOf(prefix));
		return true;
	}

	/**
	 * 
	 * @param mode
	 *            文件保存模式
	 */

	public static boolean setFileSaveMode(int mode) {
		try {
			DovilaApi.setFileSaveMode(mode);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.error(TAG,
					"Fail: Fail to setFileSaveMode! ==> DovilaSDKInterface.setFileSaveMode(...)");
			return false;
		}
		DebugLog.verbose(TAG, "Success: set FileSaveMode to " + String.valueOf(mode));
		return true;
	}

	/**
	 * 
	 * @param initBufferForSeting
	 * @return 设置播放缓冲区的大小。
	 */
	public static boolean setAudioTrackBuffer(int initBufferForSeting) {
		// After storing the size, audio is restarted, unlike setInitTrackBufferArgs, which only
		// stores it.
		try {
			DovilaApi.setInitTrackBufferArgs(initBufferForSeting);
			DovilaApi.uninitAudio();
			DovilaApi.initAudio();
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.error(TAG,
					"Fail: Fail to setAudioTrackBuffer! ==> DovilaSDKInterface.setAudioTrackBuffer(...)");
			return false;
		}
		DebugLog.verbose(TAG, "Success: set AudioTrackBuffer to " + String.valueOf(initBufferForSeting));
		return true;
	}

	/**
	 * 
	 * @param initBufferForSeting
	 * @return 录音缓冲区大小
	 */
	public static boolean setAudioRecordBuffer(int initBufferForSeting) {
		// After storing the size, audio is restarted, unlike setInitBufferArgs, which only stores
		// it.
		try {
			DovilaApi.setInitBufferArgs(initBufferForSeting);
			DovilaApi.uninitAudio();
			DovilaApi.initAudio();
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.error(TAG,
					"Fail: Fail to setAudioRecordBuffer! ==> DovilaSDKInterface.setAudioRecordBuffer(...)");
			return false;
		}
		DebugLog.verbose(TAG, "Success: set AudioRecordBuffer to " + String.valueOf(initBufferForSeting));
		return true;
	}
	
	/**
	 * 
	 * @param length
	 * @return 录音up的长度（单位是以样本数（sand）来算）。
	 */
	public static boolean setPreLength(int length) {
		try {
			DovilaApi.setPreLength(length);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.error(TAG,
					"Fail: Fail to setPreLength! ==> DovilaSDKInterface.setPreLength(...)");
			return false;
		}
		DebugLog.verbose(TAG, "Success: set setPreLength to " + String.valueOf(length));
		return true;
	}

	/**
	 * 
	 * @param length
	 * @return 录音down的长度（单位是以样本数（sand）来算）。
	 */
	public static boolean setEndLength(int length) {
		try {
			DovilaApi.setEndLength(length);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.error(TAG,
					"Fail: Fail to setEndLength! ==> DovilaSDKInterface.setEndLength(...)");
			return false;
		}
		DebugLog.verbose(TAG, "Success: set setEndLength to " + String.valueOf(length));
		return true;
	}
	
	/**
	 * 
	 * @param delay
	 * 错开录音和发送命令的时间（delay>=0,单位为毫秒）。
	 * @return
	 */
	public static boolean setPlayDelay(int delay) {
		try {
			DovilaApi.setPlayDelay(delay);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.error(TAG,
					"Fail: Fail to setPlayDelay! ==> DovilaSDKInterface.setPlayDelay(...)");
			return false;
		}
		DebugLog.verbose(TAG, "Success: set PlayDelay to " + String.valueOf(delay));
		return true;
	}

	/**
	 * 
	 * @param maxA
	 * 保证发送音频不溢出的情况下，波峰发送到此值。
	 * @return
	 */
	public static boolean setMaxAmplitude(int maxA) {
		try {
			DovilaApi.setMaxAmplitude(maxA);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.error(TAG,
					"Fail: Fail to setMaxAmplitude! ==> DovilaSDKInterface.setMaxAmplitude(...)");
			return false;
		}
		DebugLog.verbose(TAG, "Success: set MaxAmplitude to " + String.valueOf(maxA));
		return true;
	}

	/**
	 * 
	 * @param minA
	 * 录音波峰最小值，小于该值则认为不可用;命令返回值=ret-maxAmplitude+128,最后与128比较
	 * @return
	 */
	public static boolean setMinAvailableAmplitude(int minA) {
		try {
			DovilaApi.setMinAvailableAmplitude(minA);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.error(TAG,
					"Fail: Fail to setMinAvailableAmplitude! ==> DovilaSDKInterface.setMinAvailableAmplitude(...)");
			return false;
		}
		DebugLog.verbose(TAG, "Success: set MinAvailableAmplitude to " + String.valueOf(minA));
		return true;
	}

	/**
	 * 
	 * @param time
	 * 设置超时时间，单位为毫秒
	 */
	public static boolean setTimeOut(int time) {
		try {
			DovilaApi.setTimeOut(time);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.error(TAG,
					"Fail: Fail to setTimeOut! ==> DovilaSDKInterface.setTimeOut(...)");
			return false;
		}
		DebugLog.verbose(TAG, "Success: set Timeout to " + String.valueOf(time));
		return true;
	}
	
	/**
	 * Stores the size only. Audio is not restarted here.
	 */
	public static boolean setInitBufferArgs(int size) {
		try {
			DovilaApi.setInitBufferArgs(size);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.error(TAG,
					"Fail: Fail to setInitBufferArgs! ==> DovilaSDKInterface.setInitBufferArgs(...)");
			return false;
		}
		DebugLog.verbose(TAG, "Success: setInitBuffer ");
		return true;
	}
	public static boolean setInitTrackBufferArgs(int size) {
		try {
			DovilaApi.setInitTrackBufferArgs(size);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.error(TAG,
					"Fail: Fail to setInitTrackBufferArgs! ==> DovilaSDKInterface.setInitTrackBufferArgs(...)");
			return false;
		}
		DebugLog.verbose(TAG, "Success: setInitTrackBuffer ");
		return true;
	}
	
}

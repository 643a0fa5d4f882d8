/*
 * Wraps the native DovilaApi audio driver in a static facade with shared, process-wide state. The
 * class initializer turns logging on and initializes the driver at the high baud rate and 44100
 * sample rate before any method runs. transCommand checks its arguments, then reassembles replies
 * that arrive in chained fragments. runAutoCheck and runConfigCheck probe the device by sending a
 * fixed 5-byte command and accepting a reply that ends in 0x90 0x00. handleHeadSet runs that probe
 * through AutoCheckTask on a one-thread executor when a headset is plugged in, and tears audio
 * down when it is removed. The remaining methods forward settings to DovilaApi and turn exceptions
 * into false or a log entry.
 */
package com.cylalix.audio.driver.III;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Log;

import com.cylalix.audio.config.III.DovilaConfig;
import com.cylalix.audio.config.III.MobileConfig;
import com.cylalix.audio.driver.core.III.DovilaApi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every member is static, so the fields below form one configuration shared by all callers and by
 * the probe that runs on the executor thread.
 */
public class DovilaSDKInterface {

	public static final String TAG = "DovilaSDKInterface";

	public static final String ACTION_AUTO_CHECK = "cn.com.whty.DovilaSDKLib.AUTO_CHECK"; // Action
	public static final String DOVILA_STATE = "Dovila State"; // 数据格式
	public static final String HEADSET_PLUG_STATE = "Headset Plug State"; // 数据格式

	public static final int ERR_CMD_NULL = -11; // 传递的Command为空或过短
	public static final int ERR_RES_NULL = -12; // 传递的Response为空或过短
	public static final int ERR_CMD_LEN = -13; // 传递的命令长度不合法
	public static final int ERR_CODE_14 = -14;
	public static final int ERR_CODE_15 = -15;

	/**
	 * applyBaudrate accepts only these two codes; changeBaudrate forwards any value to the driver.
	 */
	public static final int BAUDRATE_LOW = 0;
	public static final int BAUDRATE_HIGH = 3;
	/**
	 * These three rates are the only values applySampleRate accepts.
	 */
	public static final int SAMPLE_RATE_HIGH = 44100;
	public static final int SAMPLE_RATE_MID = 22050;
	public static final int SAMPLE_RATE_LOW = 11025;

	/**
	 * Outcome codes from runAutoCheck, runConfigCheck and checkResponse. AutoCheckTask maps only
	 * RESULT_SUCCESS to true.
	 */
	protected static final int RESULT_DISABLED = 1000; 
	protected static final int RESULT_FAILED = 1001; 
	protected static final int RESULT_SUCCESS = 1002; 

	// -------------数据-------------
	private static int baudrate = BAUDRATE_HIGH; // 默认波特率
	/**
	 * Changes only when the driver reports a successful sample-rate change, or when initDovilaSDK
	 * resets it.
	 */
	private static int sampleRate = SAMPLE_RATE_HIGH; // 默认采样率
	private static boolean autoConfigEnabled = true; // 是否开启自动配置
	/**
	 * While false, runAutoCheck and runConfigCheck return RESULT_DISABLED without talking to the
	 * driver.
	 */
	private static boolean autoCheckEnabled = true; // 是否开启自动检测
	private static int reserved = 0;

	private static boolean initialized = false; // 是否初始化完成
	/**
	 * Set true only after a probe reply ending in 0x90 0x00. It is cleared on failure paths that
	 * reach a baud change or a send.
	 */
	protected static boolean deviceReady = false; // autoCheck是否检测到设备
	private static boolean autoCheckRunning = false; // autoCheck是否正在执行
	/**
	 * A single worker means at most one AutoCheckTask runs at a time. handleHeadSet replaces this
	 * pool after an unplug has shut it down.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(1); // 用于执行自动检测的单线程池
	
	static {
		// Runs before initDovilaSDK so that the debug lines that method writes are actually
		// emitted.
		setLog(true);
		initDovilaSDK();// 在类初始化的时候就初始化好Dovila SDK,不需要每次进行调用
	}

	// //////////////// 对外接口 ////////////////////

	public static int transCommand(byte[] cmd, int cmdLen, byte[] res) {

		// Returns the total number of bytes written to res, or the driver's non-positive code
		// unchanged. Each round sends cmd into a fresh 300-byte buffer. A reply ending in 0x88
		// 0x81 is a fragment: its payload is everything except the last four bytes, and the two
		// bytes before the trailer give the length still to come. When that length is non-zero, a
		// follow-up request is sent; a reply without the trailer ends the loop.
		LogUtil.logDebug(TAG, "Call DovilaSDKInterface.transCommand(byte[], int, byte[])");
		
		//检查参数是否合法
		if (cmd == null || cmd.length < 5) {
			LogUtil.logError(TAG, "cmd is null, or too short.");
			return ERR_CMD_NULL;
		}
		if (res == null || res.length < 250) {
			LogUtil.logError(TAG, "res is null, or too short.");
			return ERR_RES_NULL;
		}
		// cmdLen must lie between 1 and cmd.length, so the driver never reads past the array.
		if (cmdLen <= 0 || cmdLen > cmd.length) {
			LogUtil.logError(TAG, "cmdLen is less than 0, or larger than length of cmd.");
			return ERR_CMD_LEN;
		}
		
		boolean flag = true;
		int i = 0; // 已写入res的长度
		byte[] innerRes = null;
		int length = 0; // DovilaApi.transCommand返回的长度
		int lenInt = 0; // 分包时剩余数据的长度
		while (flag) {
			innerRes = new byte[300];
			length = DovilaApi.transCommand(cmd, cmdLen, innerRes);// 执行串口指令
			Log.d(TAG, "complete Dovila Api transCommand...");
			// A zero or negative length from the driver is passed straight back to the caller.
			if (length > 0) {
				// 以0x88 0x81结尾的分包响应
				if (length >= 4 && innerRes[length - 2] == (byte) 0x88
						&& innerRes[length - 1] == (byte) 0x81) {
					// The big-endian remaining length is built from the two bytes before the
					// trailer. For example, bytes 0x01 and 0x2C give (1<<8)|0x2C = 300.
					lenInt = (int) (innerRes[length - 4] << 8)
							| (innerRes[length - 3] & 0xFF);// 计算出剩余数据的长度

					// A positive remainder means more fragments follow.
					if (lenInt > 0) {
						// The test is strict, so a fragment that exactly fills res takes the else
						// branch. Example: with res.length 250, i=200 and length=54, the payload
						// is 50 bytes and 200+50-250=0, so the else branch copies 50 bytes and
						// returns 250.
						if (i + (length - 4) - res.length < 0) {// 返回的长度未超出res的长度
							
							// This appends the payload without its four tail bytes. The lines
							// below then replace cmd with a 5-byte follow-up whose last byte is
							// lenInt cast to byte, so the next round asks the driver for the rest.
							System.arraycopy(innerRes, 0, res, i,
									length - 4);
							
							// 继续获取剩余数据
							cmd = new byte[] { (byte) -16, (byte) -128, (byte) 0,
									(byte) 0, (byte) lenInt, };
							cmdLen = 5;
							// i is the write offset into res and the running total that is finally
							// returned.
							i = i + (length - 4);
						} else {// 超出res的长度,只复制res剩余可容纳的部分
							// When res cannot take the whole payload, only the part that fits is
							// copied, and the result is clipped to res.length.
							System.arraycopy(innerRes, 0, res, i,
									res.length - i);
							return res.length;
						}

					} else if (lenInt == 0) {
						// A remainder of zero marks the last fragment: its payload is appended and
						// the accumulated total is returned.
						if (i + (length - 4) - res.length < 0) {// 返回的长度未超出res的长度
							System.arraycopy(innerRes, 0, res, i,
									(length - 4));
							return i + (length - 4);
						} else {// 超出res的长度,只复制res剩余可容纳的部分
							System.arraycopy(innerRes, 0, res, i,
									res.length - i);
							return res.length;
						}
					}

				} else {
					// 复制
					int copyLen = Math.min(length, res.length - i);
					System.arraycopy(innerRes, 0, res, i, copyLen);
					// A reply without the chain trailer is copied at offset i, up to the space left
					// in res, and the total written across all rounds is returned.
					return i + copyLen;
				}

			} else {
				// 直接返回错误码
				return length;
			}

		}

		return -13;
	}

	/**
	 * Values other than BAUDRATE_LOW and BAUDRATE_HIGH are rejected without calling the driver.
	 * The stored field changes only when the driver reports success.
	 */
	private static boolean applyBaudrate(final int baudrate) {
		
		LogUtil.logDebug(TAG, "Call DovilaSDKInterface.changeBaudrate(int)");
		
		if (baudrate != BAUDRATE_LOW && baudrate != BAUDRATE_HIGH) {
			LogUtil.logError(TAG, "Wrong baudrate.");
			return false;
		}
		if (DovilaApi.changeBaudrate(baudrate)) {
			LogUtil.logDebug(TAG, "Change baudrate success.");
			DovilaSDKInterface.baudrate = baudrate;
			return true;
		} else {
			LogUtil.logError(TAG, "Change baudrate failed.");
			return false;
		}
	}

	public static int getBaudrate() {
		return baudrate;
	}

	/**
	 * Same pattern as applyBaudrate, restricted to the three SAMPLE_RATE constants.
	 */
	private static boolean applySampleRate(final int sampleRate) {
		
		LogUtil.logDebug(TAG, "Call DovilaSDKInterface.changeSamplerate(int)");
		
		if (sampleRate != SAMPLE_RATE_HIGH && sampleRate != SAMPLE_RATE_MID
				&& sampleRate != SAMPLE_RATE_LOW) {
			LogUtil.logError(TAG, "Wrong samplerate.");
			return false;
		}
		if (DovilaApi.changeSampleRate(sampleRate)) {
			LogUtil.logDebug(TAG, "Change samplerate success.");
			DovilaSDKInterface.sampleRate = sampleRate;
			return true;
		} else {
			LogUtil.logError(TAG, "Change samplerate failed.");
			return false;
		}
	}

	public static int getSampleRate() {
		return sampleRate;
	}

	// 开关自动配置
	private static void setAutoConfig(boolean on) {
		if (on) {
			LogUtil.logDebug(TAG, "openAutoConfig");
			DovilaSDKInterface.autoConfigEnabled = true;
		} else {
			LogUtil.logDebug(TAG, "closeAutoConfig");
			DovilaSDKInterface.autoConfigEnabled = false;
		}
	}

	// 开关自动检测
	private static void setAutoCheck(boolean on) {
		// autoCheckRunning is set to the opposite of autoCheckEnabled here: turning checks off
		// marks one as running, and turning them on clears that mark.
		if (on) {
			LogUtil.logDebug(TAG, "openAutoCheck");
			DovilaSDKInterface.autoCheckEnabled = true;
			DovilaSDKInterface.autoCheckRunning = false;
		} else {
			LogUtil.logDebug(TAG, "closeAutoCheck");
			DovilaSDKInterface.autoCheckEnabled = false;
			DovilaSDKInterface.autoCheckRunning = true;
		}
	}

	
    /**
     * AutoCheckTask calls uninitAudio and then initAudio to restart audio before each probe.
     */
    public static void initAudio(){
    	DovilaApi.initAudio();
    }
    
    public static void uninitAudio(){
    	DovilaApi.uninitAudio();
    }

	/**
	 * Switches driver debug output and LogUtil output together, so the two never disagree after
	 * this call.
	 */
	public static void setLog(boolean isDebug) {
		if (isDebug) {
			DovilaApi.debugModel(true);
			LogUtil.enableLog();
		} else {
			DovilaApi.debugModel(false);
			LogUtil.disableLog();
		}
	}

	// //////////////// 内部接口 ////////////////////

	private static void initDovilaSDK() {
		
		// Runs once, from the static initializer. It resets both fields to the high defaults and
		// passes them to initSDK, then enables the command prefix and driver debug mode, sets
		// file-save mode 0, and only then marks the class initialized.
		LogUtil.logDebug(TAG, "Call DovilaSDKInterface.initDovilaSDK().");
		
		DovilaSDKInterface.baudrate = BAUDRATE_HIGH;
		DovilaSDKInterface.sampleRate = SAMPLE_RATE_HIGH;

		DovilaApi.initSDK(baudrate, sampleRate);
		DovilaApi.setCmdPrefix(true);
		DovilaApi.debugModel(true);
		DovilaApi.setFileSaveMode(0);
		
		LogUtil.logDebug(TAG, "initDovilaSDK() finished.");
		DovilaSDKInterface.initialized = true;
		
	}

	// 自动配置
	private static void autoConfig(int baudrate, Context context) {
		// Does nothing while autoConfigEnabled is false. Otherwise it hands the baud code to
		// DovilaConfig.applyConfig.
		if (!DovilaSDKInterface.autoConfigEnabled) {// 没开自动配置,直接返回
			return;
		}
		
		LogUtil.logDebug(TAG, "Call DovilaSDKInterface.autoConfig(int).");
		
		DovilaConfig.applyConfig(baudrate, context);
		
	}

	// 自动检测
	static int runAutoCheck(Context context) {
		
		// Tries the high rate and then the low rate. Each attempt switches the baud rate, applies
		// the saved config and sets a 1000 ms timeout before sending the probe. If a baud change
		// fails, the method returns RESULT_FAILED at once without trying the other rate. The probe
		// uses DovilaApi.transCommand directly, so chained fragments are not reassembled here.
		if (!DovilaSDKInterface.autoCheckEnabled) {// 没开自动检测,直接返回
			return RESULT_DISABLED;
		}
		
		LogUtil.logDebug(TAG, "Call DovilaSDKInterface.autoCheck().");
		DovilaSDKInterface.autoCheckRunning = true;

		byte[] cmd = new byte[] { (byte) 0xF0, (byte) 0xC3, (byte) 0x00,
				(byte) 0x00, (byte) 0x00 };
		// A 260-byte reply buffer for the probe response.
		byte[] res = new byte[260];

		// 尝试高波特率通信
		if (!applyBaudrate(BAUDRATE_HIGH)) {// 波特率变更失败,返回失败
			DovilaSDKInterface.autoCheckRunning = false;
			DovilaSDKInterface.deviceReady = false;
			return RESULT_FAILED;
		}
		autoConfig(BAUDRATE_HIGH, context);
		// AutoCheckTask sets the timeout back to 3000 ms once this method returns or throws.
		DovilaApi.setTimeOut(1000);
		int length = DovilaApi.transCommand(cmd, cmd.length, res);
		// The length>=2 guard keeps a zero or negative driver result from indexing before the
		// start of res.
		if (length >= 2 && res[length - 1] == (byte) 0x00 && res[length - 2] == (byte) 0x90) {
			LogUtil.logDebug(TAG, "autoCheck() success. Current baudrate = 14700.");
			DovilaSDKInterface.autoCheckRunning = false;
			DovilaSDKInterface.deviceReady = true;
			DovilaSDKInterface.baudrate = BAUDRATE_HIGH;
			return RESULT_SUCCESS;
		}
		
		// 尝试低波特率通信
		if (!applyBaudrate(BAUDRATE_LOW)) {// 波特率变更失败,返回失败
			DovilaSDKInterface.autoCheckRunning = false;
			DovilaSDKInterface.deviceReady = false;
			return RESULT_FAILED;
		}
		autoConfig(BAUDRATE_LOW, context);
		DovilaApi.setTimeOut(1000);
		length = DovilaApi.transCommand(cmd, cmd.length, res);
		if (length >= 2 && res[length - 1] == (byte) 0x00 && res[length - 2] == (byte) 0x90) {
			LogUtil.logDebug(TAG, "autoCheck() success. Current baudrate = 3675.");
			DovilaSDKInterface.autoCheckRunning = false;
			DovilaSDKInterface.deviceReady = true;
			DovilaSDKInterface.baudrate = BAUDRATE_LOW;
			return RESULT_SUCCESS;
		}
		
		LogUtil.logError(TAG, "autoCheck() failed. Current baudrate = 3675.");
		DovilaSDKInterface.autoCheckRunning = false;
		DovilaSDKInterface.deviceReady = false;

		return RESULT_FAILED;
	}
	
	/**
	 * Unlike runAutoCheck, this method picks one rate from the saved mobile configs, sends a
	 * single probe and does not call autoConfig.
	 */
	static int runConfigCheck(Context context) {
		
		if (!DovilaSDKInterface.autoCheckEnabled) {// 没开自动检测,直接返回
			return RESULT_DISABLED;
		}

		// 根据已保存的配置选择波特率
		MobileConfig lowSerialConfig = DovilaConfig.getMobileConfig(BAUDRATE_LOW, context);
		MobileConfig highSerialConfig = DovilaConfig.getMobileConfig(BAUDRATE_HIGH, context);
		// With no saved config for either rate, it returns RESULT_FAILED without touching the
		// driver or the status flags.
		if (lowSerialConfig == null && highSerialConfig == null) {
			return RESULT_FAILED;
		}
		// When configs exist for both rates, the high rate wins.
		if (highSerialConfig != null) {
			if (!applyBaudrate(BAUDRATE_HIGH)) {
				DovilaSDKInterface.autoCheckRunning = false;
				DovilaSDKInterface.deviceReady = false;
				return RESULT_FAILED;
			}
			DovilaSDKInterface.baudrate = BAUDRATE_HIGH;
		} else if (lowSerialConfig != null) {
			if (!applyBaudrate(BAUDRATE_LOW)) {
				DovilaSDKInterface.autoCheckRunning = false;
				DovilaSDKInterface.deviceReady = false;
				return RESULT_FAILED;
			}
			DovilaSDKInterface.baudrate = BAUDRATE_LOW;
		}

		DovilaSDKInterface.autoCheckRunning = true;

		byte[] cmd = new byte[] { (byte) 0xF0, (byte) 0xC3, (byte) 0x00,
				(byte) 0x00, (byte) 0x00 };
		byte[] res = new byte[260];

		// The probe and success test match runAutoCheck: 1000 ms timeout, then a reply of at least
		// 2 bytes ending in 0x90 0x00.
		DovilaApi.setTimeOut(1000);
		int length = DovilaApi.transCommand(cmd, cmd.length, res);
		if (length >= 2 && res[length - 1] == (byte) 0x00 && res[length - 2] == (byte) 0x90) {
			// The success log is chosen from the baud rate just stored above.
			if(baudrate == BAUDRATE_LOW){
				LogUtil.logDebug(TAG, "autoCheck() success. Current baudrate = 3675.");
			}else if(baudrate == BAUDRATE_HIGH){
				LogUtil.logDebug(TAG, "autoCheck() success. Current baudrate = 14700.");
			}
			DovilaSDKInterface.autoCheckRunning = false;
			DovilaSDKInterface.deviceReady = true;
			return RESULT_SUCCESS;
		}
		DovilaSDKInterface.autoCheckRunning = false;
		DovilaSDKInterface.deviceReady = false;
		return RESULT_FAILED;
	}

	/**
	 * Sends cmd using whatever timeout is currently set, applies the same 0x90 0x00 test, and
	 * updates deviceReady and autoCheckRunning. message is logged only on success.
	 */
	protected static int checkResponse(byte[] cmd, byte[] res, String message){
		
		int length = DovilaApi.transCommand(cmd, cmd.length, res);
		if (length < 2 || (res[length - 1] != (byte) 0x00 || res[length - 2] != (byte) 0x90)) {
			DovilaSDKInterface.autoCheckRunning = false;
			DovilaSDKInterface.deviceReady = false;
			return RESULT_FAILED;
		}else{
			LogUtil.logDebug(TAG, message);
			DovilaSDKInterface.autoCheckRunning = false;
			DovilaSDKInterface.deviceReady = true;
			return RESULT_SUCCESS;
		}
		
	}

	// 处理设备插拔
	public static boolean handleHeadSet(Context context, boolean plug) {

		// On plug-in, the calling thread blocks until AutoCheckTask finishes: at least its 1.5 s
		// sleep plus the probe. Any exception counts as a failed check. On unplug it always
		// returns true.
		LogUtil.logDebug(TAG, "handleHeadSet to " + plug);

		if (plug) {// 插入状态

			// 设置最大音量
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			// The music stream is raised to its maximum. Flags 0 request no volume UI.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
					0);
			LogUtil.logDebug(TAG, "Set music volumn to max.");

			// 线程池已关闭时重新创建
			if (executor.isShutdown()) {
				executor = Executors.newFixedThreadPool(1);
			}

			// AutoCheckTask extends Activity and is constructed on this thread just below, so the
			// thread is given a Looper first if it has none.
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}

			// 在线程池中执行自动检测并等待结果
			boolean result;
			try {
				// get() waits for the worker thread, so this method returns only after the probe
				// completes or fails.
				result = executor.submit(new AutoCheckTask(context)).get();
			} catch (Exception e) {
				// An interrupted or rejected check counts as a failed detection.
				LogUtil.logError(TAG, "handleHeadSet() check did not complete: " + e);
				result = false;
			}

			if (result) {// 检测成功
				LogUtil.logError(TAG, "handleHeadSet() success.");
				return true;

			} else {// 检测失败
				LogUtil.logError(TAG, "handleHeadSet() failed.");
				return false;
			}

		} else { // plug为false的情况下
			// shutdownNow interrupts a probe that is still running, for example during its initial
			// sleep. The next plug event creates a new pool.
			executor.shutdownNow(); // 若拔出,则关闭线程池,结束尚未完成的检测
			DovilaApi.uninitAudio();
			return true;
		}
	}

	/**
	 * Both config methods delegate to DovilaConfig, which also supplies the saved configs that
	 * runConfigCheck reads.
	 */
	public static String readConfig(Context context) {
		return DovilaConfig.readConfig(context);
	}

	public static void writeConfig(String tideId, int baudrate, Context context) {
		DovilaConfig.writeConfig(tideId, baudrate, context);
	}

	// ///////////以下是对DovilaApi方法的直接调用////////////////////

	public static boolean changeBaudrate(int baudrate) {

		// No range check, unlike applyBaudrate. It returns false if the driver throws or reports
		// failure; the stored baudrate changes only on success.
		try {
			if (DovilaApi.changeBaudrate(baudrate)) {
				DovilaSDKInterface.baudrate = baudrate;
			} else {
				LogUtil.logError(TAG,
						"Fail: Fail to change baudrate! ==> DovilaSDKinterface.changeBaudrate(...)");
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logError(TAG,
					"Fail: Fail to change baudrate! ==> DovilaSDKinterface.changeBaudrate(...)");
			return false;
		}

		LogUtil.logVerbose(TAG, "Success:change baudrate to "
				+ String.valueOf(baudrate));
		return true;
	}

	/**
	 * There is no range check, unlike applySampleRate. The stored rate changes only when the
	 * driver reports success; a thrown exception returns false.
	 */
	public static boolean changeSampleRate(int sampleRate) {

		try {
			if (DovilaApi.changeSampleRate(sampleRate)) {
				DovilaSDKInterface.sampleRate = sampleRate;
			} else {
				LogUtil.logError(TAG,
						"Fail: Fail to change samplerate! ==> DovilaSDKinterface.changeSampleRate(...)");
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logError(TAG,
					"Fail: Fail to change samplerate! ==> DovilaSDKinterface.changeSampleRate(...)");
			return false;
		}

		LogUtil.logVerbose(TAG, "Success:change samplerate to "
				+ String.valueOf(sampleRate));
		return true;
	}

	/**
	 * Exceptions are printed and swallowed, so the caller gets no signal of failure.
	 */
	public static void debugFile(boolean isDebug, boolean autoRemove,
			boolean isSaveToSD, boolean isDebugPcm, String path) {

		try {
			DovilaApi.debugFile(isDebug, autoRemove, isSaveToSD,
					isDebugPcm, path);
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

	public static void debugModel(boolean isDebug, boolean isDebugWarning,
			boolean isDebugVerbose) {

		try {
			DovilaApi.debugModel(isDebug, isDebugWarning, isDebugVerbose);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true whenever the driver call does not throw; fixWave itself returns no status here.
	 */
	public static boolean fixWave(boolean flag) {
		try {
			DovilaApi.fixWave(flag);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * If the driver throws, the initial empty value is returned.
	 */
	public static String getSdkVersion() {

		String version = "";
		try {
			version = DovilaApi.getSdkVersion();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logError(TAG,
					"Fail: Fail to get SDK version! ==> DovilaSDKInterface.getSdkVersion()");
		}

		return version;
	}

	/**
	 * Unlike initDovilaSDK, this does not update the stored baudrate or sampleRate fields, so
	 * getBaudrate and getSampleRate keep their previous values.
	 */
	public static boolean initSDK(int baudrate, int sampleRate) {

		try {
			DovilaApi.initSDK(baudrate, sampleRate);

		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logError(TAG,
					"Fail: Fail to init SDK! ==> DovilaSDKInterface.initSDK()");
			return false;
		}

		LogUtil.logVerbose(TAG, "Success: InitSDK Success, baudrate = "
				+ String.valueOf(baudrate) + ", samplerate = "
				+ String.valueOf(sampleRate));
		return true;
	}

	public static boolean registerFileUtils(Class cls) {

		try {
			DovilaApi.registerFileUtils(cls);

		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logError(TAG,
					"Fail: Fail to registerFileUtils! ==> DovilaSDKInterface.registerFileUtils()");
			return false;
		}

		LogUtil.logVerbose(TAG, "Success: RegisterFileUtils Success");
		return true;
	}

	public static void setAbsZero(boolean absZero) {

		try {
			DovilaApi.setAbsZero(absZero);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * AutoCheckTask calls DovilaApi.setCmdPrefix directly and does not go through this wrapper.
	 */
	public static boolean setCmdPrefix(boolean flag) {

		try {
			DovilaApi.setCmdPrefix(flag);

		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logError(TAG,
					"Fail: Fail to setCmdPrefix! ==> DovilaSDKInterface.setCmdPrefix(...)");
			return false;
		}

		LogUtil.logVerbose(TAG, "Success: Set CmdPrefix to " + String.valueOf(flag));
		return true;
	}

	public static boolean setFileSaveMode(int mode) {
		try {
			DovilaApi.setFileSaveMode(mode);

		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logError(TAG,
					"Fail: Fail to setFileSaveMode! ==> DovilaSDKInterface.setFileSaveMode(...)");
			return false;
		}

		LogUtil.logVerbose(TAG, "Success: set FileSaveMode to " + String.valueOf(mode));
		return true;
	}

	/**
	 * Sets the track-buffer argument and then restarts audio. An exception in any of the three
	 * steps returns false, and the argument may already have been set by then.
	 */
	public static boolean setAudioTrackBuffer(int i) {
		try {
			DovilaApi.setInitTrackBufferArgs(i);
			DovilaApi.uninitAudio();
			DovilaApi.initAudio();

		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logError(TAG,
					"Fail: Fail to setAudioTrackBuffer! ==> DovilaSDKInterface.setAudioTrackBuffer(...)");
			return false;
		}

		LogUtil.logVerbose(TAG, "Success: set AudioTrackBuffer to " + String.valueOf(i));
		return true;
	}

	/**
	 * The record-buffer counterpart of setAudioTrackBuffer, with the same restart sequence.
	 */
	public static boolean setAudioRecordBuffer(int i) {
		try {
			DovilaApi.setInitBufferArgs(i);
			DovilaApi.uninitAudio();
			DovilaApi.initAudio();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logError(TAG,
					"Fail: Fail to setAudioRecordBuffer! ==> DovilaSDKInterface.setAudioRecordBuffer(...)");
			return false;
		}

		LogUtil.logVerbose(TAG, "Success: set AudioRecordBuffer to " + String.valueOf(i));
		return true;
	}

	/**
	 * This and the setters below share one pattern: forward to DovilaApi, return false on an
	 * exception, otherwise log verbosely and return true.
	 */
	public static boolean setPreLength(int preLength) {
		try {
			DovilaApi.setPreLength(preLength);

		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logError(TAG,
					"Fail: Fail to setPreLength! ==> DovilaSDKInterface.setPreLength(...)");
			return false;
		}

		LogUtil.logVerbose(TAG, "Success: set setPreLength to " + String.valueOf(preLength));
		return true;
	}

	public static boolean setEndLength(int endLength) {
		try {
			DovilaApi.setEndLength(endLength);

		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logError(TAG,
					"Fail: Fail to setEndLength! ==> DovilaSDKInterface.setEndLength(...)");
			return false;
		}

		LogUtil.logVerbose(TAG, "Success: set setEndLength to " + String.valueOf(endLength));
		return true;
	}

	public static boolean setPlayDelay(int playDelay) {
		try {
			DovilaApi.setPlayDelay(playDelay);

		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logError(TAG,
					"Fail: Fail to setPlayDelay! ==> DovilaSDKInterface.setPlayDelay(...)");
			return false;
		}

		LogUtil.logVerbose(TAG, "Success: set PlayDelay to " + String.valueOf(playDelay));
		return true;
	}

	public static boolean setMaxAmplitude(int maxAmp) {
		try {
			DovilaApi.setMaxAmplitude(maxAmp);

		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logError(TAG,
					"Fail: Fail to setMaxAmplitude! ==> DovilaSDKInterface.setMaxAmplitude(...)");
			return false;
		}

		LogUtil.logVerbose(TAG, "Success: set MaxAmplitude to " + String.valueOf(maxAmp));
		return true;
	}

	public static boolean setMinAvailableAmplitude(int minAmp) {
		try {
			DovilaApi.setMinAvailableAmplitude(minAmp);

		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logError(
					TAG,
					"Fail: Fail to setMinAvailableAmplitude! ==> DovilaSDKInterface.setMinAvailableAmplitude(...)");
			return false;
		}

		LogUtil.logVerbose(TAG, "Success: set MinAvailableAmplitude to " + String.valueOf(minAmp));
		return true;
	}

	/**
	 * runAutoCheck, runConfigCheck and AutoCheckTask overwrite the timeout with 1000 and then 3000
	 * ms, so a value set here lasts only until the next probe.
	 */
	public static boolean setTimeOut(int timeOut) {
		try {
			DovilaApi.setTimeOut(timeOut);

		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logError(TAG,
					"Fail: Fail to setTimeOut! ==> DovilaSDKInterface.setTimeOut(...)");
			return false;
		}

		LogUtil.logVerbose(TAG, "Success: set Timeout to " + String.valueOf(timeOut));
		return true;
	}

	/**
	 * Unlike setAudioRecordBuffer, this does not restart audio.
	 */
	public static boolean setInitBufferArgs(int initBuffer) {

		try {
			DovilaApi.setInitBufferArgs(initBuffer);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logError(
					TAG,
					"Fail: Fail to setInitBufferArgs! ==> DovilaSDKInterface.setInitBufferArgs(...)");
			return false;
		}

		LogUtil.logVerbose(TAG, "Success: setInitBuffer ");
		return true;
	}

	/**
	 * Unlike setAudioTrackBuffer, this does not restart audio.
	 */
	public static boolean setInitTrackBufferArgs(int initTrackBuffer) {

		try {
			DovilaApi.setInitTrackBufferArgs(initTrackBuffer);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logError(
					TAG,
					"Fail: Fail to setInitTrackBufferArgs! ==> DovilaSDKInterface.setInitTrackBufferArgs(...)");
			return false;
		}

		LogUtil.logVerbose(TAG, "Success: setInitTrackBuffer ");
		return true;
	}

}

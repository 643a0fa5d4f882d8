/*
 * Static front end over one shared DecodeManager. Each initSDK overload records the rates, lazily
 * creates the codec, sizes the preamble and tail, and starts decoding. A status of 1 makes the SDK
 * usable, and transCommand refuses to run otherwise. initAudio and uninitAudio start and stop the
 * AudioUtils devices and move status between 1 and -4, while changeBaudrate and changeSampleRate
 * retune a running codec. The remaining setters write tuning values into static Config and
 * WaveEncoder fields, so all state here is process-wide.
 */
package com.cylalix.audio.driver.core.IV;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.IV.audioio.AudioUtils;
import com.cylalix.audio.driver.core.IV.decode.DecodeManager;
import com.cylalix.audio.driver.core.IV.decode.WaveEncoder;
import com.cylalix.audio.driver.core.IV.plugin.FileUtilsBridge;
import com.cylalix.audio.driver.core.IV.input.AudioSource;
import com.cylalix.audio.driver.core.IV.util.ByteUtils;
import com.cylalix.audio.driver.core.IV.util.Config;
import com.cylalix.audio.driver.core.IV.util.Log2;

public class DovilaApi {
	private final static String TAG = "DovilaApi";
	/**
	 * Set only when startDecoding returns 1 and never cleared in this class, so once it is true
	 * every initSDK overload only retunes the rates.
	 */
	private static boolean sdkReady = false;
	/**
	 * Result code shared by all entry points: -9 before any init, 1 once decoding starts or
	 * initAudio runs while ready, -4 after uninitAudio or a rejected sample rate, otherwise
	 * whatever startDecoding returned. transCommand returns any value other than 1 unchanged.
	 */
	private static int status = -9;
	/**
	 * Guards only the three-argument initSDK and is never reset, so after one attempt that
	 * overload does nothing until sdkReady is true.
	 */
	private static boolean initStarted = false;
	private static int sampleRate = 44100;
	private static int baudrate = 0;

	private static DecodeManager codec = null;

	/**
	 * Uses the stored sampleRate, which is 44100 unless changed. The codec is kept across calls,
	 * so a retry after a failed startDecoding reuses it.
	 */
	public static void initSDK(int baudrate) {
		Log2.debug(TAG, " call initSDK(" + baudrate + ") ");
		if (sdkReady == false) {
			DovilaApi.baudrate = baudrate;
			// Must follow the baudrate assignment, because setEncodeLengths scales the stored
			// percentages by DovilaApi.baudrate.
			setEncodeLengths(baudrate);
			if (codec == null) {
				codec = new DecodeManager(sampleRate);
			}
			status = codec.startDecoding(baudrate, sampleRate);
			if (status == 1) {
				sdkReady = true;
			}
			Log2.debug(TAG, "init:" + sdkReady);
		} else {
			if (DovilaApi.baudrate != baudrate) {
				changeBaudrate(baudrate);
			}
		}
	}

	/**
	 * Sizes the frame from frameBits through updateFrameLengths instead of from the stored
	 * percentages, after the codec exists and before startDecoding.
	 */
	public static void initSDK(int sampleRate, int frameBits, int baudrate) {
		Log2.debug(TAG, " call initSDK(" + sampleRate + "," + frameBits + ", " + baudrate + ") ");
		if (sdkReady == false) {
			if (!initStarted) {
				initStarted = true;
				DovilaApi.baudrate = baudrate;
				DovilaApi.sampleRate = sampleRate;
				if (codec == null) {
					codec = new DecodeManager(DovilaApi.sampleRate);
				}
				updateFrameLengths(frameBits, baudrate);
				status = codec.startDecoding(baudrate, sampleRate);
				if (status == 1) {
					sdkReady = true;
				}
				Log2.debug(TAG, "init:" + sdkReady);
			}
		} else {
			if (DovilaApi.baudrate != baudrate) {
				changeBaudrate(baudrate);
			}
		}
	}

	/**
	 * The only overload that also switches the sample rate of a ready SDK; that path goes through
	 * changeSampleRate, which stops the audio devices first. It waits 100 ms up front, and an
	 * interrupt is only printed.
	 */
	public static void initSDK(int baudrate, int sampleRate) {
		Log2.debug(TAG, " call initSDK(" + baudrate + "," + sampleRate + ") ");
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (sdkReady == false) {
			DovilaApi.baudrate = baudrate;
			setEncodeLengths(baudrate);
			DovilaApi.sampleRate = sampleRate;
			if (codec == null) {
				codec = new DecodeManager(DovilaApi.sampleRate);
			}
			status = codec.startDecoding(baudrate, sampleRate);
			if (status == 1) {
				sdkReady = true;
			}
			Log2.debug(TAG, "init:" + sdkReady);
		} else {
			if (DovilaApi.baudrate != baudrate) {
				changeBaudrate(baudrate);
			}
			if(DovilaApi.sampleRate != sampleRate){
				changeSampleRate(sampleRate);
			}
		}
	}

	/**
	 * The stored baudrate and encode lengths change only after the codec accepts the new rate, so
	 * a rejected rate keeps the previous setup.
	 */
	public static synchronized boolean changeBaudrate(int baudrate) {
		Log2.debug(TAG, " call changeBaudrate(" + baudrate + ")");
		if (codec != null) {
			if (codec.changeBaudrate(baudrate,sampleRate)) {
				DovilaApi.baudrate = baudrate;
				setEncodeLengths(baudrate);
				return true;
			}
			return false;
		} else
			return false;
	}

	/**
	 * Stops the devices first when ready, and stores the new rate before asking the codec, so
	 * sampleRate holds the requested value even when the codec refuses and status ends at -4.
	 */
	public static synchronized boolean changeSampleRate(int sampleRate) {
		Log2.debug(TAG, " call changeSampleRate(" + sampleRate + ")");
		uninitAudio();
		if (codec != null) {
			DovilaApi.sampleRate = sampleRate;
			if (codec.changeSampleRate(baudrate,DovilaApi.sampleRate) == 1) {
				status = 1;
				return true;
			} else
				status = -4;
				return false;
		} else
			return false;
	}

	/**
	 * maxAmp is cast to short, so keep it within 0..32767; for example, 40000 becomes -25536.
	 */
	public static void setMaxAmplitude(int maxAmp) {
		Log2.debug(TAG, " call setMaxAmplitude(" + maxAmp + ") ");
		WaveEncoder.setHighLevel((short) maxAmp);
		WaveEncoder.setLowLevel((short) (-maxAmp));
	}

	/**
	 * AudioUtils.createRecord turns this into a record-buffer floor of bufferCount << 10 bytes
	 * when it next creates a recorder.
	 */
	public static void setInitBufferArgs(int testArg) {
		Log2.debug(TAG, " call setInitBufferArgs(" + testArg + ") ");
		Config.bufferCount = testArg;
	}

	/**
	 * AudioUtils.createTrack multiplies the platform minimum track buffer by this value.
	 */
	public static void setInitTrackBufferArgs(int testArg) {
		Log2.debug(TAG, " call setInitTrackBufferArgs(" + testArg + ") ");
		Config.channelCount = testArg;
	}

	/**
	 * Takes effect only after initSDK succeeded, and sets status to 1 whatever startDevices
	 * returns.
	 */
	public static void initAudio() {
		Log2.debug(TAG, " call initAudio()");
		if (sdkReady == true) {
			Log2.debug(TAG, "Do initSDK!");
			AudioUtils.startDevices();
			status = 1;
		}
	}

	/**
	 * Backdating lastTickTime by exactly writeTimeout makes a full write interval look already
	 * elapsed. Status -4 then blocks transCommand until initAudio or changeSampleRate sets it back
	 * to 1.
	 */
	public static void uninitAudio() {
		Log2.debug(TAG, " call uninitAudio()");
		if (sdkReady == true) {
			Log2.debug(TAG, "Do uninitSDK!");
			AudioUtils.stopDevices();
			codec.retryCount = 0;
			AudioUtils.lastTickTime = SystemClock.elapsedRealtime() - Config.writeTimeout;
			status = -4;
		}
	}

	/**
	 * Passes baudrate 0 to validation, which then accepts any of the three supported sample rates.
	 */
	public static int transCommand(byte[] cmd, int cmdLen, byte[] resBuf) {
		Log2.debug(TAG, " call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
		return transCommand(cmd, cmdLen, resBuf, 0, 3000);
	}

	public static int transCommand(byte[] cmd, int cmdLen, byte[] resBuf, int baudrate) {
		return transCommand(cmd, cmdLen, resBuf, baudrate, 3000);
	}

	/**
	 * Turns Config.autoRestart off and AudioSource to mode 1 so that one transCommand with a
	 * single zero byte decodes the opened file into resBuf. Both settings are put back afterwards.
	 */
	public static int decodeFromFile(String path, byte[] resBuf) {
		byte[] cmd = new byte[1];
		boolean lastSate = false;
		if (Config.autoRestart) {
			lastSate = true;
			Config.autoRestart = false;
		}
		AudioSource.openFile(path);
		AudioSource.setSourceMode(1);
		int len = transCommand(cmd, 1, resBuf);
		if (lastSate) {
			Config.autoRestart = true;
		}
		AudioSource.setSourceMode(0);
		return len;
	}

	/**
	 * Returns status unless it is 1, returns -5 when isValidConfig rejects the pair, and otherwise
	 * returns the byte count from codec.sendCommand.
	 */
	private synchronized static int transCommand(byte[] cmd, int len,
			byte[] resBuf, int baudrate, long timeout) {
		Log2.debug(TAG, " call transCommand(byte[] cmd, int cmdLen,"
				+ "byte[] resBuf, int baudrate, long timeout)");
		if (isReady() == false)
			return status;
		if (!isValidConfig(sampleRate, baudrate)) {
			return -5;
		}
		Log2.debug(TAG, "send->" + ByteUtils.toHex(cmd, cmd.length));
		int received = codec.sendCommand(cmd, len, resBuf,
				DovilaApi.baudrate, 3000);
		Log2.debug(TAG, "receive->" + ByteUtils.toHex(resBuf, received));
		return received;
	}

	private static boolean isReady() {
		if (status == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Accepted pairs are baudrate 0 with 44100, 22050 or 11025, and baudrate 3 only with 44100;
	 * for example, (22050, 3) fails the third check.
	 */
	private static boolean isValidConfig(int sampleRate, int baudrate) {
		if (baudrate != 3 && baudrate != 0) {
			return false;
		}
		if (sampleRate != 44100 && sampleRate != 22050 && sampleRate != 11025) {
			return false;
		}
		if (sampleRate != 44100 && baudrate == 3) {
			return false;
		}
		return true;
	}

	public static String getSdkVersion() {
		return "V3.00.00.R3430";
	}

	public static void debugModel(boolean needPrint) {
		Config.enabled = needPrint;
	}

	/**
	 * Sdk文件保存接口
	 * 
	 * @param savePlayFile
	 *            播放文件是否保存
	 * @param saveRecFile
	 *            录制文件是否保存
	 */
	public static void debugModel(boolean needPrint, boolean savePlayFile,
			boolean saveRecFile) {
		Log2.debug(TAG, " call debugModel(" + needPrint + "," + savePlayFile + ","
				+ saveRecFile + ") ");
		Config.enabled = needPrint;
		// Both flags give STATE_STOP, play only gives STATE_START, and record only gives
		// STATE_RUNNING; with neither flag set, defaultState keeps its value.
		if (savePlayFile && saveRecFile) {
			Config.defaultState = Config.STATE_STOP;
		} else if (savePlayFile) {
			Config.defaultState = Config.STATE_START;
		} else if (saveRecFile) {
			Config.defaultState = Config.STATE_RUNNING;
		}
	}

	/**
	 * Sdk文件保存接口
	 */
	public static void debugFile(boolean needPrint, boolean savePlayFile,
			boolean saveRecFile, boolean forSim, String customWavFile) {
		Log2.debug(TAG, " call debugModel(" + needPrint + "," + savePlayFile + ","
				+ saveRecFile + "," + forSim + "," + customWavFile + ") ");
		Config.enabled = needPrint;
		if (savePlayFile && saveRecFile) {
			Config.defaultState = Config.STATE_STOP;
		} else if (savePlayFile) {
			Config.defaultState = Config.STATE_START;
		} else if (saveRecFile) {
			Config.defaultState = Config.STATE_RUNNING;
		}
		ByteUtils.lastValue = customWavFile;
	}

	/**
	 * 设置解码的模式保存接口
	 */
	public static void setFileSaveMode(int mode) {
		Log2.debug(TAG, " call setFileSaveMode(" + mode + ")");
		Config.defaultState = mode;
	}

	/**
	 * 通过接口注册文件保存的工具类
	 */
	public static void registerFileUtils(Class fileUtils) {
		Log2.debug(TAG, " call registerFileUtils(" + fileUtils + ")");
		FileUtilsBridge.register(fileUtils);
	}

	/**
	 * Reapplies the stored highLevelCount and lowLevelCount percentages for the current baudrate;
	 * the parameter is only logged.
	 */
	private static void setEncodeLengths(int baudrate) {
		Log2.debug(TAG, " call setEncodePreLength(" + baudrate + ") ");
		setPreLength(WaveEncoder.highLevelCount);
		setEndLength(WaveEncoder.lowLevelCount);
	}

	/**
	 * 14700 / 3675 is exactly 4. For rate 0 with frameBits 40, phase = 184 - 20 + 18 = 182 and
	 * index = 728. For rate 3 with frameBits 40, index = 735 - 20 + 73 = 788 and phase = 197. Any
	 * other rate changes nothing.
	 */
	private static void updateFrameLengths(int frameBits, int rate) {
		if (rate == 0) {
			WaveEncoder.phase = 184 - frameBits / 2 + 18;
			WaveEncoder.index = WaveEncoder.phase * 14700 / 3675;
			WaveEncoder.preambleBits = WaveEncoder.phase;
			WaveEncoder.tailBits = 184;
		} else if (rate == 3) {
			WaveEncoder.index = 735 - frameBits / 2 + 73;
			WaveEncoder.phase = WaveEncoder.index * 3675 / 14700;
			WaveEncoder.preambleBits = WaveEncoder.index;
			WaveEncoder.tailBits = 735;
		}
	}

	/**
	 * 可以调整前导码的时间
	 * 
	 * @param percent
	 *            0-100
	 */
	public static void setPreLength(int percent) {
		Log2.debug(TAG, " call setPreLength(" + percent + ") ");

		// The percentage is stored so setEncodeLengths can reapply it later. preambleBits is
		// scaled only for baudrate 0 or 3; for example, 50 gives 92 at 0 and 367 at 3 after
		// integer division.
		WaveEncoder.highLevelCount = percent;
		if (baudrate == 0)
			WaveEncoder.preambleBits = 184 * percent / 100;
		else if (baudrate == 3)
			WaveEncoder.preambleBits = 735 * percent / 100;
	}

	/**
	 * 可以调整后导码的时间
	 * 
	 * @param percent
	 *            0-100
	 */
	public static void setEndLength(int percent) {
		Log2.debug(TAG, " call setEndLength(" + percent + ") ");
		// Scales tailBits the same way as setPreLength, so 100 keeps the full 184 or 735.
		WaveEncoder.lowLevelCount = percent;
		if (baudrate == 0)
			WaveEncoder.tailBits = 184 * percent / 100;
		else if (baudrate == 3)
			WaveEncoder.tailBits = 735 * percent / 100;
	}

	/**
	 * Sdk写入到音频端口的最小间隔时间
	 */
	public static void setTimeOut(int outInterval) {
		Log2.debug(TAG, " call setTimeOut(" + outInterval + ")");
		Config.writeTimeout = outInterval;
	}

	public static void setPlayDelay(int delayMs) {
		Config.retryCount = delayMs;
	}

	/**
	 * 设置最小发生幅度
	 */
	public static void setMinAvailableAmplitude(int testArg) {
		Log2.debug(TAG, " call setMinAvailableAmplitude(" + testArg + ") ");
		Config.readTimeout = testArg;
	}

	/**
	 * 设置是否解码命令前缀
	 */
	public static void setCmdPrefix(boolean flag) {
		Log2.debug(TAG, " call setCmdPrefix(" + flag + ") ");
		Config.autoRestart = flag;
	}

	public static void setAbsZero(boolean flag) {
		Log2.debug(TAG, " call setAbsZero(" + flag + ") ");
		Config.verbose = flag;
	}

	/**
	 * 设置是否修正波形数据
	 */
	public static void fixWave(boolean flag) {
		Log2.debug(TAG, " call fixWave(" + flag + ") ");
		Config.forceMono = flag;
	}
}

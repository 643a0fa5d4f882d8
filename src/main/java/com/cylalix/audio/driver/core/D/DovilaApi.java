package com.cylalix.audio.driver.core.D;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.adjust.DecodeManager;
import com.cylalix.audio.driver.core.adjust.WaveBuilder;
import com.cylalix.audio.driver.core.audio.AudioDevice;
import com.cylalix.audio.driver.core.reflect.FileUtilsBridge;
import com.cylalix.audio.driver.core.util.AudioUtils;
import com.cylalix.audio.driver.core.util.Constants;
import com.cylalix.audio.driver.core.util.Logger;

/**
 * Chain D's modem API: starts the decode manager (audio devices, send, receive and decode
 * threads), keeps the link settings in Constants and WaveBuilder, and runs one command exchange.
 * Call order: initSDK, transCommand..., uninitAudio. Baud codes: 0 = 3675, 3 = 14700.
 */
public class DovilaApi {
	private static final String TAG = "DovilaApi";
	private static boolean initialized = false;
	/** 1 when transCommand may run, -4 after uninitAudio or a failed rate change, -9 before init. */
	private static int status = -9;
	private static int baudRate = 0;
	private static int sampleRate = 44100;
	private static int preLength = 100;
	private static int endLength = 100;
	private static DecodeManager device = null;

	public static void initSDK(int baudrate, int samplerate) {
		Logger.debug(TAG, " call initSDK(" + baudrate + "," + samplerate + ") ");
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (!initialized) {
			// The manager starts its threads once; a failed start is not tried again on the same
			// manager.
			if (device != null) {
				return;
			}
			baudRate = baudrate;
			setPreLength(preLength);
			setEndLength(endLength);
			sampleRate = samplerate;
			device = new DecodeManager(sampleRate);
			status = device.startDecode(baudrate, samplerate);
			initialized = status == 1;
			Logger.debug(TAG, "init:" + initialized);
		} else {
			if (baudRate != baudrate) {
				changeBaudrate(baudrate);
			}
			if (sampleRate != samplerate) {
				changeSampleRate(samplerate);
			}
		}
	}

	public synchronized static boolean changeBaudrate(int baudrate) {
		Logger.debug(TAG, " call changeBaudrate(" + baudrate + ")");
		if (device != null && device.rebuildDecoder(baudrate, sampleRate)) {
			baudRate = baudrate;
			setPreLength(preLength);
			setEndLength(endLength);
			return true;
		}
		return false;
	}

	public synchronized static boolean changeSampleRate(int samplerate) {
		Logger.debug(TAG, " call changeSampleRate(" + samplerate + ")");
		uninitAudio();
		if (device != null) {
			sampleRate = samplerate;
			status = device.changeSampleRate(baudRate, sampleRate) == 1 ? 1 : -4;
			return status == 1;
		}
		return false;
	}

	public static void initAudio() {
		Logger.debug(TAG, " call initAudio()");
		if (initialized) {
			AudioDevice.initAll();
			status = 1;
		}
	}

	public static void uninitAudio() {
		Logger.debug(TAG, " call uninitAudio()");
		if (initialized) {
			AudioDevice.releaseAll();
			device.resendCount = 0;
			AudioDevice.timestamp = SystemClock.elapsedRealtime() - Constants.TRANSCOMMAND_TIMEOUT_MS;
			status = -4;
		}
	}

	/** The reply length, or a negative code: the status while not ready, -5 for a bad baud and rate pair, -3 on timeout. */
	public synchronized static int transCommand(byte[] cmd, int cmdLen, byte[] res) {
		if (status != 1) {
			return status;
		}
		if (!(baudRate == 0 && (sampleRate == 44100 || sampleRate == 22050 || sampleRate == 11025))
				&& !(baudRate == 3 && sampleRate == 44100)) {
			return -5;
		}
		Logger.debug(TAG, "send->" + AudioUtils.toHexString(cmd, cmdLen));
		return device.sendCommand(cmd, cmdLen, res, baudRate, 3000);
	}

	public static void setTimeOut(int ms) {
		Constants.TRANSCOMMAND_TIMEOUT_MS = ms;
	}

	/** Samples at or below this magnitude count as silence in the decoders. */
	public static void setMinAvailableAmplitude(int amp) {
		Constants.RECEIVE_TIMEOUT_MS = amp;
	}

	/** The minimum amplitude in force, after an amplitude scan the one that decoded. */
	public static int getMinAmplitude() {
		return Constants.RECEIVE_TIMEOUT_MS;
	}

	public static void setMaxAmplitude(int amp) {
		WaveBuilder.setHighLevel((short) amp);
		WaveBuilder.setLowLevel((short) -amp);
	}

	/** Record buffer floor in KB. */
	public static void setInitBufferArgs(int kb) {
		Constants.MAX_RETRY = kb;
	}

	/** Track buffer as a multiple of the minimum. */
	public static void setInitTrackBufferArgs(int times) {
		Constants.CHANNELS = times;
	}

	/** Adds the FF sendId header to every command and checks it in every reply. */
	public static void setCmdPrefix(boolean prefix) {
		Constants.CHECK_SEND_ID = prefix;
	}

	/** Pause after a waveform is played and before the track stops. */
	public static void setPlayDelay(int ms) {
		Constants.errorCount = ms;
	}

	public static void setFileSaveMode(int mode) {
		Constants.DEFAULT_STATE = mode;
	}

	public static void debugModel(boolean debug) {
		Constants.ENABLED = debug;
	}

	public static void debugModel(boolean debug, boolean one, boolean zero) {
		Constants.ENABLED = debug;
		if (one && zero) {
			Constants.DEFAULT_STATE = Constants.STATE_DONE;
		} else if (one) {
			Constants.DEFAULT_STATE = Constants.STATE_SENDING;
		} else if (zero) {
			Constants.DEFAULT_STATE = Constants.STATE_RECEIVING;
		}
	}

	public static void debugFile(boolean debug, boolean one, boolean zero, boolean auto, String path) {
		debugModel(debug, one, zero);
		AudioUtils.deviceName = path;
	}

	public static void setAbsZero(boolean absZero) {
		Constants.DEBUG = absZero;
	}

	public static void fixWave(boolean fix) {
		Constants.RETRY_ENABLED = fix;
	}

	/** Time limit of one amplitude scan. */
	public static void setMaxAmpDecodeTime(long ms) {
		Constants.LONG_TIMEOUT_MS = ms;
	}

	/** After a timeout without the prefix, decodes the recorded samples again at rising thresholds. */
	public static void setEnableAmpDecode(boolean enable) {
		Constants.USE_FILTER = enable;
	}

	/** Preamble length in percent: 100 is 184 bits at 3675 and 735 at 14700. */
	public static void setPreLength(int percent) {
		preLength = percent;
		WaveBuilder.bitScale = (baudRate == 3 ? 735 : 184) * percent / 100;
	}

	/** Tail length in percent, scaled as the preamble. */
	public static void setEndLength(int percent) {
		endLength = percent;
		WaveBuilder.frameScale = (baudRate == 3 ? 735 : 184) * percent / 100;
	}

	public static void registerFileUtils(Class cls) {
		FileUtilsBridge.register(cls);
	}

	public static String getSdkVersion() {
		return "V3.00.00.R3430";
	}
}

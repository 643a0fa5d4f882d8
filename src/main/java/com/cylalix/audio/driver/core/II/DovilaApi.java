/*
 * Exposes the driver as static calls around one shared SampleSink and a set of global settings.
 * Each initSDK overload stores the baud and sample rate and creates the sink once. The API becomes
 * ready when the sink's init returns 1, and after that the initSDK overloads only route to
 * changeBaudrate or changeSampleRate. transCommand and decodeFromFile reach the sink only while
 * lastResult is 1, which initAudio restores and uninitAudio clears to -4. The other setters write
 * straight into static fields of Constants, WaveformCodec and FrameUtils.
 */
package com.cylalix.audio.driver.core.II;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.II.audio.AudioUtils;
import com.cylalix.audio.driver.core.thread.SampleSink;
import com.cylalix.audio.driver.core.thread.WaveformCodec;
import com.cylalix.audio.driver.core.II.reflect.FileUtilsReflector;
import com.cylalix.audio.driver.core.II.input.AudioSource;
import com.cylalix.audio.driver.core.II.util.Constants;
import com.cylalix.audio.driver.core.II.util.FrameUtils;
import com.cylalix.audio.driver.core.II.util.Logger;

public class DovilaApi {

	private static final String TAG = "DovilaApi";
	/**
	 * Becomes true only when codec.init returns 1 and is never set back to false in this class, so
	 * from then on the initSDK overloads skip init.
	 */
	private static boolean ready = false;

	/**
	 * Code that transCommand returns whenever it is not 1: -9 before any init, the init result on
	 * failure, and -4 after uninitAudio or a failed sample rate change.
	 */
	private static int lastResult = -9;

	/**
	 * Set only by the three-argument initSDK and kept even when init fails, so a repeated
	 * three-argument call with ready still false does nothing.
	 */
	private static boolean initialized = false;

	private static int sampleRate = 44100;
	private static int mBaudrate = 0;

	private static SampleSink codec = null;

	public static void initSDK(int sampleRate, int bufferNum, int baudrate) {
		Logger.debug(TAG, " call initSDK(" + sampleRate + "," + bufferNum + ", "
				+ baudrate + ") ");
		if (!ready) {
			if (!initialized) {
				DovilaApi.initialized = true;
				DovilaApi.sampleRate = sampleRate;
				if (codec == null) {
					codec = new SampleSink(DovilaApi.sampleRate);
				}
				// This overload stores the baud so later transfers and baud comparisons use it.
				mBaudrate = baudrate;
				// Derives the WaveformCodec intervals from bufferNum before init runs. This
				// overload does not call applyLengths, so the preamble and trailer units come from
				// initDataInterval alone.
				initDataInterval(bufferNum, baudrate);
				lastResult = codec.init(baudrate,sampleRate);
				if (lastResult == 1) {
					ready = true;
				}
				Logger.debug(TAG, "init:" + ready);
			}
		} else if (mBaudrate != baudrate) {
			changeBaudrate(baudrate);
		}
	}

	public static void initSDK(int baudrate, int sampleRate) {
		Logger.debug(TAG, " call initSDK(" + baudrate + "," + sampleRate + ") ");
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (!ready) {
			mBaudrate = baudrate;
			// mBaudrate is assigned first because setPreLength and setEndLength read it to choose
			// the 184 or 735 base.
			applyLengths(baudrate);
			DovilaApi.sampleRate = sampleRate;
			if (codec == null) {
				codec = new SampleSink(DovilaApi.sampleRate);
			}
			lastResult = codec.init(baudrate,sampleRate);
			if (lastResult == 1) {
				ready = true;
			}
			Logger.debug(TAG, "init:" + ready);
		} else {
			if (mBaudrate != baudrate) {
				changeBaudrate(baudrate);
			}
			// changeSampleRate stops audio. On success it sets lastResult back to 1, but the audio
			// objects stay closed until initAudio runs.
			if (DovilaApi.sampleRate != sampleRate) {
				changeSampleRate(sampleRate);
			}
		}
	}

	public synchronized static boolean changeSampleRate(int sampleRate) {
		Logger.debug(TAG, " call changeSampleRate(" + sampleRate + ")");
		// While ready, this sets lastResult to -4 before reinit. It stays -4 if reinit fails or
		// codec is null, and returns to 1 only on success.
		uninitAudio();

		if (codec != null) {
			DovilaApi.sampleRate = sampleRate;
			if (codec.reinit(mBaudrate, DovilaApi.sampleRate) == 1) {
				lastResult = 1;
				return true;
			} else
				lastResult = -4;
		}
		return false;
	}

	public static void initSDK(int baudrate) {
		Logger.debug(TAG, " call initSDK(" + baudrate + ") ");

		if (!ready) {
			mBaudrate = baudrate;
			applyLengths(baudrate);
			if (codec == null) {
				codec = new SampleSink(sampleRate);
			}
			lastResult = codec.init(baudrate, sampleRate);
			if (lastResult == 1) {
				ready = true;
			}
			Logger.debug(TAG, "init:" + ready);
		} else if (mBaudrate != baudrate) {
			changeBaudrate(baudrate);
		}
	}

	public static void setMaxAmplitude(int max) {
		Logger.debug(TAG, " call setMaxAmplitude(" + max + ") ");
		// Sets a symmetric pair, so max 20000 gives +20000 and -20000; the value must fit in a
		// short.
		WaveformCodec.setHighValue((short) max);
		WaveformCodec.setLowValue((short) -max);
	}

	public static void setCmdPrefix(boolean isCmdPrefix) {
		Logger.debug(TAG, " call setCmdPrefix(" + isCmdPrefix + ") ");
		Constants.enableFilter = isCmdPrefix;
	}

	public static void setAbsZero(boolean isAbsZero) {
		Logger.debug(TAG, " call setAbsZero(" + isAbsZero + ") ");
		Constants.debugEnabled = isAbsZero;
	}

	public static void fixWave(boolean isFix) {
		Logger.debug(TAG, " call fixWave(" + isFix + ") ");
		Constants.paused = isFix;
	}

	public static void setMinAvailableAmplitude(int amplitude) {
		Logger.debug(TAG, " call setMinAvailableAmplitude(" + amplitude + ") ");
		Constants.readTimeoutMs = amplitude;
	}

	public static void setInitBufferArgs(int bufferKB) {
		Logger.debug(TAG, " call setInitBufferArgs(" + bufferKB + ") ");
		// AudioUtils.createRecord reads this as kilobytes and shifts it left by 10 to get a
		// minimum record buffer size in bytes.
		Constants.bufferCount = bufferKB;
	}

	public static void setInitTrackBufferArgs(int time) {
		Logger.debug(TAG, " call setInitTrackBufferArgs(" + time + ") ");
		Constants.channelCount = time;
	}

	public static String getSdkVersion() {
		return "V3.00.00.R3430";
	}

	public static void debugModel(boolean writeFile) {
		Constants.enableSmoothing = writeFile;
	}

	public static void debugModel(boolean writeFile, boolean one, boolean zero) {
		Logger.debug(TAG, " call debugModel(" + writeFile + "," + one + "," + zero
				+ ") ");
		Constants.enableSmoothing = writeFile;
		if (one && zero)
			Constants.currentState = Constants.saveModeBoth;
		else if (one)
			Constants.currentState = Constants.saveModeOne;
		else if (zero)
			Constants.currentState = Constants.saveModeZero;
	}

	public static void debugFile(boolean writeFile, boolean one, boolean zero,
			boolean isGW, String version) {
		Logger.debug(TAG, " call debugModel(" + writeFile + "," + one + "," + zero
				+ "," + isGW + "," + version + ") ");
		Constants.enableSmoothing = writeFile;
		if (one && zero)
			Constants.currentState = Constants.saveModeBoth;
		else if (one)
			Constants.currentState = Constants.saveModeOne;
		else if (zero)
			Constants.currentState = Constants.saveModeZero;
		FrameUtils.versionTag = version;
	}

	/**
	 * The baudrate argument is only logged. The stored levelA and levelB percentages are
	 * reapplied, so the unit counts follow the current mBaudrate.
	 */
	private static void applyLengths(int baudrate) {
		Logger.debug(TAG, " call setEncodePreLength(" + baudrate + ") ");
		setPreLength(WaveformCodec.levelA);
		setEndLength(WaveformCodec.levelB);
	}

	public static void initAudio() {
		Logger.debug(TAG, " call initAudio()");
		if (ready) {
			Logger.debug(TAG, "Do initSDK!");
			AudioUtils.start();
			lastResult = 1;
		}
	}

	public static void uninitAudio() {
		Logger.debug(TAG, " call uninitAudio()");
		if (ready) {
			Logger.debug(TAG, "Do uninitSDK!");
			AudioUtils.stop();
			codec.status = 0;
		    // Backdates startTime by writeTimeoutMs, so the time elapsed since it already equals
		    // that timeout.
		    AudioUtils.startTime = SystemClock.elapsedRealtime() - Constants.writeTimeoutMs;
			lastResult = -4;
		}
	}

	/**
	 * mBaudrate and the lengths change only when the sink accepts the new baud at the current
	 * sample rate. A null codec or a refusal leaves everything as it was.
	 */
	public static synchronized boolean changeBaudrate(int baudrate) {
		Logger.debug(TAG, " call changeBaudrate(" + baudrate + ")");
		if (codec != null) {
			if (codec.changeBaudrate(baudrate, sampleRate)) {
				mBaudrate = baudrate;
				applyLengths(baudrate);
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public static void setTimeOut(int time) {
		Logger.debug(TAG, " call setTimeOut(" + time + ")");
		Constants.writeTimeoutMs = time;
	}

	public static void setPlayDelay(int len) {
		Constants.errorCode = len;
	}

	public static void setFileSaveMode(int mode) {
		Logger.debug(TAG, " call setFileSaveMode(" + mode + ")");
		Constants.currentState = mode;
	}

	public static void registerFileUtils(Class clz) {
		Logger.debug(TAG, " call registerFileUtils(" + clz + ")");
		FileUtilsReflector.register(clz);
	}

	/**
	 * Only baud 0 and 3 are handled, and any other value leaves WaveformCodec unchanged. With
	 * bufferNum 20 and baud 0, offset is 184 - 10 + 18 = 192 and counter is 14700 * 192 / 3675 =
	 * 768. With baud 3, counter is 735 - 10 + 73 = 798 and offset is 3675 * 798 / 14700 = 199
	 * after integer division.
	 */
	private static void initDataInterval(int bufferNum, int baudrate) {
		if (baudrate == 0) {
			WaveformCodec.offset = 184 - bufferNum / 2 + 18;
			WaveformCodec.counter = 14700 * WaveformCodec.offset / 3675;
			WaveformCodec.preambleUnits = WaveformCodec.offset;
			WaveformCodec.trailerUnits = 184;
		} else if (baudrate == 3) {
			WaveformCodec.counter = 735 - bufferNum / 2 + 73;
			WaveformCodec.offset = 3675 * WaveformCodec.counter / 14700;
			WaveformCodec.preambleUnits = WaveformCodec.counter;
			WaveformCodec.trailerUnits = 735;
		}
	}

	public static int transCommand(byte[] send, int sendLen,
			byte[] receiveBuffer) {
		Logger.debug(TAG,
				" call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
		return transCommand(send, sendLen, receiveBuffer, 0, 3000);
	}

	public static int transCommand(byte[] send, int sendLen,
			byte[] receiveBuffer, int pre) {
		return transCommand(send, sendLen, receiveBuffer, pre, 3000);
	}

	public static int decodeFromFile(String path, byte[] receiveBuffer) {
		byte[] b = { 0 };
		boolean needReset = false;
		if (Constants.enableFilter) {
			Constants.enableFilter = false;
			needReset = true;
		}
		AudioSource.openFile(path);
		// read samples from the file instead of the microphone
		AudioSource.setMode(1);
		int i = transCommand(b, 1, receiveBuffer);
		if (needReset) {
			Constants.enableFilter = true;
		}
		AudioSource.setMode(0);
		return i;
	}

	/**
	 * Static synchronized, so it shares the DovilaApi.class monitor with changeBaudrate and
	 * changeSampleRate, and a transfer never overlaps a rate change.
	 */
	private static synchronized int transCommand(byte[] send, int sendLen,
			byte[] receiveBuffer, int pre, long maxRtime) {
		Logger.debug(TAG,
				" call transCommand(byte[] cmd, int cmdLen,byte[] resBuf, int baudrate, long timeout)");
		if (!isReady()) {
			return lastResult;
		}
		// pre is checked as the baud value together with the stored sampleRate. A rejected pair
		// returns -5 without touching lastResult.
		if (!isValidConfig(sampleRate, pre))
			return -5;
		Logger.debug(TAG, "send->" + FrameUtils.toHex(send, send.length));
		int dataLen = codec.transceive(send, sendLen,receiveBuffer, mBaudrate,
				3000);
		Logger.debug(TAG, "receive->" + FrameUtils.toHex(receiveBuffer, dataLen));
		return dataLen;
	}

	private static boolean isReady() {
		if (lastResult != 1) {
			return false;
		}
		return true;
	}

	/**
	 * Accepts baud 0 at 44100, 22050 or 11025 Hz and baud 3 only at 44100 Hz. For example, 22050
	 * with baud 3 passes the first two checks and fails the third.
	 */
	private static boolean isValidConfig(int sampleRate, int baudrate) {

		if (!(baudrate == 3 || baudrate == 0))
			return false;
		if (!(sampleRate == 44100 || sampleRate == 22050 || sampleRate == 11025))
			return false;
		if (sampleRate != 44100 && baudrate == 3)
			return false;
		return true;
	}

	/**
	 * length is a percentage of 184 units at baud 0 or of 735 units at baud 3, so baud 3 with
	 * length 50 gives 735 * 50 / 100 = 367. For any other baud only levelA is stored.
	 */
	public static void setPreLength(int length) {
		Logger.debug(TAG, " call setPreLength(" + length + ") ");
		WaveformCodec.levelA = length;
		if (mBaudrate == 0)
			WaveformCodec.preambleUnits = 184 * length / 100;
		else if (mBaudrate == 3) {
			WaveformCodec.preambleUnits = 735 * length / 100;
		}
	}

	/**
	 * Uses the same scaling as setPreLength, so baud 0 with length 120 gives 184 * 120 / 100 =
	 * 220.
	 */
	public static void setEndLength(int length) {
		Logger.debug(TAG, " call setEndLength(" + length + ") ");
		WaveformCodec.levelB = length;
		if (mBaudrate == 0)
			WaveformCodec.trailerUnits = 184 * length / 100;
		else if (mBaudrate == 3) {
			WaveformCodec.trailerUnits = 735 * length / 100;
		}
	}
}

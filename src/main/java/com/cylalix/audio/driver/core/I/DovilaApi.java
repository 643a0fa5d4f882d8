package com.cylalix.audio.driver.core.I;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.debug.DecodeStatistics;
import com.cylalix.audio.driver.core.decode.DecodeManager;
import com.cylalix.audio.driver.core.decode.SignalEncoder;
import com.cylalix.audio.driver.core.device.AudioControllerFactory;
import com.cylalix.audio.driver.core.util2.AudioConfig;
import com.cylalix.audio.driver.core.util2.Log2;

/**
 * Static entry point of chain I's audio modem. All state is class-wide, so there is one decoder
 * per process. sdkStatus 1 means ready; otherwise transCommand returns it (-9 before any init, -4
 * after uninitAudio or a failed sample-rate switch).
 */
public class DovilaApi {
    private static final String TAG = "DovilaApi";
    private static boolean initialized = false;
    private static int sdkStatus = -9;
    private static int sampleRate = 44100; // 44100 22050 11025
    private static int baudrate = 0; // 0 (3675) or 3 (14700)

    private static DecodeManager device = null;

    /**
     * Starts the decoder at the given baud code and sample rate; once started, switches to them.
     */
    public static void initSDK(int baudrateSet, int currentSampleRate) {
        Log2.debug(TAG, " call initSDK(" + baudrateSet + "," + currentSampleRate + ") ");
        if (!initialized) {
            baudrate = baudrateSet;
            applyEncodeLengths();
            sampleRate = currentSampleRate;
            if (device == null) {
                device = new DecodeManager(sampleRate);
            }
            sdkStatus = device.startDecoding(baudrateSet, currentSampleRate);
            if (sdkStatus == 1) {
                initialized = true;
            }
            Log2.debug(TAG, "init:" + initialized);
        } else {
            if (baudrate != baudrateSet) {
                changeBaudrate(baudrateSet);
            }
            if (sampleRate != currentSampleRate) {
                changeSampleRate(currentSampleRate);
            }
        }
    }

    /**
     * Reopens the audio devices at the new rate and restarts the decoder for it.
     */
    public static synchronized boolean changeSampleRate(int newSampleRate) {
        Log2.debug(TAG, " call changeSampleRate(" + newSampleRate + ")");
        uninitAudio();
        if (device == null) {
            return false;
        }
        sampleRate = newSampleRate;
        if (device.switchSampleRate(baudrate, sampleRate) == 1) {
            sdkStatus = 1;
            return true;
        }
        sdkStatus = -4;
        return false;
    }

    /**
     * Restarts the decoder for the new baud code; on failure all state is kept.
     */
    public static synchronized boolean changeBaudrate(int newBaudrate) {
        Log2.debug(TAG, " call changeBaudrate(" + newBaudrate + ")");
        if (device != null && device.changeBaudrate(newBaudrate, sampleRate)) {
            baudrate = newBaudrate;
            applyEncodeLengths();
            return true;
        }
        return false;
    }

    public static void initAudio() {
        Log2.debug(TAG, " call initAudio()");
        if (initialized) {
            AudioControllerFactory.startAudio();
            sdkStatus = 1;
        }
    }

    /**
     * Releases the devices; transCommand returns -4 until initAudio.
     */
    public static void uninitAudio() {
        Log2.debug(TAG, " call uninitAudio()");
        if (initialized) {
            AudioControllerFactory.releaseAudio();
            device.retryCount = 0;
            AudioControllerFactory.lastSendTime = SystemClock.elapsedRealtime() - AudioConfig.receiveTimeoutMs;
            sdkStatus = -4;
        }
    }

    /**
     * Sends a command and waits for the reply. Returns the reply length, -3 on no valid reply, -5
     * for an unsupported baud and sample rate pair, or sdkStatus while not ready.
     */
    public static synchronized int transCommand(byte[] sendBuf, int sendLength, byte[] receBuf) {
        if (sdkStatus != 1) {
            return sdkStatus;
        }
        // Supported: code 0 at 44100, 22050 or 11025; code 3 only at 44100.
        boolean supported = baudrate == 3 ? sampleRate == 44100
                : baudrate == 0 && (sampleRate == 44100 || sampleRate == 22050 || sampleRate == 11025);
        if (!supported) {
            return -5;
        }
        return device.sendCommand(sendBuf, sendLength, receBuf, baudrate, (int) AudioConfig.TIMEOUT_MS);
    }

    /**
     * Sets the preamble as a percentage of 184 (3675) or 735 (14700) bits.
     */
    public static void setPreLength(int preLength) {
        Log2.debug(TAG, " call setPreLength(" + preLength + ") ");
        SignalEncoder.leadSilence = preLength;
        SignalEncoder.bitScale = (baudrate == 3 ? 735 : 184) * preLength / 100;
    }

    /**
     * Sets the tail as a percentage of 184 (3675) or 735 (14700) bits.
     */
    public static void setEndLength(int endLength) {
        Log2.debug(TAG, " call setEndLength(" + endLength + ") ");
        SignalEncoder.trailSilence = endLength;
        SignalEncoder.frameScale = (baudrate == 3 ? 735 : 184) * endLength / 100;
    }

    private static void applyEncodeLengths() {
        setPreLength(SignalEncoder.leadSilence);
        setEndLength(SignalEncoder.trailSilence);
    }

    /** Peak of the sent wave, ±maxAmp. */
    public static void setMaxAmplitude(int maxAmp) {
        SignalEncoder.setHighLevel((short) maxAmp);
        SignalEncoder.setLowLevel((short) -maxAmp);
    }

    /** Received samples at or below this magnitude count as silence. */
    public static void setMinAvailableAmplitude(int minAmplitude) {
        AudioConfig.sendTimeoutMs = minAmplitude;
    }

    /** The FF sendId header and its check on the reply. */
    public static void setCmdPrefix(boolean enable) {
        AudioConfig.playbackEnabled = enable;
    }

    /** Reply timeout in ms. */
    public static void setTimeOut(int timeout) {
        AudioConfig.receiveTimeoutMs = timeout;
    }

    /** Wait in ms after the wave is played, before playback stops. */
    public static void setPlayDelay(int delay) {
        AudioConfig.sendDelayMs = delay;
    }

    /** Record buffer in KB, used when the devices are next opened. */
    public static void setInitBufferArgs(int recordBufferK) {
        AudioConfig.maxResend = recordBufferK;
    }

    /** Track buffer as a multiple of the minimum, used when the devices are next opened. */
    public static void setInitTrackBufferArgs(int multiple) {
        AudioConfig.maxRetry = multiple;
    }

    /** Switches the decode layer's log. */
    public static void debugModel(boolean enabled) {
        AudioConfig.recordingEnabled = enabled;
    }

    /** Any mode but 0 hands the received samples to the registered file tool. */
    public static void setFileSaveMode(int mode) {
        AudioConfig.mode = mode;
    }

    public static void registerFileUtils(Class clazz) {
        DecodeStatistics.register(clazz);
    }
}

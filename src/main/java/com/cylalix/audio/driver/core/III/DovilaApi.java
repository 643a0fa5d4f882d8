/*
 * Static front end for an audio-signal command link. One of the initSDK overloads records the
 * baudrate and sample rate, sets pulse timing in SignalEncoder, creates a single shared
 * DecodeManager and starts decoding. The resulting sdkStatus gates every transCommand call. Once
 * initialized, later calls reconfigure the running decoder through changeBaudrate or
 * changeSampleRate instead of starting it again. initAudio and uninitAudio reopen and stop the
 * AudioDevice streams and move sdkStatus between 1 and -4, while the other setters write tuning
 * values into static fields of AudioConfig and SignalEncoder that the rest of the driver shares.
 */
package com.cylalix.audio.driver.core.III;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.III.audio.AudioDevice;
import com.cylalix.audio.driver.core.decode2.DecodeManager;
import com.cylalix.audio.driver.core.decode2.SignalEncoder;
import com.cylalix.audio.driver.core.engine.input.AudioInput;
import com.cylalix.audio.driver.core.reflect2.FileUtilsReflect;
import com.cylalix.audio.driver.core.util3.AudioConfig;
import com.cylalix.audio.driver.core.util3.DataUtils;
import com.cylalix.audio.driver.core.util3.Log2;

public class DovilaApi {
    private static final String TAG = "DovilaApi";
    /**
     * Set only after startDecoding returns 1 and never cleared in this class, so once it is true
     * every initSDK call takes the reconfiguration branch.
     */
    private static boolean initialized = false;//用于标识system是否已经被初始化
    /**
     * Set only by the three-argument initSDK, before decoding starts, and never cleared, so that
     * overload runs its setup at most once even when startDecoding fails.
     */
    private static boolean sdkStarted = false;//用于标识sdk是否已经被启动
    /**
     * Returned by commands when not ready: 1 means ready, -4 is set by uninitAudio or a failed
     * sample-rate switch, and other values come from startDecoding; -9 is the value before any
     * initialization.
     */
    private static int sdkStatus = -9;
    private static int sampleRate = 44100;//采样率—44100 22050 11025
    /**
     * Only 0 and 3 change encoder timing in setPreLength, setEndLength and applyBaudrateTiming;
     * any other value is stored but fails isValidConfig.
     */
    private static int baudrate = 0;//波特率—0 或 3

    /**
     * Created once, by whichever initSDK runs first, with the sample rate current at that time;
     * later sample-rate changes reuse this instance through switchSampleRate.
     */
    private static DecodeManager device = null;

    /**
     * 初始化espi音频能力:
     *
     * @param sampleRate  采样率
     * @param syncBits    序列开头预留的同步数据
     * @param baudrateSet 波特率，0 或 3
     */
    public static void initSDK(int sampleRate, int syncBits, int baudrateSet) {
        Log2.d(TAG, " call initSDK(" + sampleRate + "," + syncBits + ", " + baudrateSet + ") ");
        if (!initialized) {
            if (!sdkStarted) {
                sdkStarted = true;
                DovilaApi.sampleRate = sampleRate;
                baudrate = baudrateSet;
                if (device == null) {
                    device = new DecodeManager(DovilaApi.sampleRate);
                }
                // This overload derives widths from the sync-bit count rather than re-applying the
                // preamble and trailer percentages.
                applyBaudrateTiming(syncBits, baudrateSet);
                //根据波特率打开解码器进行解码
                sdkStatus = device.startDecoding(baudrateSet, sampleRate);
                if (sdkStatus == 1) {
                    initialized = true;
                }
                Log2.d(TAG, "init:" + initialized);
            }
        } else {
            // When already initialized, only a baudrate change is applied; the syncBits and
            // sampleRate arguments are ignored.
            if (baudrate != baudrateSet) {
                changeBaudrate(baudrateSet);
            }
        }
    }

    /**
     * 初始化espi接口，使用传入波特率和采样率进行初始化
     */
    public static void initSDK(int baudrateSet, int currentSampleRate) {
        Log2.d(TAG, " call initSDK(" + baudrateSet + "," + currentSampleRate + ") ");
        try {
            // Waits 100 ms before reading any state; an interrupt is only printed and the call
            // carries on.
            Thread.sleep(100);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        if (!initialized) {
            // baudrate must be stored before applyEncodeLengths, because setPreLength and
            // setEndLength pick their base count from it.
            baudrate = baudrateSet;
            applyEncodeLengths(baudrateSet);
            sampleRate = currentSampleRate;
            if (device == null) {
                device = new DecodeManager(sampleRate);
            }
            //根据波特率打开解码器进行解码
            sdkStatus = device.startDecoding(baudrateSet, currentSampleRate);
            if (sdkStatus == 1) {
                initialized = true;
            }
            Log2.d(TAG, "init:" + initialized);
        } else {
            if (baudrate != baudrateSet) {
                changeBaudrate(baudrateSet);
            }
            // Runs after the baudrate change, so switchSampleRate receives the new baudrate.
            if (sampleRate != currentSampleRate) {
                changeSampleRate(currentSampleRate);
            }
        }
    }

    /**
     * 根据新的采样率进行重新初始化
     */
    public static synchronized boolean changeSampleRate(int newsampleRate) {
        Log2.d(TAG, " call changeSampleRate(" + newsampleRate + ")");
        // Stops the streams first; if the SDK was initialized this sets sdkStatus to -4, which the
        // switch result below then replaces.
        uninitAudio();
        if (device != null) {
            sampleRate = newsampleRate;
            if (device.switchSampleRate(baudrate, sampleRate) == 1) {
                sdkStatus = 1;
                return true;
            } else {
                sdkStatus = -4;
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 初始化espi接口，使用传入波特率进行初始化，采样率默认
     */
    public static void initSDK(int baudrateSet) {
        Log2.d(TAG, " call initSDK(" + baudrateSet + ") ");
        // Uses the stored sampleRate, which is 44100 unless an earlier call changed it.
        if (!initialized) {
            baudrate = baudrateSet;
            applyEncodeLengths(baudrateSet);
            if (device == null) {
                device = new DecodeManager(sampleRate);
            }
            //根据波特率打开解码器进行解码
            sdkStatus = device.startDecoding(baudrateSet, sampleRate);
            if (sdkStatus == 1) {
                initialized = true;
            }
            Log2.d(TAG, "init:" + initialized);
        } else {
            if (baudrate != baudrateSet) {
                changeBaudrate(baudrateSet);
            }
        }
    }

    /**
     * 设置尖波最大幅度
     */
    public static void setMaxAmplitude(int maxAmp) {
        Log2.d(TAG, " call setMaxAmplitude(" + maxAmp + ") ");
        // The value is narrowed to short, so only -32768..32767 keep their value; e.g. 12000 gives
        // levels of +12000 and -12000.
        SignalEncoder.setHighLevel((short) maxAmp);
        SignalEncoder.setLowLevel((short) -maxAmp);
    }

    /**
     * 设置是否添加命令前缀
     */
    public static void setCmdPrefix(boolean enable) {
        Log2.d(TAG, " call setCmdPrefix(" + enable + ") ");
        // decodeFromFile clears this flag for the length of a file decode and then puts it back.
        AudioConfig.crcEnabled = enable;
    }

    /**
     * 设置发送完最后一个尖波结束的电平
     */
    public static void setAbsZero(boolean enable) {
        Log2.d(TAG, " call setAbsZero(" + enable + ") ");
        AudioConfig.isPlaying = enable;
    }

    /**
     * 设置是否修正波形
     */
    public static void fixWave(boolean enable) {
        Log2.d(TAG, " call fixWave(" + enable + ") ");
        AudioConfig.isRecording = enable;
    }

    /**
     * 设置最小有效尖波幅度
     */
    public static void setMinAvailableAmplitude(int sendTimeout) {
        Log2.d(TAG, " call setMinAvailableAmplitude(" + sendTimeout + ") ");
        AudioConfig.SEND_TIMEOUT = sendTimeout;
    }

    /**
     * 设置初始化录音缓冲大小（K)
     */
    public static void setInitBufferArgs(int recordBufferK) {
        Log2.d(TAG, " call setInitBufferArgs(" + recordBufferK + ") ");
        // AudioDevice.createRecord shifts RETRY_COUNT left by 10 to get the minimum record buffer
        // in bytes, e.g. 4 gives 4096.
        AudioConfig.RETRY_COUNT = recordBufferK;
    }

    /**
     * 设置初始化播放缓冲大小（倍数)
     */
    public static void setInitTrackBufferArgs(int audioTrackBufferK) {
        Log2.d(TAG, " call setInitTrackBufferArgs(" + audioTrackBufferK + ") ");
        // AudioDevice.createTrack multiplies CHANNEL_COUNT with the platform minimum track buffer
        // size.
        AudioConfig.CHANNEL_COUNT = audioTrackBufferK;
    }

    public static String getSdkVersion() {
        return "V3.00.00.R3430";
    }

    /**
     * debug模式下保存实验收发数据
     */
    public static void debugModel(boolean enabled) {
        AudioConfig.recordingEnabled = enabled;
    }

    /**
     * debug模式下保存实验收发数据
     */
    public static void debugModel(boolean enabled, boolean recordFlag, boolean playFlag) {
        Log2.d(TAG, " call debugModel(" + enabled + "," + recordFlag + "," + playFlag + ") ");
        AudioConfig.recordingEnabled = enabled;
        // Both flags select STAGE_DECODE and a single flag selects its own stage; with neither
        // flag set, the stage is left as it was.
        if (recordFlag && playFlag) {
            AudioConfig.stage = AudioConfig.STAGE_DECODE;
        } else if (recordFlag) {
            AudioConfig.stage = AudioConfig.STAGE_READ;
        } else if (playFlag) {
            AudioConfig.stage = AudioConfig.STAGE_ENCODE;
        }
    }

    /**
     * debug模式下保存实验收发数据
     */
    public static void debugFile(boolean enabled, boolean recordFlag, boolean playFlag, boolean writeSignal, String dir) {
        // Uses the same stage selection as debugModel and also keeps dir in
        // DataUtils.serialNumber.
        Log2.d(TAG, " call debugModel(" + enabled + "," + recordFlag + "," + playFlag + "," + writeSignal + "," + dir + ") ");
        AudioConfig.recordingEnabled = enabled;
        if (recordFlag && playFlag) {
            AudioConfig.stage = AudioConfig.STAGE_DECODE;
        } else if (recordFlag) {
            AudioConfig.stage = AudioConfig.STAGE_READ;
        } else if (playFlag) {
            AudioConfig.stage = AudioConfig.STAGE_ENCODE;
        }
        DataUtils.serialNumber = dir;
    }

    /**
     * 按当前的起始和结束百分比重新计算起始与结束尖波的宽度
     */
    private static void applyEncodeLengths(int baudrateSet) {
        Log2.d(TAG, " call setEncodePreLength(" + baudrateSet + ") ");
        // The argument is only logged; the current preamble and trailer percentages are
        // re-applied, so syncBits and wakeupBits follow the baudrate stored now.
        setPreLength(SignalEncoder.preambleLength);
        setEndLength(SignalEncoder.trailerLength);
    }

    /**
     * 初始化音频接口
     */
    public static void initAudio() {
        Log2.d(TAG, " call initAudio()");
        if (initialized) {
            Log2.d(TAG, "Do initSDK!");
            // Reopens both streams and sets sdkStatus to 1 so transCommand accepts commands again;
            // without prior initialization nothing happens.
            AudioDevice.startAll();
            sdkStatus = 1;
        }
    }

    /**
     * 逆初始化音频接口
     */
    public static void uninitAudio() {
        Log2.d(TAG, " call uninitAudio()");
        if (initialized) {
            Log2.d(TAG, "Do uninitSDK!");
            AudioDevice.stopAll();
            device.retriesLeft = 0;
            // Moves startTime back by RECV_TIMEOUT, so from now on elapsedRealtime() minus
            // startTime is already at least RECV_TIMEOUT.
            AudioDevice.startTime = SystemClock.elapsedRealtime() - AudioConfig.RECV_TIMEOUT;
            // Commands return -4 until initAudio or a successful changeSampleRate sets the status
            // back to 1; initialized stays true.
            sdkStatus = -4;
        }
    }

    /**
     * 动态修改波特率
     */
    public static synchronized boolean changeBaudrate(int newBaudrate) {
        Log2.d(TAG, " call changeBaudrate(" + newBaudrate + ")");
        if (device != null) {
            // The stored baudrate and encoder lengths change only when the decoder accepts the new
            // rate; otherwise both stay as before.
            if (device.changeBaudrate(newBaudrate, sampleRate)) {
                baudrate = newBaudrate;
                applyEncodeLengths(baudrate);
                return true;
            }
        }
        return false;
    }


    /**
     * 设置用于读超时时间
     */
    public static void setTimeOut(int timeout) {
        Log2.d(TAG, " call setTimeOut(" + timeout + ")");
        AudioConfig.RECV_TIMEOUT = timeout;
    }

    /**
     * 设置播放延时
     */
    public static void setPlayDelay(int delay) {
        AudioConfig.errorCount = delay;
    }

    /**
     * 设置debug模式存储时的stage
     */
    public static void setFileSaveMode(int mode) {
        Log2.d(TAG, " call setFileSaveMode(" + mode + ")");
        AudioConfig.stage = mode;
    }

    /**
     * 注册保存文件类
     */
    public static void registerFileUtils(Class obj) {
        Log2.d(TAG, " call registerFileUtils(" + obj + ")");
        FileUtilsReflect.register(obj);
    }

    /**
     * 根据波特率获取应答窗口位数
     */
    private static void applyBaudrateTiming(int syncBits, int baudrateSet) {
        // For example, syncBits 40 at baudrate 0 gives spareA 184-20+18=182 and spareB
        // 182*14700/3675=728, while at baudrate 3 it gives spareB 735-20+73=788 and spareA
        // 788*3675/14700=197. Other baudrates leave all four fields unchanged.
        if (baudrateSet == 0) {
            SignalEncoder.spareA = (184 - (syncBits / 2)) + 18;
            SignalEncoder.spareB = SignalEncoder.spareA * 14700 / 3675;
            SignalEncoder.syncBits = SignalEncoder.spareA;
            SignalEncoder.wakeupBits = 184;
        } else if (baudrateSet == 3) {
            SignalEncoder.spareB = 735 - (syncBits / 2) + 73;
            SignalEncoder.spareA = SignalEncoder.spareB * 3675 / 14700;
            SignalEncoder.syncBits = SignalEncoder.spareB;
            SignalEncoder.wakeupBits = 735;
        }
    }

    /**
     * 发送命令
     */
    public static int transCommand(byte[] sendBuf, int sendLength, byte[] receBuf) {
        Log2.d(TAG, " call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
        // Passes baudrate 0, so the validity check only requires the stored sample rate to be
        // 44100, 22050 or 11025.
        int count = transCommand(sendBuf, sendLength, receBuf, 0, 3000L);
        return count;
    }

    /**
     * 发送命令
     */
    public static int transCommand(byte[] sendBuf, int sendLength, byte[] receBuf, int baudrateSet) {
        return transCommand(sendBuf, sendLength, receBuf, baudrateSet, 3000L);
    }

    /**
     * 从音频文件解码数据
     */
    public static int decodeFromFile(String fullFilename, byte[] receBuf) {
        // The command is one zero byte sent through the normal transCommand path while AudioInput
        // is in mode 1 after openFile; mode 0 is set again afterwards.
        byte[] cmd = new byte[1];
        int count;
        boolean crcFlag = AudioConfig.crcEnabled;
        // The flag is set back only if it was on, so it ends as it started.
        if (crcFlag) {
            AudioConfig.crcEnabled = false;
        }
        AudioInput.openFile(fullFilename);
        AudioInput.setMode(1);
        count = transCommand(cmd, 1, receBuf);
        if (crcFlag) {
            AudioConfig.crcEnabled = true;
        }
        AudioInput.setMode(0);
        return count;
    }

    /**
     * 发送命令，传入波特率
     */
    private synchronized static int transCommand(byte[] sendBuf, int sendLength, byte[] receBuf, int baudrateSet, long receiveLength) {
        Log2.d(TAG, " call transCommand(byte[] cmd, int cmdLen,byte[] resBuf, int baudrate, long timeout)");
        // When not ready, returns the current sdkStatus, e.g. -4 after uninitAudio or -9 before
        // any initSDK. An unsupported rate pair gives -5; otherwise the decoder's count is
        // returned.
        if (isReady()) {
            if (isValidConfig(sampleRate, baudrateSet)) {
                Log2.d(TAG, "send->" + DataUtils.toHex(sendBuf, sendBuf.length));
                int count = device.sendCommand(sendBuf, sendLength, receBuf, baudrate, 3000);
                Log2.d(TAG, "receive->" + DataUtils.toHex(receBuf, count));
                return count;
            } else {
                return -5;
            }
        } else {
            return sdkStatus;
        }
    }

    /**
     * 判断sdk是否已经初始化
     */
    private static boolean isReady() {
        // Only status 1 counts as ready; the initialized flag is not consulted.
        if (sdkStatus != 1) {
            return false;
        }
        return true;
    }

    /**
     * 判断采样率与波特率的组合是否受支持
     */
    private static boolean isValidConfig(int sampleRate, int baudrate) {
        // Supported pairs are baudrate 0 at 44100, 22050 or 11025, and baudrate 3 only at 44100;
        // e.g. 22050 with 3 fails the third check.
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

    /**
     * 设置起始尖波的宽度，对应波特率同步位数
     */
    public static void setPreLength(int preLength) {
        Log2.d(TAG, " call setPreLength(" + preLength + ") ");
        SignalEncoder.preambleLength = preLength;
        // preLength is a percentage of the baudrate's base count, e.g. 50 at baudrate 0 gives
        // 184*50/100=92; with any other baudrate only preambleLength is stored.
        if (baudrate == 0) {
            SignalEncoder.syncBits = 184 * preLength / 100;
        } else if (baudrate == 3) {
            SignalEncoder.syncBits = 735 * preLength / 100;
        }
    }

    /**
     * 设置结束尖波的宽度，对应波特率同步位数
     */
    public static void setEndLength(int endLength) {
        Log2.d(TAG, " call setEndLength(" + endLength + ") ");
        SignalEncoder.trailerLength = endLength;
        if (baudrate == 0) {
            // Uses the same percentage rule for the trailer, e.g. 120 at baudrate 3 gives
            // 735*120/100=882.
            SignalEncoder.wakeupBits = 184 * endLength / 100;
        } else if (baudrate == 3) {
            SignalEncoder.wakeupBits = 735 * endLength / 100;
        }
    }
}

/*
 * Static facade that sets up a DecodeManager for a baud mode (0 or 3) and a sample rate, tunes
 * WaveEncoder preamble and trailer lengths, and forwards commands to the manager. An initSDK
 * overload must run first: it creates the manager, calls startDecoding and, when that returns 1,
 * marks the SDK initialized. The shared status field gates transCommand: only 1 lets a command
 * through, and any other value is returned as it is. uninitAudio sets status to -4 and initAudio
 * sets it back to 1. Most other setters only write AudioConfig, WaveEncoder or ByteUtils statics
 * that other classes read.
 */
package com.cylalix.audio.driver.core.VI;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.VI.audio.AudioUtils;
import com.cylalix.audio.driver.core.VI.decode.DecodeManager;
import com.cylalix.audio.driver.core.VI.decode.WaveEncoder;
import com.cylalix.audio.driver.core.VI.input.AudioSource;
import com.cylalix.audio.driver.core.VI.reflect.FileUtilsReflector;
import com.cylalix.audio.driver.core.VI.util.AudioConfig;
import com.cylalix.audio.driver.core.VI.util.ByteUtils;
import com.cylalix.audio.driver.core.VI.util.Logger;

/**
 * @description 魔音硬件api抽象功能类，分为音频播放，录入设备，编码，解码层等主要模块,
 *              调用流程：initSDK()->transCommand()->uninitAudio();
 * @class_name  DovilaApi.java
 */
public class DovilaApi {

    /**
     * Every initSDK overload sets baudRate, and all but the one-argument one also set sampleRate.
     */
    private static final String TAG = "DovilaApi";
    /**
     * Set once startDecoding reports 1; after that, the initSDK overloads stop doing first-time
     * setup and instead change the baud mode or sample rate.
     */
    private static boolean initialized = false;
    /**
     * Result code read by transCommand: -9 until initSDK runs, then the startDecoding result, 1 or
     * -4 after changeSampleRate, -4 after uninitAudio and 1 after initAudio.
     */
    private static int status = -9;
    /**
     * Set by the three-argument initSDK before its first attempt and never cleared, so if that
     * attempt leaves initialized false, later calls to that overload do nothing.
     */
    private static boolean initStarted = false;
    private static int sampleRate = 44100; // 默认采样率
    /**
     * Baud mode stored by initSDK and changeBaudrate; setPreLength and setEndLength read it to
     * choose 184 or 735 as the base length, and the private transCommand sends with it.
     */
    private static int baudRate = 0;
    private static DecodeManager device = null;

    /**
     * @description 基础接口-init初始化
     *
     * @param baudrate 波特率模式，0或3
     * @param sampleRate 采样率(44100、22050或11025)
     */
    public static void initSDK(int baudrate, int sampleRate) {
        Logger.debug(TAG, " call initSDK(" + baudrate + "," + sampleRate + ") ");

        try {
            // Waits 100 ms before any state is touched; an interrupt is only printed and setup
            // continues.
            Thread.sleep(100);
        } catch (InterruptedException e) { e.printStackTrace(); }

        if (!initialized) {
            DovilaApi.baudRate = baudrate;
            // Runs after baudRate is assigned because setPreLength and setEndLength read that
            // field.
            setEncodePreLength2(baudrate);
            DovilaApi.sampleRate = sampleRate;
            if (device == null) {
                device = new DecodeManager(DovilaApi.sampleRate);
            }
            // If this returns anything but 1, status keeps that code, so transCommand returns it
            // until a later successful call.
            status = device.startDecoding(baudrate, sampleRate);
            if (status == 1) {
                initialized = true;
            }
            Logger.debug(TAG, "init:" + initialized);
        } else {
            // Once initialized, a call with new values is handled as a change: the baud mode is
            // switched first, then the sample rate, and each step is skipped when the value equals
            // the stored one.
            if (DovilaApi.baudRate != baudrate) {
                changeBaudrate(baudrate);
            }
            if (DovilaApi.sampleRate != sampleRate) {
                changeSampleRate(sampleRate);
            }
        }
    }

    /**
     * @description 基础接口-init初始化，只在首次调用时执行
     *
     * @param sampleRate 采样率
     * @param preLength 前导段长度
     * @param baudrate 波特率模式，0或3
     */
    public static void initSDK(int sampleRate, int preLength, int baudrate) {
        Logger.debug(TAG, " call initSDK(" + sampleRate + "," + preLength + ", " + baudrate + ") ");

        if (!initialized) {
            if (!initStarted) {
                initStarted = true;
                DovilaApi.baudRate = baudrate;
                DovilaApi.sampleRate = sampleRate;
                if (device == null) {
                    device = new DecodeManager(DovilaApi.sampleRate);
                }
                // Unlike the other overloads, the preamble and trailer come from preLength here
                // instead of from the stored startGap and endGap percentages.
                setFrameLengths(preLength, baudrate);
                status = device.startDecoding(baudrate, sampleRate);
                if (status == 1) {
                    initialized = true;
                }
                Logger.debug(TAG, "init:" + initialized);
            }
        } else {
            // Once initialized, only the baud mode can change through this overload; sampleRate
            // and preLength are not applied.
            if (DovilaApi.baudRate != baudrate) {
                changeBaudrate(baudrate);
            }
        }
    }

    /** 修改前置提示帧长 */
    private static void setFrameLengths(int length, int baudrate) {
        // Half of length is subtracted from a base of 184 or 735. Example with baudrate 0 and
        // length 100: encodePreLen is 50, offset is 184 - 50 + 18 = 152, phase is 152 * 14700 /
        // 3675 = 608, preambleBits is 152 and trailerLength is 184. Any other baudrate changes
        // nothing.
        if (baudrate == 0) {
            int mesLength = length;
            int encodePreLen = mesLength / 2;
            WaveEncoder.offset = 184 - encodePreLen + 18;
            WaveEncoder.phase = (WaveEncoder.offset * 14700) / 3675;
            WaveEncoder.preambleBits = WaveEncoder.offset;
            WaveEncoder.trailerLength = 184;
        } else if (baudrate == 3) {
            int mesLength = length;
            int encodePreLen = mesLength / 2;
            // Here phase is computed first and offset is derived from it with integer division:
            // length 100 gives phase 735 - 50 + 73 = 758, offset 758 * 3675 / 14700 = 189,
            // preambleBits 758 and trailerLength 735.
            WaveEncoder.phase = 735 - encodePreLen + 73;
            WaveEncoder.offset = (WaveEncoder.phase * 3675) / 14700;
            WaveEncoder.preambleBits = WaveEncoder.phase;
            WaveEncoder.trailerLength = 735;
        }
    }

    /**
     * @description 基础接口-变更采样率
     */
    public synchronized static boolean changeSampleRate(int newSampleRate) {
        Logger.debug(TAG, " call changeSampleRate(" + newSampleRate + ")");
        // Audio is stopped first, which sets status to -4 when initialized; the result of
        // device.changeSampleRate then sets status to 1 or leaves it at -4. With no device, the
        // new rate is not stored and false is returned.
        uninitAudio();
        if (device != null) {
            sampleRate = newSampleRate;
            if (device.changeSampleRate(baudRate, sampleRate) == 1) {
                status = 1;
                return true;
            } else {
                status = -4;
                return false;
            }
        }
        return false;
    }

    /**
     * @description 基础接口-init初始化
     *
     * @param baudrate 波特率模式，0或3
     */
    public static void initSDK(int baudrate) {
        Logger.debug(TAG, " call initSDK(" + baudrate + ") ");

        // Uses the stored sampleRate, which is 44100 unless another overload or changeSampleRate
        // set it earlier; once initialized, only the baud mode can change here.
        if (!initialized) {
            DovilaApi.baudRate = baudrate;
            setEncodePreLength2(baudrate);
            if (device == null) {
                device = new DecodeManager(sampleRate);
            }
            status = device.startDecoding(baudrate, DovilaApi.sampleRate);
            if (status == 1) {
                initialized = true;
            }
            Logger.debug(TAG, "init:" + initialized);
        } else {
            if (DovilaApi.baudRate != baudrate) {
                changeBaudrate(baudrate);
            }
        }
    }

    /**
     * @description 基础接口-设定输出最大幅度，最小幅度取其相反数
     */
    public static void setMaxAmplitude(int amp) {
        Logger.debug(TAG, " call setMaxAmplitude(" + amp + ") ");
        // The cast keeps the low 16 bits: amp 20000 gives 20000 and -20000, while amp 40000 gives
        // -25536 and 25536.
        WaveEncoder.setHigh((short) amp);
        WaveEncoder.setLow((short) -amp);
    }

    /** 命令前缀控制 */
    public static void setCmdPrefix(boolean prefix) {
        Logger.debug(TAG, " call setCmdPrefix(" + prefix + ") ");
        // Stores the flag in AudioConfig.resampleEnabled, which decodeFromFile also clears and
        // restores around its decode.
        AudioConfig.resampleEnabled = prefix;
    }

    /** 绝对零点开关 */
    public static void setAbsZero(boolean absZero) {
        Logger.debug(TAG, " call setAbsZero(" + absZero + ") ");
        AudioConfig.loopback  = absZero;
    }

    /** 波形修复开关 */
    public static void fixWave(boolean fixM) {
        Logger.debug(TAG, " call fixWave(" + fixM + ") ");
        AudioConfig.muted  = fixM;
    }

    /** 修改录音初始化Buffer长度(单位:KB) */
    public static void setInitBufferArgs(int bufferLen) {
        Logger.debug(TAG, " call setInitBufferArgs(" + bufferLen + ") ");
        // AudioUtils.createRecord shifts this value left by 10 to get a byte size, so 4 gives 4096
        // bytes; the value applies only to recorders created afterwards.
        AudioConfig.retryCount  = bufferLen;
    }

    /** 修改最小信号幅度 */
    public static void setMinAvailableAmplitude(int amp) {
        Logger.debug(TAG, " call setMinAvailableAmplitude(" + amp + ") ");
        AudioConfig.connectTimeout  = amp;
    }

    /** 自定义修改播放缓冲区大小 : 最小缓冲区 * delay */
    public static void setInitTrackBufferArgs(int delay) {
        Logger.debug(TAG, " call setInitTrackBufferArgs(" + delay + ") ");
        // createTrack multiplies the minimum AudioTrack buffer by this value, so it takes effect
        // the next time a track is created.
        AudioConfig.channelCount  = delay;
    }

    /**
     * @description 版本号获取接口
     *
     * @return 返回版本号字符串
     */
    public static String getSdkVersion()	{
        return "V3.00.00.R3430";
    }

    /**
     * @description 基础接口-debug模型，设置调试开关
     *
     * @param isDebug 调试开关
     */
    public static void debugModel(boolean isDebug) {
    	AudioConfig.enabled = isDebug;
    }

    /**
     * @description 基础接口-debug模型，设置调试开关和文件保存模式
     *
     * @param isDebug 调试开关
     * @param enforceSpeed
     * @param enforceDec
     */
    public static void debugModel(boolean isDebug, boolean enforceSpeed, boolean enforceDec) {
        Logger.debug(TAG, " call debugModel(" + isDebug + "," + enforceSpeed + "," + enforceDec + ") ");
        AudioConfig.enabled = isDebug;
        // Both flags give STATUS_DECODING, enforceSpeed alone gives STATUS_RECORDING and
        // enforceDec alone gives STATUS_ENCODING; with neither flag set, defaultStatus keeps its
        // value.
        if (enforceSpeed == true && enforceDec == true) {
            AudioConfig.defaultStatus = AudioConfig.STATUS_DECODING;
        } else if (enforceSpeed) {
            AudioConfig.defaultStatus = AudioConfig.STATUS_RECORDING;
        } else if (enforceDec) {
            AudioConfig.defaultStatus = AudioConfig.STATUS_ENCODING;
        }
    }

    /**
     * debugModel方法拓展，增加数据自动分类保存可选项
     *
     * @param isDebug
     * @param enforceSpeed
     * @param enforceDec
     * @param autoFile
     * @param autoPath
     */
    public static void debugFile(boolean isDebug, boolean enforceSpeed
            , boolean enforceDec, boolean autoFile, String autoPath) {
        Logger.debug(TAG, " call debugModel(" + isDebug + "," + enforceSpeed + "," + enforceDec + "," + autoFile + "," + autoPath + ") ");
        AudioConfig.enabled = isDebug;
        if (enforceSpeed == true && enforceDec == true) {
            AudioConfig.defaultStatus = AudioConfig.STATUS_DECODING;
        } else if (enforceSpeed) {
            AudioConfig.defaultStatus = AudioConfig.STATUS_RECORDING;
        } else if (enforceDec) {
            AudioConfig.defaultStatus = AudioConfig.STATUS_ENCODING;
        }
        // autoPath is stored in ByteUtils.versionTag; the two enforce flags follow the same
        // mapping as debugModel.
        ByteUtils.versionTag = autoPath;
    }

    /**
     * @description 根据波特率重新设置编码语音前后空白段长度
     *
     * @param baudRate 波特率模式，0或3
     */
    private static void setEncodePreLength2(int baudRate) {
        Logger.debug(TAG, " call setEncodePreLength(" + baudRate + ") ");
        // Reapplies the stored startGap and endGap percentages against the current baudRate field,
        // so it must run after baudRate is updated; its own argument is only logged.
        setPreLength(WaveEncoder.startGap);
        setEndLength(WaveEncoder.endGap);
    }

    /**
     * @description 重启音频-首个命令先行重启音频资源
     */
    public static void initAudio() {
        Logger.debug(TAG, " call initAudio()");

        if (initialized) {
            Logger.debug(TAG, "Do initSDK!");
            // status becomes 1 whatever startAudio returns; before initialization nothing happens
            // and status keeps its value.
            AudioUtils.startAudio();
            status = 1;
        }
    }

    /**
     * @description 暂停音频-退出命令时尝试停止录放
     */
    public static void uninitAudio() {
        Logger.debug(TAG, " call uninitAudio()");

        if (initialized) {
            Logger.debug(TAG, "Do uninitSDK!");
            AudioUtils.stopAudio();
            device.retryCount = 0;
            // Sets lastTime to readTimeout milliseconds before now; with readTimeout 3000, it
            // reads as if markStart had run three seconds ago.
            AudioUtils.lastTime = SystemClock.elapsedRealtime() - AudioConfig.readTimeout;
            // -4 makes transCommand return -4 until initAudio or a successful changeSampleRate
            // sets status back to 1.
            status = -4;
        }
    }

    /**
     * @description 基础接口-变更波特率
     */
    public synchronized static boolean changeBaudrate(int newBaudRate) {
        Logger.debug(TAG, " call changeBaudrate(" + newBaudRate + ")");
        if (device != null) {
            // The decoder is restarted with the stored sampleRate. Only on success are baudRate
            // and the encoder lengths updated, so a failure keeps the old mode; the method checks
            // that a device exists, not that initialized is set.
            if (device.restartDecoder(newBaudRate, sampleRate)) {
                baudRate = newBaudRate;
                setEncodePreLength2(baudRate);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * @description 基础接口-设置超时时间
     *
     * @param millitimes 毫秒单位
     */
    public static void setTimeOut(int millitimes) {
        Logger.debug(TAG, " call setTimeOut(" + millitimes + ")");
        // uninitAudio subtracts this same value from the current time when it sets
        // AudioUtils.lastTime.
        AudioConfig.readTimeout = millitimes;
    }

    /**
     * @description 基础接口-设置播放延时
     *
     * @param millitimes 毫秒单位
     */
    public static void setPlayDelay(int millitimes) {
        AudioConfig.errorCount = millitimes;
    }

    /**
     * @description 根据传入标志位 设置文件保存模式
     *
     * @param mode
     */
    public static void setFileSaveMode(int mode) {
        Logger.debug(TAG, " call setFileSaveMode(" + mode + ")");
        AudioConfig.defaultStatus = mode;
    }

    /**
     * @description 注册业务模块文件工具类
     *
     * @param cls
     */
    public static void registerFileUtils(Class cls) {
        Logger.debug(TAG, " call registerFileUtils(" + cls + ")");
        FileUtilsReflector.register(cls);
    }

    /**
     * @description 基础接口-传输功能(发送和接收)
     *
     * @param tx             输入字节数组(原始二进制)
     * @param txsize         输入字节数组的大小
     * @param rx             输出字节数组(原始二进制)
     * @return 接收长度或错误码
     */
    public static int transCommand(byte[] tx, int txsize, byte[] rx) {
        Logger.debug(TAG, " call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
        // Validates against baud mode 0 and passes a 3000 ms timeout.
        return transCommand(tx, txsize, rx, 0, 3000L);
    }

    /**
     * @description 基础接口-传输功能(发送和接收)
     * 
     * @param tx             输入字节数组(原始二进制)
     * @param txsize         输入字节数组的大小
     * @param rx             输出字节数组(原始二进制)
     * @param baudrate       波特率模式，0或3
     * @return 接收长度或错误码
     */
    public static int transCommand(byte[] tx, int txsize, byte[] rx, int baudrate) {
        return transCommand(tx, txsize, rx, baudrate, 3000L);
    }

    /**
     * @description 根据本地音频文件获取返回结果，用于测试
     *
     * @param wavPath 音频文件地址
     * @param rx      输出字节数组(原始二进制)
     * @return 结果长度
     */
    public static int decodeFromFile(String wavPath, byte[] rx) {
        int result;
        // A single zero byte is sent as the command while AudioSource reads from the file.
        byte[] mFakeCommand = new byte[1];

        // 备份并关闭命令前缀
        boolean cfg = AudioConfig.resampleEnabled; 

        // The prefix flag is turned off only if it was on and is turned back on afterwards, so its
        // previous value is kept either way.
        if (cfg) {
            AudioConfig.resampleEnabled = false;
        }
        
        AudioSource.openFile(wavPath);
            AudioSource.setMode(1);
        result = transCommand(mFakeCommand, 1, rx);

        // recover config
        if (cfg) {
            AudioConfig.resampleEnabled = true;
        }
        // Mode 0 is set back whatever transCommand returned.
        AudioSource.setMode(0);
        
        return result;
    }

    /**
     * @description 基础接口-传输功能
     */
    private synchronized static int transCommand(byte[] tx, int txsize,
            byte[] rx, int baudrate, long timeout) {
        Logger.debug(TAG, " call transCommand(byte[] cmd, int cmdLen,byte[] resBuf, int baudrate, long timeout)");

        // Before a successful initSDK this returns -9 or the failed startDecoding code; after
        // uninitAudio it returns -4.
        if (!isReady()) {
            return status;
        }

        // An invalid pair of sample rate and baud mode returns -5 without sending anything.
        if (!isValidConfig(sampleRate, baudrate)) {
            return -5;
        }
        Logger.debug(TAG, "send->" + ByteUtils.toHexString(tx, tx.length));
        // Sends with the stored baudRate and a 3000 ms wait; the received length or error code is
        // passed back unchanged.
        int recv = device.sendCommand(tx, txsize,
                rx, baudRate, 3000);

        // 结果收集并返回
        Logger.debug(TAG, "receive->" + ByteUtils.toHexString(rx, recv));
        return recv;
    }

    /**
     * @description 判断当前状态是否可用
     *
     * @return 状态为成功时返回true
     */
    private static boolean isReady() {
        if (status != 1) {
            return false;
        }

        return true;
    }

    /**
     * @description 采样率和波特率参数判断
     */
    private static boolean isValidConfig(int sampleRate, int baudRate) {
        // Examples: 22050 with mode 0 passes, 22050 with mode 3 fails on the last check, and 48000
        // fails with either mode.
        if (baudRate != 3 && baudRate != 0) {
            return false;
        }
        if (sampleRate != 44100 &&
                sampleRate != 22050 &&
                sampleRate != 11025) {
            return false;
        }
        //波特率模式3必须是44.1kHz的采样率
        if (sampleRate != 44100 && baudRate == 3) {
            return false;
        }
        return true;
    }

    /**
     * @description 基础接口-根据百分比设置编码前导段长度
     *
     * @param baf
     */
    public static void setPreLength(int baf) {
        Logger.debug(TAG, " call setPreLength(" + baf + ") ");
        // baf is a percentage of the base length for the current baudRate: with mode 0 and baf 50,
        // preambleBits is 184 * 50 / 100 = 92, and with mode 3 it is 367 after integer division.
        // startGap is stored even when baudRate is neither mode, so a later setEncodePreLength2
        // reapplies it.
        WaveEncoder.startGap = baf;
        if (baudRate == 0) {
            WaveEncoder.preambleBits = 184 * baf / 100;
        } else if (baudRate == 3) {
            WaveEncoder.preambleBits = 735 * baf / 100;
        }
    }

    /**
     * @description 基础接口-根据百分比设置编码结尾段长度
     *
     * @param baf
     */
    public static void setEndLength(int baf) {
        Logger.debug(TAG, " call setEndLength(" + baf + ") ");
        // Follows the same rule as setPreLength, applied to trailerLength: mode 0 with baf 200
        // gives 368.
        WaveEncoder.endGap = baf;
        if (baudRate == 0) {
            WaveEncoder.trailerLength = 184 * baf / 100;
        } else if (baudRate == 3) {
            WaveEncoder.trailerLength = 735 * baf / 100;
        }
    }

}

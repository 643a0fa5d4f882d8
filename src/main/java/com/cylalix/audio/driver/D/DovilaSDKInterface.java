/*
 * Static facade over DovilaApi that exchanges commands with an audio-jack device, switches its
 * baud rate and sample rate, probes which baud rate works, and reacts to headset plug events.
 * Loading the class turns logging on and runs initDovilaSDK, so the native side starts at 14700
 * baud and 44100 Hz. The current baud rate, sample rate and probe flags are static fields shared
 * by all callers. Most public setters wrap one DovilaApi call, catch its exceptions and return
 * false; a few return nothing or let exceptions through.
 */
package com.cylalix.audio.driver.D;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Log;

import com.cylalix.audio.config.D.DovilaConfig;
import com.cylalix.audio.config.D.MobileConfig;
import com.cylalix.audio.driver.core.D.DovilaApi;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds no instance state: every member is static, so one configuration is shared by the whole
 * process.
 */
public class DovilaSDKInterface {
    public static final String TAG = "DovilaSDKInterface"; // 日志Tag

    // 广播Action及Extra标记
    public static final String ACTION_AUTO_CHECK = "cn.com.whty.DovilaSDKLib.AUTO_CHECK";
    public static final String DOVILA_STATE_EXTRA = "Dovila State";
    public static final String HEADSET_PLUG_STATE_EXTRA = "Headset Plug State";

    /**
     * transCommand(...)方法的返回值定义
     */
    public static final int ERR_CMD_NULL = -11; // cmd byte数组为空，或长度小于5
    public static final int ERR_RES_NULL = -12; // res byte数组为空，或长度小于250
    public static final int ERR_CMD_LENGTH = -13; // cmdLen不大于0，或大于cmd.length
    public static final int ERR_CODE_14 = -14;
    public static final int ERR_CODE_15 = -15;

    /**
     * SDK通信的波特率
     */
    // 3675
    public static final int BAUDRATE_3675 = 0x00;
    // 14700
    public static final int BAUDRATE_14700 = 0x03;

    /**
     * SDK支持的音频采样率
     */
    public static final int SAMPLE_RATE_44100 = 44100;
    /**
     * Each supported rate is half the one before it; applySampleRate accepts only these three
     * values, while changeSampleRate passes any value through.
     */
    public static final int SAMPLE_RATE_22050 = 22050;
    public static final int SAMPLE_RATE_11025 = 11025;

    /**
     * Returned by runAutoCheck, runAutoCheckWithConfig and sendCommandAndCheck.
     */
    protected static final int RESULT_SKIPPED = 1000; // 不进行波特率检测
    protected static final int RESULT_FAILED = 1001; // 波特率检测失败
    protected static final int RESULT_SUCCESS = 1002; // 波特率检测成功

    /**
     * 当前连接的波特率
     */
    private static int currentBaudrate = BAUDRATE_14700;

    /**
     * 当前设置的音频采样率
     */
    private static int currentSampleRate = SAMPLE_RATE_44100;

    /**
     * 自动波特率切换
     */
    private static boolean autoConfigEnabled = true;
    /**
     * 控制是否进行自动波特率检测，不修改则默认为true
     */
    private static boolean autoCheckEnabled = true;

    /**
     * Dovila音频信号的文件保存模式
     */
    private static int fileMode = 0;

    /**
     * SDK是否初始化过
     */
    private static boolean sdkInitialized = false;

    /**
     * 波特率检测是否通过，并决定了通信波特率
     */
    protected static boolean autoCheckPassed = false;
    /**
     * 波特率检测是否正在进行
     */
    private static boolean autoCheckRunning = false;

    /**
     * 连接耳机耳麦 线程池
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(1);

    // 静态赋值 block
    static {
        // 设置日志开关
        setLog(true);
        // 初始化一些一开始就需要用到的配置
        initDovilaSDK();
    }

    /**
     * 供外部调用DovilaApi.transCommand()方法
     */
    public static int transCommand(byte[] cmd, int cmdLen, byte[] res) {
        // Sends cmd and gathers the device's reply into res, chaining extra rounds while a reply
        // says more data remains. Returns the number of bytes placed in res, one of the ERR_ codes
        // when an argument is rejected, or DovilaApi's own result when a round returns zero or
        // less.
        DovilaLog.logDebug(TAG, "Call DovilaSDKInterface.transCommand(byte[], int, byte[])");

        // Arguments are checked in this order, so a short cmd reports ERR_CMD_NULL even when res
        // is also bad.
        if (cmd == null || cmd.length < 5) {
            DovilaLog.logError(TAG, "cmd is null, or too short.");
            return ERR_CMD_NULL;
        }
        // res must hold at least 250 bytes; replies longer than res are cut to res.length rather
        // than rejected.
        if (res == null || res.length < 250) {
            DovilaLog.logError(TAG, "res is null, or too short.");
            return ERR_RES_NULL;
        }
        // cmdLen goes to DovilaApi together with cmd, so it may be shorter than the array but
        // never longer.
        if (cmdLen <= 0 || cmdLen > cmd.length) {
            DovilaLog.logError(TAG, "cmdLen is less than 0, or larger than length of cmd.");
            return ERR_CMD_LENGTH;
        }

        // command and commandLength start as the caller's values and are replaced by a 5-byte
        // follow-up command after each chained round; responseOffset counts the bytes already
        // copied into res.
        byte[] command = cmd;
        int commandLength = cmdLen;
        byte[] response = res;
        int responseOffset = 0;

        while (true) {
            byte[] tempResult = new byte[300];
            // 调用DovilaApi.transCommand(byte[], int, byte[])方法
            int tempResponseLength = DovilaApi.transCommand(command, commandLength, tempResult);
            Log.d(TAG, "complete Dovila Api transCommand...");
            // Zero or a negative value from DovilaApi ends the exchange at once and is passed back
            // unchanged, even if earlier rounds already copied data into res.
            if (tempResponseLength <= 0) {
                return tempResponseLength;
            }
            // A chained reply ends with a 4-byte trailer: two bytes of remaining length, high byte
            // first, then the marker 0x88 0x81. For example a 100-byte reply ending 00 20 88 81
            // carries 96 payload bytes and says 32 more remain.
            if (tempResponseLength >= 4 && (tempResult[tempResponseLength - 2] == (byte) 0x88) && (tempResult[tempResponseLength - 1] == (byte) 0x81)) {
                int responseLength = tempResponseLength - 4;
                // The high byte is sign-extended before the shift while the low byte is masked, so
                // a high byte of 0x80 or more yields a negative byteLength; 80 05 gives -32763.
                int byteLength = tempResult[tempResponseLength - 4] << 8 | tempResult[tempResponseLength - 3] & 0xFF;
                if (byteLength > 0) {
                    // overflow is how far the gathered data would run past the end of res; only a
                    // strictly negative value leaves room to continue, so a chunk that exactly
                    // fills res is treated as the last one.
                    int overflow = responseOffset + responseLength - response.length;
                    if (overflow < 0) {
                        // 继续读取
                        System.arraycopy(tempResult, 0, response, responseOffset, responseLength);
                        responseOffset += responseLength;
                        // The follow-up command is F0 80 00 00 followed by byteLength cast to a
                        // byte, so only its low 8 bits are sent; in the 96+32 example it ends in
                        // 0x20.
                        commandLength = 5;
                        command = new byte[commandLength];
                        command[0] = (byte) 0xF0;
                        command[1] = (byte) 0x80;
                        command[2] = 0;
                        command[3] = 0;
                        command[4] = (byte) byteLength;
                        continue;
                    }
                    // With res.length 250, responseOffset 200 and a 60-byte payload, overflow is
                    // 10, so 50 bytes are copied and 250 is returned; the rest of the reply is
                    // dropped and no follow-up is sent.
                    System.arraycopy(tempResult, 0, response, responseOffset, responseLength - overflow);
                    return response.length;
                } else if (byteLength == 0) {
                    int overflow = responseOffset + responseLength - response.length;
                    if (overflow < 0) {
                        System.arraycopy(tempResult, 0, response, responseOffset, responseLength);
                        return responseLength + responseOffset;
                    }
                    //返回长度过长时截取返回结果
                    System.arraycopy(tempResult, 0, response, responseOffset, responseLength - overflow);
                    return response.length;
                }
                // 剩余长度为负时重新发送同一命令
            } else {
                // The count returned covers the payload gathered over all rounds.
                int overflow = responseOffset + tempResponseLength - response.length;
                // A reply without the 0x88 0x81 marker, or shorter than 4 bytes, is copied whole
                // with nothing stripped, and ends the exchange even on the first round.
                if (overflow < 0) {
                    System.arraycopy(tempResult, 0, response, responseOffset, tempResponseLength);
                    return responseOffset + tempResponseLength;
                }
                System.arraycopy(tempResult, 0, response, responseOffset, tempResponseLength - overflow);
                return response.length;
            }
        }
    }

    /**
     * 改变通信波特率
     *
     * @param baudrate 波特率，仅支持3675和14700
     * @return 返回是否设置成功
     */
    private static boolean applyBaudrate(int baudrate) {
        // Accepts only the codes 0x00 and 0x03, not the rates 3675 or 14700 themselves, and stores
        // the code in currentBaudrate only when DovilaApi accepts it; any other value is logged
        // and returns false without calling DovilaApi.
        DovilaLog.logDebug(TAG, "Call DovilaSDKInterface.changeBaudrate(int)");

        // 如果需要改变波特率的话
        if (baudrate == BAUDRATE_3675 || baudrate == BAUDRATE_14700) {
            // 调用DovilaApi.changeBaudrate(int)改变通信波特率
            if (DovilaApi.changeBaudrate(baudrate)) {
                DovilaLog.logDebug(TAG, "Change baudrate success.");

                currentBaudrate = baudrate;

                return true;
            } else {
                DovilaLog.logError(TAG, "Change baudrate failed.");
            }
        } else {
            DovilaLog.logError(TAG, "Wrong baudrate.");
        }

        return false;
    }

    /**
     * Returns the stored code, e.g. 0x03 for 14700, not the rate itself; after changeBaudrate it
     * can be any value DovilaApi accepted.
     */
    public static int getBaudrate() {
        return currentBaudrate;
    }

    /**
     * 改变音频采样率
     *
     * @param sampleRate 音频采样率，仅支持44100、22050和11025
     * @return 返回是否设置成功
     */
    private static boolean applySampleRate(int sampleRate) {
        // Only the three SAMPLE_RATE_ values reach DovilaApi; currentSampleRate changes only after
        // DovilaApi reports success.
        DovilaLog.logDebug(TAG, "Call DovilaSDKInterface.changeSamplerate(int)");

        // 如果需要改变采样率
        if (sampleRate == SAMPLE_RATE_44100 || sampleRate == SAMPLE_RATE_22050 || sampleRate == SAMPLE_RATE_11025) {
            if (DovilaApi.changeSampleRate(sampleRate)) {
                DovilaLog.logDebug(TAG, "Change samplerate success.");

                currentSampleRate = sampleRate;

                return true;
            } else {
                DovilaLog.logError(TAG, "Change samplerate failed.");
            }
        } else {
            DovilaLog.logError(TAG, "Wrong samplerate.");
        }

        return false;
    }

    public static int getSampleRate() {
        return currentSampleRate;
    }

    /**
     * 配置是否支持自动波特率切换
     *
     * @param autoConfig true-自动波特率切换 fasle-不支持自动切换
     */
    private static void setAutoConfig(boolean autoConfig) {
        // When false, autoConfig returns at once, so runAutoCheck switches baud rates without
        // applying the matching DovilaConfig settings.
        if (autoConfig) {
            DovilaLog.logDebug(TAG, "openAutoConfig");

            autoConfigEnabled = true;
        } else {
            DovilaLog.logDebug(TAG, "closeAutoConfig");

            autoConfigEnabled = false;
        }
    }

    /**
     * 配置是否进行自动波特率检测
     *
     * @param autoCheck true-自动进行波特率检测 fasle-不进行波特率检测
     */
    private static void setAutoCheck(boolean autoCheck) {
        // Besides the enabled flag this resets autoCheckRunning: enabling clears it and disabling
        // sets it to true, and while disabled both probe methods return 1000 at once.
        if (autoCheck) {
            DovilaLog.logDebug(TAG, "openAutoCheck");

            autoCheckEnabled = true;
            autoCheckRunning = false;
        } else {
            DovilaLog.logDebug(TAG, "closeAutoCheck");

            autoCheckEnabled = false;
            autoCheckRunning = true;
        }
    }

    /**
     * 供外部调用DovilaApi.initAudio()方法
     */
    public static void initAudio() {
        // No exception handling here or in uninitAudio; anything DovilaApi throws reaches the
        // caller.
        DovilaApi.initAudio();
    }

    /**
     * 供外部调用DovilaApi.uninitAudio()方法
     */
    public static void uninitAudio() {
        // handleHeadSet calls the same DovilaApi method when the headset is unplugged.
        DovilaApi.uninitAudio();
    }

    /**
     * 设置是否打开日志
     *
     * @param enableLog 是否打开日志
     */
    public static void setLog(boolean enableLog) {
        // Keeps native debug mode and DovilaLog in step; runs from the static block just before
        // initDovilaSDK, which turns native debug mode on again itself.
        if (enableLog) {
            DovilaApi.debugModel(true);

            DovilaLog.enableLog();
        } else {
            DovilaApi.debugModel(false);

            DovilaLog.disableLog();
        }
    }

    /**
     * 初始化一些一开始就需要用到的配置
     */
    private static void initDovilaSDK() {
        // The debug line is written on every call, but the rest runs only once per process,
        // guarded by sdkInitialized.
        DovilaLog.logDebug(TAG, "Call DovilaSDKInterface.initDovilaSDK().");

        if (sdkInitialized) {
            return;
        }

        // 默认波特率
        currentBaudrate = BAUDRATE_14700;

        // 默认播放、录音采样率
        currentSampleRate = SAMPLE_RATE_44100;

        // 调用DovilaApi.initSDK(int, int)
        DovilaApi.initSDK(currentBaudrate, currentSampleRate);

        // 调用DovilaApi.setCmdPrefix(true)
        DovilaApi.setCmdPrefix(true);

        // 调用DovilaApi.debugModel(true)
        DovilaApi.debugModel(true);

        // 调用DovilaApi.setFileSaveMode(0)
        DovilaApi.setFileSaveMode(0);

        DovilaLog.logDebug(TAG, "initDovilaSDK() finished.");

        // Set last, so a DovilaApi call that throws leaves the flag false; since this runs from
        // the static block, such an exception makes class initialization fail.
        sdkInitialized = true;
    }

    /**
     * 如果支持自动波特率，通信前根据波特率修改相关配置
     *
     * @param baudrate 波特率
     */
    private static void autoConfig(int baudrate, Context context) {
        // baudrate is a code such as 0x03 and is handed to DovilaConfig unchanged.
        if (!autoConfigEnabled) {
            return;
        }

        DovilaLog.logDebug(TAG, "Call DovilaSDKInterface.autoConfig(int).");

        // 根据波特率修改配置
        DovilaConfig.autoConfig(baudrate, context);
    }

    /**
     * 如果支持自动波特率切换，监测当前波特率是否可用
     *
     * @return 1000-不进行波特率监测 1001-监测失败 1002-监测成功
     */
    static int runAutoCheck(Context context) {
        // Tries 14700 first and falls back to 3675, sending a 9-byte probe at each rate with a
        // timeout of 2000 and accepting a reply whose last two bytes are 0x90 0x00. A failed
        // switch to either rate returns 1001 at once without trying the other, and after a full
        // failure the device is left at 3675. It calls DovilaApi.transCommand directly, so chained
        // 0x88 0x81 replies are not merged.
        if (!autoCheckEnabled) {
            // 不进行波特率监测
            return RESULT_SKIPPED;
        }

        DovilaLog.logDebug(TAG, "Call DovilaSDKInterface.autoCheck().");

        // 标识位以在捕获异常时使用
        autoCheckRunning = true;

        // 操作码：0xF0C3
        byte[] command = new byte[] { (byte) 0xF0, (byte) 0xC3, 0x00, 0x00, 0x04, 0x00, 0x00, 0x00, 0x00 };
        // 插件返回的结果
        byte[] response = new byte[260];

        // 先尝试14700波特率
        if (applyBaudrate(BAUDRATE_14700)) {
            // 根据波特率切换相关配置
            autoConfig(BAUDRATE_14700, context);

            // 波特率切换后设置超时时间
            DovilaApi.setTimeOut(2000);

            // 使用当前波特率发送命令判断是否可用
            int ret = DovilaApi.transCommand(command, command.length, response);
            // ret >= 2 is tested first so response[ret - 2] stays in bounds; a one-byte reply or
            // an error result counts as a failed probe.
            if (ret >= 2 && response[ret - 1] == (byte) 0x00 && response[ret - 2] == (byte) 0x90) {
                DovilaLog.logDebug(TAG, "autoCheck() success. Current baudrate = 14700.");
                autoCheckRunning = false;
                autoCheckPassed = true;
                currentBaudrate = BAUDRATE_14700;
                return RESULT_SUCCESS;
            }
        } else {
            autoCheckRunning = false;
            autoCheckPassed = false;
            return RESULT_FAILED;
        }

        // 如果当前为14700波特率切换为3675波特率判断是否可用
        if (applyBaudrate(BAUDRATE_3675)) {
            // 根据波特率切换相关配置
            autoConfig(BAUDRATE_3675, context);

            // 波特率切换后设置超时时间
            DovilaApi.setTimeOut(2000);

            // 使用当前波特率发送命令判断是否可用
            int ret = DovilaApi.transCommand(command, command.length, response);
            if (ret >= 2 && response[ret - 1] == (byte) 0x00 && response[ret - 2] == (byte) 0x90) {
                DovilaLog.logDebug(TAG, "autoCheck() success. Current baudrate = 3675.");
                autoCheckRunning = false;
                autoCheckPassed = true;
                currentBaudrate = BAUDRATE_3675;
                return RESULT_SUCCESS;
            }
        } else {
            autoCheckRunning = false;
            autoCheckPassed = false;
            return RESULT_FAILED;
        }

        // 如果当前为3675波特率还是不可用
        DovilaLog.logError(TAG, "autoCheck() failed. Current baudrate = 3675.");

        autoCheckRunning = false;
        autoCheckPassed = false;

        return RESULT_FAILED;
    }

    /**
     * 如果支持自动波特率切换，监测当前波特率是否可用
     *
     * @return 1000-不进行波特率监测 1001-监测失败 1002-监测成功
     */
    static int runAutoCheckWithConfig(Context context) {
        // Unlike runAutoCheck, this picks one rate from the saved DovilaConfig entries instead of
        // trying both: 14700 when it has a config, else 3675. It does not call autoConfig, sends a
        // 5-byte probe with a timeout of 1000 and makes a single attempt.
        if (!autoCheckEnabled) {
            // 不进行波特率监测
            return RESULT_SKIPPED;
        }

        MobileConfig config3675 = DovilaConfig.loadConfig(BAUDRATE_3675, context);
        MobileConfig config14700 = DovilaConfig.loadConfig(BAUDRATE_14700, context);
        // No saved config for either rate returns 1001 without touching the baud rate or the probe
        // flags.
        if (config3675 == null && config14700 == null) {
            return RESULT_FAILED;
        }
        // 改变波特率
        if (config14700 != null) {
            if (applyBaudrate(BAUDRATE_14700)) {
                currentBaudrate = BAUDRATE_14700;
            } else {
                autoCheckRunning = false;
                autoCheckPassed = false;
                return RESULT_FAILED;
            }
        } else if (config3675 != null) {
            if (applyBaudrate(BAUDRATE_3675)) {
                currentBaudrate = BAUDRATE_3675;
            } else {
                autoCheckRunning = false;
                autoCheckPassed = false;
                return RESULT_FAILED;
            }
        }

        // 设置状态
        autoCheckRunning = true;

        // 操作码：0xF0C3
        byte[] command = new byte[] { (byte) 0xF0, (byte) 0xC3, 0x00, 0x00, 0x00 };
        // 插件返回的结果
        byte[] response = new byte[260];

        DovilaApi.setTimeOut(1000);
        // 发送指令
        int ret = DovilaApi.transCommand(command, command.length, response);
        // A probe that fails or returns fewer than 2 bytes falls through to 1001 with
        // autoCheckRunning still true and autoCheckPassed unchanged, unlike sendCommandAndCheck,
        // which clears both.
        if (ret >= 2) {
            // 根据返回命令格式判断
            if (response[ret - 1] == (byte) 0x00 && response[ret - 2] == (byte) 0x90) {
                if (currentBaudrate == BAUDRATE_3675) {
                    DovilaLog.logDebug(TAG, "autoCheck() success. Current baudrate = 3675.");
                } else if (currentBaudrate == BAUDRATE_14700) {
                    DovilaLog.logDebug(TAG, "autoCheck() success. Current baudrate = 14700.");
                }
                // 设置状态
                autoCheckRunning = false;
                autoCheckPassed = true;
                return RESULT_SUCCESS;
            }
        }

        return RESULT_FAILED;
    }

    /**
     * 发送固定命令用来检测当前波特率是否可用，并设置状态
     *
     * @param command    检测波特率是否可用的固定测试命令
     * @param response   插件返回结果
     * @param logMessage 检测成功后的日志信息（根据当前波特率不同）
     * @return 检测比波特率是否可用
     */
    protected static int sendCommandAndCheck(byte[] command, byte[] response, String logMessage) {
        // 发送指令
        int ret = DovilaApi.transCommand(command, command.length, response);
        // Both outcomes end the running state: success sets autoCheckPassed, failure clears it,
        // and logMessage is logged only on success.
        if (ret >= 2) {
            // 根据返回命令格式判断
            if (response[ret - 1] == (byte) 0x00 && response[ret - 2] == (byte) 0x90) {
                DovilaLog.logDebug(TAG, logMessage);

                // 设置状态
                autoCheckRunning = false;
                autoCheckPassed = true;
                return RESULT_SUCCESS;
            }
        }

        autoCheckRunning = false;
        autoCheckPassed = false;
        return RESULT_FAILED;
    }

    /**
     * 根据耳机是否插入进行相应的配置
     *
     * @param context 上下文
     * @param plugged 是否已插入耳机
     * @return 返回配置是否成功
     */
    public static boolean handleHeadSet(Context context, boolean plugged) {
        // The caller blocks until the headset check finishes.
        DovilaLog.logDebug(TAG, "handleHeadSet to " + plugged);
        // On plug-in the headset check runs on the single pool thread while this thread waits for
        // it. On unplug, native audio is released and shutdownNow interrupts any running check;
        // that branch always returns true.
        if (plugged) {
            // 耳机已插入
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // Flags of 0 raise the music stream to its maximum without showing the volume UI.
            am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

            DovilaLog.logDebug(TAG, "Set music volumn to max.");

            // 使用另一条线程执行耳麦连接程序
            if (executor.isShutdown()) {
                // An earlier unplug shuts the pool down, and a shut-down pool rejects new tasks,
                // so a fresh single-thread pool is made first.
                executor = Executors.newFixedThreadPool(1);
            }
            // Looper.prepare throws when the thread already has a Looper, hence the check; it
            // binds one to the calling thread, while the check itself runs on the pool thread.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            Callable<Boolean> headsetCheckCallable = new HeadsetCheckTask(context);
            // A false result returns false; success is logged at error level and falls through to
            // return true. An interrupted or failed check counts as a failed detection.
            boolean result;
            try {
                // get() has no timeout; an ExecutionException from the task and an
                // InterruptedException both land in the catch below.
                result = executor.submit(headsetCheckCallable).get();
            } catch (Exception e) {
                DovilaLog.logError(TAG, "handleHeadSet() check did not complete: " + e);
                result = false;
            }
            if (!result) {
                DovilaLog.logError(TAG, "handleHeadSet() failed.");
                return false;
            } else {
                DovilaLog.logError(TAG, "handleHeadSet() success.");
            }
        } else {
            // 耳机已拔出

            // SDK关闭录音及放音功能
            DovilaApi.uninitAudio();

            // 停止线程
            executor.shutdownNow();

        }

        return true;
    }

    /**
     * 读取配置
     *
     * @return 返回配置信息
     */
    public static String readConfig(Context context) {
        // Returns only the config version string from DovilaConfig, not the settings themselves.
        return DovilaConfig.getConfigVersion(context);
    }

    /**
     * 写入配置
     *
     * @param brand 取跟插件对接的手机相关的参数
     * @param baudRate 波特率
     */
    public static void writeConfig(String brand, int baudRate, Context context) {
        // brand and the baud code are forwarded as given; nothing here checks the baud code.
        DovilaConfig.loadConfigFromXml(brand, baudRate, context);
    }

    /**
     * 改变通信波特率
     *
     * @param baudrate 波特率，3675-> baudrate=0x00；14700-> baudrate=0x03
     */
    public static boolean changeBaudrate(int baudrate) {
        // Unlike applyBaudrate, no range check is done here. The method returns false when
        // DovilaApi throws or reports failure; currentBaudrate is updated only on success.
        try {
            // Any int reaches DovilaApi here, for example a raw 14700 rather than the code 0x03,
            // and is stored in currentBaudrate if DovilaApi accepts it.
            boolean b = DovilaApi.changeBaudrate(baudrate);
            if (b) {
                currentBaudrate = baudrate;
            } else {
                DovilaLog.logError(TAG, "Fail: Fail to change baudrate! ==> DovilaSDKinterface.changeBaudrate(...)");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            DovilaLog.logError(TAG, "Fail: Fail to change baudrate! ==> DovilaSDKinterface.changeBaudrate(...)");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success:change baudrate to " + String.valueOf(baudrate));

        return true;
    }

    /**
     * 改变音频采样率
     *
     * @param sampleRate 采样率
     */
    public static boolean changeSampleRate(int sampleRate) {
        // The method returns false when DovilaApi throws or reports failure; currentSampleRate is
        // updated only on success.
        try {
            // Any rate reaches DovilaApi, not just the three SAMPLE_RATE_ values that
            // applySampleRate allows.
            boolean b = DovilaApi.changeSampleRate(sampleRate);
            if (b) {
                currentSampleRate = sampleRate;
            } else {
                DovilaLog.logError(TAG, "Fail: Fail to change samplerate! ==> DovilaSDKinterface.changeSampleRate(...)");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            DovilaLog.logError(TAG, "Fail: Fail to change samplerate! ==> DovilaSDKinterface.changeSampleRate(...)");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success:change samplerate to " + String.valueOf(sampleRate));

        return true;
    }

    /**
     * 设置调试文件的保存
     */
    public static void debugFile(boolean beforePath, boolean sendFilePath, boolean afterPath, boolean invalidPath,
            String SDCardpath) {
        try {
            // Exceptions are printed and swallowed, so the caller gets no sign of failure.
            DovilaApi.debugFile(beforePath, sendFilePath, afterPath, invalidPath, SDCardpath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否开启调试模式
     */
    public static void debugModel(boolean debugFlag) {
        try {
            // Sets only native debug mode; DovilaLog keeps its own switch, which setLog changes
            // along with this one.
            DovilaApi.debugModel(debugFlag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置调试模式
     */
    public static void debugModel(boolean emulatorFlag, boolean debugFlag, boolean setLog) {
        try {
            DovilaApi.debugModel(emulatorFlag, debugFlag, setLog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置是否修正波形
     */
    public static boolean fixWave(boolean isFix) {
        try {
            // Returns false only when DovilaApi throws.
            DovilaApi.fixWave(isFix);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * 获取版本号
     */
    public static String getSdkVersion() {

        try {
            // On failure returns an empty string rather than null.
            return DovilaApi.getSdkVersion();
        } catch (Exception e) {
            e.printStackTrace();
            DovilaLog.logError(TAG, "Fail: Fail to get SDK version! ==> DovilaSDKInterface.getSdkVersion()");
            return "";
        }

    }

    /**
     * 初始化SDK，包括波特率和采样率的设置
     */
    public static boolean initSDK(int baudrate, int samplerate) {
        try {
            // Unlike initDovilaSDK, this neither updates currentBaudrate and currentSampleRate nor
            // sets sdkInitialized, so getBaudrate and getSampleRate keep their old values
            // afterwards.
            DovilaApi.initSDK(baudrate, samplerate);
        } catch (Exception e) {
            e.printStackTrace();
            DovilaLog.logError(TAG, "Fail: Fail to init SDK! ==> DovilaSDKInterface.initSDK()");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success: InitSDK Success, baudrate = " + String.valueOf(baudrate) + ", samplerate = "
                + String.valueOf(samplerate));

        return true;
    }

    /**
     * 注册文件操作类
     */
    public static boolean registerFileUtils(Class fileutil) {
        try {
            DovilaApi.registerFileUtils(fileutil);
        } catch (Exception e) {
            e.printStackTrace();
            DovilaLog.logError(TAG, "Fail: Fail to registerFileUtils! ==> DovilaSDKInterface.registerFileUtils()");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success: RegisterFileUtils Success");

        return true;
    }

    /**
     * 设置绝零
     */
    public static void setAbsZero(boolean isAbsZero) {
        try {
            DovilaApi.setAbsZero(isAbsZero);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否需要进行Cmd的前缀判断
     *
     * @param prefixCmdFlag true：需要进行cmd的前缀判断
     * @return 是否设置成功
     */
    public static boolean setCmdPrefix(boolean prefixCmdFlag) {
        try {
            // initDovilaSDK already turns prefix checking on at class load, so this is needed only
            // to turn it off or back on.
            DovilaApi.setCmdPrefix(prefixCmdFlag);
        } catch (Exception e) {
            e.printStackTrace();
            DovilaLog.logError(TAG, "Fail: Fail to setCmdPrefix! ==> DovilaSDKInterface.setCmdPrefix(...)");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success: Set CmdPrefix to " + String.valueOf(prefixCmdFlag));

        return true;
    }

    /**
     * 设置文件的保存格式
     */
    public static boolean setFileSaveMode(int mode) {
        try {
            // initDovilaSDK sets mode 0 at class load; this replaces it with the given mode.
            DovilaApi.setFileSaveMode(mode);
        } catch (Exception e) {
            e.printStackTrace();
            DovilaLog.logError(TAG, "Fail: Fail to setFileSaveMode! ==> DovilaSDKInterface.setFileSaveMode(...)");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success: set FileSaveMode to " + String.valueOf(mode));

        return true;
    }

    /**
     * 设置声音播放缓冲大小，并重新初始化录音及放音
     */
    public static boolean setAudioTrackBuffer(int buffer) {
        // The new size is stored first, then audio is torn down and rebuilt; if initAudio throws
        // after uninitAudio ran, this returns false with audio left released.
        try {
            DovilaApi.setInitTrackBufferArgs(buffer);
            DovilaApi.uninitAudio();
            DovilaApi.initAudio();
        } catch (Exception e) {
            e.printStackTrace();
            DovilaLog.logError(TAG,
                    "Fail: Fail to setAudioTrackBuffer! ==> DovilaSDKInterface.setAudioTrackBuffer(...)");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success: set AudioTrackBuffer to " + String.valueOf(buffer));

        return true;
    }

    /**
     * 设置声音录制缓冲大小，并重新初始化录音及放音
     */
    public static boolean setAudioRecordBuffer(int buffer) {
        // Same steps as setAudioTrackBuffer, but for the record buffer.
        try {
            DovilaApi.setInitBufferArgs(buffer);
            DovilaApi.uninitAudio();
            DovilaApi.initAudio();
        } catch (Exception e) {
            e.printStackTrace();
            DovilaLog.logError(TAG,
                    "Fail: Fail to setAudioRecordBuffer! ==> DovilaSDKInterface.setAudioRecordBuffer(...)");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success: set AudioRecordBuffer to " + String.valueOf(buffer));

        return true;
    }

    /**
     * 设置前置长度
     */
    public static boolean setPreLength(int preLength) {
        try {
            // As with the other setters here, false is returned only when DovilaApi throws.
            DovilaApi.setPreLength(preLength);
        } catch (Exception e) {
            e.printStackTrace();
            DovilaLog.logError(TAG, "Fail: Fail to setPreLength! ==> DovilaSDKInterface.setPreLength(...)");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success: set setPreLength to " + String.valueOf(preLength));

        return true;
    }

    /**
     * 设置结束长度
     */
    public static boolean setEndLength(int endLength) {
        try {
            DovilaApi.setEndLength(endLength);
        } catch (Exception e) {
            e.printStackTrace();
            DovilaLog.logError(TAG, "Fail: Fail to setEndLength! ==> DovilaSDKInterface.setEndLength(...)");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success: set setEndLength to " + String.valueOf(endLength));

        return true;
    }

    /**
     * 设置播放延迟
     */
    public static boolean setPlayDelay(int delay) {
        try {
            DovilaApi.setPlayDelay(delay);
        } catch (Exception e) {
            e.printStackTrace();
            DovilaLog.logError(TAG, "Fail: Fail to setPlayDelay! ==> DovilaSDKInterface.setPlayDelay(...)");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success: set PlayDelay to " + String.valueOf(delay));

        return true;
    }

    /**
     * 设置幅度最大值
     */
    public static boolean setMaxAmplitude(int maxAmplitude) {
        try {
            DovilaApi.setMaxAmplitude(maxAmplitude);
        } catch (Exception e) {
            e.printStackTrace();
            DovilaLog.logError(TAG, "Fail: Fail to setMaxAmplitude! ==> DovilaSDKInterface.setMaxAmplitude(...)");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success: set MaxAmplitude to " + String.valueOf(maxAmplitude));

        return true;
    }

    /**
     * 设置最小可用幅度
     */
    public static boolean setMinAvailableAmplitude(int minAmplitude) {
        try {
            DovilaApi.setMinAvailableAmplitude(minAmplitude);
        } catch (Exception e) {
            e.printStackTrace();
            DovilaLog.logError(TAG,
                    "Fail: Fail to setMinAvailableAmplitude! ==> DovilaSDKInterface.setMinAvailableAmplitude(...)");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success: set MinAvailableAmplitude to " + String.valueOf(minAmplitude));

        return true;
    }

    /**
     * 设置超时时间
     */
    public static boolean setTimeOut(int timeout) {
        try {
            // runAutoCheck and runAutoCheckWithConfig overwrite this with 2000 or 1000 during a
            // probe and do not restore it.
            DovilaApi.setTimeOut(timeout);
        } catch (Exception e) {
            e.printStackTrace();
            DovilaLog.logError(TAG, "Fail: Fail to setTimeOut! ==> DovilaSDKInterface.setTimeOut(...)");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success: set Timeout to " + String.valueOf(timeout));

        return true;
    }

    /**
     * 设置录音缓冲参数
     */
    public static boolean setInitBufferArgs(int bufferNum) {
        try {
            // Stores the record buffer size only; unlike setAudioRecordBuffer it does not
            // reinitialize audio.
            DovilaApi.setInitBufferArgs(bufferNum);
        } catch (Exception e) {
            e.printStackTrace();
            DovilaLog.logError(TAG,
                    "Fail: Fail to setInitBufferArgs! ==> DovilaSDKInterface.setInitBufferArgs(...)");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success: setInitBuffer ");

        return true;
    }

    /**
     * 设置播放缓冲值
     */
    public static boolean setInitTrackBufferArgs(int bufferNum) {
        try {
            // Stores the track buffer size only, without reinitializing audio.
            DovilaApi.setInitTrackBufferArgs(bufferNum);
        } catch (Exception e) {
            e.printStackTrace();
            DovilaLog.logError(TAG,
                    "Fail: Fail to setInitTrackBufferArgs! ==> DovilaSDKInterface.setInitTrackBufferArgs(...)");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success: setInitTrackBuffer ");

        return true;
    }

    /**
     * 获取最小幅度
     */
    public static int getMinAmplitude() {
        // No exception handling in this and the two methods below; errors from DovilaApi reach the
        // caller.
        return DovilaApi.getMinAmplitude();
    }

    /**
     * 设置幅度解码的最长时间
     */
    public static void setMaxAmpDecodeTime(long ms) {
        DovilaApi.setMaxAmpDecodeTime(ms);
    }

    public static void setEnableAmpDecode(boolean enable) {
        DovilaApi.setEnableAmpDecode(enable);
    }
}

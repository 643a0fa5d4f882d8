package com.cylalix.audio.driver.VI;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Log;

import com.cylalix.audio.config.VI.DovilaConfig;
import com.cylalix.audio.config.VI.MobileConfig;
import com.cylalix.audio.driver.core.VI.DovilaApi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The whole sdk's interface, a static wrapper around DovilaApi
 * together with the auto check and auto config steps.
 */
public class DovilaSDKInterface {

    public static final String TAG = "DovilaSDKInterface";

    /**
     * Intent action of autoCheck.
     */
    public static final String ACTION_AUTO_CHECK = "cn.com.whty.DovilaSDKLib.AUTO_CHECK";

    public static final String DOVILA_STATE_NAME = "Dovila State";
    public static final String HEADSET_PLUG_STATE_NAME = "Headset Plug State";


    /**
     * invailed command when execute "transCommand" method
     */
    public static final int ERR_CMD_NULL = -11;

    /**
     * invailed response when execute "transCommand" method
     */
    public static final int ERR_RES_NULL = -12;

    /**
     * command has invaild length when execute "transCommand" method
     */
    public static final int ERR_CMD_LENGTH = -13;

    /**
     * invailed parameters
     */
    public static final int ERR_INVALID_ARG = -14;

    /**
     * unknown error
     */
    public static final int ERR_UNKNOWN = -15;

    /**
     * baudrate is low(3675bps)
     */
    public static final int BAUDRATE_LOW = 0;

    /**
     * baudrate is high(14700bps)
     */
    public static final int BAUDRATE_HIGH = 3;

    /**
     * samplerate is 44100
     */
    public static final int SAMPLE_RATE_44100 = 44100;

    /**
     * samplerate is 22050
     */
    public static final int SAMPLE_RATE_22050 = 22050;

    /**
     * samplerate is 11025
     */
    public static final int SAMPLE_RATE_11025 = 11025;


    /**
     * returned when autoCheck is closed
     */
    protected static final int RESULT_TIMEOUT = 1000;

    /**
     * check failed
     */
    protected static final int RESULT_FAILED = 1001;

    /**
     * check succeeded
     */
    protected static final int RESULT_SUCCESS = 1002;


    /**
     * baudrate
     */
    private static int baudrate = 3;

    /**
     * samplerate
     */
    private static int sampleRate = SAMPLE_RATE_44100;

    /**
     * Whether autoConfig is needed.
     */
    private static boolean autoConfigEnabled = true;

    /**
     * Whether autoCheck is needed.
     */
    private static boolean autoCheckEnabled = true;

    private static int mode = 0;

    /**
     * sdk has been inited or not
     */
    private static boolean initialized = false;

    /**
     * headset is ready or not
     */
    protected static boolean headsetReady = false;

    /**
     * True while a check is probing, and reset on the exit paths of the checks.
     * setAutoCheck(false) also sets it true, and setAutoCheck(true) clears it.
     */
    private static boolean checking = false;

    /**
     * Single thread, so the auto checks submitted by handleHeadSet run one at a time.
     * handleHeadSet(false) shuts it down, and the next plug event replaces it.
     */
    private static ExecutorService executor;


    static {

        // Runs once on class load. The executor must exist before handleHeadSet is called, and
        // initDovilaSDK sets initialized only after DovilaApi.initSDK returns.
        DovilaSDKInterface.executor = Executors.newFixedThreadPool(1);
        DovilaSDKInterface.setLog(true);
        DovilaSDKInterface.initDovilaSDK();
    }

    /**
     * do command between moving module and mobile
     *
     * @param cmd    command you need to send
     * @param cmdLen length of command
     * @param res    response of command
     * @return length of response
     */
    public static int transCommand(byte[] cmd, int cmdLen, byte[] res) {

        DovilaLog.logDebug(TAG, "Call DovilaSDKInterface.transCommand(byte[], int, byte[])");

        // protect

        if (cmd == null || cmd.length < 5) {
            DovilaLog.logError(TAG, "cmd is null, or too short.");
            return ERR_CMD_NULL;
        }

        // The response buffer must hold at least 250 bytes. Each device reply is first read into a
        // 300-byte scratch buffer.
        if (res == null || res.length < 250) {
            DovilaLog.logError(TAG, "res is null, or too short.");
            return ERR_RES_NULL;
        }

        if (cmdLen <= 0 || cmdLen > cmd.length) {
            DovilaLog.logError(TAG, "cmdLen is less than 0, or larger than length of cmd.");
            return ERR_CMD_LENGTH;
        }

        // do command

        int off = 0;
        int segLen = 0;
        boolean more = true;
        int limit = res.length;
        byte[] temp;

        while (more) {
            // A new 300-byte buffer is read on every pass. Data copied out of it goes to res
            // starting at off.
            temp = new byte[300];
            segLen = DovilaApi.transCommand(cmd, cmdLen, temp);
            Log.d(TAG, "complete Dovila Api transCommand...");

            // Zero, or a negative error code from DovilaApi, is passed straight back to the
            // caller.
            if (segLen <= 0) {
                return segLen;
            }

            // A segment ending in 88 81 carries a four-byte trailer, with a big-endian length in
            // the two bytes before the marker. A segment without this marker is copied and
            // returned as it is.
            if (segLen >= 4 && temp[segLen - 2] == (byte) 0x88 && temp[segLen - 1] == (byte) 0x81) {
                // The high byte is not masked, so it sign-extends. Trailer 00 F0 88 81 gives 240
                // and 01 20 88 81 gives 288, but a high byte of 0x80 or more gives a negative
                // length.
                int length = temp[segLen - 4] << 8 | temp[segLen - 3] & 0xff;
                int lefLen;
                if (length > 0) {
                    // A length above zero means more data follows. The trailer is dropped before
                    // copying.
                    segLen -= 4;

                    // lefLen is how far off plus this segment reaches past the end of res. With
                    // limit 250, off 200 and segLen 60, lefLen is 10, so the 50 bytes that fit are
                    // copied and 250 is returned.
                    lefLen = off + segLen - limit;

                    if (lefLen >= 0) {
                        System.arraycopy(temp, 0, res, off, limit - off);
                        return limit;
                    }

                    System.arraycopy(temp, 0, res, off, segLen);
                    off += segLen;

                    // set the length of command data as one byte
                    cmd = new byte[5];
                    // The follow-up command F0 80 00 00 n asks for the next segment. Only the low
                    // byte of length is sent, so 288 (0x120) goes out as 0x20.
                    cmd[0] = (byte) 0xF0;
                    cmd[1] = (byte) 0x80;
                    cmd[2] = (byte) 0x00;
                    cmd[3] = (byte) 0x00;
                    cmd[4] = (byte) length;
                    // The next pass sends all five bytes of the follow-up, not the caller's
                    // original length.
                    cmdLen = cmd.length;

                    continue;
                } else if (length == 0) {

                    // A length of zero marks the last segment. Its four trailer bytes are left out
                    // of both the count and the copy.
                    lefLen = off + segLen - 4 - limit;

                    if (lefLen < 0) {
                        System.arraycopy(temp, 0, res, off, segLen - 4);
                        return off + segLen - 4;
                    } else {
                        System.arraycopy(temp, 0, res, off, limit - off);
                        return limit;
                    }
                }

                // negative length: send the same command again
                continue;
            }

            // With no trailer, the segment is the whole reply and is copied at offset off, up to
            // the end of res.
            int copyLen = Math.min(segLen, limit - off);
            System.arraycopy(temp, 0, res, off, copyLen);
            return off + copyLen;
        }

        return ERR_CMD_LENGTH;
    }


    /**
     * change baudrate between moving module and mobile
     *
     * @param rate baudrate you need
     * @return if success change
     */
    private static boolean applyBaudrate(int rate) {

        DovilaLog.logDebug(TAG, "Call DovilaSDKInterface.changeBaudrate(int)");

        // Only BAUDRATE_LOW (0) and BAUDRATE_HIGH (3) pass. Any other value is refused before
        // DovilaApi is called.
        if (rate != BAUDRATE_LOW
                && rate != BAUDRATE_HIGH) {
            DovilaLog.logError(TAG, "Wrong baudrate.");
            return false;
        }

        if (DovilaApi.changeBaudrate(rate)) {
            DovilaLog.logDebug(TAG, "Change baudrate success.");
            // The cached rate changes only after DovilaApi reports success, so getBaudrate keeps
            // the last working value on failure.
            DovilaSDKInterface.baudrate = rate;
            return true;
        }

        DovilaLog.logError(TAG, "Change baudrate failed.");
        return false;
    }

    /**
     * get the baudrate value you set
     * @return baudrate value you set
     */
    public static int getBaudrate() {
        return DovilaSDKInterface.baudrate;
    }

    /**
     * change sample of audio between moving module and mobile
     *
     * @param rate sample you need
     * @return if success change
     */
    private static boolean applySampleRate(int rate) {

        DovilaLog.logDebug(TAG, "Call DovilaSDKInterface.changeSamplerate(int)");

        // Only the three listed sample rates pass. Any other value is refused before DovilaApi is
        // called.
        if (rate != SAMPLE_RATE_44100
                && rate != SAMPLE_RATE_22050
                && rate != SAMPLE_RATE_11025) {
            DovilaLog.logError(TAG, "Wrong samplerate.");
            return false;
        }

        if (DovilaApi.changeSampleRate(rate)) {
            DovilaLog.logDebug(TAG, "Change samplerate success.");
            DovilaSDKInterface.sampleRate = rate;
            return true;
        }

        DovilaLog.logError(TAG, "Change samplerate failed.");
        return false;
    }

    /**
     * get the sample value you set
     * @return sample value you set
     */
    public static int getSampleRate() {
        return DovilaSDKInterface.sampleRate;
    }

    /**
     * set to open autoConfig step
     * @param open if open it
     */
    private static void setAutoConfig(boolean open) {

        if (open) {
            DovilaLog.logDebug(TAG, "openAutoConfig");
            DovilaSDKInterface.autoConfigEnabled = true;
        } else {
            DovilaLog.logDebug(TAG, "closeAutoConfig");
            DovilaSDKInterface.autoConfigEnabled = false;
        }
    }

    /**
     * set to open autoCheck step
     * @param open if open it
     */
    private static void setAutoCheck(boolean open) {

        // checking is set to the opposite of the switch, so closing auto check marks a check as in
        // progress.
        if (open) {
            DovilaLog.logDebug(TAG, "openAutoCheck");
            DovilaSDKInterface.autoCheckEnabled = true;
            DovilaSDKInterface.checking = false;
        } else {
            DovilaLog.logDebug(TAG, "closeAutoCheck");
            DovilaSDKInterface.autoCheckEnabled = false;
            DovilaSDKInterface.checking = true;
        }
    }

    /**
     * init original audioClass of android sdk.
     */
    public static void initAudio() {
        DovilaApi.initAudio();
    }

    /**
     * release original audioClass of android sdk
     */
    public static void uninitAudio() {
        DovilaApi.uninitAudio();
    }

    /**
     * set to open the log
     * @param debug
     */
    public static void setLog(boolean debug) {
        if (debug) {
            DovilaApi.debugModel(true);
            DovilaLog.enable();
        } else {
            DovilaApi.debugModel(false);
            DovilaLog.disable();
        }
    }

    /**
     * init sdk
     */
    private static void initDovilaSDK() {

        DovilaLog.logDebug(TAG, "Call DovilaSDKInterface.initDovilaSDK().");

        // The fields are reset first so that the values cached here match the ones
        // DovilaApi.initSDK receives.
        DovilaSDKInterface.baudrate = BAUDRATE_HIGH;
        DovilaSDKInterface.sampleRate = SAMPLE_RATE_44100;
        DovilaApi.initSDK(baudrate, sampleRate);

        DovilaApi.setCmdPrefix(true);
        DovilaApi.debugModel(true);
        DovilaApi.setFileSaveMode(0);

        DovilaLog.logDebug(TAG, "initDovilaSDK() finished.");
        // Set last, after every DovilaApi setup call has returned.
        DovilaSDKInterface.initialized = true;
    }

    /**
     * In this step, device will autoConfig own baudrate and sample
     * @param rate_set baudrate of this time
     * @param context context of application
     */
    private static void runAutoConfig(int rate_set, Context context) {

        // When auto config is closed, the device settings are left as they are, and the caller
        // still goes on to probe.
        if (!autoConfigEnabled) {
            return;
        }

        DovilaLog.logDebug(TAG, "Call DovilaSDKInterface.autoConfig(int).");

        DovilaConfig.autoConfig(rate_set, context);
    }

    /**
     * auto check baudrate and sample
     * @param context context of application
     * @return if success check
     */
    static int runAutoCheck(Context context) {

        if (!autoCheckEnabled) {
            return RESULT_TIMEOUT;
        }

        DovilaLog.logDebug(TAG, "Call DovilaSDKInterface.autoCheck().");

        DovilaSDKInterface.checking = true;

        // This probe command is used by every check. A reply whose last two bytes are 90 00 counts
        // as success.
        byte[] cmd = {
                (byte) 0xf0, (byte) 0xc3, (byte) 0x00, (byte) 0x00, (byte) 0x00
        };

        // The reply goes straight to DovilaApi.transCommand, so the segment chaining in
        // transCommand above does not apply here.
        byte[] res = new byte[260];

        //first checking
        if (!DovilaSDKInterface.applyBaudrate(BAUDRATE_HIGH)) {
            // A failed switch to the high rate ends the check, and the low rate is not tried.
            DovilaSDKInterface.checking = false;
            DovilaSDKInterface.headsetReady = false;
            return RESULT_FAILED;
        }
        // The config for this rate is applied before the probe, and only when auto config is open.
        DovilaSDKInterface.runAutoConfig(BAUDRATE_HIGH, context);
        // Each probe gets the same timeout value of 1000, so a device that does not answer costs
        // one timeout per rate tried.
        DovilaApi.setTimeOut(1000);
        int len = DovilaApi.transCommand(cmd, cmd.length, res);

        // Success needs a reply of at least two bytes ending in 90 00. The rate that answered is
        // kept as baudrate.
        if (len >= 2 && res[len - 1] == 0x00 && res[len - 2] == (byte) 0x90) {
            DovilaLog.logDebug(TAG, "autoCheck() success. Current baudrate = 14700.");

            DovilaSDKInterface.checking = false;
            DovilaSDKInterface.headsetReady = true;
            DovilaSDKInterface.baudrate = BAUDRATE_HIGH;
            return RESULT_SUCCESS;
        }

        //second checking
        if (!DovilaSDKInterface.applyBaudrate(BAUDRATE_LOW)) {
            DovilaSDKInterface.checking = false;
            DovilaSDKInterface.headsetReady = false;
            return RESULT_FAILED;
        }
        DovilaSDKInterface.runAutoConfig(BAUDRATE_LOW, context);
        DovilaApi.setTimeOut(1000);
        len = DovilaApi.transCommand(cmd, cmd.length, res);

        if (len >= 2 && res[len - 1] == 0x00 && res[len - 2] == (byte) 0x90) {
            DovilaLog.logDebug(TAG, "autoCheck() success. Current baudrate = 3675.");

            DovilaSDKInterface.checking = false;
            DovilaSDKInterface.headsetReady = true;
            DovilaSDKInterface.baudrate = BAUDRATE_LOW;
            return RESULT_SUCCESS;
        }

        DovilaLog.logError(TAG, "autoCheck() failed. Current baudrate = 3675.");

        DovilaSDKInterface.checking = false;
        DovilaSDKInterface.headsetReady = false;
        return RESULT_FAILED;
    }

    /**
     * auto check baudrate and sample with config file of device
     * @param context context of application
     * @return if success check
     */
    static int runAutoCheckWithConfig(Context context) {

        if (!autoCheckEnabled) {
            return RESULT_TIMEOUT;
        }

        // Configs are looked up for both rates. If neither exists, the check fails before any rate
        // change and leaves checking and headsetReady untouched.
        MobileConfig config = DovilaConfig.loadConfig(BAUDRATE_LOW, context);
        MobileConfig config1 = DovilaConfig.loadConfig(BAUDRATE_HIGH, context);

        if (config == null && config1 == null) {
            return RESULT_FAILED;
        }

        // The high rate wins when configs exist for both. If its probe fails, the low rate is not
        // tried.
        if (config1 != null) {
            if (!applyBaudrate(BAUDRATE_HIGH)) {
                DovilaSDKInterface.checking = false;
                DovilaSDKInterface.headsetReady = false;
                return RESULT_FAILED;
            }
            DovilaSDKInterface.baudrate = BAUDRATE_HIGH;
        } else if (config != null) {
            if (!applyBaudrate(BAUDRATE_LOW)) {
                DovilaSDKInterface.checking = false;
                DovilaSDKInterface.headsetReady = false;
                return RESULT_FAILED;
            }
            DovilaSDKInterface.baudrate = BAUDRATE_LOW;
        }

        DovilaSDKInterface.checking = true;

        byte[] cmd = {
                (byte) 0xf0, (byte) 0xc3, (byte) 0x00, (byte) 0x00, (byte) 0x00
        };

        byte[] res = new byte[260];

        DovilaApi.setTimeOut(1000);
        int len = DovilaApi.transCommand(cmd, cmd.length, res);
        if (len >= 2 && res[len - 1] == 0x00 && res[len - 2] == (byte) 0x90) {

            if (DovilaSDKInterface.baudrate == BAUDRATE_LOW) {
                DovilaLog.logDebug(TAG, "autoCheck() success. Current baudrate = 3675.");
            } else if (DovilaSDKInterface.baudrate == BAUDRATE_HIGH) {
                DovilaLog.logDebug(TAG, "autoCheck() success. Current baudrate = 14700.");
            }

            DovilaSDKInterface.checking = false;
            DovilaSDKInterface.headsetReady = true;
            return RESULT_SUCCESS;
        }

        DovilaSDKInterface.checking = false;
        DovilaSDKInterface.headsetReady = false;
        return RESULT_FAILED;
    }

    /**
     * Sends one probe at the current rate and config, without switching. Both outcomes update
     * checking and headsetReady.
     */
    protected static int verifyResponse(byte[] cmd, byte[] res, String info) {

        int len = DovilaApi.transCommand(cmd, cmd.length, res);

        if (len >= 2 && res[len - 1] == 0x00 && res[len - 2] == (byte) 0x90) {

            DovilaLog.logDebug(TAG, info);

            DovilaSDKInterface.checking = false;
            DovilaSDKInterface.headsetReady = true;
            return RESULT_SUCCESS;
        }

        DovilaSDKInterface.checking = false;
        DovilaSDKInterface.headsetReady = false;
        return RESULT_FAILED;
    }

    /**
     * set whether headset is inserted or plugged
     * @param context context of application
     * @param plug if inserted
     * @return if success set back
     */
    public static boolean handleHeadSet(Context context, boolean plug) {

        DovilaLog.logDebug(TAG, "handleHeadSet to " + plug);

        if (plug) {
            //adjust music volume to max
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Volume is raised to the maximum before probing. Flag 0 shows no volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            DovilaLog.logDebug(TAG, "Set music volumn to max.");

            // An executor shut down by an unplug event would reject submit, so a new one is made.
            if (executor.isShutdown()) {
                executor = Executors.newFixedThreadPool(1);
            }

            // Looper.prepare throws when the thread already has a looper, hence the check.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            boolean ret;
            Future<Boolean> future = executor.submit(new AutoCheckTask(context));
            try {
                // Blocks the calling thread until the check ends, which takes at least the 1.5 s
                // wait in AutoCheckTask.
                ret = future.get();
            } catch (Exception e) {
                // An interrupted check, or one that ended with an error (wrapped in an
                // ExecutionException), counts as a failed detection.
                DovilaLog.logError(TAG, "handleHeadSet() check did not complete: " + e);
                ret = false;
            }
            if (ret) {
                DovilaLog.logError(TAG, "handleHeadSet() success.");
                return true;
            } else {
                DovilaLog.logError(TAG, "handleHeadSet() failed.");
                return false;
            }

        } else {

            // Interrupts a running check, so a check still in its 1.5 s wait ends with an
            // exception. Audio is released either way.
            executor.shutdownNow();
            DovilaSDKInterface.uninitAudio();
            return true;
        }
    }

    /**
     * read configuration of device
     * @param context context of application
     * @return configuration string
     */
    public static String readConfig(Context context) {
        return DovilaConfig.getVersionFromAssets(context);
    }

    /**
     * write configuration
     * @param config config string
     * @param version config argument passed to DovilaConfig
     * @param context context of application
     */
    public static void writeConfig(String config, int version, Context context) {
        DovilaConfig.loadConfigFromString(config, version, context);
    }

    /**
     * change baudrate
     * @param rate baudrate set
     * @return if success change
     */
    public static boolean changeBaudrate(int rate) {
        // Unlike applyBaudrate, any rate is passed through. The field is updated only when
        // DovilaApi reports success.
        boolean result = false;

        try {
            result = DovilaApi.changeBaudrate(rate);
            if (result) {
                DovilaSDKInterface.baudrate = rate;
            }
        } catch (Exception e) {
            e.printStackTrace();
            DovilaLog.logError(TAG, "Fail: Fail to change baudrate! ==> DovilaSDKinterface.changeBaudrate(...)");
            return false;
        }

        if (!result) {
            DovilaLog.logError(TAG, "Fail: Fail to change baudrate! ==> DovilaSDKinterface.changeBaudrate(...)");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success:change baudrate to " + String.valueOf(rate));
        return true;
    }

    /**
     * change samplerate
     * @param rate samplerate set
     * @return if success
     */
    public static boolean changeSampleRate(int rate) {

        // Any rate is passed through without the three-value check. The field is updated only when
        // DovilaApi reports success.
        boolean result = false;

        try {
            result = DovilaApi.changeSampleRate(rate);
            if (result) {
                DovilaSDKInterface.sampleRate = rate;
            }
        } catch (Exception e) {
            e.printStackTrace();
            DovilaLog.logError(TAG, "Fail: Fail to change samplerate! ==> DovilaSDKinterface.changeSampleRate(...)");
            return false;
        }

        if (!result) {
            DovilaLog.logError(TAG, "Fail: Fail to change samplerate! ==> DovilaSDKinterface.changeSampleRate(...)");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success:change samplerate to " + String.valueOf(rate));
        return true;
    }

    /**
     * set debug file options of DovilaApi
     * @param writetxt
     * @param saveinfile
     * @param envelope
     * @param line_break
     * @param path
     */
    public static void debugFile(boolean writetxt, boolean saveinfile, boolean envelope,
                                 boolean line_break, String path) {
        try {
            DovilaApi.debugFile(writetxt, saveinfile, envelope, line_break, path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * set log
     * @param debug decide open log or not
     */
    public static void debugModel(boolean debug) {
        try {
            DovilaApi.debugModel(debug);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * set debug options of DovilaApi
     * @param savedb
     * @param saveslice
     * @param saveinfile
     */
    public static void debugModel(boolean savedb, boolean saveslice, boolean saveinfile) {
        try {
            DovilaApi.debugModel(savedb, saveslice, saveinfile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * set wave fixing of DovilaApi
     * @param fixWave if fix wave
     * @return if success
     */
    public static boolean fixWave(boolean fixWave) {
        try {
            DovilaApi.fixWave(fixWave);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * get version of sdk
     * @return string of sdk's version
     */
    public static String getSdkVersion() {
        try {
            return DovilaApi.getSdkVersion();
        } catch (Exception e) {
            e.printStackTrace();
            DovilaLog.logError(TAG, "Fail: Fail to get SDK version! ==> DovilaSDKInterface.getSdkVersion()");
            // Failures come back as an empty string rather than as an exception.
            return "";
        }
    }

    /**
     * init params of sdk
     * @param baudrate baudrate set
     * @param samplerate samplerate set
     * @return if success
     */
    public static boolean initSDK(int baudrate, int samplerate) {
        try {
            // The parameters shadow the static fields, so the fields are set through the class name.
            DovilaApi.initSDK(baudrate, samplerate);
            DovilaSDKInterface.baudrate = baudrate;
            DovilaSDKInterface.sampleRate = samplerate;
        } catch (Exception e) {
            e.printStackTrace();
            DovilaLog.logError(TAG, "Fail: Fail to init SDK! ==> DovilaSDKInterface.initSDK()");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success: InitSDK Success, baudrate = " + String.valueOf(baudrate) +
                ", samplerate = " + String.valueOf(samplerate));
        return true;
    }

    /**
     * register filelog class
     * @param fileClz
     * @return if success
     */
    public static boolean registerFileUtils(Class fileClz) {
        try {
            DovilaApi.registerFileUtils(fileClz);
        } catch (Exception e) {
            e.printStackTrace();
            DovilaLog.logError(TAG, "Fail: Fail to registerFileUtils! ==> DovilaSDKInterface.registerFileUtils()");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success: RegisterFileUtils Success");
        return true;
    }

    /**
     * set abs zero switch of DovilaApi
     * @param isActive
     */
    public static void setAbsZero(boolean isActive) {
        try {
            DovilaApi.setAbsZero(isActive);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * set transfer command prefix
     * @param prefix if open it
     * @return if success
     */
    public static boolean setCmdPrefix(boolean prefix) {
        try {
            DovilaApi.setCmdPrefix(prefix);
        } catch (Exception e) {
            e.printStackTrace();
            DovilaLog.logError(TAG, "Fail: Fail to setCmdPrefix! ==> DovilaSDKInterface.setCmdPrefix(...)");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success: Set CmdPrefix to " + String.valueOf(prefix));
        return true;
    }

    /**
     * set file save mode
     * @param autoSave save mode
     * @return if success
     */
    public static boolean setFileSaveMode(int autoSave) {
        try {
            DovilaApi.setFileSaveMode(autoSave);
        } catch (Exception e) {
            e.printStackTrace();
            DovilaLog.logError(TAG, "Fail: Fail to setFileSaveMode! ==> DovilaSDKInterface.setFileSaveMode(...)");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success: set FileSaveMode to " + String.valueOf(autoSave));
        return true;
    }

    /**
     * set audio track buffer size and restart audio
     * @param size buffer size
     * @return if success
     */
    public static boolean setAudioTrackBuffer(int size) {
        try {
            // The size is stored first, then audio is released and started again. An exception in
            // any of the three steps returns false.
            DovilaApi.setInitTrackBufferArgs(size);
            DovilaApi.uninitAudio();
            DovilaApi.initAudio();
        } catch (Exception e) {
            e.printStackTrace();
            DovilaLog.logError(TAG, "Fail: Fail to setAudioTrackBuffer! ==> DovilaSDKInterface.setAudioTrackBuffer(...)");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success: set AudioTrackBuffer to " + String.valueOf(size));
        return true;
    }

    /**
     * set audio record buffer size and restart audio
     * @param size buffer size
     * @return if success
     */
    public static boolean setAudioRecordBuffer(int size) {
        try {
            // The size is stored first, then audio is released and started again. An exception in
            // any of the three steps returns false.
            DovilaApi.setInitBufferArgs(size);
            DovilaApi.uninitAudio();
            DovilaApi.initAudio();
        } catch (Exception e) {
            e.printStackTrace();
            DovilaLog.logError(TAG, "Fail: Fail to setAudioRecordBuffer! ==> DovilaSDKInterface.setAudioRecordBuffer(...)");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success: set AudioRecordBuffer to " + String.valueOf(size));
        return true;
    }

    /**
     * set size of the start trigger
     * @param length value of start trigger size
     * @return if success
     */
    public static boolean setPreLength(int length) {
        try{
            DovilaApi.setPreLength(length);
        }catch (Exception e){
            e.printStackTrace();
            DovilaLog.logError(TAG, "Fail: Fail to setPreLength! ==> DovilaSDKInterface.setPreLength(...)");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success: set setPreLength to " + String.valueOf(length));
        return true;
    }

    /**
     * set size of the end trigger
     * @param length value of end trigger size
     * @return if success
     */
    public static boolean setEndLength(int length) {
        try{
            DovilaApi.setEndLength(length);
        }catch (Exception e){
            e.printStackTrace();
            DovilaLog.logError(TAG, "Fail: Fail to setEndLength! ==> DovilaSDKInterface.setEndLength(...)");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success: set setEndLength to " + String.valueOf(length));
        return true;
    }

    /**
     * set the play delay
     * @param delay delay time
     * @return if success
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
     * set the max amplitude
     * @param MaxAmplitude limit amplitude value
     * @return if success
     */
    public static boolean setMaxAmplitude(int MaxAmplitude) {
        try {
            DovilaApi.setMaxAmplitude(MaxAmplitude);
        } catch (Exception e) {
            e.printStackTrace();
            DovilaLog.logError(TAG, "Fail: Fail to setMaxAmplitude! ==> DovilaSDKInterface.setMaxAmplitude(...)");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success: set MaxAmplitude to " + String.valueOf(MaxAmplitude));
        return true;
    }

    /**
     * set minimal available amplitude
     * @param MinAvailableAmplitude
     * @return if success
     */
    public static boolean setMinAvailableAmplitude(int MinAvailableAmplitude) {
        try{
            DovilaApi.setMinAvailableAmplitude(MinAvailableAmplitude);
        }catch (Exception e){
            e.printStackTrace();
            DovilaLog.logError(TAG, "Fail: Fail to setMinAvailableAmplitude! ==> DovilaSDKInterface.setMinAvailableAmplitude(...)");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success: set MinAvailableAmplitude to " + String.valueOf(MinAvailableAmplitude));
        return true;
    }

    /**
     * set timeout of reading command
     * @param timeOut timeout value
     * @return if success
     */
    public static boolean setTimeOut(int timeOut) {
        try {
            DovilaApi.setTimeOut(timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            DovilaLog.logError(TAG, "Fail: Fail to setTimeOut! ==> DovilaSDKInterface.setTimeOut(...)");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success: set Timeout to " + String.valueOf(timeOut));
        return true;
    }

    /**
     * set audiorecord buffer
     * @param bufferSize value of buffer size
     * @return if success
     */
    public static boolean setInitBufferArgs(int bufferSize) {
        try {
            DovilaApi.setInitBufferArgs(bufferSize);
        } catch (Exception e) {
            e.printStackTrace();
            DovilaLog.logError(TAG, "Fail: Fail to setInitBufferArgs! ==> DovilaSDKInterface.setInitBufferArgs(...)");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success: setInitBuffer ");
        return true;
    }

    /**
     * set audiotrack buffer
     * @param bufferSize value of buffer size
     * @return if success
     */
    public static boolean setInitTrackBufferArgs(int bufferSize) {
        try {
            DovilaApi.setInitTrackBufferArgs(bufferSize);
        } catch (Exception e) {
            e.printStackTrace();
            DovilaLog.logError(TAG, "Fail: Fail to setInitTrackBufferArgs! ==> DovilaSDKInterface.setInitTrackBufferArgs(...)");
            return false;
        }

        DovilaLog.logVerbose(TAG, "Success: setInitTrackBuffer ");
        return true;
    }
}

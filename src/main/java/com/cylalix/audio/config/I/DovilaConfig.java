/*
 * Selects and applies per-device audio driver settings. The settings come from two bundled XML
 * assets, one per level, or from an XML string. Parsing goes through MobileCfgHandler, which keeps
 * only entries whose model attribute equals Build.MODEL, and the matched MobileConfig is cached
 * per level in static fields. autoConfig and autoFix pick a level and record it in currentLevel.
 * They then push each setting to DovilaApi, or to a class set by setReflectionTarget, through the
 * apply methods, skipping any setting whose text is "n". A full success sets configState, which
 * getConfigArgs needs before it returns values, and all of this state is static and shared by
 * every caller.
 */
package com.cylalix.audio.config.I;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.cylalix.audio.driver.core.I.DovilaApi;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * All members are static, so the class is used without creating an instance.
 */
public class DovilaConfig extends Activity {
    /**
     * Asset paths are opened through AssetManager, so they are relative to the app's assets
     * directory. loadAssetVersion opens the same 3675 path through its own literal.
     */
    private static final String ASSET_3675 = "I/mobileConfig3675.xml";
    private static final String ASSET_14700 = "I/mobileConfig14700.xml";
    /**
     * When true, every apply method looks up its driver call by name on reflectionTarget instead
     * of calling DovilaApi directly. setReflectionTarget and clearReflectionTarget always set both
     * fields together.
     */
    private static boolean reflectionMode = false;
    private static Class reflectionTarget = null;
    private static final boolean DEBUG_ENABLED = false;
    /**
     * Result codes returned by autoConfig, autoFix, doConfig and validateConfig. RESULT_OK is also
     * the value configState holds after a full success.
     */
    public static final int RESULT_OK = 1;
    private static final int RESULT_FAILED = -1;
    private static final int RESULT_UNSUPPORTED = -2;
    private static final int RESULT_NO_CONFIG = 2;
    private static final boolean VERBOSE_ENABLED = true;
    /**
     * Level codes are passed unchanged to DovilaApi.initSDK and changeBaudrate, and they also
     * select which asset and cache is used. Any other value gets RESULT_UNSUPPORTED or a null
     * result.
     */
    private static final int LEVEL_3675 = 0;
    private static final int LEVEL_14700 = 3;
    /**
     * The level that getConfigArgs reads. loadConfigFromString, autoConfig and autoFix write it
     * before applying any setting, so it changes even when applying then fails.
     */
    private static int currentLevel = LEVEL_3675;
    /**
     * Stays -1 until doConfig or validateConfig runs to the end and sets it to RESULT_OK. The
     * failure paths of autoConfig and autoFix put it back to -1, but a RESULT_FAILED return leaves
     * it as it was.
     */
    private static int configState = -1;
    /**
     * Last matched entry per level, or null when none matched. loadMobileConfig and
     * loadConfigFromString overwrite these, and autoConfig(level) and autoFix reuse them instead
     * of parsing again.
     */
    private static MobileConfig config3675 = null;
    private static MobileConfig config14700 = null;

    /**
     * Returns the current level's eight values as strings in this fixed order: MinAmplitude,
     * PCMBuffer, SampleRate, ResponseDelayFir, Timeout, PlayDelay, InitTrackArgs, MaxAmplitude.
     * Callers index by position, so keep the order. They come from the level's cached config, or
     * from the asset when none is cached.
     */
    public static String[] getConfigArgs(Context context) {
        // Values are given only after some apply pass has completed and has not since been reset
        // by a failed autoConfig or autoFix.
        if (configState != -1) {
            MobileConfig matchedConfig = null;
            String[] configArgs;
            if (currentLevel == LEVEL_3675) {
                // When the cache is empty, the asset is parsed, and loadMobileConfig also refills
                // the cache field as a side effect.
                matchedConfig = config3675 == null ? loadMobileConfig(LEVEL_3675, context) : config3675;
                configArgs = new String[]{
                        matchedConfig.getMinAmplitude(), matchedConfig.getPCMBuffer(), matchedConfig.getSampleRate(), matchedConfig.getResponseDelayFir(),
                        matchedConfig.getTimeout(), matchedConfig.getPlayDelay(), matchedConfig.getInitTrackArgs(), matchedConfig.getMaxAmplitude()
                };
            } else {
                matchedConfig = config14700 == null ? loadMobileConfig(LEVEL_14700, context) : config14700;
                configArgs = new String[]{
                        matchedConfig.getMinAmplitude(), matchedConfig.getPCMBuffer(), matchedConfig.getSampleRate(), matchedConfig.getResponseDelayFir(),
                        matchedConfig.getTimeout(), matchedConfig.getPlayDelay(), matchedConfig.getInitTrackArgs(), matchedConfig.getMaxAmplitude()
                };
            }
            return configArgs;
        } else {
            return null;
        }
    }

    public static void loadConfigFromString(String configXml, int level, Context context) {
        try {
            InputSource inputSource;
            // The given text is parsed rather than an asset. External general and parameter
            // entities are turned off where the parser supports it; otherwise the SAXException is
            // swallowed and parsing goes ahead with the parser's defaults.
            XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            try {
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
                // the parser does not support switching these features
            }
            MobileCfgHandler handler = new MobileCfgHandler();
            xmlReader.setContentHandler(handler);
            StringReader reader = new StringReader(configXml);
            inputSource = new InputSource(reader);
            xmlReader.parse(inputSource);
            // currentLevel is set for any level value, but only 0 and 3 store a result. Other
            // values leave both caches as they were.
            currentLevel = level;
            if (level == LEVEL_3675) {
                config3675 = handler.getMatchedConfig();
                // An entry whose immediate text is exactly "true" is applied at once through
                // autoConfig(level). That call finds the cache just filled and does not parse the
                // asset again.
                if (config3675 != null && config3675.getImmediate().equals("true")) {
                    autoConfig(level, context);
                }
            } else if (level == LEVEL_14700) {
                config14700 = handler.getMatchedConfig();
                if (config14700 != null && config14700.getImmediate().equals("true")) {
                    autoConfig(level, context);
                }
            }
        } catch (Throwable t) {
            // Parser and I/O failures escape unchecked through sneakyThrow instead of being
            // wrapped.
            throw sneakyThrow(t);
        }

    }

    /**
     * 自动配置
     *
     * @return RESULT_*
     */
    public static int autoConfig(Context context) {
        // Set only from the 14700 entry. The 3675 fallback below runs only when that entry asks
        // for it, so with no 14700 entry for this model the fallback never runs.
        boolean only3675 = false;

        String model = Build.MODEL;
        // Level 14700 is tried first. Loading it also replaces config14700.
        MobileConfig matchedConfig = loadMobileConfig(LEVEL_14700, context);
        if (matchedConfig != null) {
            // The check ignores case, so "S" and "s" both set the flag.
            if ("s".equals(matchedConfig.get_support_3675_only().toLowerCase())) {
                only3675 = true;
            }
            // A SampleRate of "n" means 44100; otherwise the text must parse as an int, so "48000"
            // gives 48000. Non-numeric text throws NumberFormatException out of this method,
            // because nothing here catches it.
            int sampleRate = 44100;
            if (!"n".equals(matchedConfig.getSampleRate())) {
                sampleRate = Integer.valueOf(matchedConfig.getSampleRate());
            }
            DovilaApi.initSDK(LEVEL_14700, sampleRate);
            // The entry is applied only when the driver accepts the level's baud rate. A false
            // return falls through to the 3675 attempt with the SDK still initialised for level
            // 14700.
            if (DovilaApi.changeBaudrate(LEVEL_14700)) {
                currentLevel = LEVEL_14700;
                return doConfig(matchedConfig);
            }

        }

        // The 3675 asset is loaded whether or not only3675 is set, so config3675 is refreshed
        // either way.
        matchedConfig = loadMobileConfig(LEVEL_3675, context);
        if (only3675 && matchedConfig != null) {
            int sampleRate = 44100;
            // Here a SampleRate of "n" skips the whole 3675 attempt, so such an entry always ends
            // in RESULT_NO_CONFIG.
            if (!"n".equals(matchedConfig.getSampleRate())) {
                sampleRate = Integer.valueOf(matchedConfig.getSampleRate());
                DovilaApi.initSDK(LEVEL_3675, sampleRate);
                if (DovilaApi.changeBaudrate(LEVEL_3675)) {
                    currentLevel = LEVEL_3675;
                    return doConfig(matchedConfig);
                }
            }
        }

        // The fallback leaves the SDK initialised at level 14700 and 44100 Hz. It also clears
        // configState, so getConfigArgs returns null afterwards.
        DovilaApi.initSDK(LEVEL_14700, 44100);
        configState = -1;
        return RESULT_NO_CONFIG;
    }

    /**
     * 自动校正配置
     *
     * @param level   3675或14700
     * @return RESULT_*
     */
    public static int autoFix(int level, Context context) {
        MobileConfig matchedConfig = null;
        if (level == LEVEL_3675) {
            if (VERBOSE_ENABLED) {
                Log.d("DovilaConfig", "autoConfig 3675!");
            }
            // A cached entry is used when present; otherwise the asset is parsed, which also fills
            // the cache.
            if (config3675 == null) {
                matchedConfig = loadMobileConfig(level, context);
            } else {
                matchedConfig = config3675;
            }
        } else if (level == LEVEL_14700) {
            if (VERBOSE_ENABLED) {
                Log.d("DovilaConfig", "autoConfig 14700!");
            }
            if (config14700 == null) {
                matchedConfig = loadMobileConfig(level, context);
            } else {
                matchedConfig = config14700;
            }
        } else {
            configState = -1;
            return RESULT_UNSUPPORTED;
        }
        currentLevel = level;
        // The driver timeout drops to 1000 while settings are applied and is set to 3000 in
        // finally, which runs after validateConfig returns. A Timeout value applied from the entry
        // is therefore replaced by 3000 on the way out.
        DovilaApi.setTimeOut(1000);
        try {
            if (matchedConfig != null) {
                // validateConfig skips ResponseDelayFir and the trailing response commands that
                // doConfig sends.
                return validateConfig(matchedConfig);
            }
        } catch (Exception e) {
            // Any exception, including NumberFormatException from a non-numeric value, is printed.
            // It then becomes RESULT_NO_CONFIG with configState cleared, not RESULT_FAILED.
            e.printStackTrace();
        } finally {
            DovilaApi.setTimeOut(3000);
        }
        configState = -1;
        return RESULT_NO_CONFIG;
    }

    /**
     * 开始自动配置设备
     *
     * @param level   3675或者14700 LEVEL_3675 or LEVEL_14700
     * @return RESULT_*
     */
    public static int autoConfig(int level, Context context) {
        MobileConfig matchedConfig = null;
        if (level == LEVEL_3675) {
            if (VERBOSE_ENABLED) {
                Log.d("DovilaConfig", "autoConfig 3675!");
            }
            if (config3675 == null) {
                matchedConfig = loadMobileConfig(level, context);
            } else {
                matchedConfig = config3675;
            }
        } else if (level == LEVEL_14700) {
            if (VERBOSE_ENABLED) {
                Log.d("DovilaConfig", "autoConfig 14700!");
            }
            if (config14700 == null) {
                matchedConfig = loadMobileConfig(level, context);
            } else {
                matchedConfig = config14700;
            }
        } else {
            configState = -1;
            return RESULT_UNSUPPORTED;
        }
        // Level selection, caching and the timeout handling match autoFix; the only difference is
        // that the full doConfig pass runs instead of validateConfig.
        currentLevel = level;
        DovilaApi.setTimeOut(1000);
        try {
            if (matchedConfig != null) {
                return doConfig(matchedConfig);
            }
        } catch (java.lang.Exception e) {
            // As in autoFix, an exception here ends in RESULT_NO_CONFIG and a cleared configState.
            e.printStackTrace();
        } finally {
            DovilaApi.setTimeOut(3000);
        }
        configState = -1;
        return RESULT_NO_CONFIG;
    }

    /**
     * Applies each entry field in a fixed order and skips any field whose text is "n". The first
     * apply that returns false stops with RESULT_FAILED, leaving earlier settings in effect and
     * configState unchanged. For example, with MinAmplitude "n" and PCMBuffer "4096", the
     * amplitude is left alone, the buffer is set and audio is reinitialised, and then SampleRate
     * is tried. Non-numeric text throws NumberFormatException to the caller.
     */
    protected static int doConfig(MobileConfig matchedConfig) {
        if (!matchedConfig.getMinAmplitude().equals("n") &&
                !applyMinAmplitude(Integer.valueOf(matchedConfig.getMinAmplitude()))) {
            return RESULT_FAILED;
        }
        if (!matchedConfig.getPCMBuffer().equals("n") &&
                !applyPCMBuffer(Integer.valueOf(matchedConfig.getPCMBuffer()))) {
            return RESULT_FAILED;
        }
        if (!matchedConfig.getSampleRate().equals("n") &&
                !applySampleRate(Integer.valueOf(matchedConfig.getSampleRate()))) {
            return RESULT_FAILED;
        }
        // ResponseDelayFir goes through applyResponseDelay, which sends the same device command as
        // ResponseDelay further down.
        if (!matchedConfig.getResponseDelayFir().equals("n") &&
                !applyResponseDelay(Integer.valueOf(matchedConfig.getResponseDelayFir()))) {
            return RESULT_FAILED;
        }
        if (!matchedConfig.getTimeout().equals("n") &&
                !applyTimeout(Integer.valueOf(matchedConfig.getTimeout()))) {
            return RESULT_FAILED;
        }
        if (!matchedConfig.getPlayDelay().equals("n") &&
                !applyPlayDelay(Integer.valueOf(matchedConfig.getPlayDelay()))) {
            return RESULT_FAILED;
        }
        if (!matchedConfig.getInitTrackArgs().equals("n") &&
                !applyInitTrackBuffer(Integer.valueOf(matchedConfig.getInitTrackArgs()))) {
            return RESULT_FAILED;
        }
        if (!matchedConfig.getMaxAmplitude().equals("n") &&
                !applyMaxAmplitude(Integer.valueOf(matchedConfig.getMaxAmplitude()))) {
            return RESULT_FAILED;
        }
        // getPreLength raises values below 10 to "10" before they reach the driver, so "4" is sent
        // as 10.
        if (!matchedConfig.getPreLength().equals("n") &&
                !applyPreLength(Integer.valueOf(matchedConfig.getPreLength()))) {
            return RESULT_FAILED;
        }
        if (!matchedConfig.getEndLength().equals("n") &&
                !applyEndLength(Integer.valueOf(matchedConfig.getEndLength()))) {
            return RESULT_FAILED;
        }
        wrapCommand(new byte[0]);
        byte[] recvBuffer = new byte[300];
        // Two passes send ResponseDelay and then ResponsePreLength to the device. Their outcomes
        // do not affect the return value.
        for (int i = 0; i < 2; i++) {
            if (!matchedConfig.getResponseDelay().equals("n") &&
                    !applyResponseDelay(Integer.valueOf(matchedConfig.getResponseDelay()))) {
            }
            if (!matchedConfig.getResponsePreLength().equals("n") &&
                    !applyResponsePreLength(Integer.valueOf(matchedConfig.getResponsePreLength()))) {
            }
        }
        // Reached only after every applied setting has succeeded.
        configState = RESULT_OK;
        return RESULT_OK;
    }

    /**
     * Makes the same checks as doConfig minus ResponseDelayFir and the response-delay and
     * pre-length commands. As a result, no device command goes out through transCommand. autoFix
     * uses this method.
     */
    protected static int validateConfig(MobileConfig matchedConfig) {
        if (!matchedConfig.getMinAmplitude().equals("n") &&
                !applyMinAmplitude(Integer.valueOf(matchedConfig.getMinAmplitude()))) {
            return RESULT_FAILED;
        }
        if (!matchedConfig.getPCMBuffer().equals("n") &&
                !applyPCMBuffer(Integer.valueOf(matchedConfig.getPCMBuffer()))) {
            return RESULT_FAILED;
        }
        if (!matchedConfig.getSampleRate().equals("n") &&
                !applySampleRate(Integer.valueOf(matchedConfig.getSampleRate()))) {
            return RESULT_FAILED;
        }
        if (!matchedConfig.getTimeout().equals("n") &&
                !applyTimeout(Integer.valueOf(matchedConfig.getTimeout()))) {
            return RESULT_FAILED;
        }
        if (!matchedConfig.getPlayDelay().equals("n") &&
                !applyPlayDelay(Integer.valueOf(matchedConfig.getPlayDelay()))) {
            return RESULT_FAILED;
        }
        if (!matchedConfig.getInitTrackArgs().equals("n") &&
                !applyInitTrackBuffer(Integer.valueOf(matchedConfig.getInitTrackArgs()))) {
            return RESULT_FAILED;
        }
        if (!matchedConfig.getMaxAmplitude().equals("n") &&
                !applyMaxAmplitude(Integer.valueOf(matchedConfig.getMaxAmplitude()))) {
            return RESULT_FAILED;
        }
        if (!matchedConfig.getPreLength().equals("n") &&
                !applyPreLength(Integer.valueOf(matchedConfig.getPreLength()))) {
            return RESULT_FAILED;
        }
        if (!matchedConfig.getEndLength().equals("n") &&
                !applyEndLength(Integer.valueOf(matchedConfig.getEndLength()))) {
            return RESULT_FAILED;
        }
        configState = RESULT_OK;
        return RESULT_OK;
    }

    /**
     * Parses the level's asset on each call and overwrites that level's cache with the result, so
     * a cache filled by loadConfigFromString is replaced. Returns the entry for Build.MODEL, or
     * the last one if several match, or null when none does. An unknown level logs and returns
     * null. A missing asset or bad XML is rethrown unchecked.
     */
    public static MobileConfig loadMobileConfig(int level, Context context) {
        MobileConfig mobileConfig = null;
        try {
            AssetManager assetManager = context.getAssets();
            XMLReader xmlReader;
            MobileCfgHandler mobileCfgHandler;
            if (level == LEVEL_3675) {
                xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                mobileCfgHandler = new MobileCfgHandler();
                xmlReader.setContentHandler(mobileCfgHandler);
                InputSource inputSource = new InputSource(assetManager.open(ASSET_3675));
                xmlReader.parse(inputSource);
                config3675 = mobileCfgHandler.getMatchedConfig();
                mobileConfig = config3675;
            } else if (level == LEVEL_14700) {
                xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                mobileCfgHandler = new MobileCfgHandler();
                xmlReader.setContentHandler(mobileCfgHandler);
                InputSource inputSource = new InputSource(assetManager.open(ASSET_14700));
                xmlReader.parse(inputSource);
                config14700 = mobileCfgHandler.getMatchedConfig();
                mobileConfig = config14700;
            } else {
                if (VERBOSE_ENABLED) {
                    Log.d("DovilaConfig", "getConfigInfo finish...");
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

        return mobileConfig;
    }

    /**
     * Parses the asset like loadMobileConfig but returns the handler's list instead. That list
     * holds each entry matching Build.MODEL in document order, not every entry in the file. The
     * caches are left alone, and an unknown level gives null.
     */
    public static List getAllConfigInfo(int level, Context context) {
        List configList = null;
        try {
            AssetManager assetManager = context.getAssets();
            XMLReader xmlReader;
            MobileCfgHandler mobileCfgHandler;
            InputSource inputSource;
            if (level == LEVEL_3675) {
                xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                mobileCfgHandler = new MobileCfgHandler();
                xmlReader.setContentHandler(mobileCfgHandler);
                inputSource = new InputSource(assetManager.open(ASSET_3675));
                xmlReader.parse(inputSource);
                configList = mobileCfgHandler.getConfigList();
            } else if (level == LEVEL_14700) {
                xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                mobileCfgHandler = new MobileCfgHandler();
                xmlReader.setContentHandler(mobileCfgHandler);
                inputSource = new InputSource(assetManager.open(ASSET_14700));
                xmlReader.parse(inputSource);
                configList = mobileCfgHandler.getConfigList();
            } else {
                if (VERBOSE_ENABLED) {
                    Log.d("DovilaConfig", "getConfigInfo finish...");
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

        return configList;
    }

    /**
     * Writes a seven-byte command into the given array: five fixed bytes with cmdId at index 3,
     * then length as two big-endian bytes. Only the low 16 bits survive, so 300 gives 0x01 0x2C
     * and 70000 gives 0x11 0x70. The value 255 takes the else branch but yields the same 0x00
     * 0xFF. The array must be at least seven bytes long.
     */
    private static void fillCommandHeader(byte[] command, int cmdId, int length) {
        command[0] = (byte) 0xf0;
        command[1] = (byte) 0xc6;
        command[2] = 0x00;
        command[3] = (byte) cmdId;
        command[4] = 0x02;
        if (length < 255) {
            command[5] = 0x00;
            command[6] = (byte) length;
        } else {
            int low = length & 0xff;
            int high = (length >> 8) & 0xff;
            command[5] = (byte) high;
            command[6] = (byte) low;
        }
    }

    /**
     * All the apply methods below share this pattern. They call DovilaApi directly, or in
     * reflection mode they look up a method declared on reflectionTarget with that name and
     * parameter types. They invoke it with the Class object as receiver, which Method.invoke
     * ignores for a static method. Any exception, including a missing method or a null target, is
     * printed and reported as false.
     */
    private static boolean applyMinAmplitude(int value) {
        try {
            if (!reflectionMode) {
                DovilaApi.setMinAvailableAmplitude(value);
            } else if (reflectionMode) {
                Method method = reflectionTarget.getDeclaredMethod("setMinAvailableAmplitude", int.class);
                method.invoke(reflectionTarget, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * After the buffer value is stored, audio is uninitialised and initialised again. A failure
     * part way returns false without undoing the steps already taken.
     */
    private static boolean applyPCMBuffer(int value) {
        try {
            if (!reflectionMode) {
                DovilaApi.setInitBufferArgs(value);
                DovilaApi.uninitAudio();
                DovilaApi.initAudio();
            } else if (reflectionMode) {
                Method setInitBufferArgsMethod = reflectionTarget.getDeclaredMethod("setInitBufferArgs", int.class);
                setInitBufferArgsMethod.invoke(reflectionTarget, value);
                Method uninitAudioMethod = reflectionTarget.getDeclaredMethod("uninitAudio");
                uninitAudioMethod.invoke(reflectionTarget);
                Method initAudioMethod = reflectionTarget.getDeclaredMethod("initAudio");
                initAudioMethod.invoke(reflectionTarget);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private static boolean applySampleRate(int value) {
        try {
            if (!reflectionMode) {
                DovilaApi.changeSampleRate(value);
            } else if (reflectionMode) {
                Method method = reflectionTarget.getDeclaredMethod("changeSampleRate", int.class);
                method.invoke(reflectionTarget, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Unlike most apply methods, this one talks to the device. It builds the same bytes as
     * buildResponseDelayCommand(value) and sends them with transCommand, treating a result of zero
     * or less as failure. In reflection mode the result is unboxed from what the invoked method
     * returns.
     */
    private static boolean applyResponseDelay(int value) {
        System.out.println("call setResponseDelay(" + value + ")");
        byte[] sendCmd = new byte[7];
        byte[] recvBuffer = new byte[7];
        try {
            fillCommandHeader(sendCmd, 0x00, value);
            int result = 0;
            if (!reflectionMode) {
                result = DovilaApi.transCommand(sendCmd, sendCmd.length, recvBuffer);
            } else if (reflectionMode) {
                Method method = reflectionTarget.getDeclaredMethod("transCommand", byte[].class, int.class, byte[].class);
                result = (int) method.invoke(reflectionTarget, sendCmd, sendCmd.length, recvBuffer);
            }
            if (result <= 0) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private static boolean applyTimeout(int value) {
        try {
            if (!reflectionMode) {
                DovilaApi.setTimeOut(value);
            } else if (reflectionMode) {
                Method method = reflectionTarget.getDeclaredMethod("setTimeOut", int.class);
                method.invoke(reflectionTarget, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private static boolean applyPlayDelay(int value) {
        try {
            if (!reflectionMode) {
                DovilaApi.setPlayDelay(value);
            } else if (reflectionMode) {
                Method method = reflectionTarget.getDeclaredMethod("setPlayDelay", int.class);
                method.invoke(reflectionTarget, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Uses the same set-then-reinitialise sequence as applyPCMBuffer, but for the track buffer
     * value.
     */
    private static boolean applyInitTrackBuffer(int value) {
        try {
            if (!reflectionMode) {
                DovilaApi.setInitTrackBufferArgs(value);
                DovilaApi.uninitAudio();
                DovilaApi.initAudio();
            } else if (reflectionMode) {
                Method setInitTrackBufferArgsMethod = reflectionTarget.getDeclaredMethod("setInitTrackBufferArgs", int.class);
                setInitTrackBufferArgsMethod.invoke(reflectionTarget, value);
                Method uninitAudioMethod = reflectionTarget.getDeclaredMethod("uninitAudio");
                uninitAudioMethod.invoke(reflectionTarget);
                Method initAudioMethod = reflectionTarget.getDeclaredMethod("initAudio");
                initAudioMethod.invoke(reflectionTarget);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private static boolean applyMaxAmplitude(int value) {
        try {
            if (!reflectionMode) {
                DovilaApi.setMaxAmplitude(value);
            } else if (reflectionMode) {
                Method method = reflectionTarget.getDeclaredMethod("setMaxAmplitude", int.class);
                method.invoke(reflectionTarget, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private static boolean applyPreLength(int value) {
        try {
            if (!reflectionMode) {
                DovilaApi.setPreLength(value);
            } else if (reflectionMode) {
                Method method = reflectionTarget.getDeclaredMethod("setPreLength", int.class);
                method.invoke(reflectionTarget, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private static boolean applyEndLength(int value) {
        try {
            if (!reflectionMode) {
                DovilaApi.setEndLength(value);
            } else if (reflectionMode) {
                Method method = reflectionTarget.getDeclaredMethod("setEndLength", int.class);
                method.invoke(reflectionTarget, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Sends the command from buildResponsePreLengthCommand with a 260-byte receive buffer. A
     * transCommand result of zero or less, or any exception, gives false.
     */
    private static boolean applyResponsePreLength(int value) {
        System.out.println("call setResponsePreLength(" + value + ")");
        byte[] sendCmd = new byte[7];
        byte[] recvBuffer = new byte[260];
        sendCmd = buildResponsePreLengthCommand(value);
        int result = 0;
        try {
            if (!reflectionMode) {
                result = DovilaApi.transCommand(sendCmd, sendCmd.length, recvBuffer);
            } else {
                if (reflectionMode) {
                    Method method = reflectionTarget.getDeclaredMethod("transCommand", byte[].class, int.class, byte[].class);
                    result = (int) method.invoke(reflectionTarget, sendCmd, sendCmd.length, recvBuffer);
                }
            }

            if (result <= 0) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Uses the same layout and big-endian length packing as fillCommandHeader, but with a
     * different second byte and byte 3 fixed at zero. For example, 10 gives a last pair of 0x00
     * 0x0A. A negative value such as -1 takes the first branch and gives 0x00 0xFF.
     */
    public static byte[] buildResponsePreLengthCommand(int value) {
        byte[] command = new byte[7];
        command[0] = (byte) 0xf0;
        command[1] = (byte) 0xc7;
        command[2] = 0x00;
        command[3] = 0x00;
        command[4] = 0x02;
        if (value < 255) {
            command[5] = 0x00;
            command[6] = (byte) value;
        } else {
            int low = value & 0xff;
            int high = (value >> 8) & 0xff;
            command[5] = (byte) high;
            command[6] = (byte) low;
        }

        return command;
    }

    /**
     * Produces exactly what fillCommandHeader(command, 0, value) writes, which are the bytes
     * applyResponseDelay sends.
     */
    public static byte[] buildResponseDelayCommand(int value) {
        byte[] command = new byte[7];
        command[0] = (byte) 0xf0;
        command[1] = (byte) 0xc6;
        command[2] = 0x00;
        command[3] = 0x00;
        command[4] = 0x02;
        if (value < 255) {
            command[5] = 0x00;
            command[6] = (byte) value;
        } else {
            int low = value & 0xff;
            int high = (value >> 8) & 0xff;
            command[5] = (byte) high;
            command[6] = (byte) low;
        }

        return command;
    }

    /**
     * Prefixes cmd with a five-byte header whose last byte is cmd.length cast to a byte. A
     * 300-byte payload is therefore marked 44 (300 mod 256) while all 300 bytes are still copied.
     * An empty payload yields just the five header bytes.
     */
    public static byte[] wrapCommand(byte[] cmd) {
        byte[] wrapCmd = new byte[5 + cmd.length];
        wrapCmd[0] = (byte) 0xF0;
        wrapCmd[1] = (byte) 0xC3;
        wrapCmd[2] = 0x00;
        wrapCmd[3] = 0x00;
        wrapCmd[4] = (byte) cmd.length;
        for (int i = 0; i < cmd.length; i++) {
            wrapCmd[5 + i] = cmd[i];
        }

        return wrapCmd;
    }

    public static void main(String[] args) {
        // Prints 0, since DEBUG_ENABLED is false.
        System.out.print(DEBUG_ENABLED ? 1 : 0);
    }

    /**
     * Reads the version attribute of the last version element in the 3675 asset only. With no such
     * element, the handler's version is null and string concatenation turns it into the text
     * "null". Failures are rethrown unchecked.
     */
    public static String loadAssetVersion(Context context) {
        String version = "";

        try {
            AssetManager assetManager = context.getAssets();
            XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            MobileCfgHandler mobileCfgHandler = new MobileCfgHandler();
            xmlReader.setContentHandler(mobileCfgHandler);
            InputSource inputSource = new InputSource(assetManager.open("I/mobileConfig3675.xml"));
            xmlReader.parse(inputSource);
            version = version + mobileCfgHandler.getVersion();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

        return version;
    }

    /**
     * A fixed string that does not depend on the assets; loadAssetVersion gives the version stored
     * in the XML.
     */
    public static String getVersion() {
        return "V1.00.00.B1172";
    }

    /**
     * Switches every apply method to reflective calls on clazz until clearReflectionTarget is
     * called. The flags are static, so the switch affects all callers. A null clazz makes each
     * apply call fail and return false.
     */
    public static void setReflectionTarget(Class clazz) {
        reflectionMode = true;
        reflectionTarget = clazz;
    }

    public static void clearReflectionTarget() {
        reflectionMode = false;
        reflectionTarget = null;
    }

    // Rethrows any throwable unchecked, so callers need not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so nothing is checked and the original throwable
        // propagates. The RuntimeException return type only lets callers write throw
        // sneakyThrow(t).
        throw (T) thrown;
    }
}

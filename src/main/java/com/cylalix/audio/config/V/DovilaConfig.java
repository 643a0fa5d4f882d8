/*
 * Loads per-device audio settings from XML assets and pushes them into the audio driver, for two
 * modes that each have their own file. loadConfig parses an asset and caches the result per mode.
 * The autoConfig methods take the cached or freshly loaded MobileConfig and pass it to doConfig or
 * checkConfig, which call one apply method per setting and skip any setting whose text is "n".
 * Each apply method calls DovilaApi, or, after setDriverClass, a same-named static method found by
 * reflection. All state is static: the two caches, the driver choice, activeMode, set before
 * applying, and configuredMode, which records success and which getConfigValues reads.
 */
package com.cylalix.audio.config.V;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.cylalix.audio.driver.core.V.DovilaApi;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class DovilaConfig extends Activity {

    /**
     * Constant false, so every log guarded by it is skipped.
     */
    private static final boolean DEBUG = false;

    /**
     * Constant true. Every parsing method checks it before touching the assets or the given XML.
     */
    private static final boolean ENABLED = true;

    /**
     * Selects DovilaApi or customDriverClass in every apply method. setDriverClass and
     * resetDriverClass always change it together with customDriverClass.
     */
    private static boolean useCustomDriver = false;

    private static final int MODE_3675 = 0;
    private static final int MODE_14700 = 3;
    /**
     * -1 means not configured. doConfig and checkConfig set it to activeMode on success. The
     * autoConfig methods reset it for an unsupported mode or a missing config, but leave it
     * unchanged when applying returns ERROR_FAILED.
     */
    private static int configuredMode = -1;
    /**
     * Mode of the last attempt. It is set before applying, so it changes even if applying then
     * fails, and applyConfigXml assigns it for any mode value.
     */
    private static int activeMode = MODE_3675;
    /**
     * Methods are looked up with getDeclaredMethod, so they must be declared on this class itself,
     * not inherited.
     */
    private static Class customDriverClass = null;
    /**
     * Per-mode caches. loadConfig and applyConfigXml overwrite them. autoConfig reuses a non-null
     * entry, while autoConfigAny always reloads.
     */
    private static MobileConfig config3675, config14700;
    /**
     * Paths inside the application's assets, opened through AssetManager.
     */
    private static final String CONFIG_3675_PATH = "V/mobileConfig3675.xml";
    private static final String CONFIG_14700_PATH = "V/mobileConfig14700.xml";

    /**
     * ERROR_NO_CONFIG is positive, so callers must compare results against SUCCESS rather than
     * test the sign.
     */
    private static final int ERROR_UNSUPPORTED_MODE = -2;
    private static final int ERROR_FAILED = -1;
    private static final int ERROR_NO_CONFIG = 2;
    public static final int SUCCESS = 1;

    /**
     * 根据模式和当前机型读取配置信息
     *
     * @param mode
     *            MODE_3675或MODE_14700
     * @param context
     * @return 当前机型的配置信息对象，找不到当前机型的配置或模式不支持时返回null
     */
    public static MobileConfig loadConfig(int mode, Context context) {
        // Each call builds a new parser and handler, re-reads the asset and overwrites that mode's
        // cache with whatever getCurrentConfig returns, null included. A missing asset or
        // malformed XML leaves through sneakyThrow as the original checked exception, not as a
        // null result.
        if (ENABLED) {
            AssetManager manager = context.getAssets();
            if (mode == MODE_3675) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                try {
                    SAXParser parser = factory.newSAXParser();
                    XMLReader reader = parser.getXMLReader();
                    MobileConfigHandler handler = new MobileConfigHandler();
                    reader.setContentHandler(handler);
                    reader.parse(new InputSource(manager
                            .open(CONFIG_3675_PATH)));
                    config3675 = handler.getCurrentConfig();
                    return config3675;
                } catch (Throwable t) {
                    throw sneakyThrow(t);
                }
            } else if (mode == MODE_14700) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                try {
                    SAXParser parser = factory.newSAXParser();
                    XMLReader reader = parser.getXMLReader();
                    MobileConfigHandler handler = new MobileConfigHandler();
                    reader.setContentHandler(handler);
                    reader.parse(new InputSource(manager
                            .open(CONFIG_14700_PATH)));
                    config14700 = handler.getCurrentConfig();
                    return config14700;
                } catch (Throwable t) {
                    throw sneakyThrow(t);
                }
            }
            // Reached only for an unsupported mode, because both supported branches either return
            // or throw. The method then returns null.
            Log.d("DovilaConfig", "getConfigInfo finish...");
        }
        return null;
    }

    /**
     * 获取配置文件中当前机型的所有配置信息
     */
    public static List getAllConfigInfo(int mode, Context context) {
        // Same parse as loadConfig, but it returns the handler's whole list and caches nothing.
        if (ENABLED) {
            AssetManager manager = context.getAssets();
            if (mode == MODE_3675) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                try {
                    SAXParser parser = factory.newSAXParser();
                    XMLReader reader = parser.getXMLReader();
                    MobileConfigHandler handler = new MobileConfigHandler();
                    reader.setContentHandler(handler);
                    reader.parse(new InputSource(manager
                            .open(CONFIG_3675_PATH)));
                    return handler.getConfigs();
                } catch (Throwable t) {
                    throw sneakyThrow(t);
                }
            } else if (mode == MODE_14700) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                try {
                    SAXParser parser = factory.newSAXParser();
                    XMLReader reader = parser.getXMLReader();
                    MobileConfigHandler handler = new MobileConfigHandler();
                    reader.setContentHandler(handler);
                    reader.parse(new InputSource(manager
                            .open(CONFIG_14700_PATH)));
                    return handler.getConfigs();
                } catch (Throwable t) {
                    throw sneakyThrow(t);
                }
            }
            Log.d("DovilaConfig", "getConfigInfo finish...");
        }
        return null;
    }

    /**
     * 根据模式配置属性，同时更新配置的模式为mode
     *
     * @param mode
     * @param context
     * @return 如果成功返回SUCCESS，如果配置失败则返回ERROR_FAILED，如果找不到配置信息则返回ERROR_NO_CONFIG，如果不支持的模式（非3675/14700）
     *         则返回ERROR_UNSUPPORTED_MODE
     */
    public static int autoConfig(int mode, Context context) {
        MobileConfig config = null;
        // loadConfig runs outside the try below, so a parse failure reaches the caller instead of
        // becoming ERROR_FAILED.
        if (mode == MODE_3675) {
            Log.d("DovilaConfig", "autoConfig 3675!");
            // 读取xml
            config = config3675 == null ? loadConfig(mode, context)
                    : config3675;
        } else if (mode == MODE_14700) {
            Log.d("DovilaConfig", "autoConfig 14700!");
            // 读取xml
            config = config14700 == null ? loadConfig(mode, context)
                    : config14700;
        } else {
            // An unsupported mode clears configuredMode but leaves activeMode and the driver
            // untouched.
            configuredMode = -1;
            return ERROR_UNSUPPORTED_MODE;
        }
        // Set before applying so that doConfig can copy this mode into configuredMode on success.
        activeMode = mode;
        // 1000 is used while applying. The finally restores 3000 on every exit from the try, so
        // with the built-in driver it also replaces any Timeout value that doConfig set through
        // DovilaApi.setTimeOut.
        DovilaApi.setTimeOut(1000);

        try {
            if (config != null) {
                // 根据读取到的当前机型配置信息进行配置
                return doConfig(config);
            }
        } catch (Exception e) {
            // A missing field or non-numeric value throws inside doConfig and is reported as
            // ERROR_FAILED.
            e.printStackTrace();
            return ERROR_FAILED;
        } finally {
            DovilaApi.setTimeOut(3000);
        }
        // Reached only when config is null. A failing doConfig returns earlier and leaves
        // configuredMode as it was.
        configuredMode = -1;
        return ERROR_NO_CONFIG;
    }

    /**
     * 根据模式配置属性（使用checkConfig），同时更新配置的模式为mode
     *
     * @param mode
     * @param context
     * @return 如果成功返回SUCCESS，如果配置失败则返回ERROR_FAILED，如果找不到配置信息则返回ERROR_NO_CONFIG，如果不支持的模式（非3675/14700）
     *         则返回ERROR_UNSUPPORTED_MODE
     */
    public static int autoConfigWithCheck(int mode, Context context) {
        MobileConfig config = null;
        // Same flow, caching and timeout handling as autoConfig, except that checkConfig applies
        // the settings and the three response settings are never sent.
        if (mode == MODE_3675) {
            Log.d("DovilaConfig", "autoConfig 3675!");
            // 读取xml
            config = config3675 == null ? loadConfig(mode, context)
                    : config3675;
        } else if (mode == MODE_14700) {
            Log.d("DovilaConfig", "autoConfig 14700!");
            // 读取xml
            config = config14700 == null ? loadConfig(mode, context)
                    : config14700;
        } else {
            configuredMode = -1;
            return ERROR_UNSUPPORTED_MODE;
        }
        activeMode = mode;
        DovilaApi.setTimeOut(1000);

        try {
            if (config != null) {
                // 根据读取到的当前机型配置信息进行配置
                return checkConfig(config);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ERROR_FAILED;
        } finally {
            DovilaApi.setTimeOut(3000);
        }
        configuredMode = -1;
        return ERROR_NO_CONFIG;
    }

    /**
     * 读取当前机型的所有配置信息，包括适用于3675和14700模式的信息，自动判断使用哪个配置并配置属性，同时更新当前配置的模式
     *
     * @param context
     * @return 如果成功返回SUCCESS，配置失败返回ERROR_FAILED，无法使用任何配置时返回ERROR_NO_CONFIG
     */
    public static int autoConfigAny(Context context) {
        String model = Build.MODEL;
        // 读取xml
        MobileConfig config = loadConfig(MODE_14700, context);
        boolean isSupport3675Only = false;
        if (config != null) {
            // Case-insensitive, so "S" also counts. A null value throws NullPointerException out
            // of this method.
            isSupport3675Only = "s".equals(config.get_support_3675_only()
                    .toLowerCase());
            if (DEBUG) {
                Log.v("DovilaConfig", "isExist:" + isSupport3675Only);
            }

            int baudrate;
            // SampleRate also serves as the baud rate for initSDK. "n" falls back to 44100, and
            // other non-numeric text throws NumberFormatException to the caller.
            if ("n".equals(config.getSampleRate())) {
                baudrate = 44100;
            } else {
                baudrate = Integer.valueOf(config.getSampleRate()).intValue();
            }
            DovilaApi.initSDK(MODE_14700, baudrate);
            // The config is applied only when the driver accepts the new rate. doConfig's result,
            // ERROR_FAILED included, is returned unchanged, and its exceptions are not caught
            // here.
            if (DovilaApi.changeBaudrate(MODE_14700)) {
                activeMode = MODE_14700;
                return doConfig(config);
            } else {
                if (DEBUG)
                    Log.d("DovilaConfig", "changeBaudRate error!");
            }
        } else {
            if (DEBUG)
                Log.d("DovilaConfig", "Can't get config of 14700!");
        }

        // Parsed and cached even when the 3675 branch will not be tried.
        config = loadConfig(MODE_3675, context);
        if (isSupport3675Only && config != null) {
            int baudrate = 44100;
            // A "n" sample rate skips mode 3675 entirely, unlike the 14700 path, which falls back
            // to 44100.
            if (!"n".equals(config.getSampleRate())) {
                baudrate = Integer.valueOf(config.getSampleRate()).intValue();
                DovilaApi.initSDK(MODE_3675, baudrate);

                if (DovilaApi.changeBaudrate(MODE_3675)) {
                    activeMode = MODE_3675;
                    return doConfig(config);
                } else {
                    if (DEBUG)
                        Log.d("DovilaConfig", "changeBaudRate error!");
                }
            }
        } else {
            if (DEBUG) {
                Log.d("DovilaConfig", "Device can not ustilize 3675 mode!");
            }
        }
        // Every path that gets here re-initializes the SDK for mode 14700 at 44100 before
        // returning ERROR_NO_CONFIG. That includes the case where a config existed but the baud
        // rate switch failed.
        DovilaApi.initSDK(MODE_14700, 44100);
        configuredMode = -1;
        return ERROR_NO_CONFIG;
    }

    /**
     * 根据配置信息修改属性
     *
     * @param config
     * @return 如果成功返回SUCCESS，否则返回ERROR_FAILED
     */
    protected static int doConfig(MobileConfig config) {
        // Settings go out in a fixed order, and the first rejected one returns ERROR_FAILED with
        // the earlier ones still in effect. A null field throws NullPointerException at equals,
        // and non-numeric text throws NumberFormatException from Integer.valueOf. Both propagate
        // to the caller.
        if (!config.getMinAmplitude().equals("n")
                && !applyMinAmplitude(Integer.valueOf(config.getMinAmplitude())
                .intValue())) {
            if (DEBUG)
                Log.d("DovilaConfig", "applyMinAmplitude error!");
            return ERROR_FAILED;
        }

        if (!config.getPCMBuffer().equals("n")
                && !applyPcmBuffer(Integer.valueOf(config.getPCMBuffer()))) {
            if (DEBUG)
                Log.d("DovilaConfig", "applyPcmBuffer error!");
            return ERROR_FAILED;
        }

        if (!config.getSampleRate().equals("n")
                && !applySampleRate(Integer.valueOf(config.getSampleRate()))) {
            if (DEBUG)
                Log.d("DovilaConfig", "applySampleRate error!");
            return ERROR_FAILED;
        }

        // ResponseDelayFir is sent through the same command as ResponseDelay, so the loop below
        // sends that command again with ResponseDelay's value when it is not "n".
        if (!config.getResponseDelayFir().equals("n")
                && !applyResponseDelay(Integer.valueOf(config
                .getResponseDelayFir()))) {
            if (DEBUG)
                Log.d("DovilaConfig", "applyResponseDelay error!");
            return ERROR_FAILED;
        }

        if (!config.getTimeout().equals("n")
                && !applyTimeout(Integer.valueOf(config.getTimeout()))) {
            if (DEBUG)
                Log.d("DovilaConfig", "applyTimeout error!");
            return ERROR_FAILED;
        }

        if (!config.getPlayDelay().equals("n")
                && !applyPlayDelay(Integer.valueOf(config.getPlayDelay()))) {
            if (DEBUG)
                Log.d("DovilaConfig", "applyPlayDelay error!");
            return ERROR_FAILED;
        }

        if (!config.getInitTrackArgs().equals("n")
                && !applyInitTrackBuffer(Integer.valueOf(config
                .getInitTrackArgs()))) {
            if (DEBUG)
                Log.d("DovilaConfig", "applyInitTrackBuffer error!");
            return ERROR_FAILED;
        }

        if (!config.getMaxAmplitude().equals("n")
                && !applyMaxAmplitude(Integer.valueOf(config.getMaxAmplitude()))) {
            if (DEBUG)
                Log.d("DovilaConfig", "applyMaxAmplitude error!");
            return ERROR_FAILED;
        }

        // getPreLength raises numeric values under 10 to 10, so "4" is applied as 10.
        if (!config.getPreLength().equals("n")
                && !applyPreLength(Integer.valueOf(config.getPreLength()))) {
            if (DEBUG)
                Log.d("DovilaConfig", "applyPreLength error!");
            return ERROR_FAILED;
        }

        if (!config.getEndLength().equals("n")
                && !applyEndLength(Integer.valueOf(config.getEndLength()))) {
            if (DEBUG)
                Log.d("DovilaConfig", "applyEndLength error!");
            return ERROR_FAILED;
        }

        // 如果存在ResponseDelay和ResponsePreLength的配置则修改，运行两遍，保证设置成功
        wrapCommand(new byte[0]);
        byte[] returns = new byte[300];
        // Failures in this loop are only logged and never change the SUCCESS result. A "n" value
        // also lands in the else branch.
        for (int i = 0; i < 2; i++) {
            if (!config.getResponseDelay().equals("n")
                    && applyResponseDelay(Integer.valueOf(config
                    .getResponseDelay()))) {

            } else {
                if (DEBUG)
                    Log.d("DovilaConfig", "applyResponseDelay error!");
            }

            if (!config.getResponsePreLength().equals("n")
                    && applyResponsePreLength(Integer.valueOf(config
                    .getResponsePreLength()))) {

            } else {
                if (DEBUG)
                    Log.d("DovilaConfig", "applyResponsePreLength error!");
            }
        }

        if (DEBUG) {
            Log.v("DovilaConfig", "doConfig finished!");
        }
        // Records the mode that the caller stored in activeMode before calling in.
        configuredMode = activeMode;
        return SUCCESS;
    }

    /**
     * 根据配置信息修改属性，不设置ResponseDelayFir、ResponseDelay和ResponsePreLength
     *
     * @param config
     * @return 如果成功返回SUCCESS，如果失败则返回ERROR_FAILED
     */
    protected static int checkConfig(MobileConfig config) {
        // Same order and early return as doConfig, without ResponseDelayFir and the response loop,
        // so no response command is sent on this path.
        if (!config.getMinAmplitude().equals("n")
                && !applyMinAmplitude(Integer.valueOf(config.getMinAmplitude())
                .intValue())) {
            if (DEBUG)
                Log.d("DovilaConfig", "applyMinAmplitude error!");
            return ERROR_FAILED;
        }

        if (!config.getPCMBuffer().equals("n")
                && !applyPcmBuffer(Integer.valueOf(config.getPCMBuffer()))) {
            if (DEBUG)
                Log.d("DovilaConfig", "applyPcmBuffer error!");
            return ERROR_FAILED;
        }

        if (!config.getSampleRate().equals("n")
                && !applySampleRate(Integer.valueOf(config.getSampleRate()))) {
            if (DEBUG)
                Log.d("DovilaConfig", "applySampleRate error!");
            return ERROR_FAILED;
        }

        if (!config.getTimeout().equals("n")
                && !applyTimeout(Integer.valueOf(config.getTimeout()))) {
            if (DEBUG)
                Log.d("DovilaConfig", "applyTimeout error!");
            return ERROR_FAILED;
        }

        if (!config.getPlayDelay().equals("n")
                && !applyPlayDelay(Integer.valueOf(config.getPlayDelay()))) {
            if (DEBUG)
                Log.d("DovilaConfig", "applyPlayDelay error!");
            return ERROR_FAILED;
        }

        if (!config.getInitTrackArgs().equals("n")
                && !applyInitTrackBuffer(Integer.valueOf(config
                .getInitTrackArgs()))) {
            if (DEBUG)
                Log.d("DovilaConfig", "applyInitTrackBuffer error!");
            return ERROR_FAILED;
        }

        if (!config.getMaxAmplitude().equals("n")
                && !applyMaxAmplitude(Integer.valueOf(config.getMaxAmplitude()))) {
            if (DEBUG)
                Log.d("DovilaConfig", "applyMaxAmplitude error!");
            return ERROR_FAILED;
        }

        if (!config.getPreLength().equals("n")
                && !applyPreLength(Integer.valueOf(config.getPreLength()))) {
            if (DEBUG)
                Log.d("DovilaConfig", "applyPreLength error!");
            return ERROR_FAILED;
        }

        if (!config.getEndLength().equals("n")
                && !applyEndLength(Integer.valueOf(config.getEndLength()))) {
            if (DEBUG)
                Log.d("DovilaConfig", "applyEndLength error!");
            return ERROR_FAILED;
        }

        configuredMode = activeMode;
        return SUCCESS;
    }

    /**
     * 返回当前读取的配置信息
     *
     * @param context
     * @return 如果尚未配置返回null，否则的话按顺序，返回MinAmplitude, PCMBuffer,
     *         SampleRate, ResponseDelayFir，Timeout，PlayDelay，
     *         InitTrackArgs，MaxAmplitude
     */
    public static String[] getConfigValues(Context context) {
        // Uses activeMode's cached config, so a config installed by applyConfigXml is reported;
        // the asset file is read only when none is cached. Any mode other than 3675 reads the
        // 14700 file.
        if (configuredMode != -1) {
            if (activeMode == MODE_3675) {
                MobileConfig config = config3675 == null ? loadConfig(MODE_3675, context) : config3675;
                // The strings are returned raw in the order the Javadoc lists, so a skipped
                // setting appears as "n". PreLength, EndLength and the response values are not
                // included.
                return new String[]{config.getMinAmplitude(),
                        config.getPCMBuffer(), config.getSampleRate(),
                        config.getResponseDelayFir(), config.getTimeout(),
                        config.getPlayDelay(), config.getInitTrackArgs(),
                        config.getMaxAmplitude()};
            } else {
                MobileConfig config = config14700 == null ? loadConfig(MODE_14700, context) : config14700;
                return new String[]{config.getMinAmplitude(),
                        config.getPCMBuffer(), config.getSampleRate(),
                        config.getResponseDelayFir(), config.getTimeout(),
                        config.getPlayDelay(), config.getInitTrackArgs(),
                        config.getMaxAmplitude()};
            }
        } else {
            return null;
        }
    }

    /**
     * 获得当前的配置文件版本号
     */
    public static String getConfigVersion(Context context) {
        // Only the 3675 asset is read, whatever mode is active. The concatenation turns a missing
        // version into the string "null" rather than null.
        if (ENABLED) {
            AssetManager manager = context.getAssets();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                SAXParser parser = factory.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                MobileConfigHandler handler = new MobileConfigHandler();
                reader.setContentHandler(handler);
                reader.parse(new InputSource(manager.open(CONFIG_3675_PATH)));
                return handler.getVersion() + "";
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }
        return null;
    }

    /**
     * 用新的XML配置内容替换当前缓存的配置，如果标记为立即生效则立即进行配置
     *
     * @param string
     * @param mode
     */
    public static void applyConfigXml(String string, int mode, Context context) {
        if (ENABLED) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                SAXParser parser = factory.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                // 禁止解析外部实体
                try {
                    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException e) {
                    // 解析器不支持这些特性时忽略
                }
                MobileConfigHandler handler = new MobileConfigHandler();
                reader.setContentHandler(handler);
                StringReader strReader = new StringReader(string);
                // The given string takes the place of the asset file. A parse error propagates
                // unchecked and leaves the caches and activeMode unchanged, because both are
                // assigned only after parse.
                reader.parse(new InputSource(strReader));
                activeMode = mode;
                if (mode == MODE_3675) {
                    // The cache is replaced even with null, which makes the next autoConfig reload
                    // the asset.
                    config3675 = handler.getCurrentConfig();
                    if (config3675 != null) {
                        // "true" is matched exactly, so "TRUE" or " true" does not trigger it.
                        // autoConfig then finds this newly cached config and applies it.
                        if ("true".equals(config3675.getImmediate())) {
                            autoConfig(mode, context);
                        }
                    }
                } else if (mode == MODE_14700) {
                    config14700 = handler.getCurrentConfig();
                    if (config14700 != null) {
                        if ("true".equals(config14700.getImmediate())) {
                            autoConfig(mode, context);
                        }
                    }
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }
    }

    public static String getVersion() {
        return "V1.00.00.B1172";
    }

    /**
     * After this, every apply method resolves a static method of the same name on c. A method that
     * is missing or not callable makes that apply return false rather than throw.
     */
    public static void setDriverClass(Class c) {
        useCustomDriver = true;
        customDriverClass = c;
    }

    /**
     * Sends the apply methods back to DovilaApi.
     */
    public static void resetDriverClass() {
        useCustomDriver = false;
        customDriverClass = null;
    }

    /**
     * 填充命令：命令头0xf0 0xc6，第3字节0x00，第4字节cmd1，参数长度2，以及两字节参数值
     *
     * @param cmd    要被填充的命令
     * @param cmd1   第4字节的值
     * @param paramL 两字节参数值
     */
    private static void fillCommandHeader(byte[] cmd, int cmd1, int paramL) {
        // Bytes 5 and 6 hold the parameter big-endian: 300 (0x12C) gives 0x01 0x2C, and 100 gives
        // 0x00 0x64.
        cmd[0] = (byte) 0xf0;
        cmd[1] = (byte) 0xc6;
        cmd[2] = (byte) 0x00;
        cmd[3] = (byte) cmd1;
        cmd[4] = 0x02;

        // Both branches give the same bytes for 0 to 0xffff. The else keeps only the low 16 bits,
        // so 70000 (0x11170) becomes 0x11 0x70. A negative value takes this branch and keeps its
        // low byte, so -1 becomes 0x00 0xff.
        if (paramL < 0xff) {
            cmd[5] = (byte) 0x00;
            cmd[6] = (byte) paramL;
        } else {
            int high = 0xff & paramL >> 8;
            int low = 0xff & paramL;
            cmd[5] = (byte) high;
            cmd[6] = (byte) low;
        }
    }

    /**
     * Success means that no Exception was thrown; it is not a status from the driver. A missing
     * method, a driver exception wrapped in InvocationTargetException, or any other Exception is
     * printed and turned into false.
     */
    private static boolean applyMinAmplitude(int value) {
        try {
            if (!useCustomDriver) {
                DovilaApi.setMinAvailableAmplitude(value);
            } else if (useCustomDriver) {

                // invoke passes the Class object as receiver, which Method.invoke ignores for a
                // static method. An instance method would raise IllegalArgumentException and end
                // in false.
                Method method = customDriverClass.getDeclaredMethod(
                        "setMinAvailableAmplitude",
                        new Class[]{int.class});
                method.invoke(customDriverClass, value);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean applyPcmBuffer(int value) {
        try {
            if (!useCustomDriver) {
                // Audio is torn down and re-initialized after the value is stored, in the same
                // order on both paths. If a later call throws, the value stays set but the result
                // is false.
                DovilaApi.setInitBufferArgs(value);

                DovilaApi.uninitAudio();
                DovilaApi.initAudio();
            } else if (useCustomDriver) {
                Method method = customDriverClass.getDeclaredMethod(
                        "setInitBufferArgs",
                        new Class[]{int.class});
                method.invoke(customDriverClass, value);

                method = customDriverClass.getDeclaredMethod("uninitAudio",
                        new Class[]{});
                method.invoke(customDriverClass);
                method = customDriverClass.getDeclaredMethod("initAudio",
                        new Class[]{});
                method.invoke(customDriverClass);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean applySampleRate(int value) {
        try {
            if (!useCustomDriver) {
                DovilaApi.changeSampleRate(value);
            } else if (useCustomDriver) {
                Method method = customDriverClass.getDeclaredMethod(
                        "changeSampleRate", new Class[]{int.class});
                method.invoke(customDriverClass, value);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the same seven bytes as buildResponseDelayCommand(value). A positive transCommand
     * result means success, and zero, a negative value or any exception gives false.
     */
    private static boolean applyResponseDelay(int value) {
        System.out.println("call setResponseDelay(" + value + ")");

        try {
            byte[] cmd = new byte[7];

            byte[] returns = new byte[7];
            fillCommandHeader(cmd, 0x00, value);
            int result = 0;

            if (!useCustomDriver) {
                result = DovilaApi.transCommand(cmd, cmd.length, returns);
            } else if (useCustomDriver) {
                Method method = customDriverClass.getDeclaredMethod(
                        "transCommand", new Class[]{byte[].class, int.class,
                                byte[].class});
                // The result is unboxed from Integer, so a custom transCommand returning null or a
                // non-Integer ends in the catch and gives false.
                result = (Integer) method.invoke(customDriverClass, cmd,
                        cmd.length, returns);
            }
            if (result <= 0)
                return false;
            else
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Like the other plain setters, this reports true whenever the call did not throw.
     */
    private static boolean applyTimeout(int value) {
        try {
            if (!useCustomDriver) {
                DovilaApi.setTimeOut(value);
            } else if (useCustomDriver) {
                Method method = customDriverClass.getDeclaredMethod(
                        "setTimeOut", new Class[]{int.class});
                method.invoke(customDriverClass, value);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean applyPlayDelay(int value) {
        try {
            if (!useCustomDriver) {
                DovilaApi.setPlayDelay(value);
            } else if (useCustomDriver) {
                Method method = customDriverClass.getDeclaredMethod(
                        "setPlayDelay", new Class[]{int.class});
                method.invoke(customDriverClass, value);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean applyInitTrackBuffer(int value) {
        try {
            if (!useCustomDriver) {
                // Same set-then-reinitialize sequence as applyPcmBuffer, using the track buffer
                // setter.
                DovilaApi.setInitTrackBufferArgs(value);
                DovilaApi.uninitAudio();
                DovilaApi.initAudio();
            } else if (useCustomDriver) {
                Method method = customDriverClass.getDeclaredMethod(
                        "setInitTrackBufferArgs",
                        new Class[]{int.class});
                method.invoke(customDriverClass, value);

                method = customDriverClass.getDeclaredMethod("uninitAudio",
                        new Class[]{});
                method.invoke(customDriverClass);
                method = customDriverClass.getDeclaredMethod("initAudio",
                        new Class[]{});
                method.invoke(customDriverClass);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean applyMaxAmplitude(int value) {
        try {
            if (!useCustomDriver) {
                DovilaApi.setMaxAmplitude(value);
            } else if (useCustomDriver) {
                Method method = customDriverClass.getDeclaredMethod(
                        "setMaxAmplitude", new Class[]{int.class});
                method.invoke(customDriverClass, value);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean applyPreLength(int value) {
        try {
            if (!useCustomDriver) {
                DovilaApi.setPreLength(value);
            } else if (useCustomDriver) {
                Method method = customDriverClass.getDeclaredMethod(
                        "setPreLength", new Class[]{int.class});
                method.invoke(customDriverClass, value);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean applyEndLength(int value) {
        try {
            if (!useCustomDriver) {
                DovilaApi.setEndLength(value);
            } else if (useCustomDriver) {
                Method method = customDriverClass.getDeclaredMethod(
                        "setEndLength", new Class[]{int.class});
                method.invoke(customDriverClass, value);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same send-and-check as applyResponseDelay, but with the 0xc7 command and a 260-byte receive
     * buffer.
     */
    private static boolean applyResponsePreLength(int value) {
        System.out.println("call setResponsePreLength(" + value + ")");

        byte[] returns = new byte[7];
        byte[] returnValue = new byte[260];
        int result = 0;
        byte[] cmd = buildResponsePreLengthCommand(value);

        try {
            if (!useCustomDriver)
                result = DovilaApi.transCommand(cmd, cmd.length, returnValue);
            else if (useCustomDriver) {
                Method method = customDriverClass.getDeclaredMethod(
                        "transCommand", new Class[]{byte[].class, int.class,
                                byte[].class});
                result = (Integer) method.invoke(customDriverClass, cmd,
                        cmd.length, returnValue);
            }
            if (result <= 0)
                return false;
            else
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same encoding as fillCommandHeader with cmd1 0, except that byte 1 is 0xc7. For 512 (0x200)
     * the last two bytes are 0x02 0x00.
     */
    public static byte[] buildResponsePreLengthCommand(int responsePreLength) {
        byte[] cmd = new byte[7];
        cmd[0] = (byte) 0xf0;
        cmd[1] = (byte) 0xc7;
        cmd[2] = (byte) 0x00;
        cmd[3] = (byte) 0x00;
        cmd[4] = 0x02;

        if (responsePreLength < 0xff) {
            cmd[5] = (byte) 0x00;
            cmd[6] = (byte) responsePreLength;
        } else {
            int high = 0xff & responsePreLength >> 8;
            int low = 0xff & responsePreLength;
            cmd[5] = (byte) high;
            cmd[6] = (byte) low;
        }
        return cmd;
    }

    /**
     * Gives the same bytes that applyResponseDelay sends. For example, 255 gives f0 c6 00 00 02 00
     * ff.
     */
    public static byte[] buildResponseDelayCommand(int responseDelay) {
        byte[] cmd = new byte[7];
        cmd[0] = (byte) 0xf0;
        cmd[1] = (byte) 0xc6;
        cmd[2] = (byte) 0x00;
        cmd[3] = (byte) 0x00;
        cmd[4] = 0x02;

        if (responseDelay < 0xff) {
            cmd[5] = (byte) 0x00;
            cmd[6] = (byte) responseDelay;
        } else {
            int high = 0xff & responseDelay >> 8;
            int low = 0xff & responseDelay;
            cmd[5] = (byte) high;
            cmd[6] = (byte) low;
        }
        return cmd;
    }

    /**
     * Byte 4 holds the payload length. An empty input gives the five bytes f0 c3 00 00 00, and a
     * 300-byte payload stores only the low byte of its length, 0x2C.
     */
    public static byte[] wrapCommand(byte[] input) {
        byte[] command = new byte[5 + input.length];

        command[0] = (byte) 0xf0;
        command[1] = (byte) 0xc3;
        command[2] = (byte) 0x00;
        command[3] = (byte) 0x00;
        command[4] = (byte) input.length;

        for (int i = 0; i < input.length; i++) {
            command[5 + i] = input[i];
        }

        return command;
    }

    /**
     * Prints the single character 0 to standard output with no newline and ignores args.
     */
    public static void printZero(String[] args) {
        System.out.print(0);
    }

    // 不经包装直接抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the compiler accepts a checked
        // Throwable, and the erased cast throws the original object unchanged. The return type
        // only lets callers write throw sneakyThrow(t); nothing is ever returned.
        throw (T) thrown;
    }


}

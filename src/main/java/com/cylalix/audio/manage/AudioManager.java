/*
 * Manages the audio link to an external device. It loads a list of per-device MobileConfig entries
 * from a cached copy or from the SDK config files, picks the entry for the attached device, and
 * builds an AudioAgent that later calls delegate to. All state is static and shared by every
 * instance: ctx, configList and agent. init must run first, because other methods read ctx.
 * connect and audioAutoFit drop the current agent, learn the device type from the caller or by
 * querying at two baud settings, and install a new agent; transCommand, cancel and setCmdPrefix
 * act on that agent, and disConnect clears it.
 */
package com.cylalix.audio.manage;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import com.cylalix.audio.driver.D.DovilaSDKInterface;
import com.cylalix.audio.manage.model.MobileConfig;
import com.cylalix.audio.manage.util.AgentUtil;
import com.cylalix.bluetooth.util.ConfigUtils;
import com.cylalix.audio.manage.util.MobileCfgHandler;
import com.cylalix.audio.manage.util.ReflectUtils;
import com.cylalix.audio.manage.util.Utils;
import com.cylalix.audio.manage.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParser;

/**
 * The interface is fixed to Boolean for the init result, Context for the init input and Object for
 * extras. Because every field below is static, all instances share one connection and one config
 * list.
 */
public class AudioManager<T, V, D> implements AudioManageInterface<Boolean, Context, Object> {
    /* agent 环境变量:
     *   当前音频配置, 用于连接后操作音频过程中
     * agent 作用:
     *   该环境变量用于将音频相关操作交给此类处理
     */
    protected static AudioAgent agent = null;

    /**
     * Set only in init. Some methods check it for null and return false; initAudioResource and
     * connect pass it on unchecked, so init must come first.
     */
    protected static Context ctx = null;

    /**
     * 标准接口输出幅度
     */
    protected static final int defaultAmp = 3000;

    /**
     * 配置文件名
     */
    private static String XMLCONFIGS = "config.xml";

    /**
     * 所有配置信息
     */
    protected static List<MobileConfig> configList = null;

    private static String TAG = "AudioManager";
    protected static final String TY71142 = "A100071142";
    protected static final String TY71623 = "A10071623";
    /**
     * Key under which ConfigUtils caches and reads the config list. scanConfigs reads it, and
     * scanConfigs, downloadNetParams and audioAutoFit write to it.
     */
    private static String MOBILECONFIGS = "audioMobileConfigs";
    private static AudioAgent becomeAgent = null;

    @Override
    public Boolean init(Context context, Object... objects) {
        // The context is stored before scanning because scanConfigs and the ConfigUtils calls need
        // it. true is returned whatever the scan yields, and the extra objects are ignored.
        ctx = context;
        configList = scanConfigs(ctx);
        if (configList != null) {
            Log.d(TAG, "总共有" + configList.size() + "个配置");
            for (int i = 0; i < configList.size(); i++) {
                Log.d(TAG, "配置" + i + ":" + configList.get(i));
            }
        }
        return true;
    }


    /**
     * Rescans through scanConfigs instead of reading configList, so the answer reflects the cached
     * copy. The match ignores case, a null entry ends the search with false, and any exception
     * gives false.
     */
    public boolean checkAudioParamsExistingState(String deviceType) {
        try {
            if (ctx == null) {
                Log.d(TAG, "音频未初始化");
                return false;
            }
            List<MobileConfig> nowConfigList = scanConfigs(ctx);
            if (nowConfigList == null || nowConfigList.size() == 0) {
                return false;
            }
            for (int i = 0; i < nowConfigList.size(); i++) {
                MobileConfig mobileConfig = nowConfigList.get(i);
                if (mobileConfig == null) {
                    Log.d(TAG, "当前配置项为空");
                    return false;
                }
                String mDeviceType = mobileConfig.getDeviceType();
                if (mDeviceType != null && mDeviceType.equalsIgnoreCase(deviceType)) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * 获取网络下载参数配置后执行该方法(xml格式字符串)
     *
     * @param params
     */
    public boolean downloadNetParams(String params) {
        // A null ctx means init never ran; nothing is parsed or cached in that case.
        try {
            if (ctx == null) {
                Log.d(TAG, "音频SDK未初始化");
                return false;
            }
            if (configList == null || configList.size() == 0) {
                Log.d(TAG, "当前无配置信息,准备保存网络下载的参数");
            } else {
                Log.d(TAG, "当前已有配置信息,准备更新成网络下载的参数");
            }
            if (params == null || params.trim().length() == 0) {
                Log.d(TAG, "网络下载的参数为空，更新配置失败");
                return false;
            }
            // The downloaded text is a run of sibling elements with no single root. Wrapping it in
            // allConfigs gives the SAX parser one well-formed document, e.g. two sibling entries
            // become two children of one root.
            String mParams = "<allConfigs>" + params + "</allConfigs>";
            List<MobileConfig> configs = null;
            Log.d(TAG, "准备获取所有参数数据");
            // getBytes uses the platform default charset. getAllConfigs appends a default-SDK
            // entry to any list it returns, so a successful parse yields at least one config.
            configs = getAllConfigs(new ByteArrayInputStream(mParams.getBytes()));
            if (configs != null) {
                Log.d(TAG, "总共有" + configs.size() + "个配置");
                for (int i = 0; i < configs.size(); i++) {
                    Log.d(TAG, "配置" + i + ":" + configs.get(i));
                }
                // configList is replaced before the directory check and cache write. If either
                // fails, the new list stays active for this process while the method still returns
                // false.
                configList = configs;
            }
            if (configs == null) return false;
            if (!ConfigUtils.isCheckedDir(ctx)) return false;
            ConfigUtils.cacheConfig(ctx, configs, MOBILECONFIGS);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Prepares the static SDK: maximises music volume, drops any current agent, then sets the
     * decode, timeout and prefix flags before uninitialising audio. Returns false only if one of
     * these calls throws.
     */
    public boolean initAudioResource() {
        try {
            Log.d(TAG, "准备初始化音频资源");
            Utils.setStreamMusicToMax(ctx);
            disConnect();
            // 释放音频SDK占用资源
            // 并设置相关SDK基础属性
            DovilaSDKInterface.setEnableAmpDecode(false);
            DovilaSDKInterface.setTimeOut(defaultAmp);
            DovilaSDKInterface.setCmdPrefix(true);
            DovilaSDKInterface.uninitAudio();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public boolean audioAutoFit(Object... objects) {
        // Connects using the device PN given as the first argument, or a PN queried over the audio
        // link when none is given. A matching config from scanConfigs is used directly. Otherwise
        // a config is generated from the queried PN and baud index, then appended, cached and
        // used.
        String pn = null;
        try {
            String[] queryRes = null;
            disConnect();
            if (objects == null || objects.length < 1) {
                Log.d(TAG, "未指定设备PN,准备尝试发送指令获取设备PN");
                queryRes = doQueryDevicePN();
                if (queryRes == null || queryRes.length != 2 ||
                        queryRes[0] == null || queryRes[0].trim().length() <= 0) {
                    Log.d(TAG, "获取设备PN失败，连接失败");
                    return false;
                }
                pn = queryRes[0];
            } else if (objects.length >= 1) {
                // A first argument that is not a String throws ClassCastException, which the catch
                // below turns into false.
                pn = (String) objects[0];
                Log.d(TAG, "传入的PN:" + pn);
            } else {
                Log.d(TAG, "接口调用入参不正确,连接失败");
                return false;
            }
            // Reloads from the cache, so this list replaces whatever configList held before,
            // including a list set by downloadNetParams.
            configList = scanConfigs(ctx);
            if (configList == null) return false;
            MobileConfig mobileConfig = XmlUtil.getCurrentDeviceConfig(configList, pn);
            // 没有找到当前移动设备的参数配置,以从接口返回结果得到的机身号设置
            // 机身号相关信息，以及以当前调音的波特率信息作为参数并生成MobileConfig
            // 保存到文件之中
            if (mobileConfig == null) {
                Log.d(TAG, "没有找到本机参数");
                // When the PN came from the caller there is no baud index yet, so the device is
                // queried now. The queried PN, not the caller's, then goes into the generated
                // config.
                if (queryRes == null) {
                    Log.d(TAG, "准备通讯获取设备参数");
                    queryRes = doQueryDevicePN();
                    if (queryRes == null || queryRes.length != 2 ||
                            queryRes[0] == null || queryRes[0].trim().length() <= 0) {
                        Log.d(TAG, "查询设备信息失败");
                        return false;
                    } else {
                        Log.d(TAG, "查询设备信息成功");
                    }
                } else {
                    Log.d(TAG, "准备设置查询PN成功时的参数");
                }
                String PN = queryRes[0];
                // queryRes[1] is "3" or "0" here. doQueryDevicePN fills index 1 together with
                // index 0, and the check above requires index 0, so valueOf never sees null.
                int currentBaud = Integer.valueOf(queryRes[1]);
                // Releases the audio that the query opened before a driver is built for the new
                // config.
                DovilaSDKInterface.uninitAudio();
                if (PN == null || PN.equals("")) {
                    return false;
                } else {
                    // PN有效直接保存配置并初始化配置
                    Log.d(TAG, "准备保存配置");
                    MobileConfig mConfig;
                    if ((mConfig = generateMobileConfig(PN, currentBaud)) != null) {
                        // The entry is appended to the shared list even when the cache write below
                        // is skipped, so this process still sees it.
                        configList.add(mConfig);
                        if (ConfigUtils.isCheckedDir(ctx)) {
                            ConfigUtils.cacheConfig(ctx, configList, MOBILECONFIGS);
                            Log.d(TAG, "配置保存成功");
                        } else {
                            Log.d(TAG, "配置保存失败");
                        }
                        // 初始化音频资源并设置操作配置
                        AudioAgent tAgent = AgentUtil.initDriver(mConfig, defaultAmp);
                        // Assigns the static agent and hands it to setUpMobileConfig in one
                        // expression.
                        AgentUtil.setUpMobileConfig(agent = tAgent);
                        return true;
                    } else {
                        Log.d(TAG, "配置信息生成失败");
                    }
                }
            } else {
                // 以找到当前移动设备的参数配置,可直接进行初始化调用
                DovilaSDKInterface.uninitAudio();
                AudioAgent tAgent = AgentUtil.initDriver(mobileConfig, defaultAmp);
                AgentUtil.setUpMobileConfig(agent = tAgent);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Asks the device for its PN first at baud index 3 (logged as 14700), then at index 0 (logged
     * as 3675). Returns a two-element array {PN, baud index as text}. For example, a reply only at
     * index 0 gives {pn, "0"}. Both elements stay null when neither query returns a non-blank PN,
     * so callers test element 0.
     */
    private String[] doQueryDevicePN() {
        DovilaSDKInterface.setMinAvailableAmplitude(defaultAmp);
        // 索引 0 PN
        // 索引 1 波特率索引
        String[] queryRes = new String[2];
        // If changeBaudrate returns false, that rate is skipped entirely and no query is sent at
        // it.
        if (DovilaSDKInterface.changeBaudrate(3)) {
            Log.e(TAG, "准备进行14700通讯:");
            String mPN = AgentUtil.queryDeviceInfo();
            if (mPN == null || mPN.trim().length() == 0) {
                Log.d(TAG, "14700查询设备PN失败，准备进行3675波特率查询");
            } else {
                queryRes[0] = mPN;
                queryRes[1] = "3";
                return queryRes;
            }
        }
        if (DovilaSDKInterface.changeBaudrate(0)) {
            Log.e(TAG, "准备进行3675通讯:");
            String mPN = AgentUtil.queryDeviceInfo();
            if (mPN == null || mPN.trim().length() == 0) {
                Log.d(TAG, "3675查询设备PN失败");
            } else {
                queryRes[0] = mPN;
                queryRes[1] = "0";
            }
            // Returned whether or not this query succeeded; index 0 is the last rate tried.
            return queryRes;
        }
        return queryRes;
    }

    /**
     * Builds a config for a phone with no entry: device type from PN, maker and model from
     * android.os.Build, and the baud index from the query. Returns null only when configList is
     * null.
     */
    private MobileConfig generateMobileConfig(String PN, int baudrate) {
        if (configList != null) {
            MobileConfig mConfig = new MobileConfig();
            mConfig.deviceType = PN;
            mConfig.factory = Build.MANUFACTURER;
            mConfig.model = Build.MODEL;
            // Every tuning string gets the same value "n". setDefaultSDK(false) above is switched
            // to true only in the fallback branch below.
            mConfig.MinAmplitude = "n";
            mConfig.PCMBuffer = "n";
            mConfig.SampleRate = "n";
            mConfig.ResponseDelayFir = "n";
            mConfig.Timeout = "n";
            mConfig.PlayDelay = "n";
            mConfig.InitTrackArgs = "n";
            mConfig._support_3675_only = "n";
            mConfig.MaxAmplitude = "n";
            mConfig.ResponseDelay = "n";
            mConfig.ResponsePreLength = "n";
            mConfig.PreLength = "n";
            mConfig.EndLength = "n";
            mConfig.immediate = "n";
            mConfig.setBaudrate(baudrate);
            mConfig.setDefaultSDK(false);

            // Six PN values, compared ignoring case, each select driver, config and mobile-config
            // classes from their own package. Any other PN gets the D package and the default-SDK
            // flag, which the fallback check in doConnect reads.
            if (PN.equalsIgnoreCase("D20063240")) {
                mConfig.setTargetClass("com.cylalix.audio.driver.VI.DovilaSDKInterface");
                mConfig.setConfigClass("com.cylalix.audio.config.VI.DovilaConfig");
                mConfig.setMobileConfigClass("com.cylalix.audio.config.VI.MobileConfig");
            } else if (PN.equalsIgnoreCase(TY71623)) {
                mConfig.setTargetClass("com.cylalix.audio.driver.I.DovilaSDKInterface");
                mConfig.setConfigClass("com.cylalix.audio.config.I.DovilaConfig");
                mConfig.setMobileConfigClass("com.cylalix.audio.config.I.MobileConfig");
            } else if (PN.equalsIgnoreCase("P20071220")) {
                mConfig.setTargetClass("com.cylalix.audio.driver.II.DovilaSDKInterface");
                mConfig.setConfigClass("com.cylalix.audio.config.II.DovilaConfig");
                mConfig.setMobileConfigClass("com.cylalix.audio.config.II.MobileConfig");
            } else if (PN.equalsIgnoreCase(TY71142)) {
                mConfig.setTargetClass("com.cylalix.audio.driver.III.DovilaSDKInterface");
                mConfig.setConfigClass("com.cylalix.audio.config.III.DovilaConfig");
                mConfig.setMobileConfigClass("com.cylalix.audio.config.III.MobileConfig");
            } else if (PN.equalsIgnoreCase("D60063314")) {
                mConfig.setTargetClass("com.cylalix.audio.driver.IV.DovilaSDKInterface");
                mConfig.setConfigClass("com.cylalix.audio.config.IV.DovilaConfig");
                mConfig.setMobileConfigClass("com.cylalix.audio.config.IV.MobileConfig");
            } else if (PN.equalsIgnoreCase("D100")) {
                mConfig.setTargetClass("com.cylalix.audio.driver.V.DovilaSDKInterface");
                mConfig.setConfigClass("com.cylalix.audio.config.V.DovilaConfig");
                mConfig.setMobileConfigClass("com.cylalix.audio.config.V.MobileConfig");
            } else {
                mConfig.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
                mConfig.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
                mConfig.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
                mConfig.setDefaultSDK(true);
            }
            return mConfig;
        }
        return null;
    }

    /**
     * 以pull方式解析xml数据
     *
     * @param xml
     * @return
     * @throws Exception
     */
    public static List<MobileConfig> pullParse(InputStream xml) throws Exception {
        String TAG = "pullParse";
        Map<String, String> person = null;
        List<Map<String, String>> persons = new ArrayList<Map<String, String>>();
        XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
        parser.setInput(xml, "utf-8");             //设置输入流 并指明编码方式

        // Walks pull events until END_DOCUMENT. A map starts at each mobile start tag and collects
        // Name and PhoneNo text; nextText moves the parser to the matching end tag, so the next()
        // call continues after it.
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    Log.d(TAG, "开始解析文件");
                    break;
                case XmlPullParser.START_TAG:
                    if ("mobile".equals(parser.getName())) {
                        person = new HashMap<String, String>();
                    }
                    if (person != null) {
                        if ("Name".equals(parser.getName())) {
                            person.put("Name", parser.nextText());
                        }
                        if ("PhoneNo".equals(parser.getName())) {
                            person.put("PhoneNo", parser.nextText());
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("Person".equals(parser.getName())) {
                        persons.add(person);
                        person = null;
                    }
                    break;
            }
            eventType = parser.next();
        }
        Log.d(TAG, "文件解析完毕");
        return null;
    }

    /**
     * Parses config XML with a SAX reader feeding MobileCfgHandler. Each parsed entry is then
     * given driver, config and mobile-config class names by device type, and one default-SDK entry
     * is appended. Returns null on any parser setup or parse failure.
     */
    public List<MobileConfig> getAllConfigs(InputStream xml) {
        List<MobileConfig> configs = null;
        try {
            XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            // Turning off external general and parameter entities stops the parser from loading
            // outside resources named in the document. A reader that rejects a feature throws
            // SAXException, and the defaults stay in place.
            try {
                // 禁止解析外部实体
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
                // 解析器不支持时保持默认设置
            }
            MobileCfgHandler mobileCfgHandler = new MobileCfgHandler();
            xmlReader.setContentHandler(mobileCfgHandler);
            xmlReader.parse(new InputSource(xml));
            configs = mobileCfgHandler.getConfigList();
            if (configs != null) {
                for (int i = 0; i < configs.size(); i++) {
                    MobileConfig mConfig = configs.get(i);
                    // Same PN-to-package table as generateMobileConfig, except that the fallback
                    // branch here leaves the default-SDK flag as parsed.
                    if (mConfig.getDeviceType().equalsIgnoreCase("D20063240")) {
                        mConfig.setTargetClass("com.cylalix.audio.driver.VI.DovilaSDKInterface");
                        mConfig.setConfigClass("com.cylalix.audio.config.VI.DovilaConfig");
                        mConfig.setMobileConfigClass("com.cylalix.audio.config.VI.MobileConfig");
                    } else if (mConfig.getDeviceType().equalsIgnoreCase(TY71623)) {
                        mConfig.setTargetClass("com.cylalix.audio.driver.I.DovilaSDKInterface");
                        mConfig.setConfigClass("com.cylalix.audio.config.I.DovilaConfig");
                        mConfig.setMobileConfigClass("com.cylalix.audio.config.I.MobileConfig");
                    } else if (mConfig.getDeviceType().equalsIgnoreCase("P20071220")) {
                        mConfig.setTargetClass("com.cylalix.audio.driver.II.DovilaSDKInterface");
                        mConfig.setConfigClass("com.cylalix.audio.config.II.DovilaConfig");
                        mConfig.setMobileConfigClass("com.cylalix.audio.config.II.MobileConfig");
                    } else if (mConfig.getDeviceType().equalsIgnoreCase(TY71142)) {
                        mConfig.setTargetClass("com.cylalix.audio.driver.III.DovilaSDKInterface");
                        mConfig.setConfigClass("com.cylalix.audio.config.III.DovilaConfig");
                        mConfig.setMobileConfigClass("com.cylalix.audio.config.III.MobileConfig");
                    } else if (mConfig.getDeviceType().equalsIgnoreCase("D60063314")) {
                        mConfig.setTargetClass("com.cylalix.audio.driver.IV.DovilaSDKInterface");
                        mConfig.setConfigClass("com.cylalix.audio.config.IV.DovilaConfig");
                        mConfig.setMobileConfigClass("com.cylalix.audio.config.IV.MobileConfig");
                    } else if (mConfig.getDeviceType().equalsIgnoreCase("D100")) {
                        mConfig.setTargetClass("com.cylalix.audio.driver.V.DovilaSDKInterface");
                        mConfig.setConfigClass("com.cylalix.audio.config.V.DovilaConfig");
                        mConfig.setMobileConfigClass("com.cylalix.audio.config.V.MobileConfig");
                    } else {
                        mConfig.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
                        mConfig.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
                        mConfig.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
                    }
                }
                // The appended entry has the default-SDK flag and no device type. It always comes
                // last, so element 0 is this entry only when nothing else was parsed, and
                // doConnect's size check of two then fails.
                MobileConfig mobileConfig = new MobileConfig();
                mobileConfig.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
                mobileConfig.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
                mobileConfig.setDefaultSDK(true);
                mobileConfig.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
                configs.add(mobileConfig);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return configs;
    }


    /**
     * 扫描所有配置
     *
     * @param ctx
     * @return
     */
    private List<MobileConfig> scanConfigs(Context ctx) {
        List<MobileConfig> configs = null;
        // A cached list under MOBILECONFIGS takes priority. The SDK config files are read only
        // when the cache read returns null, and that result is then cached so later scans take the
        // first branch.
        Object readObj = ConfigUtils.readConfig(ctx, MOBILECONFIGS);
        if (readObj != null) {
            configs = (List<MobileConfig>) readObj;
            Log.d(TAG, "已从本地库读取参数配置列表");
        } else {
            Log.d(TAG, "从sdk配置文件加载配置参数列表");
            List sdkConfigList = XmlUtil.getSDKConfig(ctx);
            configs = XmlUtil.getMobileConfigs(ctx, sdkConfigList);
            // addDefaultConfig receives both the SDK list and the list just built from it before
            // that list is cached.
            XmlUtil.addDefaultConfig(ctx, sdkConfigList, configs);
            if (ConfigUtils.isCheckedDir(ctx)) {
                ConfigUtils.cacheConfig(ctx, configs, MOBILECONFIGS);
            }
        }
        return configs;
    }

    @Override
    public synchronized boolean connect(Object origObj) {
        Log.d(TAG, "STEP connect");
        Utils.setStreamMusicToMax(ctx);
        disConnect();
        AgentUtil.resetDeviceParams(null);
        return doConnect((origObj == null || origObj.equals("")) ? null : origObj.toString());
    }

    /**
     * 连接方法
     * <p/>
     * 连接流程：
     * 1. 指定设备时直接按本地配置连接
     * 2. 未指定设备时依次以14700、3675波特率查询设备信息，并匹配本地配置或默认配置
     * 3. 仍未连接时采用第一个非默认配置的驱动查询设备信息后连接
     */
    protected boolean doConnect(String extConfig) {
        Log.d(TAG, "STEP doConnect");
        if (extConfig != null) {
            Utils.setStreamMusicToMax(ctx);
            // A given device type is tried only against its own config; no baud query or driver
            // fallback follows if that fails.
            return tryToConnect(extConfig, defaultAmp);
        }
        try {
            Log.d(TAG, "STEP 标准库查询");
            AudioAgent tAgent = null;
            // The minimum amplitude is set once and applies to both baud queries below.
            DovilaSDKInterface.setMinAvailableAmplitude(defaultAmp);
            // 14700
            if (DovilaSDKInterface.changeBaudrate(3)) {
                Log.e(TAG, "STEP 14700:");
                String device = AgentUtil.queryDeviceInfo();
                // Audio is released after the query so the driver that tryToConnect builds starts
                // from an uninitialised SDK.
                DovilaSDKInterface.uninitAudio();
                // If tryToConnect finds no config or the comm test fails, getDefaultDeviceConfig
                // is tried next. That agent is installed with no comm test and no
                // setUpMobileConfig call.
                if (tryToConnect(device, DovilaSDKInterface.getMinAmplitude())) return true;
                if (device == null || device.equals("")) {
                    // 尝试其他波特率通讯
                } else {
                    MobileConfig mobileConfig = XmlUtil.getDefaultDeviceConfig(configList, device);
                    if (mobileConfig != null) {
                        tAgent = new AudioAgent(mobileConfig);
                        tAgent.initDovilaSDK();
                        tAgent.initAudio();
                        AudioManager.agent = tAgent;
                        return true;
                    }
                }
            }
            // 3675
            if (DovilaSDKInterface.changeBaudrate(0)) {
                Log.e(TAG, "STEP 3675:");
                String device = AgentUtil.queryDeviceInfo();
                DovilaSDKInterface.uninitAudio();
                if (tryToConnect(device, DovilaSDKInterface.getMinAmplitude())) return true;
                if (device == null || device.equals("")) {
                    // 尝试其他驱动通讯
                } else {
                    MobileConfig mobileConfig = XmlUtil.getDefaultDeviceConfig(configList, device);
                    if (mobileConfig != null) {
                        tAgent = new AudioAgent(mobileConfig);
                        tAgent.initDovilaSDK();
                        tAgent.initAudio();
                        AudioManager.agent = tAgent;
                        return true;
                    }
                }
            }
            Log.d(TAG, "STEP 其他库查询");
            DovilaSDKInterface.uninitAudio();
            Log.d(TAG, "采用其他驱动..");
            // The last fallback needs at least two entries and a first entry not flagged as
            // default SDK. It queries the device through that first entry's driver.
            if (configList != null && configList.size() >= 2 && configList.get(0) != null &&
                    !configList.get(0).isDefaultSDK()) {
                AudioAgent testAgent = AgentUtil.initDriver(configList.get(0), defaultAmp);
                String mDevice = AgentUtil.queryDeviceInfo(testAgent);
                Log.d(TAG, "其他驱动查询设备信息:" + mDevice);
                Log.d(TAG, "当前驱动的设备信息:" + configList.get(0).getDeviceType());
                // Example with a first entry of type X: reply X keeps the test driver. Reply Y
                // with a Y config releases it and reconnects as Y. An empty reply releases it too,
                // and tryToConnect then returns false on the empty string.
                if (configList.get(0).getDeviceType().equals(mDevice) ||
                        ((mDevice != null && !mDevice.equals("")) &&
                                XmlUtil.getCurrentDeviceConfig(configList, mDevice) == null)) {
                    // 结果相同或查询结果没有对应配置，直接采用该驱动
                    AudioManager.agent = testAgent;
                    return true;
                } else {
                    // 否则释放该驱动并按查询结果重新连接
                    AgentUtil.resetDeviceParams(testAgent);
                    testAgent.uninitAudio();
                    becomeAgent = testAgent;
                    return tryToConnect(mDevice, defaultAmp);
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Looks up the config for device, builds a driver at the given amplitude, and keeps it only if
     * doCommTest passes. A failed test uninitialises the new driver and leaves agent unchanged. An
     * empty device, a null configList or no matching config returns false.
     */
    protected boolean tryToConnect(String device, int defaultAmp) {
        Log.d(TAG, "STEP tryToConnect");
        if (device == null || device.equals("")) return false;
        AudioAgent tAgent = null;
        if (tAgent == null && configList != null) {
            MobileConfig mobileConfig = XmlUtil.getCurrentDeviceConfig(configList, device);
            if (mobileConfig == null) {
                Log.d(TAG, "没有找到本机参数");
                return false;
            }
            tAgent = AgentUtil.initDriver(mobileConfig, defaultAmp);
        }
        if (tAgent != null) {
            boolean result = AgentUtil.doCommTest(tAgent);
            Log.d(TAG, "连接结果:" + result);
            if (result) {
                agent = tAgent;
                AgentUtil.setUpMobileConfig(agent);
            } else {
                tAgent.uninitAudio();
            }
            return result;
        }
        return false;
    }


    @Override
    public synchronized boolean disConnect() {
        if (agent == null) return true;
        agent.resetParams();
        agent.setAutoCheck(true);
        if (agent.disConnect(ctx)) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            agent = null;
            return true;
        }
        return false;
    }

    @Override
    public synchronized int transCommand(byte[] sndBuff, int sndLen, byte[] rcvBuff, long timeOut) {
        if (agent != null) {
            return agent.transCommand(sndBuff, sndLen, rcvBuff, timeOut);
        }
        Log.d(TAG, "音频未初始化");
        return -11;
    }

    @Override
    public boolean cancel() {
        if (agent == null) {
            Log.d(TAG, "音频未初始化");
            return false;
        }
        try {
            agent.setEnableAmpDecode(false);
            agent.setMaxAmpDecodeTime(0L);
            agent.setTimeOut(0);
            Thread.sleep(200);
            agent.uninitAudio();
            Thread.sleep(500);
            agent.initAudio();
            Thread.sleep(300);
            int mTimeOut = 300;
            int retries = 1;
            // A fixed five-byte probe. A reply of two or more bytes counts as success.
            byte[] cmd = {-16, -65, 0, 0, 0};
            byte[] readBuff = new byte[300];
            // With retries at 1 the loop runs once with a 300 ms timeout; a failed attempt falls
            // through to a single send without the prefix and with 1000 ms.
            for (int i = retries; i > 0; i--) {
                int readLen = agent.transCommand(cmd, cmd.length, readBuff, mTimeOut);
                if (readLen >= 2) {
                    return true;
                }
            }
            agent.setCmdPrefix(false);
            int readLen = agent.transCommand(cmd, cmd.length, readBuff, 1000L);
            return readLen >= 2;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            // Restores the prefix on every exit, including the early return inside the loop and
            // the exception path.
            if (agent != null) agent.setCmdPrefix(true);
        }
    }

    @Override
    public Object callMethod(Object[] args) {
        Object result = null;
        if (args == null || args.length != 4) return null;
        try {
            result = ReflectUtils.callMethod((String) args[0], args[1],
                    (Object[]) args[2], (Class<?>[]) args[3]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static void registerFileUtils(Class<?> clazz) {
        // Does nothing when no agent is connected, so a setting made before connect is not carried
        // over to the next agent.
        if (agent != null) agent.registerFileUtils(clazz);
    }

    private static void setFileSaveMode(int saveMode) {
        if (agent != null) agent.setFileSaveMode(saveMode);
    }

    public static void setCmdPrefix(boolean prefix) {
        // Forwards only to a current agent. cancel sets the prefix back to true on the agent in
        // its finally block, whatever value was set here.
        if (agent != null) agent.setCmdPrefix(prefix);
    }
}

/*
 * Loads per-device audio settings from XML assets, caches them and pushes them to the audio
 * driver. Each configure entry point takes a cached or freshly parsed MobileConfig for a device
 * type (0 or 3). doConfig or applyConfigNoResponse then applies its items in a fixed order through
 * private setters. These setters call DovilaApi directly or, after setDelegateClass, the
 * same-named methods of the delegate class by reflection. Static fields hold the two caches, the
 * active type, the delegate and configState, which getConfigValues checks before reporting values.
 * Parse and asset errors leave through sneakyThrow as unchecked throws.
 */
package com.cylalix.audio.config.II;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.cylalix.audio.driver.core.II.DovilaApi;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Every member is static, and no Activity lifecycle method is overridden.
 */
public class DovilaConfig extends Activity {
	/**
	 * Status codes returned by the configure methods. RESULT_OK is also the value configState
	 * takes after a successful configuration, and getConfigValues compares configState only
	 * against -1.
	 */
	public static final int RESULT_OK = 1;
	private static final int RESULT_FAILED = -1;
	private static final int RESULT_UNSUPPORTED = -2;
	private static final int RESULT_NO_CONFIG = 2;
	
	private static final boolean ENABLE_TRACE = false;//TRACE日志调试开关：true为开，false为关
	private static final boolean ENABLE_VERBOSE = true;//显示可调试日志开关：true为开，false为关
	//使用反射调用代理类的开关
	private static boolean useDelegate = false;
	/**
	 * The only type values accepted by the type parameters. Any other value gives
	 * RESULT_UNSUPPORTED from the configure methods and null from the loaders.
	 */
	private static final int TYPE_3675 = 0;
	private static final int TYPE_14700 = 3;
	private static Class delegateClass = null;
	/**
	 * Set to RESULT_OK only at the end of doConfig or applyConfigNoResponse, and reset to -1 when
	 * a configure call finds no config or an unsupported type. A RESULT_FAILED return leaves it as
	 * it was.
	 */
	private static int configState = -1;// -1 - 未设置
	/**
	 * Selects which cache getConfigValues reads. The configure methods write it before applying,
	 * and loadConfigFromXml writes it before its type check.
	 */
	private static int activeType = TYPE_3675;
	//配置信息缓存在内存里，交易时不用再次读取文件
	private static MobileConfig config3675Cache = null;
	/**
	 * Each cache is replaced by every parse of its file, with null when no entry matches
	 * Build.MODEL; a null cache makes the next configure call parse again.
	 */
	private static MobileConfig config14700Cache = null;
	
	private static final String CONFIG_3675_PATH = "II/mobileConfig3675.xml";
	private static final String CONFIG_14700_PATH = "II/mobileConfig14700.xml";
	
	/**
	 * 从assets中读取当前机型的配置信息，并缓存起来。
	 * 
	 * @param fileType
	 * 			  0，读取3675的配置信息文件 3，读取14700的配置信息文件
	 * @param mContext
	 * @return 当前机型的配置信息，文件中没有当前机型时为null
	 */
	public static MobileConfig loadConfig(int fileType, Context mContext) {
		// The two branches differ only in asset path and cache. The handler's result is the last
		// mobile element whose model equals Build.MODEL, and that result, null included,
		// overwrites the cache.
		AssetManager amgr = mContext.getAssets();
		if (fileType == TYPE_3675) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser sp;
			try {
				sp = factory.newSAXParser();
				XMLReader reader = sp.getXMLReader();
				MobileConfigHandler myHandler = new MobileConfigHandler();
				reader.setContentHandler(myHandler);
				// AssetManager.open throws IOException for a missing asset; that and any
				// SAXException are rethrown unchecked by sneakyThrow.
				reader.parse(new InputSource(amgr.open(CONFIG_3675_PATH)));
				config3675Cache = myHandler.getConfig();
				return config3675Cache;
			} catch (Exception e) {
				throw sneakyThrow(e);
			}

		} else if (fileType == TYPE_14700) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser sp;
			try {
				sp = factory.newSAXParser();
				XMLReader reader = sp.getXMLReader();
				MobileConfigHandler myHandler = new MobileConfigHandler();
				reader.setContentHandler(myHandler);
				reader.parse(new InputSource(amgr.open(CONFIG_14700_PATH)));
				config14700Cache = myHandler.getConfig();
				return config14700Cache;
			} catch (Exception e) {
				throw sneakyThrow(e);
			}
		} else {
			// An unsupported type leaves both caches untouched.
			Log.d(DovilaConfig.class.getSimpleName(), "getConfigInfo finish...");
			return null;
		}
	}
	
	/**
	 * 读取配置文件中当前机型的所有配置信息。
	 */
	public static List getAllConfigInfo(int fileType, Context mContext) {
		// Parses the file again without touching the caches. The list holds each mobile element
		// matching Build.MODEL in document order, so it is empty when the model is absent.
		AssetManager amgr = mContext.getAssets();
		if (fileType == TYPE_3675) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser sp;
			try {
				sp = factory.newSAXParser();
				XMLReader reader = sp.getXMLReader();
				MobileConfigHandler myHandler = new MobileConfigHandler();
				reader.setContentHandler(myHandler);
				reader.parse(new InputSource(amgr.open(CONFIG_3675_PATH)));
				return myHandler.getConfigList();
			} catch (Exception e) {
				throw sneakyThrow(e);
			}

		} else if (fileType == TYPE_14700) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser sp;
			try {
				sp = factory.newSAXParser();
				XMLReader reader = sp.getXMLReader();
				MobileConfigHandler myHandler = new MobileConfigHandler();
				reader.setContentHandler(myHandler);
				reader.parse(new InputSource(amgr.open(CONFIG_14700_PATH)));
				return myHandler.getConfigList();
			} catch (Exception e) {
				throw sneakyThrow(e);
			}
		} else {
			Log.d(DovilaConfig.class.getSimpleName(), "getConfigInfo finish...");
			return null;
		}
	}
	
	/**
	 * 自动配置接口，使用缓存或配置文件中的配置信息进行配置
	 * @param type
	 * @return
	 */
	public static int autoConfigure(int type, Context mContext) {
		// A cache is used only when non-null, so a model missing from the file is parsed again on
		// every call.
		MobileConfig config = null;
		if (type == TYPE_3675) {
			Log.d(DovilaConfig.class.getSimpleName(), "autoConfig 3675!");
			config = config3675Cache == null ?loadConfig(type, mContext):config3675Cache;
		} else if (type == TYPE_14700) {
			Log.d(DovilaConfig.class.getSimpleName(), "autoConfig 14700!");
			config = config14700Cache == null ?loadConfig(type, mContext):config14700Cache;
		} else {
			configState = -1;
			return RESULT_UNSUPPORTED;
		}
		activeType = type;
		// The driver timeout is 1000 while items are sent. The finally block then sets 3000 after
		// doConfig has run, so a Timeout item applied through DovilaApi does not outlast the call.
		DovilaApi.setTimeOut(1000);
		// Exceptions from doConfig, including NumberFormatException for a value that is neither n
		// nor an integer, are reported as RESULT_FAILED. Errors from loading the file happen before
		// the try and propagate.
		try {
			if (config != null) {
				return doConfig(config);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return RESULT_FAILED;
		} finally {
			//timeout值手动改正
			DovilaApi.setTimeOut(3000);
		}
		// Reached only when config is null, that is, when the file has no entry for this model.
		configState = -1;
		return RESULT_NO_CONFIG;
	}
	
	/**
	 * 自动检测音频设备：先按14700检测，失败且配置允许时再按3675检测
	 * @param mContext
	 * @return
	 */
	public static int detectAndConfigure(Context mContext) {
		String deviceInfo = Build.MODEL;
		boolean flag = false;
		// 14700 is tried first, and this call also replaces its cache.
		MobileConfig config14700 = loadConfig(TYPE_14700, mContext);
		if (config14700 != null) {
			// Only the 14700 entry controls the 3675 fallback. toLowerCase makes s or S enable it,
			// and with no 14700 entry there is no fallback.
			flag = "s".equals(config14700.get_support_3675_only().toLowerCase());
			int sample_rate = 44100;
			// n means no rate is given, so the SDK starts at 44100. Any other value must parse as
			// an integer, or a NumberFormatException leaves this method.
			if ("n".equals(config14700.getSampleRate())) {
				sample_rate = 44100;
			} else {
				sample_rate = Integer.valueOf(config14700.getSampleRate());
			}
			DovilaApi.initSDK(TYPE_14700, sample_rate);

			// The type becomes active and doConfig's result is returned only when changeBaudrate
			// returns true; otherwise control falls through to the 3675 attempt.
			if (DovilaApi.changeBaudrate(TYPE_14700)) {
				activeType = TYPE_14700;
				return doConfig(config14700);
			}
		}

		// The 3675 file is parsed, and its cache replaced, even when flag is false.
		MobileConfig config3675 = loadConfig(TYPE_3675, mContext);
		if (flag) {
			if (config3675 != null) {
				// Unlike the 14700 path, an n sample rate here skips the 3675 attempt entirely
				// instead of defaulting to 44100.
				if (!"n".equals(config3675.getSampleRate())) {
					DovilaApi.initSDK(TYPE_3675, Integer.valueOf(config3675.getSampleRate()));

					if (DovilaApi.changeBaudrate(TYPE_3675)) {
						activeType = TYPE_3675;
						return doConfig(config3675);
					}
				}
			}
		}
		
		// When neither type is applied, the SDK is left initialised for 14700 at 44100 before
		// RESULT_NO_CONFIG is returned.
		DovilaApi.initSDK(TYPE_14700, 44100);
		
		configState = -1;
		return RESULT_NO_CONFIG;
	}
	
	/**
	 * 与autoConfigure相同，但不发送响应延时相关的命令
	 * @param type
	 * @return
	 */
	public static int autoConfigureBasic(int type, Context mContext) {
		MobileConfig config = null;
		if (type == TYPE_3675) {
			Log.d(DovilaConfig.class.getSimpleName(), "autoConfig 3675!");
			config = config3675Cache == null ?loadConfig(type, mContext):config3675Cache;
		} else if (type == TYPE_14700) {
			Log.d(DovilaConfig.class.getSimpleName(), "autoConfig 14700!");
			config = config14700Cache == null ?loadConfig(type, mContext):config14700Cache;
		} else {
			configState = -1;
			return RESULT_UNSUPPORTED;
		}
		activeType = type;
		DovilaApi.setTimeOut(1000);
		// Unlike autoConfigure, an exception here is only printed. It then falls through to
		// RESULT_NO_CONFIG with configState reset to -1.
		try {
			if (config != null) {
				return applyConfigNoResponse(config);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DovilaApi.setTimeOut(3000);
		}
		configState = -1;
		return RESULT_NO_CONFIG;
	}
	
	/**
	 * Items equal to n are skipped. The first setter that returns false ends the method with
	 * RESULT_FAILED, leaving earlier items applied and configState unchanged. A non-integer value
	 * throws NumberFormatException and a null item throws NullPointerException, both to the
	 * caller.
	 */
	protected static int doConfig(MobileConfig config) {
		if(!config.getMinAmplitude().equals("n")){
			if(!setMinAmplitude(Integer.valueOf(config.getMinAmplitude()))){
				return RESULT_FAILED;
			}
		}
		if(!config.getPCMBuffer().equals("n")){
			if(!setPcmBuffer(Integer.valueOf(config.getPCMBuffer()))){
				return RESULT_FAILED;
			}
		}
		if(!config.getSampleRate().equals("n")){
			if(!setSampleRate(Integer.valueOf(config.getSampleRate()))){
				return RESULT_FAILED;
			}
		}
		// ResponseDelayFir uses the same delay command as ResponseDelay but is sent here, before
		// the remaining items, and its failure stops the sequence.
		if(!config.getResponseDelayFir().equals("n")){
			if(!setResponseDelay3(Integer.valueOf(config.getResponseDelayFir()))){
				return RESULT_FAILED;
			}
		}
		if(!config.getTimeout().equals("n")){
			if(!setTimeout(Integer.valueOf(config.getTimeout()))){
				return RESULT_FAILED;
			}
		}
		if(!config.getPlayDelay().equals("n")){
			if(!setPlayDelay(Integer.valueOf(config.getPlayDelay()))){
				return RESULT_FAILED;
			}
		}
		if(!config.getInitTrackArgs().equals("n")){
			if(!setInitTrackArgs(Integer.valueOf(config.getInitTrackArgs()))){
				return RESULT_FAILED;
			}
		}
		if(!config.getMaxAmplitude().equals("n")){
			if(!setMaxAmplitude(Integer.valueOf(config.getMaxAmplitude()))){
				return RESULT_FAILED;
			}
		}
		if(!config.getPreLength().equals("n")){
			if(!setPreLength(Integer.valueOf(config.getPreLength()))){
				return RESULT_FAILED;
			}
		}
		if(!config.getEndLength().equals("n")){
			if(!setEndLength(Integer.valueOf(config.getEndLength()))){
				return RESULT_FAILED;
			}
		}
		wrapPayload(new byte[0] );
		byte[] cmdResponseDeay = new byte[300];
		// 响应参数命令发送两次，结果不影响返回值
		for(int i = 0; i < 2; i ++){
			if (!config.getResponseDelay().equals("n")) {
				if(setResponseDelay3(Integer.valueOf(config.getResponseDelay()))){
				}
			}
			if (!config.getResponsePreLength().equals("n")) {
				if(setResponsePreLength3(Integer.valueOf(config.getResponsePreLength()))){
				}
			}
		}
		
		
		// Reached only after all ten items above succeeded or were skipped.
		configState = RESULT_OK;
		return RESULT_OK;
	}
	
	/**
	 * Runs the same sequence as doConfig without ResponseDelayFir and without the trailing
	 * ResponseDelay and ResponsePreLength commands, so no frame is sent through transCommand.
	 */
	protected static int applyConfigNoResponse(MobileConfig config) {
		if(!config.getMinAmplitude().equals("n")){
			if(!setMinAmplitude(Integer.valueOf(config.getMinAmplitude()))){
				return RESULT_FAILED;
			}
		}
		if(!config.getPCMBuffer().equals("n")){
			if(!setPcmBuffer(Integer.valueOf(config.getPCMBuffer()))){
				return RESULT_FAILED;
			}
		}
		if(!config.getSampleRate().equals("n")){
			if(!setSampleRate(Integer.valueOf(config.getSampleRate()))){
				return RESULT_FAILED;
			}
		}
		if(!config.getTimeout().equals("n")){
			if(!setTimeout(Integer.valueOf(config.getTimeout()))){
				return RESULT_FAILED;
			}
		}
		if(!config.getPlayDelay().equals("n")){
			if(!setPlayDelay(Integer.valueOf(config.getPlayDelay()))){
				return RESULT_FAILED;
			}
		}
		if(!config.getInitTrackArgs().equals("n")){
			if(!setInitTrackArgs(Integer.valueOf(config.getInitTrackArgs()))){
				return RESULT_FAILED;
			}
		}
		if(!config.getMaxAmplitude().equals("n")){
			if(!setMaxAmplitude(Integer.valueOf(config.getMaxAmplitude()))){
				return RESULT_FAILED;
			}
		}
		if(!config.getPreLength().equals("n")){
			if(!setPreLength(Integer.valueOf(config.getPreLength()))){
				return RESULT_FAILED;
			}
		}
		if(!config.getEndLength().equals("n")){
			if(!setEndLength(Integer.valueOf(config.getEndLength()))){
				return RESULT_FAILED;
			}
		}
		configState = RESULT_OK;
		return RESULT_OK;
	}
	
	/**
	 * Returns null while configState is -1. Values come from activeType's cached config, or the
	 * file when none is cached, in the same order as the first eight items of doConfig.
	 */
	public static String[] getConfigValues(Context mContext) {
		if (configState != -1) {
			MobileConfig config = null;
			// Any activeType other than TYPE_3675 reads the 14700 entry.
			if (activeType == TYPE_3675) {
				config = config3675Cache == null ? loadConfig(TYPE_3675, mContext) : config3675Cache;
				return new String[] {
						config.getMinAmplitude(),
						config.getPCMBuffer(),
						config.getSampleRate(),
						config.getResponseDelayFir(),
						config.getTimeout(),
						config.getPlayDelay(),
						config.getInitTrackArgs(),
						config.getMaxAmplitude()
				};
			} else {
				config = config14700Cache == null ? loadConfig(TYPE_14700, mContext) : config14700Cache;
				return new String[] {
						config.getMinAmplitude(),
						config.getPCMBuffer(),
						config.getSampleRate(),
						config.getResponseDelayFir(),
						config.getTimeout(),
						config.getPlayDelay(),
						config.getInitTrackArgs(),
						config.getMaxAmplitude()
				};
			}
		}
		return null;
	}
	
	public static String getConfigVersion(Context mContext) {
		// Always reads the 3675 asset. The result is the version attribute of the last version
		// element seen, and the + "" turns a missing one into the string null.
		AssetManager amgr = mContext.getAssets();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser sp;
		try {
			sp = factory.newSAXParser();
			XMLReader reader = sp.getXMLReader();
			MobileConfigHandler myHandler = new MobileConfigHandler();
			reader.setContentHandler(myHandler);
			reader.parse(new InputSource(amgr.open(CONFIG_3675_PATH)));
			return myHandler.getVersion() + "";
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * 从XML字符串加载配置信息，immediate为true时立即进行配置。
	 * @param xmlStream
	 */
	public static void loadConfigFromXml(String xmlStream, int fileType, Context mContext) {
		// Parses a caller-supplied string instead of an asset, and stores the result, null
		// included, in the chosen cache before deciding whether to configure.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser sp;
		try {
			sp = factory.newSAXParser();
			XMLReader reader = sp.getXMLReader();
			MobileConfigHandler myHandler = new MobileConfigHandler();
			reader.setContentHandler(myHandler);
			// 不解析外部实体
			reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			StringReader sr = new StringReader(xmlStream);
			reader.parse(new InputSource(sr));
			// This is set before the type check, so an unsupported fileType changes activeType
			// without storing anything.
			activeType = fileType;
			if(fileType == TYPE_3675){
				config3675Cache = myHandler.getConfig();
				if(config3675Cache!=null){
					// Only the exact string true triggers autoConfigure, which then finds the
					// fresh cache and whose status is discarded. A missing immediate element
					// leaves the value null, and the resulting NullPointerException is rethrown
					// through sneakyThrow.
					if(config3675Cache.getImmediate().equals("true")){
						autoConfigure(fileType,mContext);
					}else{
						return;
					}
				}else{
					return;
				}
			}else if(fileType == TYPE_14700){
				config14700Cache = myHandler.getConfig();
				if(config14700Cache!=null){
					if(config14700Cache.getImmediate().equals("true")){
						autoConfigure(fileType,mContext);
					}else{
						return;
					}
				}else{
					return;
				}
			}
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	
	public static String getVersion(){
		return "V1.00.00.B1172";
	}
	
	/**
	 * 设置通过反射调用的代理类
	 * @param delegateClass2
	 */
	public static void setDelegateClass(Class delegateClass2) {
		// From here on, each setter looks up its method with getDeclaredMethod, which sees only
		// methods declared by that class itself. The setter invokes it with the Class as receiver,
		// which Method.invoke ignores only for static methods. A null argument makes every setter
		// return false until clearDelegateClass is called.
		useDelegate = true;
		delegateClass = delegateClass2;
	}
	
	public static void clearDelegateClass() {
		useDelegate = false;
		delegateClass = null;
	}
	
	// 组装7字节命令帧，最后两字节为参数值
	private static void buildFrameHeader(byte[] cmdResponseDeay, int index, int value) {
		// Byte 3 carries index. Both branches produce the same bytes for 0 to 0xffff: 300 gives
		// 0x01 0x2C and 255 gives 0x00 0xFF. Higher bits are dropped, and a negative value takes
		// the first branch keeping its low byte, so -1 gives 0x00 0xFF.
		cmdResponseDeay[0] = (byte) 0xf0;
		cmdResponseDeay[1] = (byte) 0xc6;
		cmdResponseDeay[2] = (byte) 0x00;
		cmdResponseDeay[3] = (byte) index;
		cmdResponseDeay[4] = (byte) 0x02;
		if (value < 0xff) {
			cmdResponseDeay[5] = (byte) 0x00;
			cmdResponseDeay[6] = (byte) value;
		} else {
			cmdResponseDeay[5] = (byte) ((value >> 8) & 0xff);
			cmdResponseDeay[6] = (byte) (value & 0xff);
		}
	}
	
	/***********************************************************************************
	 * 以下是各配置项的设置函数
	 * 未设置代理类时直接调用DovilaApi接口，
	 * 调用setDelegateClass后通过getDeclaredMethod反射调用代理类的同名方法
	 ***********************************************************************************/
	
	/**
	 * 设置最小有效振幅
	 * 
	 * @param min
	 * @return true：设置成功，false：异常退出
	 */
	private static boolean setMinAmplitude(int min) {
		try {
			if(!useDelegate){
				DovilaApi.setMinAvailableAmplitude(min);
			}else if(useDelegate){
				// A missing method (NoSuchMethodException) or an exception inside it
				// (InvocationTargetException) is caught below and reported as false, as in every
				// setter here.
				Method setMinAvailableAmplitude = delegateClass.getDeclaredMethod("setMinAvailableAmplitude", int.class);
				setMinAvailableAmplitude.invoke(delegateClass, min);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 设置录音缓存大小
	 * 
	 * @param len
	 * @return true：设置成功，false：异常退出
	 */
	private static boolean setPcmBuffer(int len) {
		try {
			if(!useDelegate){
				DovilaApi.setInitBufferArgs(len);
				// The new size is set before the audio is uninitialised and initialised again; the
				// delegate path makes the same three calls in the same order.
				DovilaApi.uninitAudio();
				DovilaApi.initAudio();
			}else if(useDelegate){
				Method setInitBufferArgs = delegateClass.getDeclaredMethod("setInitBufferArgs", int.class);
				setInitBufferArgs.invoke(delegateClass, len);
				Method uninitAudio = delegateClass.getDeclaredMethod("uninitAudio");
				uninitAudio.invoke(delegateClass);
				Method initAudio = delegateClass.getDeclaredMethod("initAudio");
				initAudio.invoke(delegateClass);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 设置采样率
	 * 
	 * @param sampleRate
	 * @return true：设置成功，false：异常退出
	 */
	private static boolean setSampleRate(int sampleRate) {
		try {
			if(!useDelegate){
				DovilaApi.changeSampleRate(sampleRate);
			}else if(useDelegate){
				Method changeSampleRate = delegateClass.getDeclaredMethod("changeSampleRate", int.class);
				changeSampleRate.invoke(delegateClass, sampleRate);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private static boolean setResponseDelay3(int ResponseDelay) {
		// Sends a frame identical to buildResponseDelayFrame(ResponseDelay) and succeeds only on a
		// positive transCommand return; zero, a negative value or any exception counts as failure.
		System.out.println("call setResponseDelay(" + ResponseDelay + ")");
		try {
			byte[] cmdResponseDeay = new byte[7];
			byte[] cmdResponseDeayResponse = new byte[7];
			buildFrameHeader(cmdResponseDeay, 0, ResponseDelay);
			int ret = 0;
			if(!useDelegate){
				ret = DovilaApi.transCommand(cmdResponseDeay, cmdResponseDeay.length, cmdResponseDeayResponse);
			}else if(useDelegate){
				Method transCommand = delegateClass.getDeclaredMethod("transCommand", byte[].class, int.class,
						byte[].class);
				// The cast unboxes the reflective result, so a delegate returning null or a
				// non-Integer throws, and that is caught as failure.
				ret = (Integer) transCommand.invoke(delegateClass, cmdResponseDeay, cmdResponseDeay.length,
						cmdResponseDeayResponse);
			}
			if (ret <= 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 超时时间设置
	 * 
	 * @param t
	 * @return true：设置成功，false：异常退出
	 */
	private static boolean setTimeout(int t) {
		try {
			if(!useDelegate){
				DovilaApi.setTimeOut(t);
			}else if(useDelegate){
				Method setTimeOut = delegateClass.getDeclaredMethod("setTimeOut", int.class);
				setTimeOut.invoke(delegateClass, t);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 设置播放延迟时间
	 * 
	 * @param playDelay
	 * @return true：设置成功，false：异常退出
	 */
	private static boolean setPlayDelay(int playDelay) {
		try {
			if(!useDelegate){
				DovilaApi.setPlayDelay(playDelay);
			}else if(useDelegate){
				Method setPlayDelay = delegateClass.getDeclaredMethod("setPlayDelay", int.class);
				setPlayDelay.invoke(delegateClass, playDelay);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 初始化AudioTrack大小
	 * 
	 * @param trackBuffer
	 * @return true：设置成功，false：异常退出
	 */
	private static boolean setInitTrackArgs(int trackBuffer) {
		try {
			if(!useDelegate){
				// Same set-then-restart order as setPcmBuffer, applied to the track buffer.
				DovilaApi.setInitTrackBufferArgs(trackBuffer);
				DovilaApi.uninitAudio();
				DovilaApi.initAudio();
			}else if(useDelegate){
				Method setInitTrackBufferArgs = delegateClass.getDeclaredMethod("setInitTrackBufferArgs", int.class);
				setInitTrackBufferArgs.invoke(delegateClass, trackBuffer);
				Method uninitAudio = delegateClass.getDeclaredMethod("uninitAudio");
				uninitAudio.invoke(delegateClass);
				Method initAudio = delegateClass.getDeclaredMethod("initAudio");
				initAudio.invoke(delegateClass);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 设置振幅的最大值
	 * 
	 * @param max
	 * @return true：设置成功，false：异常退出
	 */
	private static boolean setMaxAmplitude(int max) {
		try {
			if(!useDelegate){
				DovilaApi.setMaxAmplitude(max);
			}else if(useDelegate){
				Method setMaxAmplitude = delegateClass.getDeclaredMethod("setMaxAmplitude", int.class);
				setMaxAmplitude.invoke(delegateClass, max);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private static boolean setPreLength(int length) {
		try {
			if(!useDelegate){
				// Values below 10 never arrive here from doConfig, because
				// MobileConfig.getPreLength raises them to 10.
				DovilaApi.setPreLength(length);
			}else if(useDelegate){
				Method setPreLength = delegateClass.getDeclaredMethod("setPreLength", int.class);
				setPreLength.invoke(delegateClass, length);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private static boolean setEndLength(int length) {
		try {
			if(!useDelegate){
				DovilaApi.setEndLength(length);
			}else if(useDelegate){
				Method setEndLength = delegateClass.getDeclaredMethod("setEndLength", int.class);
				setEndLength.invoke(delegateClass, length);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private static boolean setResponsePreLength3(int length) {
		System.out.println("call setResponsePreLength(" + length + ")");
		byte[] empty = new byte[7];
		byte[] cmdPreLengthResponse = new byte[260];
		int ret = 0;
		// Same flow as setResponseDelay3, with the pre-length frame and a 260-byte response
		// buffer.
		byte[] cmdPreLength = buildResponsePreLengthFrame(length);
		try {
			if(!useDelegate){
				ret = DovilaApi.transCommand(cmdPreLength, cmdPreLength.length, cmdPreLengthResponse);
			}else if(useDelegate){
				Method transCommand = delegateClass.getDeclaredMethod("transCommand", byte[].class, int.class,
						byte[].class);
				ret = (Integer) transCommand.invoke(delegateClass, cmdPreLength, cmdPreLength.length,
						cmdPreLengthResponse);
			}
			if (ret <= 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	// 组装响应前导码长度的7字节命令帧
	public static byte[] buildResponsePreLengthFrame(int length) {
		// Differs from the delay frame only in byte 1. The two-byte value uses the same encoding
		// as buildFrameHeader, so 20 gives 0x00 0x14.
		byte[] cmdPreLength = new byte[7];
		cmdPreLength[0] = (byte) 0xf0;
		cmdPreLength[1] = (byte) 0xc7;
		cmdPreLength[2] = (byte) 0x00;
		cmdPreLength[3] = (byte) 0x00;
		cmdPreLength[4] = (byte) 0x02;
		if (length < 0xff) {
			cmdPreLength[5] = (byte) 0x00;
			cmdPreLength[6] = (byte) length;
		} else {
			cmdPreLength[5] = (byte) ((length >> 8) & 0xff);
			cmdPreLength[6] = (byte) (length & 0xff);
		}
		return cmdPreLength;
	}
	
	// 组装响应延时的7字节命令帧
	public static byte[] buildResponseDelayFrame(int delay) {
		// Produces the same seven bytes as buildFrameHeader with index 0.
		byte[] frame = new byte[7];
		frame[0] = (byte) 0xf0;
		frame[1] = (byte) 0xc6;
		frame[2] = (byte) 0x00;
		frame[3] = (byte) 0x00;
		frame[4] = (byte) 0x02;
		if (delay < 0xff) {
			frame[5] = (byte) 0x00;
			frame[6] = (byte) delay;
		} else {
			frame[5] = (byte) ((delay >> 8) & 0xff);
			frame[6] = (byte) (delay & 0xff);
		}
		return frame;
	}
	
	/**
	 * 将数据包装成负载命令帧：5字节头部，第5字节为数据长度，其后为数据。
	 * 
	 * @param data 待发送的数据
	 * @return
	 */
	public static byte[] wrapPayload(byte[] data) {
		// Byte 4 is the length cast to a byte, so it is exact only up to 255. For 300 bytes of
		// data it holds 44, while all 300 bytes are still copied. An empty array yields only the
		// five header bytes.
		byte[] cmdTlTileWrite = new byte[5 + data.length];
		cmdTlTileWrite[0] = (byte) 0xf0;
		cmdTlTileWrite[1] = (byte) 0xc3;
		cmdTlTileWrite[2] = (byte) 0x00;
		cmdTlTileWrite[3] = (byte) 0x00;
		cmdTlTileWrite[4] = (byte) (data.length);
		for (int idx = 0; idx < data.length; idx++) {
			cmdTlTileWrite[5 + idx] = data[idx];
		}
		return cmdTlTileWrite;
	}
	
	/***********************************************************************************
	 * 以下是测试代码
	 ***********************************************************************************/
	
	public static void main(String[] args) {
		System.out.print(0);
	}
	
	// 不声明地抛出受检异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}

/*
 * Applies per-device audio parameters to the audio driver, reading them from XML tables in the
 * app's assets or from an XML string, and tracks which table mode is active in static state.
 * loadConfig parses a table with MobileConfigHandler and caches the device's entry per mode.
 * autoConfig, autoConfigDirect and autoDetectConfig take a cached or freshly loaded entry and hand
 * it to doConfig or applyConfigBasic. Those apply each value other than "n" in a fixed order
 * through setter helpers, which call DovilaApi directly or, after setProxyClass, the same-named
 * methods of a given class by reflection. Although the class extends Activity, every member is
 * static and works from a passed Context.
 */
package com.cylalix.audio.config.IV;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.cylalix.audio.driver.core.IV.DovilaApi;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class DovilaConfig extends Activity {
	// 结果代码
	public final static int RESULT_OK = 1;
	/**
	 * RESULT_ERROR means a driver setter failed partway, with the earlier settings already
	 * applied. RESULT_FAILED means there is no entry for this device or applying it threw.
	 */
	private final static int RESULT_ERROR = -1;
	private final static int RESULT_UNSUPPORTED = -2;// 不支持的类型
	private final static int RESULT_FAILED = 2;// 找不到对应的配置或配置出错
	
	// DEBUG MODE
	private final static boolean DEBUG_MODE = false;
	private final static boolean RELEASE_MODE = true;
	
	// 反射模式
	private static boolean proxyActive = false;
	/**
	 * Set together with proxyActive; while that flag is true, every setter helper resolves its
	 * driver method on this class.
	 */
	private static Class proxyClass = null;
	
	/**
	 * Stays -1 until doConfig or applyConfigBasic completes, then holds the mode (0 or 3) they
	 * completed under. The failure paths of the auto methods reset it to -1.
	 */
	private static int activeMode = -1;// 用于判断到底是否进行过有效的配置
	
	private final static int TYPE_3675 = 0;
	private final static int TYPE_14700 = 3;
	/**
	 * Mode chosen by the last auto call or by loadConfigFromString. It is copied into activeMode
	 * on success and picks the cache in getConfigValues.
	 */
	private static int currentMode = TYPE_3675;
	
	/**
	 * One cached entry per mode. Each loadConfig or loadConfigFromString call for that mode
	 * replaces it, even with null when the table has no entry for this device.
	 */
	private static MobileConfig cached3675Config;
	private static MobileConfig cached14700Config;
	
	// 配置表xml文件路径
	private final static String CONFIG_3675_PATH = "IV/mobileConfig3675.xml";
	private final static String CONFIG_14700_PATH = "IV/mobileConfig14700.xml";
	
	/**
	 * 根据类型选择配置表，获取当前机型的配置信息
	 */
	public static MobileConfig loadConfig(int typeFlag, Context context) {
		// Parses the whole asset on every call; callers decide whether to reuse the cache. Any
		// parse or asset failure, including a missing file, is rethrown unchanged through
		// sneakyThrow, so IOException or SAXException reaches callers although the method declares
		// no checked exceptions.
		AssetManager asset = context.getAssets();
		XMLReader xr;
		if (typeFlag == TYPE_3675) {
			try {
				xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				MobileConfigHandler mch = new MobileConfigHandler();
				xr.setContentHandler(mch);
				xr.parse(new InputSource(asset.open(CONFIG_3675_PATH)));
				cached3675Config = mch.getConfig();
				return cached3675Config;
			} catch (Exception e) {
				throw sneakyThrow(e);
			}
		} else if (typeFlag == TYPE_14700) {
			try {
				xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				MobileConfigHandler mch = new MobileConfigHandler();
				xr.setContentHandler(mch);
				xr.parse(new InputSource(asset.open(CONFIG_14700_PATH)));
				cached14700Config = mch.getConfig();
				return cached14700Config;
			} catch (Exception e) {
				throw sneakyThrow(e);
			}
		}
		
		// Reached only for a type other than 0 or 3; such types give null without touching either
		// cache.
		Log.d("DovilaConfig", "getConfigInfo finish...");
		return null;
	}
	
	/**
	 * 获取配置表xml中的所有配置信息
	 */
	public static List getAllConfigInfo(int typeFlag, Context context) {
		// Returns the handler's list, which holds only entries whose model equals Build.MODEL. It
		// is therefore empty when the device is not listed, and holds several items only when the
		// model is listed more than once. Unlike loadConfig, this leaves the caches alone.
		AssetManager asset = context.getAssets();
		XMLReader xr;
		if (typeFlag == TYPE_3675) {
			try {
				xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				MobileConfigHandler mch = new MobileConfigHandler();
				xr.setContentHandler(mch);
				xr.parse(new InputSource(asset.open(CONFIG_3675_PATH)));
				return mch.getConfigs();
			} catch (Exception e) {
				throw sneakyThrow(e);
			}
		} else if (typeFlag == TYPE_14700) {
			try {
				xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				MobileConfigHandler mch = new MobileConfigHandler();
				xr.setContentHandler(mch);
				xr.parse(new InputSource(asset.open(CONFIG_14700_PATH)));
				return mch.getConfigs();
			} catch (Exception e) {
				throw sneakyThrow(e);
			}
		}
		
		Log.d("DovilaConfig", "getConfigInfo finish...");
		return null;
	}
	
	
	/**
	 * 使用该方法将读取配置表信息并先进行有效性测试
	 * @return RESULT_OK表示配置成功，RESULT_ERROR表示配置失败，RESULT_UNSUPPORTED表示类型不支持，RESULT_FAILED表示找不到配置或配置出错
	 */
	public static int autoConfig(int typeFlag, Context context) {
		MobileConfig config = null;
		// A cached entry is reused without re-reading the asset, so an entry from
		// loadConfigFromString takes precedence until loadConfig runs again. loadConfig runs
		// outside the try below, so its parse failures reach the caller instead of becoming
		// RESULT_FAILED.
		if (typeFlag == TYPE_3675) {
			Log.d("DovilaConfig", "autoConfig 3675!");
			if(cached3675Config == null){
				config = loadConfig(typeFlag,context);
			}else{
				config = cached3675Config;
			}
		} else if(typeFlag == TYPE_14700){
			Log.d("DovilaConfig", "autoConfig 14700!");
			if(cached14700Config == null){
				config = loadConfig(typeFlag,context);
			}else{
				config = cached14700Config;
			}
		} else {
			activeMode = -1;
			return RESULT_UNSUPPORTED;
		}
		// Set before applying so that doConfig copies this mode into activeMode on success.
		currentMode = typeFlag;
		
		// 降低超时时间
		DovilaApi.setTimeOut(1000);
		try{
			if(config!=null) {
				// doConfig throws on absent tags (null fields) and on non-numeric values other
				// than "n", and the catch turns that into RESULT_FAILED. RESULT_OK and
				// RESULT_ERROR are returned as they are, and RESULT_ERROR leaves activeMode at its
				// earlier value.
				return doConfig(config);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			// 执行完成后将超时值恢复为3000
			DovilaApi.setTimeOut(3000);
		}

		activeMode = -1;
		return RESULT_FAILED;
	}
	
	/**
	 * 直接配置，不测试是否可以发音
	 */
	public static int autoConfigDirect(int typeFlag, Context context) {
		MobileConfig config = null;
		if (typeFlag == TYPE_3675) {
			Log.d("DovilaConfig", "autoConfig 3675!");
			if(cached3675Config == null){
				config = loadConfig(typeFlag,context);
			}else{
				config = cached3675Config;
			}
		} else if(typeFlag == TYPE_14700){
			Log.d("DovilaConfig", "autoConfig 14700!");
			if(cached14700Config == null){
				config = loadConfig(typeFlag,context);
			}else{
				config = cached14700Config;
			}
		} else {
			activeMode = -1;
			return RESULT_UNSUPPORTED;
		}
		currentMode = typeFlag;
		
		// 降低超时时间
		DovilaApi.setTimeOut(1000);
		try{
			if(config!=null) {
				// Same entry selection and timeout handling as autoConfig. applyConfigBasic,
				// however, skips ResponseDelayFir and sends no response commands.
				return applyConfigBasic(config);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			// 执行完成后将超时值恢复为3000
			DovilaApi.setTimeOut(3000);
		}

		activeMode = -1;
		return RESULT_FAILED;
	}
	
	/**
	 * 自动检测当前机型配置参数，先按14700进行配置，若不成功且配置表标记该机型只支持3675，再按3675尝试一次
	 */
	public static int autoDetectConfig(Context context) {
		// 获取Build.model
		String model = Build.MODEL;
		
		// The 14700 table is always tried first. A 3675 attempt may follow only when that entry's
		// support flag is "s" in any case, e.g. "S". With no 14700 entry the flag stays false, and
		// 3675 is never tried.
		boolean only_3675 = false;// 14700配置表中该机型是否标记为只支持3675
		// 不管如何都先执行一次14700模式
		MobileConfig config = loadConfig(TYPE_14700, context);
		if (config != null) {
			// get_support_3675_only is dereferenced without a null check, so the 14700 entry needs
			// that element.
			only_3675 = "s".equals(config.get_support_3675_only().toLowerCase());
			int sampleRate = 44100;
			// A sample rate of "n" falls back to 44100 for initSDK; otherwise the table value is
			// used, e.g. "48000" becomes 48000.
			if(!"n".equals(config.getSampleRate())) {
				sampleRate = Integer.valueOf(config.getSampleRate());
			}
			DovilaApi.initSDK(TYPE_14700, sampleRate);
			// doConfig runs only when changeBaudrate reports success. Its result is returned as
			// is, and unlike in autoConfig no catch surrounds it here.
			if (DovilaApi.changeBaudrate(TYPE_14700)) {
				currentMode = TYPE_14700;
				return doConfig(config);
			}
		}
		
		// The 3675 table is parsed and cached even when only_3675 is false. The 3675 attempt also
		// needs a numeric sample rate, since "n" skips it entirely.
		config = loadConfig(TYPE_3675,context);
		if (only_3675 && config != null) {
			int sampleRate = 44100;
			if(!"n".equals(config.getSampleRate())) {
				// 配置SampleRate
				DovilaApi.initSDK(TYPE_3675, Integer.valueOf(config.getSampleRate()));
				if (DovilaApi.changeBaudrate(TYPE_3675)) {
					currentMode = TYPE_3675;
					return doConfig(config);
				}
			}
		}
		
		// 都不成功时恢复为默认的14700模式
		DovilaApi.initSDK(TYPE_14700, 44100);
		activeMode = -1;
		return RESULT_FAILED;
	}
	
	/**
	 * 按配置表设置各参数，并发送ResponseDelay和ResponsePreLength命令
	 */
	protected static int doConfig(MobileConfig config) {
		// Each step applies one field unless it is "n", and the first setter that reports failure
		// returns RESULT_ERROR without applying later fields. Integer.valueOf throws on other
		// non-numeric text, and a null field throws on equals, so callers get an exception rather
		// than an error code.
		if(!config.getMinAmplitude().equals("n")) {
			if(!setMinAmplitude(Integer.valueOf(config.getMinAmplitude()))) {
				return RESULT_ERROR;
			}
		}
		
		// Buffer and sample rate are set before any command is sent; setInitBufferSize also
		// restarts audio.
		if(!config.getPCMBuffer().equals("n")) {
			// PCM 先设置
			if(!setInitBufferSize(Integer.valueOf(config.getPCMBuffer()))) {
				return RESULT_ERROR;
			}
		}
		
		if(!config.getSampleRate().equals("n")) {
			// SR 其次设置
			if(!setSampleRate(Integer.valueOf(config.getSampleRate()))) {
				return RESULT_ERROR;
			}
		}
		
		if(!config.getResponseDelayFir().equals("n")) {
			// RD 在SR设置完毕 ，再进行通信
			if(!setResponseDelay4(Integer.valueOf(config.getResponseDelayFir()))) {
				return RESULT_ERROR;
			}
		}
		
		if(!config.getTimeout().equals("n")) {
			// TO 在SR设置完毕 ，再进行测试
			if(!setTimeout(Integer.valueOf(config.getTimeout()))) {
				return RESULT_ERROR;
			}
		}
		
		// PlayDelay
		if(!config.getPlayDelay().equals("n")) {
			if(!setPlayDelay(Integer.valueOf(config.getPlayDelay()))) {
				return RESULT_ERROR;
			}
		}
		
		// InitTrackArgs
		if(!config.getInitTrackArgs().equals("n")) {
			if(!setInitTrackBufferSize(Integer.valueOf(config.getInitTrackArgs()))) {
				return RESULT_ERROR;
			}
		}
		
		// MaxAmplitude
		if(!config.getMaxAmplitude().equals("n")) {
			if(!setMaxAmplitude(Integer.valueOf(config.getMaxAmplitude()))) {
				return RESULT_ERROR;
			}
		}
		
		// getPreLength raises values below 10 to "10" in the entry itself, so a stored 4 is
		// applied as 10.
		if(!config.getPreLength().equals("n")) {
			if(!setPreLength(Integer.valueOf(config.getPreLength()))) {
				return RESULT_ERROR;
			}
		}
		
		if(!config.getEndLength().equals("n")) {
			if(!setEndLength(Integer.valueOf(config.getEndLength()))) {
				return RESULT_ERROR;
			}
		}
		
		wrapCommand(new byte[0]);
		
		byte[] out = new byte[300];
		// Sends ResponseDelay then ResponsePreLength, twice over (RD, RPL, RD, RPL). Their results
		// are ignored, so a failed send still ends in RESULT_OK.
		for (int i = 0; i < 2; i++) {
		  if(!config.getResponseDelay().equals("n")) {
			// RD
			if(!setResponseDelay4(Integer.valueOf(config.getResponseDelay()))){
				// 不返回错误
			}
		  }
		  if(!config.getResponsePreLength().equals("n")) {
			if(setResponsePreLength4(Integer.valueOf(config.getResponsePreLength()))){
			}
		  }
		}
			
		activeMode = currentMode;
		return RESULT_OK;
	}
	
	/**
	 * 只设置参数，不发送ResponseDelay和ResponsePreLength命令
	 */
	protected static int applyConfigBasic(MobileConfig config) {
		// Same order and failure rules as doConfig, minus ResponseDelayFir and the
		// ResponseDelay/ResponsePreLength loop.
		if(!config.getMinAmplitude().equals("n")) {
			if(!setMinAmplitude(Integer.valueOf(config.getMinAmplitude()))) {
				return RESULT_ERROR;
			}
		}
		
		if(!config.getPCMBuffer().equals("n")) {
			// PCM 先设置
			if(!setInitBufferSize(Integer.valueOf(config.getPCMBuffer()))) {
				return RESULT_ERROR;
			}
		}
		
		if(!config.getSampleRate().equals("n")) {
			// SR 其次设置
			if(!setSampleRate(Integer.valueOf(config.getSampleRate()))) {
				return RESULT_ERROR;
			}
		}
		
		if(!config.getTimeout().equals("n")) {
			// TO 在SR设置完毕 ，再进行测试
			if(!setTimeout(Integer.valueOf(config.getTimeout()))) {
				return RESULT_ERROR;
			}
		}
		
		// PlayDelay
		if(!config.getPlayDelay().equals("n")) {
			if(!setPlayDelay(Integer.valueOf(config.getPlayDelay()))) {
				return RESULT_ERROR;
			}
		}
		
		// InitTrackArgs
		if(!config.getInitTrackArgs().equals("n")) {
			if(!setInitTrackBufferSize(Integer.valueOf(config.getInitTrackArgs()))) {
				return RESULT_ERROR;
			}
		}
		
		// MaxAmplitude
		if(!config.getMaxAmplitude().equals("n")) {
			if(!setMaxAmplitude(Integer.valueOf(config.getMaxAmplitude()))) {
				return RESULT_ERROR;
			}
		}
		
		// PreLength
		if(!config.getPreLength().equals("n")) {
			if(!setPreLength(Integer.valueOf(config.getPreLength()))) {
				return RESULT_ERROR;
			}
		}
		
		// EndLength
		if(!config.getEndLength().equals("n")) {
			if(!setEndLength(Integer.valueOf(config.getEndLength()))) {
				return RESULT_ERROR;
			}
		}
		
		activeMode = currentMode;
		return RESULT_OK;
	}
	
	
	/**
	 * 用于获取试过的配置参数
	 */
	public static String[] getConfigValues(Context context) {
		// The mode's cached config is used, so values loaded from a string are reflected; the
		// asset is read only when none is cached. Any mode other than 0 reads the 14700 table.
		if(activeMode != -1) {
			// 若配置成功才能读xml中
			if(currentMode == 0) {
				// Values come back in this fixed order, stored strings including "n":
				// MinAmplitude, PCMBuffer, SampleRate, ResponseDelayFir, Timeout, PlayDelay,
				// InitTrackArgs, MaxAmplitude.
				MobileConfig config = cached3675Config == null ? loadConfig(0, context) : cached3675Config;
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
				MobileConfig config = cached14700Config == null ? loadConfig(3, context) : cached14700Config;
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
		
		// 表示的是没有xml或者没有配置
		return null;
	}
	
	/**
	 * 读取xml文件的version值
	 */
	public static String readConfigVersion(Context context) {
		AssetManager asset = context.getAssets();
		XMLReader xr;
		
		try {
			xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			MobileConfigHandler mch = new MobileConfigHandler();
			xr.setContentHandler(mch);
			xr.parse(new InputSource(asset.open(CONFIG_3675_PATH)));
			// Always reads the 3675 table. String concatenation turns a null version into "null",
			// so a table without a version element returns that four-letter string rather than
			// null.
			return "" + mch.getVersion();
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * 从xml字符串读取配置，immediate为true时立即进行自动配置
	 */
	public static void loadConfigFromString(String xmlRet, int typeFlag, Context context) {
		XMLReader xr;
		try {
			xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			MobileConfigHandler mch = new MobileConfigHandler();
			xr.setContentHandler(mch);
			StringReader sr = new StringReader(xmlRet);
			xr.parse(new InputSource(sr));
			// currentMode changes even for an unsupported type, for which nothing is cached or
			// applied.
			currentMode = typeFlag;
			if (typeFlag == TYPE_3675) {
				// The parsed entry replaces the cache, with null if the string has no entry for
				// this device. The entry needs an immediate value because equals is called on it.
				// Only exactly "true" (not "TRUE") triggers autoConfig, which then applies this
				// freshly cached entry.
				cached3675Config = mch.getConfig();
				if(cached3675Config != null) {
					if(cached3675Config.getImmediate().equals("true")) {
						autoConfig(typeFlag,context);
					}
				}
			} else if(typeFlag == TYPE_14700){
				cached14700Config = mch.getConfig();
				if(cached14700Config != null) {
					if(cached14700Config.getImmediate().equals("true")) {
						autoConfig(typeFlag,context);
					}
				}
			}
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * 得到当前SDK的版本号
	 */
	public static String getVersion() {
		return "V1.00.00.B1172";
	}
	
	/**
	 * 设置底层控制代理，使用反射的方法进行底层驱动库切换
	 * @param c 用于反射调用底层接口
	 */
	public static void setProxyClass(Class c) {
		// From now on every setter helper looks up its driver method by name among the methods
		// declared on c itself, since getDeclaredMethod skips inherited ones. It invokes that
		// method with c as the target, which reflection ignores for static methods.
		proxyActive = true;
		proxyClass = c;
	}
	
	/**
	 * 关闭代理中启用的反射模式，以默认JNI接口进行调用
	 */
	public static void clearProxyClass() {
		proxyActive = false;
		proxyClass = null;
	}
	
	/**
	 * 填充7字节的ResponseDelay命令
	 */
	private static void fillCommandHeader(byte[] out, int sub, int len) {
		// Writes a 7-byte frame into out: three fixed bytes, sub at index 3, the fixed value 2 at
		// index 4, then len as a big-endian 16-bit value. For example, len 300 (0x012C) gives
		// out[5]=0x01, out[6]=0x2C, and len 40 gives 0x00, 0x28. Only the low 16 bits are kept,
		// and out must hold at least 7 bytes.
		out[0] = (byte) 0xF0;
		out[1] = (byte) 0xC6;
		out[2] = 0x00;
		out[3] = (byte) sub;
		
		out[4] = (byte) 0x02;
		
		// For len from 0 to 254 this branch gives the same bytes as the general case, since the
		// high byte is then 0.
		if (len < 255) {
			out[5] = 0;
			out[6] = (byte) len;
		} else {
			int lByte = 0xFF & len;
			out[5] = (byte) ((len >> 8) & 0xFF);
			out[6] = (byte) lByte;
		}
	}
	
	/**
	 * 设置最小振幅
	 */
	private static boolean setMinAmplitude(int minAmplitude) {
		try {
			// Each helper below follows this pattern: a reflective lookup or driver exception is
			// printed and turned into false, which doConfig reports as RESULT_ERROR; otherwise it
			// returns true.
			if(!proxyActive) {
				// 调用非反射库
				DovilaApi.setMinAvailableAmplitude(minAmplitude);
			} else if (proxyActive) {
				Method minAmp = proxyClass.getDeclaredMethod("setMinAvailableAmplitude", int.class);
				// 调用提供的反射
				minAmp.invoke(proxyClass, minAmplitude);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * 设置初始化缓存
	 */
	private static boolean setInitBufferSize(int bufferSize) {
		try {
			if(!proxyActive) {
				// 调用非反射库
				DovilaApi.setInitBufferArgs(bufferSize);
				// Setting the buffer argument is followed by an uninit/init cycle of the audio. If
				// either call throws, the argument has already changed and false is returned.
				DovilaApi.uninitAudio();
				DovilaApi.initAudio();
			} else if (proxyActive) {
				Method ibs = proxyClass.getDeclaredMethod("setInitBufferArgs", int.class);
				ibs.invoke(proxyClass, bufferSize);
				Method uA = proxyClass.getDeclaredMethod("uninitAudio");
				uA.invoke(proxyClass);
				Method iA = proxyClass.getDeclaredMethod("initAudio");
				iA.invoke(proxyClass);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * 设置采样率
	 */
	private static boolean setSampleRate(int sampleRate) {
		try {
			if(!proxyActive) {
				// 调用非反射库
				DovilaApi.changeSampleRate(sampleRate);
			} else if (proxyActive) {
				Method sr = proxyClass.getDeclaredMethod("changeSampleRate", int.class);
				sr.invoke(proxyClass, sampleRate);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * 发送ResponseDelay命令
	 */
	private static boolean setResponseDelay4(int responseDelay) {
		System.out.println("call setResponseDelay(" + responseDelay + ")");
		try {
			byte[] delay = new byte[7];
			byte[] cancel = new byte[7];
			// Sub 0 makes this the same 7 bytes as buildResponseDelayCommand. The driver writes
			// its reply into cancel. Any returned code above 0 counts as success, while 0 or a
			// negative code gives false without an exception.
			fillCommandHeader(delay, 0x00, responseDelay);

			int ecode = 0;
			if(!proxyActive) {
				// 调用非反射库
				ecode = DovilaApi.transCommand(delay, delay.length, cancel);
			} else if (proxyActive) {
				Method drd = proxyClass.getDeclaredMethod("transCommand", new Class[]{byte[].class, int.class, byte[].class});
				ecode = (Integer) drd.invoke(proxyClass, delay, delay.length, cancel);
			}
			
			if (ecode > 0) {
				return true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}
	
	/**
	 * 设置超时时间
	 */
	private static boolean setTimeout(int timeout) {
		try {
			if(!proxyActive) {
				// 调用非反射库
				DovilaApi.setTimeOut(timeout);
			} else if (proxyActive) {
				// 底层
				Method to = proxyClass.getDeclaredMethod("setTimeOut", int.class);
				to.invoke(proxyClass, timeout);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 *  PlayDelay
	 */
	private static boolean setPlayDelay(int playDelay) {
		try {
			if(!proxyActive) {
				// 调用非反射库
				DovilaApi.setPlayDelay(playDelay);
			} else if (proxyActive) {
				Method pd = proxyClass.getDeclaredMethod("setPlayDelay", int.class);
				pd.invoke(proxyClass, playDelay);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * InitTrackBufferSize
	 */
	private static boolean setInitTrackBufferSize(int initTrackBuffer) {
		try {
			if(!proxyActive) {
				// 调用非反射库
				DovilaApi.setInitTrackBufferArgs(initTrackBuffer);
				// Same restart cycle as setInitBufferSize, run after the track buffer argument is
				// set.
				DovilaApi.uninitAudio();
				DovilaApi.initAudio();
			} else if (proxyActive) {
				// 底层
				Method ibs = proxyClass.getDeclaredMethod("setInitTrackBufferArgs", int.class);
				ibs.invoke(proxyClass, initTrackBuffer);
				Method uA = proxyClass.getDeclaredMethod("uninitAudio");
				uA.invoke(proxyClass);
				Method iA = proxyClass.getDeclaredMethod("initAudio");
				iA.invoke(proxyClass);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * MaxAmplitude  
	 */
	private static boolean setMaxAmplitude(int maxAmplitude) {
		try {
			if(!proxyActive) {
				// 调用非反射库
				DovilaApi.setMaxAmplitude(maxAmplitude);
			} else if (proxyActive) {
				// 底层
				Method ma = proxyClass.getDeclaredMethod("setMaxAmplitude", int.class);
				ma.invoke(proxyClass, maxAmplitude);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * PreLength
	 */
	private static boolean setPreLength(int len) {
		try {
			if(!proxyActive) {
				// 调用非反射库
				DovilaApi.setPreLength(len);
			} else if (proxyActive) {
				// 底层
				Method pl = proxyClass.getDeclaredMethod("setPreLength", int.class);
				pl.invoke(proxyClass, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * EndLength
	 */
	private static boolean setEndLength(int len) {
		try {
			if(!proxyActive) {
				// 调用非反射库
				DovilaApi.setEndLength(len);
			} else if (proxyActive) {
				// 底层
				Method el = proxyClass.getDeclaredMethod("setEndLength", int.class);
				el.invoke(proxyClass, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * 发送ResponsePreLength命令
	 */
	private static boolean setResponsePreLength4(int len) {
		System.out.println("call setResponsePreLength(" + len + ")");
		byte[] delay = new byte[7];
		// The reply buffer is 260 bytes here, against 7 in setResponseDelay4; success again means
		// a code above 0.
		byte[] cancel = new byte[260];
		int ecode = 0;
		
		delay = buildResponsePreLengthCommand(len);

		try {
			if(!proxyActive) {
				// 调用非反射库
				ecode = DovilaApi.transCommand(delay, delay.length, cancel);
			} else if (proxyActive) {
				// 底层
				Method rpl = proxyClass.getDeclaredMethod("transCommand", new Class[]{byte[].class, int.class, byte[].class});
				ecode = (Integer) rpl.invoke(proxyClass, delay, delay.length, cancel);
			}
			
			if (ecode > 0) {
				return true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return false;
	}
	
	/**
	 * 构建ResponsePreLength命令行
	 */
	public static byte[] buildResponsePreLengthCommand(int len) {
		// Same layout as fillCommandHeader, except byte 1 is 0xC7 instead of 0xC6 and index 3 is
		// fixed at 0. For example, len 10 gives 0x00, 0x0A in bytes 5 and 6.
		byte[] delay = new byte[7];
		
		delay[0] = (byte) 0xF0;
		delay[1] = (byte) 0xC7;
		delay[2] = 0x00;
		delay[3] = 0x00;

		delay[4] = (byte) 0x02;

		if (len < 255) {
			delay[5] = 0;
			delay[6] = (byte) len;
		} else {
			int lByte = 0xFF & len;
			delay[5] = (byte) ((len >> 8) & 0xFF);
			delay[6] = (byte) lByte;
		}
		
		return delay;
	}
	
	/**
	 * 构建ResponseDelay命令行
	 */
	public static byte[] buildResponseDelayCommand(int responseDelay) {
		// Byte for byte the frame fillCommandHeader builds with sub 0; e.g. 500 (0x01F4) ends in
		// 0x01, 0xF4.
		byte[] delay = new byte[7];
		
		delay[0] = (byte) 0xF0;
		delay[1] = (byte) 0xC6;
		delay[2] = 0x00;
		delay[3] = 0x00;

		delay[4] = (byte) 0x02;
		int len = responseDelay;
		if (len < 255) {
			delay[5] = 0;
			delay[6] = (byte) len;
		} else {
			int lByte = 0xFF & len;
			delay[5] = (byte) ((len >> 8) & 0xFF);
			delay[6] = (byte) lByte;
		}
		
		return delay;
	}
	
	/**
	 * wrap data with the command header and the data length
	 */
	public static byte[] wrapCommand(byte[] data) {
		// Prefixes data with a 5-byte header whose last byte is the payload length. Only the low 8
		// bits of that length are kept, so a 300-byte payload records 44, and an empty payload
		// gives just the 5 header bytes.
		int offset = 5;
		byte[] cmd = new byte[data.length + offset];
		cmd[0] = (byte) 0xF0;
		cmd[1] = (byte) 0xC3;
		cmd[2] = 0x00;
		cmd[3] = 0x00;
		
		cmd[4] = (byte) data.length;
		for (int i = 0; i < data.length; i++) {
			cmd[i + offset] = (byte) data[i];
		}
		
		return cmd;
	}
	
	/**
	 * for test
	 */
	public static void main(String[] args) {
		
		System.out.print(0);
	}
	
	/**
	 * 不声明地抛出受检异常
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable, checked or not, is thrown unchanged.
		// The RuntimeException return type only lets callers write throw sneakyThrow(e), so the
		// compiler treats that path as ending.
		throw (T) thrown;
	}

}

/*
 * Tuning values are parsed from a per-baud-code asset or from an XML string, cached in one slot
 * per code, and pushed to DovilaApi. getMobileConfig fills a slot by parsing the asset, and
 * writeConfig fills it from a string. applyConfig takes the cached entry or loads one, runs
 * doConfig with a 1000 ms command timeout, then sets the timeout to 3000 ms.
 */
package com.cylalix.audio.config.III;

import android.content.Context;

import com.cylalix.audio.driver.core.III.DovilaApi;

import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Per-model tuning of chain III, read from the assets III/mobileConfig3675.xml and
 * III/mobileConfig14700.xml (the entry whose model equals Build.MODEL) or from a pushed XML, and
 * applied through DovilaApi. Baud code 0 is 3675, 3 is 14700.
 */
public class DovilaConfig {
	/**
	 * RESULT_NO_CONFIG is positive, so a caller must not treat every value above zero as success.
	 */
	private static final int RESULT_OK = 1;
	private static final int RESULT_FAILED = -1;
	private static final int RESULT_UNSUPPORTED = -2;
	private static final int RESULT_NO_CONFIG = 2;

	/**
	 * These codes have the same values as DovilaSDKInterface's BAUDRATE_3675 (0x00) and
	 * BAUDRATE_14700 (0x03).
	 */
	private static final int TYPE_3675 = 0;
	private static final int TYPE_14700 = 3;

	// 配置信息缓存在内存里，交易时不用再次读取文件
	private static MobileConfig config3675Cache = null;
	/**
	 * A slot stays null when the asset has no entry for this model, so applyConfig parses the
	 * asset again on every call in that case.
	 */
	private static MobileConfig config14700Cache = null;

	private static final String CONFIG_3675_PATH = "III/mobileConfig3675.xml";
	private static final String CONFIG_14700_PATH = "III/mobileConfig14700.xml";

	private static MobileConfigHandler parse(InputSource source) throws Exception {
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		MobileConfigHandler handler = new MobileConfigHandler();
		reader.setContentHandler(handler);
		// 不解析外部实体
		reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		reader.parse(source);
		return handler;
	}

	/**
	 * A missing asset or a parse error becomes an IllegalStateException rather than a null result.
	 */
	private static MobileConfigHandler parseAsset(String path, Context context) {
		try (InputStream in = context.getAssets().open(path)) {
			return parse(new InputSource(in));
		} catch (Exception e) {
			throw new IllegalStateException("cannot read " + path, e);
		}
	}

	/**
	 * 当前机型的配置信息（并缓存），文件中没有当前机型时为null
	 */
	public static MobileConfig getMobileConfig(int baudrate, Context context) {
		// Each call parses the asset again and overwrites the cached slot, even with null.
		if (baudrate == TYPE_3675) {
			return config3675Cache = parseAsset(CONFIG_3675_PATH, context).getConfig();
		} else if (baudrate == TYPE_14700) {
			return config14700Cache = parseAsset(CONFIG_14700_PATH, context).getConfig();
		}
		return null;
	}

	/**
	 * 配置文件中当前机型的所有配置信息
	 */
	public static List getAllConfigInfo(int baudrate, Context context) {
		if (baudrate == TYPE_3675) {
			return parseAsset(CONFIG_3675_PATH, context).getConfigs();
		} else if (baudrate == TYPE_14700) {
			return parseAsset(CONFIG_14700_PATH, context).getConfigs();
		}
		return null;
	}

	/**
	 * 自动配置：使用缓存或配置文件中的配置信息，配置命令的超时为1000ms，之后恢复为3000ms
	 */
	public static int applyConfig(int baudrate, Context context) {
		MobileConfig config;
		if (baudrate == TYPE_3675) {
			config = config3675Cache == null ? getMobileConfig(baudrate, context) : config3675Cache;
		} else if (baudrate == TYPE_14700) {
			config = config14700Cache == null ? getMobileConfig(baudrate, context) : config14700Cache;
		} else {
			return RESULT_UNSUPPORTED;
		}
		// The finally block still runs after doConfig has applied a configured Timeout, so that
		// value is replaced by 3000.
		DovilaApi.setTimeOut(1000);
		try {
			if (config != null) {
				return doConfig(config);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A non-numeric value or a missing element ends up here as RESULT_FAILED. Settings
			// applied before the failing item stay in effect.
			return RESULT_FAILED;
		} finally {
			DovilaApi.setTimeOut(3000);
		}
		return RESULT_NO_CONFIG;
	}

	/**
	 * 配置版本：3675文件中version元素的version属性
	 */
	public static String readConfig(Context context) {
		// Without a version element, getVersion is null and the concatenation returns the string
		// "null".
		return parseAsset(CONFIG_3675_PATH, context).getVersion() + "";
	}

	/**
	 * 从XML字符串加载配置信息，immediate为true时立即进行配置
	 */
	public static void writeConfig(String xml, int baudrate, Context context) {
		MobileConfig config;
		try {
			// A parse error leaves both caches untouched.
			config = parse(new InputSource(new StringReader(xml))).getConfig();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		if (baudrate == TYPE_3675) {
			config3675Cache = config;
		} else if (baudrate == TYPE_14700) {
			config14700Cache = config;
		} else {
			// For an unknown baud code the parsed config is discarded.
			return;
		}
		// Only the exact text "true" triggers applyConfig, which then uses the slot just written.
		if (config != null && "true".equals(config.getImmediate())) {
			applyConfig(baudrate, context);
		}
	}

	/**
	 * Applies the items in order; "n" leaves an item unchanged and the first failing item ends
	 * the call with RESULT_FAILED. ResponseDelay and ResponsePreLength are sent twice at the end
	 * and cannot fail it.
	 */
	static int doConfig(MobileConfig config) {
		// A missing element leaves its getter null, so the equals call throws. applyConfig reports
		// that as RESULT_FAILED.
		if (!config.getMinAmplitude().equals("n")) {
			DovilaApi.setMinAvailableAmplitude(Integer.valueOf(config.getMinAmplitude()));
		}
		if (!config.getPCMBuffer().equals("n")) {
			DovilaApi.setInitBufferArgs(Integer.valueOf(config.getPCMBuffer()));
			// Audio is torn down and rebuilt so the new record buffer size takes effect.
			DovilaApi.uninitAudio();
			DovilaApi.initAudio();
		}
		if (!config.getSampleRate().equals("n")) {
			DovilaApi.changeSampleRate(Integer.valueOf(config.getSampleRate()));
		}
		if (!config.getResponseDelayFir().equals("n")) {
			// A failure here returns before Timeout and every later item are set.
			if (!sendParam(0xc6, Integer.valueOf(config.getResponseDelayFir()))) {
				return RESULT_FAILED;
			}
		}
		if (!config.getTimeout().equals("n")) {
			DovilaApi.setTimeOut(Integer.valueOf(config.getTimeout()));
		}
		if (!config.getPlayDelay().equals("n")) {
			DovilaApi.setPlayDelay(Integer.valueOf(config.getPlayDelay()));
		}
		if (!config.getInitTrackArgs().equals("n")) {
			DovilaApi.setInitTrackBufferArgs(Integer.valueOf(config.getInitTrackArgs()));
			DovilaApi.uninitAudio();
			DovilaApi.initAudio();
		}
		if (!config.getMaxAmplitude().equals("n")) {
			DovilaApi.setMaxAmplitude(Integer.valueOf(config.getMaxAmplitude()));
		}
		if (!config.getPreLength().equals("n")) {
			DovilaApi.setPreLength(Integer.valueOf(config.getPreLength()));
		}
		if (!config.getEndLength().equals("n")) {
			DovilaApi.setEndLength(Integer.valueOf(config.getEndLength()));
		}
		// 响应参数命令发送两次，结果不影响返回值
		for (int i = 0; i < 2; i++) {
			if (!config.getResponseDelay().equals("n")) {
				sendParam(0xc6, Integer.valueOf(config.getResponseDelay()));
			}
			if (!config.getResponsePreLength().equals("n")) {
				sendParam(0xc7, Integer.valueOf(config.getResponsePreLength()));
			}
		}
		return RESULT_OK;
	}

	/**
	 * Sends F0 ins 00 00 02 hi lo (C6 response delay, C7 response pre-length); true when the
	 * terminal answers.
	 */
	private static boolean sendParam(int ins, int value) {
		// The value goes high byte first, so 300 is sent as 0x01 0x2C, and bits above 16 are
		// dropped.
		byte[] cmd = {(byte) 0xf0, (byte) ins, 0x00, 0x00, 0x02, (byte) (value >> 8), (byte) value};
		// The 260-byte reply is discarded; only a positive length counts as an answer.
		return DovilaApi.transCommand(cmd, cmd.length, new byte[260]) > 0;
	}
}

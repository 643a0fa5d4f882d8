/*
 * Loads per-device audio settings from the assets VI/mobileConfig3675.xml and
 * VI/mobileConfig14700.xml, or from a caller's XML string, and pushes them into the DovilaApi
 * driver. loadConfig parses an asset with MobileConfigHandler and caches, per level, the entry for
 * the running model. autoConfig, autoConfigLegacy and autoDetect take a cached or freshly parsed
 * entry and hand it to doConfig or applyConfigOnly. Those two convert each setting with
 * Integer.valueOf and send it through the apply helpers, which call DovilaApi directly or, after
 * enableReflection, same-named methods on a supplied class. All state is static: the two caches,
 * selectedLevel and configuredState, which getConfigValues reads.
 */
package com.cylalix.audio.config.VI;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.cylalix.audio.driver.core.VI.DovilaApi;

import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class DovilaConfig extends Activity {
	/**
	 * Returned on success and stored in configuredState; RESULT_FAILED means a helper rejected a
	 * setting, RESULT_INVALID_LEVEL an unknown level, RESULT_NO_CONFIG that nothing was applied.
	 */
	public static final int RESULT_OK = 1;
	private static final int RESULT_FAILED = -1;
	private static final int RESULT_INVALID_LEVEL = -2;
	private static final int RESULT_NO_CONFIG = 2;
	private static final boolean FLAG_ON = true;
	private static final boolean FLAG_OFF = false;
	/**
	 * When true, every apply helper looks up its driver method by name on reflectTarget instead of
	 * calling DovilaApi.
	 */
	private static boolean reflectionEnabled = false;
	/**
	 * The only two levels the loaders accept; each has its own asset and cache, and any other
	 * value gets null or RESULT_INVALID_LEVEL.
	 */
	private static final int LEVEL_3675 = 0;
	private static final int LEVEL_14700 = 3;
	private static Class reflectTarget = null;
	/**
	 * -1 until a config has been applied in full, then RESULT_OK; autoConfig and autoDetect reset
	 * it to -1 when they apply nothing, and getConfigValues returns null while it is -1.
	 */
	private static int configuredState = -1;
	/**
	 * Level whose cache getConfigValues reads; autoConfig sets it before applying, autoDetect on a
	 * successful baud-rate change, loadConfigFromString even for an unknown level.
	 */
	private static int selectedLevel = 0;
	/**
	 * Null until loaded, and set back to null by a load that finds no entry for this model, so the
	 * next autoConfig parses the asset again.
	 */
	private static MobileConfig cached3675Config;
	private static MobileConfig cached14700Config;
	private static final String CONFIG_3675_PATH = "VI/mobileConfig3675.xml";
	private static final String CONFIG_14700_PATH = "VI/mobileConfig14700.xml";

	/**
	 * Parses the level's asset on every call and overwrites that level's cache with the result,
	 * which may be null. Checked parser and I/O exceptions escape unchecked through sneakyThrow,
	 * since the method declares none.
	 */
	public static MobileConfig loadConfig(int level,
			Context context) {
		try {
			AssetManager manager = context.getAssets();
			if (level == LEVEL_3675) {
				SAXParserFactory factory = SAXParserFactory
						.newInstance();
				SAXParser parser = factory
						.newSAXParser();
				XMLReader xmlReader = parser.getXMLReader();
				MobileConfigHandler handler = new MobileConfigHandler();
				xmlReader.setContentHandler(handler);
				InputStream inputStream = manager
						.open("VI/mobileConfig3675.xml");
				// The handler's currentConfig is the last entry whose model attribute equals
				// Build.MODEL.
				xmlReader.parse(new InputSource(inputStream));
				cached3675Config = handler
						.getCurrentConfig();
				return cached3675Config;
			}
			if (level == LEVEL_14700) {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser parser = factory.newSAXParser();
				XMLReader xmlReader = parser.getXMLReader();
				MobileConfigHandler handler = new MobileConfigHandler();
				xmlReader.setContentHandler(handler);
				InputStream inputStream = manager.open("VI/mobileConfig14700.xml");
				xmlReader.parse(new InputSource(inputStream));
				cached14700Config = handler.getCurrentConfig();
				return cached14700Config;
			}
			// Only reached for a level other than the two known ones.
			Log.d("DovilaConfig", "getConfigInfo finish...");
			return null;
		} catch (Throwable t) {
			throw DovilaConfig.<RuntimeException>sneakyThrow(t);
		}
	}

	/**
	 * Returns the handler's list, which holds only entries whose model equals Build.MODEL, not
	 * every entry in the asset; the caches are not touched, and an unknown level gives null.
	 */
	public static List getAllConfigInfo(int level, Context context) {
		try {
			AssetManager manager = context.getAssets();
			if (level == LEVEL_3675) {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser parser = factory.newSAXParser();
				XMLReader xmlReader = parser.getXMLReader();
				MobileConfigHandler handler = new MobileConfigHandler();
				xmlReader.setContentHandler(handler);
				InputStream inputStream = manager.open("VI/mobileConfig3675.xml");
				xmlReader.parse(new InputSource(inputStream));
				return handler.getConfigs();
			}
			if (level == LEVEL_14700) {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser parser = factory.newSAXParser();
				XMLReader xmlReader = parser.getXMLReader();
				MobileConfigHandler handler = new MobileConfigHandler();
				xmlReader.setContentHandler(handler);
				InputStream inputStream = manager.open("VI/mobileConfig14700.xml");
				xmlReader.parse(new InputSource(inputStream));
				return handler.getConfigs();
			}
			Log.d("DovilaConfig", "getConfigInfo finish...");
			return null;
		} catch (Throwable t) {
			throw DovilaConfig.<RuntimeException>sneakyThrow(t);
		}
	}
	
	/**
	 * Uses the cached entry when present, else parses the asset. A null config, or any exception
	 * from doConfig, such as NumberFormatException from non-numeric text or NullPointerException
	 * when an element was absent, ends in RESULT_NO_CONFIG with configuredState -1; a rejected
	 * setting returns RESULT_FAILED and leaves configuredState as it was.
	 */
	public static int autoConfig(int level, Context context) {
		Object object = null;
		MobileConfig config;
		if (level == LEVEL_3675) {
			Log.d("DovilaConfig", "autoConfig 3675!");
			if (cached3675Config == null)
				config = loadConfig(level, context);
			else
				config = cached3675Config;
		} else if (level == LEVEL_14700) {
			Log.d("DovilaConfig", "autoConfig 14700!");
			if (cached14700Config == null)
				config = loadConfig(level,
						context);
			else {
				config = cached14700Config;
			}
		} else {
			configuredState = -1;
			return RESULT_INVALID_LEVEL;
		}
		
		// selectedLevel changes even when nothing ends up applied.
		selectedLevel = level;

		// The driver timeout is 1000 while settings are applied; the finally block sets 3000 on
		// every exit, including the return from doConfig and thrown exceptions.
		DovilaApi.setTimeOut(1000);
		try {
			if (config != null) {
				return doConfig(config);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DovilaApi.setTimeOut(3000);
		}
		// Reached when config is null or an exception was caught; any value returned by doConfig
		// skips this.
		configuredState = -1;

		return RESULT_NO_CONFIG;
	}
	
	/**
	 * Same flow and results as autoConfig, but through applyConfigOnly, which leaves out
	 * ResponseDelayFir and the ResponseDelay and ResponsePreLength frames.
	 */
	public static int autoConfigLegacy(int level, Context context) {
		Object object = null;
		MobileConfig config;
		if (level == LEVEL_3675) {
			Log.d("DovilaConfig", "autoConfig 3675!");
			if (cached3675Config == null)
				config = loadConfig(level, context);
			else
				config = cached3675Config;
		} else if (level == LEVEL_14700) {
			Log.d("DovilaConfig", "autoConfig 14700!");
			if (cached14700Config == null)
				config = loadConfig(level,
						context);
			else {
				config = cached14700Config;
			}
		} else {
			configuredState = -1;
			return RESULT_INVALID_LEVEL;
		}
		
		selectedLevel = level;

		DovilaApi.setTimeOut(1000);
		try {
			if (config != null) {
				return applyConfigOnly(config);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DovilaApi.setTimeOut(3000);
		}
		configuredState = -1;

		return RESULT_NO_CONFIG;
	}
	
	/**
	 * Tries level 14700 first and falls back to 3675 only when the 14700 entry allows it. It
	 * always reparses the 14700 asset, refreshing that cache, and catches no exceptions from
	 * parsing or doConfig. Without a 14700 entry isSupport3675Only stays false, so 3675 is never
	 * tried.
	 */
	public static int autoDetect(Context context) {
		String strModel = Build.MODEL;
		boolean isSupport3675Only = false;
		MobileConfig config14700 = loadConfig(LEVEL_14700, context);
		if (config14700 != null) {
			// Any case of s enables the fallback, so S counts too; a null value throws
			// NullPointerException here.
			if ("s".equals(config14700.get_support_3675_only()
					.toLowerCase())) {
				isSupport3675Only = FLAG_ON;
			} else {
				isSupport3675Only = FLAG_OFF;
			}
			String str = "n";
			// n marks an unset sample rate, which defaults to 44100 here; text 48000 gives
			// initSDK(3, 48000).
			if (!str.equals(config14700.getSampleRate()))
				DovilaApi.initSDK(LEVEL_14700, Integer.valueOf(
						config14700.getSampleRate()).intValue());
			else {
				DovilaApi.initSDK(LEVEL_14700, 44100);
			}
			// The 14700 entry is applied only when changing the baud rate to that level succeeds;
			// otherwise the 3675 path is considered.
			boolean bl = DovilaApi.changeBaudrate(LEVEL_14700);
			if (bl) {
				selectedLevel = LEVEL_14700;
				return doConfig(config14700);
			}
		}
		// fall back to 3675 only when the 14700 entry allows it
		MobileConfig config3675 = loadConfig(LEVEL_3675, context);
		if ((isSupport3675Only == FLAG_ON) && (config3675 != null)) {
			String str = "n";
			// Unlike the 14700 path there is no 44100 default here: an n sample rate skips level
			// 3675 entirely.
			if (!str.equals(config3675.getSampleRate())) {
				DovilaApi.initSDK(LEVEL_3675, Integer.valueOf(config3675.getSampleRate()).intValue());
				boolean bl = DovilaApi.changeBaudrate(LEVEL_3675);
				if (bl) {
					selectedLevel = LEVEL_3675;
					return doConfig(config3675);
				}
			}
		}
		// Reached when neither level was applied; the SDK is left initialised for 14700 at 44100.
		DovilaApi.initSDK(LEVEL_14700, 44100);
		
		configuredState = -1;

		return RESULT_NO_CONFIG;
	}
	
	/**
	 * Applies settings in a fixed order, skipping any whose text is exactly n. It returns
	 * RESULT_FAILED at the first helper reporting false, leaving earlier settings in effect and
	 * configuredState unchanged. Text that is neither n nor an integer throws
	 * NumberFormatException to the caller.
	 */
	protected static int doConfig(MobileConfig config) {
		String str = "n";
		if (!config.getMinAmplitude().equals(str))
			if (!applyMinAmplitude(Integer.valueOf(
					config.getMinAmplitude()).intValue()))
				return RESULT_FAILED;
		if (!config.getPCMBuffer().equals(str))
			if (!applyPcmBuffer(Integer.valueOf(
					config.getPCMBuffer()).intValue()))
				return RESULT_FAILED;
		if (!config.getSampleRate().equals(str))
			if (!applySampleRate(Integer.valueOf(
					config.getSampleRate()).intValue()))
				return RESULT_FAILED;
		// ResponseDelayFir and, later, ResponseDelay both go through applyResponseDelay, so both
		// send the same 0xF0 0xC6 frame type.
		if (!config.getResponseDelayFir().equals(str))
			if (!applyResponseDelay(Integer.valueOf(
					config.getResponseDelayFir()).intValue()))
				return RESULT_FAILED;
		if (!config.getTimeout().equals(str))
			if (!applyTimeout(Integer.valueOf(config.getTimeout())
					.intValue()))
				return RESULT_FAILED;
		if (!config.getPlayDelay().equals(str))
			if (!applyPlayDelay(Integer.valueOf(
					config.getPlayDelay()).intValue()))
				return RESULT_FAILED;
		if (!config.getInitTrackArgs().equals(str))
			if (!applyInitTrackBuffer(Integer.valueOf(
					config.getInitTrackArgs()).intValue()))
				return RESULT_FAILED;
		if (!config.getMaxAmplitude().equals(str))
			if (!applyMaxAmplitude(Integer.valueOf(
					config.getMaxAmplitude()).intValue()))
				return RESULT_FAILED;
		// getPreLength raises values below 10 to 10, so text 4 is applied as 10.
		if (!config.getPreLength().equals(str))
			if (!applyPreLength(Integer.valueOf(
					config.getPreLength()).intValue()))
				return RESULT_FAILED;
		if (!config.getEndLength().equals(str))
			if (!applyEndLength(Integer.valueOf(config.getEndLength()).intValue()))
				return RESULT_FAILED;
		int i = 0;

		byte[] mybuff = new byte[0];
		wrapCommand(mybuff);
		byte[] myresbuff = new byte[300];
		// response settings are sent twice
		while (true) {
			if (i >= 2)
				break;
			// Results of these sends are ignored, so neither can make doConfig fail; both run on
			// each of the two passes.
			if (!config.getResponseDelay().equals(str)) {
				boolean flag = applyResponseDelay(Integer
						.valueOf(config.getResponseDelay())
						.intValue());
			}
			if (!config.getResponsePreLength().equals(str)) {
				applyResponsePreLength(Integer.valueOf(
						config.getResponsePreLength())
						.intValue());
			}
			i++;
		}
		// Reached only after every non-n setting before the loop succeeded.
		configuredState = RESULT_OK;
		return 1;
	}
	
	/**
	 * Same early-exit rules as doConfig over nine of its ten settings, leaving out
	 * ResponseDelayFir; no response frames are sent before it sets configuredState and returns
	 * RESULT_OK.
	 */
	protected static int applyConfigOnly(MobileConfig config) {
		String str = "n";
		if (!config.getMinAmplitude().equals(str))
			if (!applyMinAmplitude(Integer.valueOf(
					config.getMinAmplitude()).intValue()))
				return RESULT_FAILED;
		if (!config.getPCMBuffer().equals(str))
			if (!applyPcmBuffer(Integer.valueOf(
					config.getPCMBuffer()).intValue()))
				return RESULT_FAILED;
		if (!config.getSampleRate().equals(str))
			if (!applySampleRate(Integer.valueOf(
					config.getSampleRate()).intValue()))
				return RESULT_FAILED;
		if (!config.getTimeout().equals(str))
			if (!applyTimeout(Integer.valueOf(config.getTimeout())
					.intValue()))
				return RESULT_FAILED;
		if (!config.getPlayDelay().equals(str))
			if (!applyPlayDelay(Integer.valueOf(
					config.getPlayDelay()).intValue()))
				return RESULT_FAILED;
		if (!config.getInitTrackArgs().equals(str))
			if (!applyInitTrackBuffer(Integer.valueOf(
					config.getInitTrackArgs()).intValue()))
				return RESULT_FAILED;
		if (!config.getMaxAmplitude().equals(str))
			if (!applyMaxAmplitude(Integer.valueOf(
					config.getMaxAmplitude()).intValue()))
				return RESULT_FAILED;
		if (!config.getPreLength().equals(str))
			if (!applyPreLength(Integer.valueOf(
					config.getPreLength()).intValue()))
				return RESULT_FAILED;
		if (!config.getEndLength().equals(str))
			if (!applyEndLength(Integer.valueOf(
					config.getEndLength()).intValue()))
				return RESULT_FAILED;
		configuredState = RESULT_OK;
		return 1;
	}
	
	/**
	 * Returns null while configuredState is -1. Otherwise it reads the selected level's cached
	 * config, or the asset when none is cached. The eight values follow the order of the first
	 * eight settings in doConfig.
	 */
	public static String[] getConfigValues(Context context) {
		String[] arrayOfString = null;
		if (configuredState != -1) {
			MobileConfig config;
			if (DovilaConfig.selectedLevel == LEVEL_3675) {
				// With no cache and no entry for this model in the asset, loadConfig returns null
				// and the field reads below throw NullPointerException.
				config = cached3675Config == null ? loadConfig(LEVEL_3675, context) : cached3675Config;
				arrayOfString = new String[] {
						config.getMinAmplitude(),
						config.getPCMBuffer(),
						config.getSampleRate(),
						config.getResponseDelayFir(),
						config.getTimeout(),
						config.getPlayDelay(),
						config.getInitTrackArgs(),
						config.getMaxAmplitude() };
			}
			else {
				// Any selectedLevel other than LEVEL_3675 reads the 14700 entry.
				config = cached14700Config == null ? loadConfig(LEVEL_14700, context) : cached14700Config;
				arrayOfString = new String[] {
						config.getMinAmplitude(),
						config.getPCMBuffer(),
						config.getSampleRate(),
						config.getResponseDelayFir(),
						config.getTimeout(),
						config.getPlayDelay(),
						config.getInitTrackArgs(),
						config.getMaxAmplitude() };
			}
		}

		return arrayOfString;
	}
	
	/**
	 * Reads only the 3675 asset, whatever level is selected, and returns the last version
	 * element's attribute; with none, the handler gives null and the concatenation yields the
	 * string null.
	 */
	public static String getVersionFromAssets(Context context) {
		try {
			AssetManager manager = context.getAssets();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			MobileConfigHandler handler = new MobileConfigHandler();
			xmlReader.setContentHandler(handler);
			InputStream inputStream = manager
					.open("VI/mobileConfig3675.xml");
			xmlReader.parse(new InputSource(inputStream));
			return handler.getVersion() + "";
		} catch (Throwable t) {
			throw DovilaConfig.<RuntimeException>sneakyThrow(t);
		}
	}
	
	/**
	 * Replaces a known level's cache with the entry in xml matching Build.MODEL, or with null when
	 * none matches, and applies it at once when its immediate text is exactly true. A parse
	 * failure escapes before selectedLevel or the caches change.
	 */
	public static void loadConfigFromString(String xml,
			int level, Context context) {
		try {
			SAXParserFactory factory = SAXParserFactory
					.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			// caller-supplied XML must not resolve external entities
			xmlReader.setFeature(
					"http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature(
					"http://xml.org/sax/features/external-parameter-entities", false);
			MobileConfigHandler handler = new MobileConfigHandler();
			xmlReader.setContentHandler(handler);
			StringReader strReader = new StringReader(xml);
			xmlReader.parse(new InputSource(strReader));
			// Set before the level check, so an unknown level still becomes selectedLevel while no
			// cache changes.
			selectedLevel = level;
			if (level == LEVEL_3675) {
				cached3675Config = handler
						.getCurrentConfig();
				if ((cached3675Config != null)
						&& ("true".equals(cached3675Config.getImmediate()))) {
					// autoConfig finds the cache just set and applies it without reading the
					// asset; its result is discarded.
					autoConfig(level, context);
				}
			} else if (level == LEVEL_14700) {
				cached14700Config = handler
						.getCurrentConfig();
				if ((cached14700Config != null)
						&& ("true".equals(cached14700Config.getImmediate()))) {
					autoConfig(level, context);
				}
			}
		} catch (Throwable t) {
			throw DovilaConfig.<RuntimeException>sneakyThrow(t);
		}
	}
	
	public static String getVersion() {
		return "V1.00.00.B1172";
	}
	
	/**
	 * From now on the apply helpers resolve methods with getDeclaredMethod on c, so each must be
	 * declared on c itself and be static, because invoke receives the Class object as its
	 * receiver; a missing method makes that helper report false. autoConfig's timeout calls and
	 * autoDetect's initSDK and changeBaudrate still go to DovilaApi.
	 */
	public static void enableReflection(Class c) {
		reflectionEnabled = FLAG_ON;
		reflectTarget = c;
	}
	
	public static void disableReflection() {
		reflectionEnabled = FLAG_OFF;
		reflectTarget = null;
	}
	
	// fills a 7-byte 0xF0 0xC6 frame carrying a 16-bit value
	private static void buildFrame(byte[] frame, int sub,
			int value) {
		frame[0] = -16;
		frame[1] = -58;
		frame[2] = 0;
		// Byte 3 carries the caller's sub code and byte 4 the payload length, 2.
		frame[3] = (byte) sub;
		frame[4] = 2;
		// Bytes 5 and 6 hold the value high byte first: 100 gives 0x00 0x64, 300 gives 0x01 0x2C.
		// Only the low 16 bits survive, and a negative value takes this branch, giving 0x00 and
		// its low byte.
		if (value < 255) {
			frame[5] = 0;
			frame[6] = (byte) value;
		} else {
			int i = value & 0xFF;
			int j = value >> 8;
			j &= 255;
			frame[5] = (byte) j;
			frame[6] = (byte) i;
		}
	}
	
	/**
	 * Returns true unless the call throws; with reflection on, lookup and invocation failures are
	 * caught here too and reported as false. The other setter helpers below follow the same
	 * pattern.
	 */
	private static boolean applyMinAmplitude(int value) {
		try {
			if (!reflectionEnabled) {
				DovilaApi.setMinAvailableAmplitude(value);
			}
			else if  (reflectionEnabled)
				reflectTarget.getDeclaredMethod("setMinAvailableAmplitude",
						new Class[] { Integer.TYPE }).invoke(reflectTarget,
						new Object[] { Integer.valueOf(value) });
			return FLAG_ON;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return FLAG_OFF;
	}
	
	/**
	 * After storing the buffer argument it calls uninitAudio and then initAudio, on DovilaApi or
	 * on the reflected class; an exception at any of the three steps returns false.
	 */
	private static boolean applyPcmBuffer(int value) {
		try {
			if (!reflectionEnabled) {
				DovilaApi.setInitBufferArgs(value);
				DovilaApi.uninitAudio();
				DovilaApi.initAudio();
			}
			else if (reflectionEnabled) {
				reflectTarget.getDeclaredMethod("setInitBufferArgs",
						new Class[] { Integer.TYPE }).invoke(reflectTarget,
						new Object[] { Integer.valueOf(value) });
				reflectTarget.getDeclaredMethod("uninitAudio",
						new Class[0]).invoke(reflectTarget,
						new Object[0]);
				reflectTarget.getDeclaredMethod("initAudio",
						new Class[0]).invoke(reflectTarget,
						new Object[0]);
			}
			return FLAG_ON;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return FLAG_OFF;
	}
	
	private static boolean applySampleRate(int value) {
		try {
			if (!reflectionEnabled) {
				DovilaApi.changeSampleRate(value);
			} else if (reflectionEnabled) {
				reflectTarget.getDeclaredMethod("changeSampleRate",
						new Class[] { Integer.TYPE }).invoke(reflectTarget,
						new Object[] { Integer.valueOf(value) });
			}
			return FLAG_ON;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return FLAG_OFF;
	}
	
	/**
	 * Sends a 0xF0 0xC6 frame with sub code 0 through transCommand with a 7-byte reply buffer; a
	 * positive result means success, while zero, a negative result or an exception gives false.
	 */
	private static boolean applyResponseDelay(int value) {
		System.out.println("call setResponseDelay(" + value + ")");
		try {
			byte[] arrayOfByte1 = new byte[7];
			byte[] arrayOfByte2 = new byte[7];
			buildFrame(arrayOfByte1, 0, value);
			int result = 0;
			if (!reflectionEnabled) {
				result = DovilaApi.transCommand(arrayOfByte1,
						arrayOfByte1.length, arrayOfByte2);
			} else if (reflectionEnabled) {
				// The reflected transCommand must return an int, which invoke boxes as an Integer
				// that is unboxed here.
				result = ((Integer) reflectTarget.getDeclaredMethod(
						"transCommand", new Class[] { byte[].class, Integer.TYPE,
								byte[].class }).invoke(reflectTarget,
						new Object[] { arrayOfByte1,
								Integer.valueOf(arrayOfByte1.length),
								arrayOfByte2 })).intValue();
			}
			if (result > 0)
				return FLAG_ON;
			else
				return FLAG_OFF;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return FLAG_OFF;
	}
	
	private static boolean applyTimeout(int value) {
		try {
			if (!reflectionEnabled) {
				DovilaApi.setTimeOut(value);
			}
			else if (reflectionEnabled)
				reflectTarget.getDeclaredMethod("setTimeOut",
						new Class[] { Integer.TYPE }).invoke(reflectTarget,
						new Object[] { Integer.valueOf(value) });
			return FLAG_ON;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return FLAG_OFF;
	}
	
	private static boolean applyPlayDelay(int value) {
		try {
			if (!reflectionEnabled) {
				DovilaApi.setPlayDelay(value);
			} else if (reflectionEnabled) {
				reflectTarget.getDeclaredMethod("setPlayDelay",
						new Class[] { Integer.TYPE }).invoke(reflectTarget,
						new Object[] { Integer.valueOf(value) });
			}
			return FLAG_ON;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return FLAG_OFF;
	}
	
	/**
	 * Like applyPcmBuffer, re-initialises audio after storing the track buffer argument.
	 */
	private static boolean applyInitTrackBuffer(int value) {
		try {
			if (!reflectionEnabled) {
				DovilaApi.setInitTrackBufferArgs(value);
				DovilaApi.uninitAudio();
				DovilaApi.initAudio();
			} else if (reflectionEnabled) {
				reflectTarget.getDeclaredMethod("setInitTrackBufferArgs",
						new Class[] { Integer.TYPE }).invoke(reflectTarget,
						new Object[] { Integer.valueOf(value) });
				reflectTarget.getDeclaredMethod("uninitAudio",
						new Class[0]).invoke(reflectTarget,
						new Object[0]);
				reflectTarget.getDeclaredMethod("initAudio",
						new Class[0]).invoke(reflectTarget,
						new Object[0]);
			}
			return FLAG_ON;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return FLAG_OFF;
	}
	
	private static boolean applyMaxAmplitude(int value) {
		try {
			if (!reflectionEnabled) {
				DovilaApi.setMaxAmplitude(value);
			} else if (reflectionEnabled) {
				reflectTarget.getDeclaredMethod("setMaxAmplitude",
						new Class[] { Integer.TYPE }).invoke(reflectTarget,
						new Object[] { Integer.valueOf(value) });
			}
			return FLAG_ON;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return FLAG_OFF;
	}
	
	private static boolean applyPreLength(int value) {
		try {
			if (!reflectionEnabled) {
				DovilaApi.setPreLength(value);
			} else if (reflectionEnabled) {
				reflectTarget.getDeclaredMethod("setPreLength",
						new Class[] { Integer.TYPE }).invoke(reflectTarget,
						new Object[] { Integer.valueOf(value) });
			}
			return FLAG_ON;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return FLAG_OFF;
	}
	
	private static boolean applyEndLength(int value) {
		try {
			if (!reflectionEnabled) {
				DovilaApi.setEndLength(value);
			} else if (reflectionEnabled) {
				reflectTarget.getDeclaredMethod("setEndLength",
						new Class[] { Integer.TYPE }).invoke(reflectTarget,
						new Object[] { Integer.valueOf(value) });
			}
			return FLAG_ON;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return FLAG_OFF;
	}
	
	/**
	 * Sends the 0xF0 0xC7 frame from buildPreLengthCommand with a 260-byte reply buffer; an
	 * exception leaves result at 0, so the method returns false.
	 */
	private static boolean applyResponsePreLength(int value) {
		System.out.println("call setResponsePreLength(" + value + ")");
		byte[] arrayOfByte1 = new byte[7];
		byte[] arrayOfByte2 = new byte[260];
		int result = 0;

		byte[] arrayOfByte = buildPreLengthCommand(value);
		try {
			if (!reflectionEnabled) {
				result = DovilaApi.transCommand(arrayOfByte,
						arrayOfByte.length, arrayOfByte2);
			} else if (reflectionEnabled) {
				result = ((Integer) reflectTarget.getDeclaredMethod(
						"transCommand", new Class[] { byte[].class, Integer.TYPE,
								byte[].class }).invoke(reflectTarget,
						new Object[] { arrayOfByte, Integer.valueOf(arrayOfByte.length), arrayOfByte2 })).intValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (result > 0)
			return FLAG_ON;
		else
			return FLAG_OFF;
	}
	
	// 0xF0 0xC7 frame carrying a 16-bit value
	public static byte[] buildPreLengthCommand(int responsePreLength) {
		byte[] arrayOfByte = new byte[7];
		arrayOfByte[0] = -16;
		arrayOfByte[1] = -57;
		arrayOfByte[2] = 0;
		arrayOfByte[3] = 0;
		arrayOfByte[4] = 2;
		// Same byte layout as buildFrame with sub code 0; only byte 1 differs.
		if (responsePreLength < 255) {
			arrayOfByte[5] = 0;
			arrayOfByte[6] = (byte) responsePreLength;
		} else {
			int i = responsePreLength & 0xFF;
			int j = responsePreLength >> 8;
			j &= 255;
			arrayOfByte[5] = (byte) j;
			arrayOfByte[6] = (byte) i;
		}
		return arrayOfByte;
	}
	
	// 0xF0 0xC6 frame carrying a 16-bit value
	public static byte[] buildDelayCommand(int responseDelay) {
		// Produces the same bytes as buildFrame with sub code 0; 300 gives F0 C6 00 00 02 01 2C.
		byte[] arrayOfByte = new byte[7];
		arrayOfByte[0] = -16;
		arrayOfByte[1] = -58;
		arrayOfByte[2] = 0;
		arrayOfByte[3] = 0;
		arrayOfByte[4] = 2;
		if (responseDelay < 255) {
			arrayOfByte[5] = 0;
			arrayOfByte[6] = (byte) responseDelay;
		} else {
			int i = responseDelay & 0xFF;
			int j = responseDelay >> 8;
			j &= 255;
			arrayOfByte[5] = (byte) j;
			arrayOfByte[6] = (byte) i;
		}
		return arrayOfByte;
	}
	
	// prefixes the payload with a 0xF0 0xC3 header and its length
	public static byte[] wrapCommand(byte[] payload) {
		// Output is five header bytes plus a copy of the payload: a 3-byte payload gives 8 bytes
		// with byte 4 equal to 3, and an empty payload gives the header alone. Byte 4 keeps only
		// the low 8 bits of the length, so 200 is stored as 0xC8 and 300 as 0x2C.
		byte[] arrayOfByte = new byte[5 + payload.length];
		arrayOfByte[0] = -16;
		arrayOfByte[1] = -61;
		arrayOfByte[2] = 0;
		arrayOfByte[3] = 0;
		arrayOfByte[4] = ((byte) payload.length);
		for (int i = 0;; i++) {
			if (i >= payload.length)
				return arrayOfByte;
			arrayOfByte[(i + 5)] = payload[i];
		}
	}
	
	/**
	 * Prints 0 to standard output and touches none of the configuration state.
	 */
	public static void main(String[] args) {
		Object zero = Integer.valueOf(0);
		System.out.print(zero);
	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Callers fix T as RuntimeException, so the compiler lets checked exceptions through
		// unchecked; the cast is erased at run time, the original throwable propagates unchanged,
		// and the return type only lets callers write throw.
		throw (T) thrown;
	}
}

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

/**
 * Loads per-model audio settings from XML assets and pushes them to DovilaApi, either directly or
 * through a class given to enableReflection. Level 0 selects the 3675 asset and level 3 the 14700
 * asset; other levels are rejected or yield null.
 */
public class DovilaConfig extends Activity {
	public static final int RESULT_OK = 1;
	private static final int RESULT_FAILED = -1;
	private static final int RESULT_INVALID_LEVEL = -2;
	private static final int RESULT_NO_CONFIG = 2;
	private static final boolean FLAG_ON = true;
	private static final boolean FLAG_OFF = false;
	private static boolean reflectionEnabled = false;
	private static final int LEVEL_3675 = 0;
	private static final int LEVEL_14700 = 3;
	private static Class reflectTarget = null;
	private static int configuredState = -1;
	private static int selectedLevel = 0;
	private static MobileConfig cached3675Config;
	private static MobileConfig cached14700Config;
	private static final String CONFIG_3675_PATH = "VI/mobileConfig3675.xml";
	private static final String CONFIG_14700_PATH = "VI/mobileConfig14700.xml";

	/**
	 * Parses the level's asset and returns the entry matching this device, or null when none
	 * matches. The result also replaces that level's cached config, even when it is null. Any
	 * other level returns null and leaves both caches alone. Parser and I/O exceptions escape
	 * unchecked through sneakyThrow.
	 */
	public static MobileConfig loadConfig(int paramInt,
			Context paramContext) {
		try {
			AssetManager localAssetManager = paramContext.getAssets();
			if (paramInt == LEVEL_3675) {
				SAXParserFactory localSAXParserFactory = SAXParserFactory
						.newInstance();
				SAXParser localSAXParser = localSAXParserFactory
						.newSAXParser();
				XMLReader localXMLReader = localSAXParser.getXMLReader();
				MobileConfigHandler localMobileConfigHandler = new MobileConfigHandler();
				localXMLReader.setContentHandler(localMobileConfigHandler);
				InputStream localInputStream = localAssetManager
						.open("VI/mobileConfig3675.xml");
				localXMLReader.parse(new InputSource(localInputStream));
				cached3675Config = localMobileConfigHandler
						.getCurrentConfig();
				return cached3675Config;
			}
			if (paramInt == LEVEL_14700) {
				SAXParserFactory localSAXParserFactory = SAXParserFactory.newInstance();
				SAXParser localSAXParser = localSAXParserFactory.newSAXParser();
				XMLReader localXMLReader = localSAXParser.getXMLReader();
				MobileConfigHandler localMobileConfigHandler = new MobileConfigHandler();
				localXMLReader.setContentHandler(localMobileConfigHandler);
				InputStream localInputStream = localAssetManager.open("VI/mobileConfig14700.xml");
				localXMLReader.parse(new InputSource(localInputStream));
				cached14700Config = localMobileConfigHandler.getCurrentConfig();
				return cached14700Config;
			}
			Log.d("DovilaConfig", "getConfigInfo finish...");
			return null;
		} catch (Throwable localThrowable) {
			throw DovilaConfig.<RuntimeException>sneakyThrow(localThrowable);
		}
	}

	/**
	 * Returns only entries whose model equals Build.MODEL, because the handler ignores all others;
	 * an empty list means this device is not listed.
	 */
	public static List getAllConfigInfo(int paramInt, Context paramContext) {
		try {
			AssetManager localAssetManager = paramContext.getAssets();
			if (paramInt == LEVEL_3675) {
				SAXParserFactory localSAXParserFactory = SAXParserFactory.newInstance();
				SAXParser localSAXParser = localSAXParserFactory.newSAXParser();
				XMLReader localXMLReader = localSAXParser.getXMLReader();
				MobileConfigHandler localMobileConfigHandler = new MobileConfigHandler();
				localXMLReader.setContentHandler(localMobileConfigHandler);
				InputStream localInputStream = localAssetManager.open("VI/mobileConfig3675.xml");
				localXMLReader.parse(new InputSource(localInputStream));
				return localMobileConfigHandler.getConfigs();
			}
			if (paramInt == LEVEL_14700) {
				SAXParserFactory localSAXParserFactory = SAXParserFactory.newInstance();
				SAXParser localSAXParser = localSAXParserFactory.newSAXParser();
				XMLReader localXMLReader = localSAXParser.getXMLReader();
				MobileConfigHandler localMobileConfigHandler = new MobileConfigHandler();
				localXMLReader.setContentHandler(localMobileConfigHandler);
				InputStream localInputStream = localAssetManager.open("VI/mobileConfig14700.xml");
				localXMLReader.parse(new InputSource(localInputStream));
				return localMobileConfigHandler.getConfigs();
			}
			Log.d("DovilaConfig", "getConfigInfo finish...");
			return null;
		} catch (Throwable localThrowable) {
			throw DovilaConfig.<RuntimeException>sneakyThrow(localThrowable);
		}
	}
	
	/**
	 * Uses the cached config for the level when present, otherwise loads it from assets. Returns
	 * doConfig's result, RESULT_INVALID_LEVEL for an unknown level, or RESULT_NO_CONFIG when no
	 * entry matches or applying it threw.
	 */
	public static int autoConfig(int paramInt, Context paramContext) {
		Object localObject2 = null;
		MobileConfig localMobileConfig;
		if (paramInt == LEVEL_3675) {
			Log.d("DovilaConfig", "autoConfig 3675!");
			if (cached3675Config == null)
				localMobileConfig = loadConfig(paramInt, paramContext);
			else
				localMobileConfig = cached3675Config;
		} else if (paramInt == LEVEL_14700) {
			Log.d("DovilaConfig", "autoConfig 14700!");
			if (cached14700Config == null)
				localMobileConfig = loadConfig(paramInt,
						paramContext);
			else {
				localMobileConfig = cached14700Config;
			}
		} else {
			configuredState = -1;
			return RESULT_INVALID_LEVEL;
		}
		
		selectedLevel = paramInt;

		// The timeout is lowered while settings are sent and reset to 3000 in the finally block on
		// success, failure or exception, so a Timeout value applied during configuration does not
		// outlast this call.
		DovilaApi.setTimeOut(1000);
		try {
			if (localMobileConfig != null) {
				return doConfig(localMobileConfig);
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		} finally {
			DovilaApi.setTimeOut(3000);
		}
		configuredState = -1;

		return RESULT_NO_CONFIG;
	}
	
	/**
	 * Same flow as autoConfig, but settings go through applyConfigOnly.
	 */
	public static int autoConfigLegacy(int paramInt, Context paramContext) {
		Object localObject2 = null;
		MobileConfig localMobileConfig;
		if (paramInt == LEVEL_3675) {
			Log.d("DovilaConfig", "autoConfig 3675!");
			if (cached3675Config == null)
				localMobileConfig = loadConfig(paramInt, paramContext);
			else
				localMobileConfig = cached3675Config;
		} else if (paramInt == LEVEL_14700) {
			Log.d("DovilaConfig", "autoConfig 14700!");
			if (cached14700Config == null)
				localMobileConfig = loadConfig(paramInt,
						paramContext);
			else {
				localMobileConfig = cached14700Config;
			}
		} else {
			configuredState = -1;
			return RESULT_INVALID_LEVEL;
		}
		
		selectedLevel = paramInt;

		DovilaApi.setTimeOut(1000);
		try {
			if (localMobileConfig != null) {
				return applyConfigOnly(localMobileConfig);
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		} finally {
			DovilaApi.setTimeOut(3000);
		}
		configuredState = -1;

		return RESULT_NO_CONFIG;
	}
	
	/**
	 * Tries 14700 first: the SDK is initialised at the entry's sample rate, or at 44100 when it is
	 * "n", and then the baud rate is switched. 3675 is considered only if that fails.
	 */
	public static int autoDetect(Context paramContext) {
		String strModel = Build.MODEL;
		boolean localFlag = false;
		MobileConfig localMobileConfig1 = loadConfig(LEVEL_14700, paramContext);
		if (localMobileConfig1 != null) {
			// The matched 14700 entry must carry _support_3675_only; a value of "s" in any case
			// enables the 3675 fallback.
			if ("s".equals(localMobileConfig1.get_support_3675_only()
					.toLowerCase())) {
				localFlag = FLAG_ON;
			} else {
				localFlag = FLAG_OFF;
			}
			String str = "n";
			if (!str.equals(localMobileConfig1.getSampleRate()))
				DovilaApi.initSDK(LEVEL_14700, Integer.valueOf(
						localMobileConfig1.getSampleRate()).intValue());
			else {
				DovilaApi.initSDK(LEVEL_14700, 44100);
			}
			boolean bl = DovilaApi.changeBaudrate(LEVEL_14700);
			if (bl) {
				selectedLevel = LEVEL_14700;
				return doConfig(localMobileConfig1);
			}
		}
		// fall back to 3675 only when the 14700 entry allows it
		MobileConfig localMobileConfig2 = loadConfig(LEVEL_3675, paramContext);
		if ((localFlag == FLAG_ON) && (localMobileConfig2 != null)) {
			String str = "n";
			// The 3675 fallback needs a numeric sample rate; "n" skips it, with no 44100 default
			// on this path.
			if (!str.equals(localMobileConfig2.getSampleRate())) {
				DovilaApi.initSDK(LEVEL_3675, Integer.valueOf(localMobileConfig2.getSampleRate()).intValue());
				boolean bl = DovilaApi.changeBaudrate(LEVEL_3675);
				if (bl) {
					selectedLevel = LEVEL_3675;
					return doConfig(localMobileConfig2);
				}
			}
		}
		// When neither level could be configured, the SDK is left initialised at 14700 and 44100
		// Hz.
		DovilaApi.initSDK(LEVEL_14700, 44100);
		
		configuredState = -1;

		return RESULT_NO_CONFIG;
	}
	
	/**
	 * Any field equal to "n" is skipped; any other value must parse as an int, or
	 * NumberFormatException reaches the caller. Every getter used here must return non-null, so
	 * each field element is required in the entry. Stops at the first setter that fails and
	 * returns RESULT_FAILED, leaving later settings unapplied.
	 */
	protected static int doConfig(MobileConfig paramMobileConfig) {
		String str = "n";
		if (!paramMobileConfig.getMinAmplitude().equals(str))
			if (!applyMinAmplitude(Integer.valueOf(
					paramMobileConfig.getMinAmplitude()).intValue()))
				return RESULT_FAILED;
		if (!paramMobileConfig.getPCMBuffer().equals(str))
			if (!applyPcmBuffer(Integer.valueOf(
					paramMobileConfig.getPCMBuffer()).intValue()))
				return RESULT_FAILED;
		if (!paramMobileConfig.getSampleRate().equals(str))
			if (!applySampleRate(Integer.valueOf(
					paramMobileConfig.getSampleRate()).intValue()))
				return RESULT_FAILED;
		if (!paramMobileConfig.getResponseDelayFir().equals(str))
			if (!applyResponseDelay(Integer.valueOf(
					paramMobileConfig.getResponseDelayFir()).intValue()))
				return RESULT_FAILED;
		if (!paramMobileConfig.getTimeout().equals(str))
			if (!applyTimeout(Integer.valueOf(paramMobileConfig.getTimeout())
					.intValue()))
				return RESULT_FAILED;
		if (!paramMobileConfig.getPlayDelay().equals(str))
			if (!applyPlayDelay(Integer.valueOf(
					paramMobileConfig.getPlayDelay()).intValue()))
				return RESULT_FAILED;
		if (!paramMobileConfig.getInitTrackArgs().equals(str))
			if (!applyInitTrackBuffer(Integer.valueOf(
					paramMobileConfig.getInitTrackArgs()).intValue()))
				return RESULT_FAILED;
		if (!paramMobileConfig.getMaxAmplitude().equals(str))
			if (!applyMaxAmplitude(Integer.valueOf(
					paramMobileConfig.getMaxAmplitude()).intValue()))
				return RESULT_FAILED;
		if (!paramMobileConfig.getPreLength().equals(str))
			if (!applyPreLength(Integer.valueOf(
					paramMobileConfig.getPreLength()).intValue()))
				return RESULT_FAILED;
		if (!paramMobileConfig.getEndLength().equals(str))
			if (!applyEndLength(Integer.valueOf(paramMobileConfig.getEndLength()).intValue()))
				return RESULT_FAILED;
		int i = 0;

		byte[] mybuff = new byte[0];
		wrapCommand(mybuff);
		byte[] myresbuff = new byte[300];
		// response settings are sent twice
		while (true) {
			if (i >= 2)
				break;
			if (!paramMobileConfig.getResponseDelay().equals(str)) {
				boolean flag = applyResponseDelay(Integer
						.valueOf(paramMobileConfig.getResponseDelay())
						.intValue());
			}
			if (!paramMobileConfig.getResponsePreLength().equals(str)) {
				applyResponsePreLength(Integer.valueOf(
						paramMobileConfig.getResponsePreLength())
						.intValue());
			}
			i++;
		}
		return 1;
	}
	
	/**
	 * Same checks and stopping rule as doConfig, but without ResponseDelayFir and the response
	 * frames.
	 */
	protected static int applyConfigOnly(MobileConfig paramMobileConfig) {
		String str = "n";
		if (!paramMobileConfig.getMinAmplitude().equals(str))
			if (!applyMinAmplitude(Integer.valueOf(
					paramMobileConfig.getMinAmplitude()).intValue()))
				return RESULT_FAILED;
		if (!paramMobileConfig.getPCMBuffer().equals(str))
			if (!applyPcmBuffer(Integer.valueOf(
					paramMobileConfig.getPCMBuffer()).intValue()))
				return RESULT_FAILED;
		if (!paramMobileConfig.getSampleRate().equals(str))
			if (!applySampleRate(Integer.valueOf(
					paramMobileConfig.getSampleRate()).intValue()))
				return RESULT_FAILED;
		if (!paramMobileConfig.getTimeout().equals(str))
			if (!applyTimeout(Integer.valueOf(paramMobileConfig.getTimeout())
					.intValue()))
				return RESULT_FAILED;
		if (!paramMobileConfig.getPlayDelay().equals(str))
			if (!applyPlayDelay(Integer.valueOf(
					paramMobileConfig.getPlayDelay()).intValue()))
				return RESULT_FAILED;
		if (!paramMobileConfig.getInitTrackArgs().equals(str))
			if (!applyInitTrackBuffer(Integer.valueOf(
					paramMobileConfig.getInitTrackArgs()).intValue()))
				return RESULT_FAILED;
		if (!paramMobileConfig.getMaxAmplitude().equals(str))
			if (!applyMaxAmplitude(Integer.valueOf(
					paramMobileConfig.getMaxAmplitude()).intValue()))
				return RESULT_FAILED;
		if (!paramMobileConfig.getPreLength().equals(str))
			if (!applyPreLength(Integer.valueOf(
					paramMobileConfig.getPreLength()).intValue()))
				return RESULT_FAILED;
		if (!paramMobileConfig.getEndLength().equals(str))
			if (!applyEndLength(Integer.valueOf(
					paramMobileConfig.getEndLength()).intValue()))
				return RESULT_FAILED;
		return 1;
	}
	
	/**
	 * Returns null while configuredState is -1. Otherwise it re-reads the asset for the selected
	 * level instead of using the cache. The eight values follow the order of the first eight
	 * settings in doConfig.
	 */
	public static String[] getConfigValues(Context paramContext) {
		String[] arrayOfString = null;
		if (configuredState != -1) {
			MobileConfig localMobileConfig;
			if (DovilaConfig.selectedLevel == LEVEL_3675) {
				localMobileConfig = loadConfig(LEVEL_3675, paramContext);
				arrayOfString = new String[] {
						localMobileConfig.getMinAmplitude(),
						localMobileConfig.getPCMBuffer(),
						localMobileConfig.getSampleRate(),
						localMobileConfig.getResponseDelayFir(),
						localMobileConfig.getTimeout(),
						localMobileConfig.getPlayDelay(),
						localMobileConfig.getInitTrackArgs(),
						localMobileConfig.getMaxAmplitude() };
			}
			else {
				localMobileConfig = loadConfig(LEVEL_14700, paramContext);
				arrayOfString = new String[] {
						localMobileConfig.getMinAmplitude(),
						localMobileConfig.getPCMBuffer(),
						localMobileConfig.getSampleRate(),
						localMobileConfig.getResponseDelayFir(),
						localMobileConfig.getTimeout(),
						localMobileConfig.getPlayDelay(),
						localMobileConfig.getInitTrackArgs(),
						localMobileConfig.getMaxAmplitude() };
			}
		}

		return arrayOfString;
	}
	
	/**
	 * The version always comes from the 3675 asset; a missing version element comes back as the
	 * string "null" through concatenation.
	 */
	public static String getVersionFromAssets(Context paramContext) {
		try {
			AssetManager localAssetManager = paramContext.getAssets();
			SAXParserFactory localSAXParserFactory = SAXParserFactory.newInstance();
			SAXParser localSAXParser = localSAXParserFactory.newSAXParser();
			XMLReader localXMLReader = localSAXParser.getXMLReader();
			MobileConfigHandler localMobileConfigHandler = new MobileConfigHandler();
			localXMLReader.setContentHandler(localMobileConfigHandler);
			InputStream localInputStream = localAssetManager
					.open("VI/mobileConfig3675.xml");
			localXMLReader.parse(new InputSource(localInputStream));
			return localMobileConfigHandler.getVersion() + "";
		} catch (Throwable localThrowable) {
			throw DovilaConfig.<RuntimeException>sneakyThrow(localThrowable);
		}
	}
	
	/**
	 * Replaces the level's cached config with the entry in the given XML that matches this device,
	 * or with null if none matches. An entry whose immediate value is "true" is applied at once
	 * through autoConfig. selectedLevel is set even for an unknown level.
	 */
	public static void loadConfigFromString(String paramString,
			int paramInt, Context paramContext) {
		try {
			SAXParserFactory localSAXParserFactory = SAXParserFactory
					.newInstance();
			SAXParser localSAXParser = localSAXParserFactory.newSAXParser();
			XMLReader localXMLReader = localSAXParser.getXMLReader();
			// caller-supplied XML must not resolve external entities
			localXMLReader.setFeature(
					"http://xml.org/sax/features/external-general-entities", false);
			localXMLReader.setFeature(
					"http://xml.org/sax/features/external-parameter-entities", false);
			MobileConfigHandler localMobileConfigHandler = new MobileConfigHandler();
			localXMLReader.setContentHandler(localMobileConfigHandler);
			StringReader localStringReader = new StringReader(paramString);
			localXMLReader.parse(new InputSource(localStringReader));
			selectedLevel = paramInt;
			if (paramInt == LEVEL_3675) {
				cached3675Config = localMobileConfigHandler
						.getCurrentConfig();
				if ((cached3675Config != null)
						&& ("true".equals(cached3675Config.getImmediate()))) {
					autoConfig(paramInt, paramContext);
				}
			} else if (paramInt == LEVEL_14700) {
				cached14700Config = localMobileConfigHandler
						.getCurrentConfig();
				if ((cached14700Config != null)
						&& ("true".equals(cached14700Config.getImmediate()))) {
					autoConfig(paramInt, paramContext);
				}
			}
		} catch (Throwable localThrowable) {
			throw DovilaConfig.<RuntimeException>sneakyThrow(localThrowable);
		}
	}
	
	public static String getVersion() {
		return "V1.00.00.B1172";
	}
	
	/**
	 * Methods are found with getDeclaredMethod, so the class must declare them itself; inherited
	 * ones are not found. They are invoked with the class as receiver, so they must be static.
	 */
	public static void enableReflection(Class paramClass) {
		reflectionEnabled = FLAG_ON;
		reflectTarget = paramClass;
	}
	
	public static void disableReflection() {
		reflectionEnabled = FLAG_OFF;
		reflectTarget = null;
	}
	
	// fills a 7-byte 0xF0 0xC6 frame carrying a 16-bit value
	private static void buildFrame(byte[] paramArrayOfByte, int paramInt1,
			int paramInt2) {
		paramArrayOfByte[0] = -16;
		paramArrayOfByte[1] = -58;
		paramArrayOfByte[2] = 0;
		// Byte 3 carries the second argument; applyResponseDelay passes 0, which makes this frame
		// match buildDelayCommand's output.
		paramArrayOfByte[3] = (byte) paramInt1;
		paramArrayOfByte[4] = 2;
		// Values below 255 give 0 in byte 5 and the value in byte 6; larger values go big-endian
		// into bytes 5 and 6. For 300, byte 5 is 0x01 and byte 6 is 0x2C. Only the low 16 bits are
		// sent, so 70000 goes out as 4464.
		if (paramInt2 < 255) {
			paramArrayOfByte[5] = 0;
			paramArrayOfByte[6] = (byte) paramInt2;
		} else {
			int i = paramInt2 & 0xFF;
			int j = paramInt2 >> 8;
			j &= 255;
			paramArrayOfByte[5] = (byte) j;
			paramArrayOfByte[6] = (byte) i;
		}
	}
	
	private static boolean applyMinAmplitude(int paramInt) {
		try {
			if (!reflectionEnabled) {
				DovilaApi.setMinAvailableAmplitude(paramInt);
			}
			else if  (reflectionEnabled)
				reflectTarget.getDeclaredMethod("setMinAvailableAmplitude",
						new Class[] { Integer.TYPE }).invoke(reflectTarget,
						new Object[] { Integer.valueOf(paramInt) });
			return FLAG_ON;
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		return FLAG_OFF;
	}
	
	private static boolean applyPcmBuffer(int paramInt) {
		try {
			if (!reflectionEnabled) {
				DovilaApi.setInitBufferArgs(paramInt);
				// The argument is set before the uninitAudio and initAudio pair, which runs on
				// every successful call.
				DovilaApi.uninitAudio();
				DovilaApi.initAudio();
			}
			else if (reflectionEnabled) {
				reflectTarget.getDeclaredMethod("setInitBufferArgs",
						new Class[] { Integer.TYPE }).invoke(reflectTarget,
						new Object[] { Integer.valueOf(paramInt) });
				reflectTarget.getDeclaredMethod("uninitAudio",
						new Class[0]).invoke(reflectTarget,
						new Object[0]);
				reflectTarget.getDeclaredMethod("initAudio",
						new Class[0]).invoke(reflectTarget,
						new Object[0]);
			}
			return FLAG_ON;
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		return FLAG_OFF;
	}
	
	private static boolean applySampleRate(int paramInt) {
		try {
			if (!reflectionEnabled) {
				DovilaApi.changeSampleRate(paramInt);
			} else if (reflectionEnabled) {
				reflectTarget.getDeclaredMethod("changeSampleRate",
						new Class[] { Integer.TYPE }).invoke(reflectTarget,
						new Object[] { Integer.valueOf(paramInt) });
			}
			return FLAG_ON;
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		return FLAG_OFF;
	}
	
	private static boolean applyResponseDelay(int paramInt) {
		System.out.println("call setResponseDelay(" + paramInt + ")");
		try {
			byte[] arrayOfByte1 = new byte[7];
			byte[] arrayOfByte2 = new byte[7];
			buildFrame(arrayOfByte1, 0, paramInt);
			int result = 0;
			if (!reflectionEnabled) {
				result = DovilaApi.transCommand(arrayOfByte1,
						arrayOfByte1.length, arrayOfByte2);
			} else if (reflectionEnabled) {
				result = ((Integer) reflectTarget.getDeclaredMethod(
						"transCommand", new Class[] { byte[].class, Integer.TYPE,
								byte[].class }).invoke(reflectTarget,
						new Object[] { arrayOfByte1,
								Integer.valueOf(arrayOfByte1.length),
								arrayOfByte2 })).intValue();
			}
			// Success requires a positive transCommand result; zero, a negative value or an
			// exception counts as failure.
			if (result > 0)
				return FLAG_ON;
			else
				return FLAG_OFF;
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		return FLAG_OFF;
	}
	
	private static boolean applyTimeout(int paramInt) {
		try {
			if (!reflectionEnabled) {
				DovilaApi.setTimeOut(paramInt);
			}
			else if (reflectionEnabled)
				reflectTarget.getDeclaredMethod("setTimeOut",
						new Class[] { Integer.TYPE }).invoke(reflectTarget,
						new Object[] { Integer.valueOf(paramInt) });
			return FLAG_ON;
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		return FLAG_OFF;
	}
	
	private static boolean applyPlayDelay(int paramInt) {
		try {
			if (!reflectionEnabled) {
				DovilaApi.setPlayDelay(paramInt);
			} else if (reflectionEnabled) {
				reflectTarget.getDeclaredMethod("setPlayDelay",
						new Class[] { Integer.TYPE }).invoke(reflectTarget,
						new Object[] { Integer.valueOf(paramInt) });
			}
			return FLAG_ON;
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		return FLAG_OFF;
	}
	
	private static boolean applyInitTrackBuffer(int paramInt) {
		try {
			if (!reflectionEnabled) {
				DovilaApi.setInitTrackBufferArgs(paramInt);
				DovilaApi.uninitAudio();
				DovilaApi.initAudio();
			} else if (reflectionEnabled) {
				reflectTarget.getDeclaredMethod("setInitTrackBufferArgs",
						new Class[] { Integer.TYPE }).invoke(reflectTarget,
						new Object[] { Integer.valueOf(paramInt) });
				reflectTarget.getDeclaredMethod("uninitAudio",
						new Class[0]).invoke(reflectTarget,
						new Object[0]);
				reflectTarget.getDeclaredMethod("initAudio",
						new Class[0]).invoke(reflectTarget,
						new Object[0]);
			}
			return FLAG_ON;
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		return FLAG_OFF;
	}
	
	private static boolean applyMaxAmplitude(int paramInt) {
		try {
			if (!reflectionEnabled) {
				DovilaApi.setMaxAmplitude(paramInt);
			} else if (reflectionEnabled) {
				reflectTarget.getDeclaredMethod("setMaxAmplitude",
						new Class[] { Integer.TYPE }).invoke(reflectTarget,
						new Object[] { Integer.valueOf(paramInt) });
			}
			return FLAG_ON;
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		return FLAG_OFF;
	}
	
	private static boolean applyPreLength(int paramInt) {
		try {
			if (!reflectionEnabled) {
				DovilaApi.setPreLength(paramInt);
			} else if (reflectionEnabled) {
				reflectTarget.getDeclaredMethod("setPreLength",
						new Class[] { Integer.TYPE }).invoke(reflectTarget,
						new Object[] { Integer.valueOf(paramInt) });
			}
			return FLAG_ON;
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		return FLAG_OFF;
	}
	
	private static boolean applyEndLength(int paramInt) {
		try {
			if (!reflectionEnabled) {
				DovilaApi.setEndLength(paramInt);
			} else if (reflectionEnabled) {
				reflectTarget.getDeclaredMethod("setEndLength",
						new Class[] { Integer.TYPE }).invoke(reflectTarget,
						new Object[] { Integer.valueOf(paramInt) });
			}
			return FLAG_ON;
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		return FLAG_OFF;
	}
	
	private static boolean applyResponsePreLength(int paramInt) {
		System.out.println("call setResponsePreLength(" + paramInt + ")");
		byte[] arrayOfByte1 = new byte[7];
		byte[] arrayOfByte2 = new byte[260];
		int result = 0;

		byte[] arrayOfByte = buildPreLengthCommand(paramInt);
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
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		// An exception leaves result at 0, so this reports failure instead of throwing.
		if (result > 0)
			return FLAG_ON;
		else
			return FLAG_OFF;
	}
	
	// 0xF0 0xC7 frame carrying a 16-bit value
	public static byte[] buildPreLengthCommand(int paramInt) {
		byte[] arrayOfByte = new byte[7];
		arrayOfByte[0] = -16;
		arrayOfByte[1] = -57;
		arrayOfByte[2] = 0;
		arrayOfByte[3] = 0;
		arrayOfByte[4] = 2;
		if (paramInt < 255) {
			arrayOfByte[5] = 0;
			arrayOfByte[6] = (byte) paramInt;
		} else {
			int i = paramInt & 0xFF;
			int j = paramInt >> 8;
			j &= 255;
			arrayOfByte[5] = (byte) j;
			arrayOfByte[6] = (byte) i;
		}
		return arrayOfByte;
	}
	
	// 0xF0 0xC6 frame carrying a 16-bit value
	public static byte[] buildDelayCommand(int paramInt) {
		byte[] arrayOfByte = new byte[7];
		arrayOfByte[0] = -16;
		arrayOfByte[1] = -58;
		arrayOfByte[2] = 0;
		arrayOfByte[3] = 0;
		arrayOfByte[4] = 2;
		if (paramInt < 255) {
			arrayOfByte[5] = 0;
			arrayOfByte[6] = (byte) paramInt;
		} else {
			int i = paramInt & 0xFF;
			int j = paramInt >> 8;
			j &= 255;
			arrayOfByte[5] = (byte) j;
			arrayOfByte[6] = (byte) i;
		}
		return arrayOfByte;
	}
	
	// prefixes the payload with a 0xF0 0xC3 header and its length
	public static byte[] wrapCommand(byte[] paramArrayOfByte) {
		// The frame is five header bytes plus the payload, and byte 4 holds the payload length. A
		// 3-byte payload gives an 8-byte frame with byte 4 = 3. Lengths above 255 keep only their
		// low 8 bits.
		byte[] arrayOfByte = new byte[5 + paramArrayOfByte.length];
		arrayOfByte[0] = -16;
		arrayOfByte[1] = -61;
		arrayOfByte[2] = 0;
		arrayOfByte[3] = 0;
		arrayOfByte[4] = ((byte) paramArrayOfByte.length);
		for (int i = 0;; i++) {
			if (i >= paramArrayOfByte.length)
				return arrayOfByte;
			arrayOfByte[(i + 5)] = paramArrayOfByte[i];
		}
	}
	
	public static void main(String[] paramArrayOfString) {
		Object localObject = Integer.valueOf(0);
		System.out.print(localObject);
	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked under erasure, so the original throwable is thrown as is,
		// even a checked one. The RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}
}

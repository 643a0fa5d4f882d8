/*
 * Reads per-device audio settings from XML assets or a supplied XML string and pushes them into
 * DovilaApi, either directly or, after setReflectTarget, through reflective calls on a given
 * class. loadConfig and getAllConfigInfo parse an asset with MobileConfigHandler and cache the
 * matching entry per mode in config3675 or config14700. autoConfig, autoConfigQuick and
 * detectAndConfig choose a config, record currentMode and hand it to doConfig or applyConfigBasic,
 * which apply each value other than "n" in a fixed order and set lastStatus. getConfigValues reads
 * the cached config back only after an apply has succeeded. All state is static, so every caller
 * shares one cache, mode and status.
 */
package com.cylalix.audio.config.D;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.cylalix.audio.driver.core.D.DovilaApi;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Every member is static; the methods need a Context only to reach the assets, not an Activity
 * instance.
 */
public class DovilaConfig extends Activity {

	/**
	 * Success code returned by doConfig and applyConfigBasic and stored in lastStatus.
	 */
	public static final int RESULT_OK = 1;
	/**
	 * Positive like RESULT_OK, so callers must compare the result with RESULT_OK rather than test
	 * for a positive value.
	 */
	private static final int ERR_NO_CONFIG = 2;

	private static final boolean FLAG_ON = true;
	private static final boolean FLAG_OFF = false;
	/**
	 * When true, every setter below calls the method of the same name on reflectTarget by
	 * reflection instead of calling DovilaApi directly.
	 */
	private static boolean reflectMode = false;
	private static Class reflectTarget = null;

	private static final int MODE_3675 = 0;
	private static final int MODE_14700 = 3;
	/**
	 * ERR_UNSUPPORTED_MODE is only returned, never stored; ERR_APPLY_FAILED doubles as the
	 * lastStatus value for nothing applied yet or a failed attempt.
	 */
	private static final int ERR_UNSUPPORTED_MODE = -2;
	private static final int ERR_APPLY_FAILED = -1;
	/**
	 * Starts at ERR_APPLY_FAILED, so getConfigValues returns null until doConfig or
	 * applyConfigBasic reaches its end; an early -1 from a failing setter leaves it unchanged.
	 */
	private static int lastStatus = ERR_APPLY_FAILED;
	/**
	 * Chooses which cache getConfigValues reads; any value other than MODE_3675 selects the 14700
	 * config.
	 */
	private static int currentMode = MODE_3675;
	/**
	 * Per-mode caches of the entry matching this device's model; they stay null when the asset has
	 * no such entry, so autoConfig parses again on each call.
	 */
	private static MobileConfig config3675 = null;
	private static MobileConfig config14700 = null;

	/**
	 * Paths inside the app's assets, opened through AssetManager.
	 */
	private static final String PATH_3675 = "D/mobileConfig3675.xml";
	private static final String PATH_14700 = "D/mobileConfig14700.xml";


	/**
	 * Parses the mode's asset and returns the entry whose model attribute equals Build.MODEL, also
	 * storing it in that mode's cache, which may be null when nothing matched. Parser and I/O
	 * exceptions are rethrown unchanged through sneakyThrow, so checked exceptions reach the
	 * caller undeclared.
	 */
	public static MobileConfig loadConfig(int mode, Context oContext) {

		try {
			MobileConfigHandler mobileSAX = null;
			AssetManager as = oContext.getAssets();
			if (mode == MODE_3675) {
				SAXParserFactory mSAXParserFactory = SAXParserFactory
						.newInstance();
				SAXParser mSAXParser = mSAXParserFactory.newSAXParser();
				XMLReader mXMLReader = mSAXParser.getXMLReader();
				mobileSAX = new MobileConfigHandler();
				mXMLReader.setContentHandler(mobileSAX);
				mXMLReader.parse(new InputSource(as.open(PATH_3675)));
				config3675 = mobileSAX.getConfig();
				return config3675;
			} else if (mode == MODE_14700) {
				SAXParserFactory mSAXParserFactory = SAXParserFactory
						.newInstance();
				SAXParser mSAXParser = mSAXParserFactory.newSAXParser();
				XMLReader mXMLReader = mSAXParser.getXMLReader();
				mobileSAX = new MobileConfigHandler();
				mXMLReader.setContentHandler(mobileSAX);
				mXMLReader.parse(new InputSource(as.open(PATH_14700)));
				config14700 = mobileSAX.getConfig();
				return config14700;
			}
			// Reached only for a mode that is neither MODE_3675 nor MODE_14700, which returns null
			// without parsing.
			Log.d("DovilaConfig", "getConfigInfo finish...");
			return null;
		} catch (Throwable ex) {
			throw DovilaConfig.<RuntimeException>sneakyThrow(ex);
		}
	}

	/**
	 * Same parse as loadConfig, but returns every entry matching this device's model in document
	 * order, while the cache still receives only the last of them.
	 */
	public static List getAllConfigInfo(int mode, Context oContext) {
		try {
			MobileConfigHandler mobileSAX = null;
			AssetManager as = oContext.getAssets();
			if (mode == MODE_3675) {
				SAXParserFactory mSAXParserFactory = SAXParserFactory
						.newInstance();
				SAXParser mSAXParser = mSAXParserFactory.newSAXParser();
				XMLReader mXMLReader = mSAXParser.getXMLReader();
				mobileSAX = new MobileConfigHandler();
				mXMLReader.setContentHandler(mobileSAX);
				mXMLReader.parse(new InputSource(as.open(PATH_3675)));
				config3675 = mobileSAX.getConfig();
				return mobileSAX.getConfigs();
			} else if (mode == MODE_14700) {
				SAXParserFactory mSAXParserFactory = SAXParserFactory
						.newInstance();
				SAXParser mSAXParser = mSAXParserFactory.newSAXParser();
				XMLReader mXMLReader = mSAXParser.getXMLReader();
				mobileSAX = new MobileConfigHandler();
				mXMLReader.setContentHandler(mobileSAX);
				mXMLReader.parse(new InputSource(as.open(PATH_14700)));
				config14700 = mobileSAX.getConfig();
				return mobileSAX.getConfigs();
			}
			Log.d("DovilaConfig", "getConfigInfo finish...");
			return null;
		} catch (Throwable ex) {
			throw DovilaConfig.<RuntimeException>sneakyThrow(ex);
		}
	}

	/**
	 * Uses the mode's cached config, loading it when the cache is null, and applies it fully with
	 * doConfig. Unknown modes give ERR_UNSUPPORTED_MODE and a missing entry gives ERR_NO_CONFIG;
	 * both set lastStatus to ERR_APPLY_FAILED.
	 */
	public static int autoConfig(int mode, Context oContext) {
		MobileConfig config = null;
		if (mode == MODE_3675) {
			Log.d("DovilaConfig", "autoConfig 3675!");
			if (config3675 == null) {
				config = loadConfig(mode, oContext);
			} else {
				config = config3675;
			}
		} else if (mode == MODE_14700) {
			Log.d("DovilaConfig", "autoConfig 14700!");
			if (config14700 == null) {
				config = loadConfig(mode, oContext);
			} else {
				config = config14700;
			}

		} else {
			lastStatus = ERR_APPLY_FAILED;
			return ERR_UNSUPPORTED_MODE;
		}
		// Set before the null check, so it changes even when ERR_NO_CONFIG is returned.
		currentMode = mode;
		if (config != null) {
			return doConfig(config);
		} else {
			lastStatus = ERR_APPLY_FAILED;
			return ERR_NO_CONFIG;
		}
	}

	/**
	 * Chooses the config exactly like autoConfig but applies it with applyConfigBasic, which skips
	 * ResponseDelayFir and the response commands.
	 */
	public static int autoConfigQuick(int mode, Context oContext) {
		MobileConfig config = null;
		if (mode == MODE_3675) {
			Log.d("DovilaConfig", "autoConfig 3675!");
			if (config3675 == null) {
				config = loadConfig(mode, oContext);
			} else {
				config = config3675;
			}
		} else if (mode == MODE_14700) {
			Log.d("DovilaConfig", "autoConfig 14700!");
			if (config14700 == null) {
				config = loadConfig(mode, oContext);
			} else {
				config = config14700;
			}

		} else {
			lastStatus = ERR_APPLY_FAILED;
			return ERR_UNSUPPORTED_MODE;
		}
		currentMode = mode;
		// A default timeout of 1000 is set first; a Timeout value other than "n" in the config
		// replaces it during the apply.
		DovilaApi.setTimeOut(1000);
		if (config != null) {
			return applyConfigBasic(config);
		} else {
			lastStatus = ERR_APPLY_FAILED;
			return ERR_NO_CONFIG;
		}
	}

	/**
	 * Tries the 14700 entry first and applies it if changeBaudrate(3) succeeds after initSDK.
	 * Otherwise it falls back to the 3675 entry only when the 14700 entry's _support_3675_only is
	 * "s" in any case. If neither applies, the SDK is reinitialized with 3 at 44100 and
	 * ERR_NO_CONFIG is returned.
	 */
	public static int detectAndConfig(Context oContext) {
		{
			MobileConfig config = null;
			String devideinfo = Build.MODEL;
			boolean has3675Tmp = false;
			config = loadConfig(MODE_14700, oContext);
			if (config != null) {
				String flag = config.get_support_3675_only().toLowerCase();
				if ("s".equals(flag))
					has3675Tmp = true;
				else
					has3675Tmp = false;
				// A SampleRate of "n" keeps 44100, while "48000" becomes 48000; any other
				// non-numeric text throws NumberFormatException out of this method.
				int sample_rate_tmp = 44100;
				if (!"n".equals(((MobileConfig) (config)).getSampleRate()))
					sample_rate_tmp = Integer.valueOf(config.getSampleRate())
							.intValue();
				// The literals 3 and 0 passed to initSDK and changeBaudrate equal MODE_14700 and
				// MODE_3675.
				DovilaApi.initSDK(3, sample_rate_tmp);
				if (DovilaApi.changeBaudrate(3)) {
					currentMode = MODE_14700;
					return doConfig(config);
				}
			}
			config = loadConfig(MODE_3675, oContext);
			// has3675Tmp stays false when no 14700 entry matched, so that case skips the 3675
			// attempt entirely.
			if (has3675Tmp && config != null) {
				int sample_rate_tmp = 44100;
				// Unlike the 14700 branch, a SampleRate of "n" here skips the 3675 attempt instead
				// of falling back to 44100.
				if (!"n".equals(((MobileConfig) (config)).getSampleRate())) {
					sample_rate_tmp = Integer.valueOf(config.getSampleRate())
							.intValue();
					DovilaApi.initSDK(0, sample_rate_tmp);
					if (DovilaApi.changeBaudrate(0)) {
						currentMode = MODE_3675;
						return doConfig(config);
					}
				}
			}
			DovilaApi.initSDK(3, 44100);

			lastStatus = ERR_APPLY_FAILED;
			return ERR_NO_CONFIG;
		}

	}

	/**
	 * Applies each setting in this fixed order, skipping any whose string is "n". The first setter
	 * that reports failure returns -1 at once, leaving the earlier settings applied and lastStatus
	 * untouched. A value that is neither "n" nor an integer throws NumberFormatException, and a
	 * null value throws NullPointerException, out of this method.
	 */
	protected static int doConfig(MobileConfig config) {
		if (!(config.getMinAmplitude().equals("n"))) {
			if (!setMinAmplitude(Integer.valueOf(config.getMinAmplitude())
					.intValue())) {
				return -1;
			}
		}

		if (!(config.getPCMBuffer().equals("n"))) {

			// Changing PCMBuffer, like InitTrackArgs below, also runs uninitAudio and initAudio
			// inside the setter.
			if (!setPcmBuffer(Integer.valueOf(config.getPCMBuffer()))) {
				return -1;
			}
		}

		if (!(config.getSampleRate().equals("n"))) {
			if (!setSampleRate(Integer.valueOf(config.getSampleRate()))) {
				return -1;
			}
		}

		if (!(config.getResponseDelayFir().equals("n"))) {
			if (!setResponseDelay2(Integer.valueOf(config.getResponseDelayFir()))) {
				return -1;
			}
		}

		if (!(config.getTimeout().equals("n"))) {
			if (!setTimeout(Integer.valueOf(config.getTimeout()))) {
				return -1;
			}
		}

		if (!(config.getPlayDelay().equals("n"))) {
			if (!setPlayDelay(Integer.valueOf(config.getPlayDelay()))) {
				return -1;
			}
		}

		if (!(config.getInitTrackArgs().equals("n"))) {
			if (!setInitTrackArgs(Integer.valueOf(config.getInitTrackArgs()))) {
				return -1;
			}
		}

		if (!(config.getMaxAmplitude().equals("n"))) {
			if (!setMaxAmplitude(Integer.valueOf(config.getMaxAmplitude()))) {
				return -1;
			}
		}


		if (!(config.getPreLength().equals("n"))) {
			if (!setPreLength(Integer.valueOf(config.getPreLength()))) {
				return -1;
			}
		}

		if (!(config.getEndLength().equals("n"))) {
			if (!setEndLength(Integer.valueOf(config.getEndLength()))) {
				return -1;
			}
		}
		wrapPayload(new byte[0]);
		byte[] commd = new byte[300];
		// Sends the ResponseDelay and ResponsePreLength commands twice, alternating; their results
		// do not change the returned status.
		for (int i = 0; i < 2; i++) {
			if (!(config.getResponseDelay().equals("n"))) {
				setResponseDelay2(Integer.valueOf(config.getResponseDelay()));
			}
			if (!(config.getResponsePreLength().equals("n"))) {
				setResponsePreLength2(Integer.valueOf(config
						.getResponsePreLength()));
			}
		}
		lastStatus = RESULT_OK;
		return RESULT_OK;
	}

	/**
	 * Same order and failure rules as doConfig, minus ResponseDelayFir and the ResponseDelay and
	 * ResponsePreLength commands, so nothing is sent through transCommand.
	 */
	protected static int applyConfigBasic(MobileConfig config) {
		if (!(config.getMinAmplitude().equals("n"))) {
			if (!setMinAmplitude(Integer.valueOf(config.getMinAmplitude())
					.intValue())) {
				return -1;
			}
		}

		if (!(config.getPCMBuffer().equals("n"))) {

			if (!setPcmBuffer(Integer.valueOf(config.getPCMBuffer()))) {
				return -1;
			}
		}

		if (!(config.getSampleRate().equals("n"))) {
			if (!setSampleRate(Integer.valueOf(config.getSampleRate()))) {
				return -1;
			}
		}


		if (!(config.getTimeout().equals("n"))) {
			if (!setTimeout(Integer.valueOf(config.getTimeout()))) {
				return -1;
			}
		}

		if (!(config.getPlayDelay().equals("n"))) {
			if (!setPlayDelay(Integer.valueOf(config.getPlayDelay()))) {
				return -1;
			}
		}

		if (!(config.getInitTrackArgs().equals("n"))) {
			if (!setInitTrackArgs(Integer.valueOf(config.getInitTrackArgs()))) {
				return -1;
			}
		}

		if (!(config.getMaxAmplitude().equals("n"))) {
			if (!setMaxAmplitude(Integer.valueOf(config.getMaxAmplitude()))) {
				return -1;
			}
		}

		if (!(config.getPreLength().equals("n"))) {
			if (!setPreLength(Integer.valueOf(config.getPreLength()))) {
				return -1;
			}
		}

		if (!(config.getEndLength().equals("n"))) {
			if (!setEndLength(Integer.valueOf(config.getEndLength()))) {
				return -1;
			}
		}
		lastStatus = RESULT_OK;
		return RESULT_OK;
	}

	/**
	 * Returns null until a config has been applied. Otherwise it returns eight strings of that
	 * mode's cached config (read from the asset when none is cached) in doConfig's order, from
	 * MinAmplitude to MaxAmplitude.
	 */
	public static String[] getConfigValues(Context oContext) {
		if (lastStatus == ERR_APPLY_FAILED) {
			return null;
		} else {
			if (currentMode == MODE_3675) {
				MobileConfig config = config3675 == null ? loadConfig(MODE_3675, oContext) : config3675;
				return new String[] { config.getMinAmplitude(),
						config.getPCMBuffer(), config.getSampleRate(),
						config.getResponseDelayFir(), config.getTimeout(),
						config.getPlayDelay(), config.getInitTrackArgs(),
						config.getMaxAmplitude(), 
				};
			} else {
				// Reached for any currentMode other than MODE_3675, including a mode stored by
				// loadConfigFromXml that matches neither constant.
				MobileConfig config = config14700 == null ? loadConfig(MODE_14700, oContext) : config14700;
				return new String[] { config.getMinAmplitude(),
						config.getPCMBuffer(), config.getSampleRate(),
						config.getResponseDelayFir(), config.getTimeout(),
						config.getPlayDelay(), config.getInitTrackArgs(),
						config.getMaxAmplitude(), 
				};
			}
		}
	}

	/**
	 * Parses the 3675 asset on every call and returns the version attribute of its version
	 * element; when that element or attribute is missing, the concatenation yields "null".
	 */
	public static String getConfigVersion(Context oContext) {
		MobileConfigHandler mobileSAX = null;
		try {
			AssetManager as = oContext.getAssets();
			SAXParserFactory mSAXParserFactory = SAXParserFactory.newInstance();
			SAXParser mSAXParser = mSAXParserFactory.newSAXParser();
			XMLReader mXMLReader = mSAXParser.getXMLReader();
			mobileSAX = new MobileConfigHandler();
			mXMLReader.setContentHandler(mobileSAX);
			mXMLReader.parse(new InputSource(as.open(PATH_3675)));
			return "" + mobileSAX.getVersion();
		} catch (Throwable ex) {
			throw DovilaConfig.<RuntimeException>sneakyThrow(ex);
		}
	}

	/**
	 * Parses a caller-supplied XML string with the same handler and replaces the mode's cache with
	 * the entry matching this device, possibly null. When that entry's immediate text is exactly
	 * "true", autoConfig applies it at once, finding the fresh cache non-null and so not reading
	 * the asset.
	 */
	public static void loadConfigFromXml(String xmlStr, int mode,
			Context oContext) {
		try {
			SAXParserFactory mSAXParserFactory = SAXParserFactory.newInstance();
			SAXParser mSAXParser = mSAXParserFactory.newSAXParser();
			XMLReader mXMLReader = mSAXParser.getXMLReader();
			// External entities in the given XML are never loaded
			mXMLReader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			MobileConfigHandler handler = new MobileConfigHandler();
			mXMLReader.setContentHandler(handler);
			StringReader stringReader = new StringReader(xmlStr);
			mXMLReader.parse(new InputSource(stringReader));
			// Stored before the mode check, so an unknown mode still changes currentMode while no
			// cache is replaced.
			currentMode = mode;
			if (mode == MODE_3675) {
				config3675 = handler.getConfig();
				if (config3675 != null
						&& config3675.getImmediate().equals("true")) {
					autoConfig(mode, oContext);
				}

			} else if (mode == MODE_14700) {
				config14700 = handler.getConfig();
				if (config14700 != null
						&& config14700.getImmediate().equals("true")) {
					autoConfig(mode, oContext);
				}
			}

		} catch (Throwable ex) {
			throw DovilaConfig.<RuntimeException>sneakyThrow(ex);
		}

	}

	public static String getVersion() {
		return "V1.00.00.B1172";
	}

	/**
	 * Switches every setter to reflective calls on target's own declared methods until
	 * clearReflectTarget; getDeclaredMethod does not find inherited methods, and the class object
	 * passed as receiver is ignored by Method.invoke for static methods.
	 */
	public static void setReflectTarget(Class target) {
		reflectMode = true;
		reflectTarget = target;
	}

	public static void clearReflectTarget() {
		reflectMode = false;
		reflectTarget = null;
	}

	/**
	 * Fills a 7-byte command: bytes 0 to 2 and 4 are fixed, action goes in commd[3], and value
	 * goes in commd[5] and commd[6] high byte first. For 300, commd[5] = 300 >> 8 = 1 and commd[6]
	 * = 300 & 0xFF = 44; values below 255 give 0 and the low byte, and 255 gives the same bytes
	 * through the else branch.
	 */
	private static void writeCommandHeader(byte[] commd, int action, int value) {
		commd[0] = (byte) 0xF0;
		commd[1] = (byte) 0xC6;
		commd[2] = 0;
		commd[3] = (byte) action;
		commd[4] = 0x02;

		if (value < 255) {
			commd[5] = 0x00;
			commd[6] = (byte) (value & 0x0000ff);
		} else {
			int temp = value & 0x0000ff;
			commd[5] = (byte) ((value >> 8) & 0x0000ff);
			commd[6] = (byte) temp;
		}
	}

	/**
	 * Every setter returns false instead of throwing when the call or its reflective lookup fails,
	 * including NoSuchMethodException and InvocationTargetException, and true otherwise.
	 */
	private static boolean setMinAmplitude(int value) {
		try {
			if (!reflectMode) {
				DovilaApi.setMinAvailableAmplitude(value);
			} else if (reflectMode) {
				reflectTarget.getDeclaredMethod("setMinAvailableAmplitude",
						int.class).invoke(reflectTarget, value);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * If uninitAudio or initAudio fails, false is returned with the buffer argument already set.
	 */
	private static boolean setPcmBuffer(int value) {
		try {
			if (!reflectMode) {
				DovilaApi.setInitBufferArgs(value);
				DovilaApi.uninitAudio();
				DovilaApi.initAudio();

			} else if (reflectMode) {
				reflectTarget.getDeclaredMethod("setInitBufferArgs", int.class)
						.invoke(reflectTarget, value);
				reflectTarget.getDeclaredMethod("uninitAudio").invoke(
						reflectTarget);
				reflectTarget.getDeclaredMethod("initAudio").invoke(
						reflectTarget);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	private static boolean setSampleRate(int value) {
		try {
			if (!reflectMode) {
				DovilaApi.changeSampleRate(value);
			} else if (reflectMode) {
				reflectTarget.getDeclaredMethod("changeSampleRate", int.class)
						.invoke(reflectTarget, value);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}


	/**
	 * Sends the 7-byte command from writeCommandHeader with action 0 through transCommand; a
	 * result of zero or less counts as failure.
	 */
	private static boolean setResponseDelay2(int value) {
		System.out.println("call setResponseDelay(" + value + ")");
		try {
			byte[] commd = new byte[7];
			byte[] out = new byte[7];

			writeCommandHeader(commd, 0x00, value);
			int result = 0;
			if (!reflectMode) {
				result = DovilaApi.transCommand(commd, commd.length, out);
			} else if (reflectMode) {
				result = (Integer) reflectTarget.getDeclaredMethod(
						"transCommand", byte[].class, int.class, byte[].class)
						.invoke(reflectTarget, commd, commd.length, out);
			}
			if (result <= 0) {
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}


	private static boolean setTimeout(int value) {
		try {
			if (!reflectMode) {
				DovilaApi.setTimeOut(value);
			} else if (reflectMode) {
				reflectTarget.getDeclaredMethod("setTimeOut", int.class)
						.invoke(reflectTarget, value);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	private static boolean setPlayDelay(int value) {
		try {
			if (!reflectMode) {
				DovilaApi.setPlayDelay((int) value);
			} else if (reflectMode) {
				reflectTarget.getDeclaredMethod("setPlayDelay", int.class)
						.invoke(reflectTarget, value);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Like setPcmBuffer, audio is torn down and reinitialized after the argument is set.
	 */
	private static boolean setInitTrackArgs(int value) {
		try {

			if (!reflectMode) {
				DovilaApi.setInitTrackBufferArgs(value);
				DovilaApi.uninitAudio();
				DovilaApi.initAudio();
			} else if (reflectMode) {
				reflectTarget.getDeclaredMethod("setInitTrackBufferArgs",
						int.class).invoke(reflectTarget, value);
				reflectTarget.getDeclaredMethod("uninitAudio").invoke(
						reflectTarget);
				reflectTarget.getDeclaredMethod("initAudio").invoke(
						reflectTarget);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	private static boolean setMaxAmplitude(int value) {
		try {
			if (!reflectMode) {
				DovilaApi.setMaxAmplitude((int) value);
			} else if (reflectMode) {
				reflectTarget.getDeclaredMethod("setMaxAmplitude", int.class)
						.invoke(reflectTarget, value);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	private static boolean setPreLength(int value) {
		try {
			if (!reflectMode) {
				DovilaApi.setPreLength(value);
			} else if (reflectMode) {
				reflectTarget.getDeclaredMethod("setPreLength", int.class)
						.invoke(reflectTarget, value);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	private static boolean setEndLength(int value) {
		try {
			if (!reflectMode) {
				DovilaApi.setEndLength(value);
			} else if (reflectMode) {
				reflectTarget.getDeclaredMethod("setEndLength", int.class)
						.invoke(reflectTarget, value);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}



	/**
	 * Builds its command with buildPreLengthCommand and gives transCommand a 260-byte reply
	 * buffer; a result of zero or less counts as failure.
	 */
	private static boolean setResponsePreLength2(int value) {
		System.out.println("call setResponsePreLength(" + value + ")");
		byte[] commd = new byte[7];
		byte[] out = new byte[260];
		commd = buildPreLengthCommand(value);
		int result = 0;
		try {
			if (!reflectMode) {
				result = DovilaApi.transCommand(commd, commd.length, out);
			} else if (reflectMode) {
				result = (Integer) reflectTarget.getDeclaredMethod(
						"transCommand", byte[].class, int.class, byte[].class)
						.invoke(reflectTarget, commd, commd.length, out);
			}
			if (result <= 0) {
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}




	/**
	 * Same layout and value encoding as writeCommandHeader with action 0 but a different second
	 * byte; 20 gives commd[5] = 0 and commd[6] = 20.
	 */
	public static byte[] buildPreLengthCommand(int value) {
		byte[] commd = new byte[7];
		commd[0] = (byte) 0xF0;
		commd[1] = (byte) 0xC7;
		commd[2] = 0;
		commd[3] = (byte) 0;
		commd[4] = 0x02;

		if (value < 255) {
			commd[5] = 0x00;
			commd[6] = (byte) (value & 0x0000ff);
		} else {
			int temp = value & 0x0000ff;
			commd[5] = (byte) ((value >> 8) & 0x0000ff);
			commd[6] = (byte) temp;
		}
		return commd;
	}
	
	/**
	 * Byte for byte the command writeCommandHeader builds with action 0, the one setResponseDelay2
	 * sends.
	 */
	public static byte[] buildResponseDelayCommand(int value) {
		byte[] commd = new byte[7];
		commd[0] = (byte) 0xF0;
		commd[1] = (byte) 0xC6;
		commd[2] = 0;
		commd[3] = (byte) 0;
		commd[4] = 0x02;

		if (value < 255) {
			commd[5] = 0x00;
			commd[6] = (byte) (value & 0x0000ff);
		} else {
			int temp = value & 0x0000ff;
			commd[5] = (byte) ((value >> 8) & 0x0000ff);
			commd[6] = (byte) temp;
		}
		return commd;
	}

	/**
	 * Prefixes payload with four fixed bytes plus its length in commd[4]; a 3-byte payload yields
	 * 8 bytes with commd[4] = 3. The length is cast to a byte, so lengths from 128 store negative
	 * bytes and 256 or more keep only the low 8 bits, while the whole payload is still copied.
	 */
	public static byte[] wrapPayload(byte[] payload) {
		byte[] commd = new byte[payload.length + 5];
		commd[0] = (byte) 0xF0;
		commd[1] = (byte) 0xC3;
		commd[2] = 00;
		commd[3] = (byte) 0;
		commd[4] = (byte) payload.length;
		for (int i = 0; i < payload.length; i++) {
			commd[5 + i] = payload[i];
		}
		return commd;
	}

	public static void main(String[] args) {
		System.out.print(0);
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}

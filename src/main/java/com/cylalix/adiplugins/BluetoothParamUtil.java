/*
 * Keeps per-device Bluetooth settings and per-link success counters in Android SharedPreferences,
 * and exchanges them with a configuration server over plain HTTP GET. Config values live in one
 * preferences file keyed by device MAC. Counters live in a separate preferences file for each MAC
 * and communication-type pair, holding "total", "success" and "upload" ints. The counter readers
 * only read "total" and "success", which are written outside this class. Server calls rebuild
 * their URL from ADIPlugin's host and port each time, block the calling thread up to their
 * timeouts, and swallow every failure.
 */
package com.cylalix.adiplugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class BluetoothParamUtil {
	
	private static final String TAG = "BluetoothParamUtil";
	
	private static final String CONFIG_PREFS_NAME = "newBluetoothConfig";
	private static final String CONN_STATISTICS_PREFS_NAME = "CONN_STATISTICS";
	private static final String TRANSCOMMAND_STATISTICS_PREFS_NAME = "TRANSCOMMAND_STATISTICS";
	/**
	 * Each URL field is reassigned from ADIPlugin's current host and port just before its request,
	 * so these initial values are replaced on first use.
	 */
	private static String CONN_FAILED_UPLOAD_URL = "http://203.0.113.10:5001/DeviceConfigsServer/uploadConnFailedPhone";
	private static String LOW_SUCCESS_UPLOAD_URL = "http://203.0.113.10:5001/DeviceConfigsServer/uploadLowSuccessPhone";
	private static String QUERY_PARAM_URL = "http://203.0.113.10:5001/DeviceConfigsServer/queryBtParam";
	
	public static boolean hasBluetoothConfig(Context context) {
		SharedPreferences settings = context.getSharedPreferences(CONFIG_PREFS_NAME, Context.MODE_PRIVATE);
		Map<String, ?> allMap = settings.getAll();
		// Any stored key makes this true, whatever its value, so even a saved -1 counts as having
		// a config.
		if(allMap.size() > 0){
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean hasFewFailures(Context context, String mac, int commType) {
		// The file name joins prefix, MAC and type with no separator, e.g. MAC "AA" and type 81
		// give "TRANSCOMMAND_STATISTICSAA81"; every counter method repeats this naming, and all of
		// them must stay identical to reach the same file.
		String key = TRANSCOMMAND_STATISTICS_PREFS_NAME+mac+commType;
		SharedPreferences settings = context.getSharedPreferences(key, Context.MODE_PRIVATE);
		int count = settings.getInt("total", 0);
		int successCount = settings.getInt("success", 0);
		Log.d(TAG, "count/successCount:"+count+"/"+successCount);
		// Failures are total minus success: 12 total with 8 successes gives 4 and returns true,
		// while 13 and 8 give 5 and false. With no stored counters both read 0, so an unseen link
		// counts as having few failures.
		if (count - successCount < 5) {
			return true;
		} else {
			return false;
		}
	}
	
	public static Float getSuccessRate(Context context, String mac, int commType) {
		String key = TRANSCOMMAND_STATISTICS_PREFS_NAME+mac+commType;
		SharedPreferences settings = context.getSharedPreferences(key, Context.MODE_PRIVATE);
		int count = settings.getInt("total", 0);
		int successCount = settings.getInt("success", 0);
		// Returning null rather than 0 marks "no attempts" and avoids dividing by zero; 3
		// successes in 4 attempts give 0.75f.
		if (count > 0) {
			return successCount * 1.0f / count;
		} else {
			return null;
		}
	}
	
	public static boolean isUploaded(Context context, String mac, int commType) {
		String key = TRANSCOMMAND_STATISTICS_PREFS_NAME+mac+commType;
		SharedPreferences settings = context.getSharedPreferences(key, Context.MODE_PRIVATE);
		int upload = settings.getInt("upload", 0);
		// Only the exact value 1 counts; a missing key reads as 0 and gives false.
		if (upload == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	public static void markUploaded(Context context, String mac, int commType) {
		String key = TRANSCOMMAND_STATISTICS_PREFS_NAME+mac+commType;
		SharedPreferences settings = context.getSharedPreferences(key, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("upload", 1);
		// commit writes synchronously, so isUploaded sees the flag as soon as this returns.
		editor.commit();
	}
	
	public static int getConfigParam(Context context, String devmac) {
		SharedPreferences settings = context.getSharedPreferences(CONFIG_PREFS_NAME, Context.MODE_PRIVATE);
		try {
			// Only positive values are usable; the -1 default marks an absent key, and 0 or
			// negative stored values are skipped the same way.
			int result = settings.getInt(devmac, -1);
			if (result > 0) {
				return result;
			}
			// Falls back to the first positive value stored under any other MAC, in whatever order
			// getAll's map iterates.
			Map<String, ?> allMap = settings.getAll();
			if (allMap != null) {
				for(Map.Entry<String, ?> entry : allMap.entrySet()){
					if(entry.getKey() != null && !entry.getKey().equals(devmac)) {
						// The cast expects Integer entries, as saveConfigParam writes; an entry of
						// another type throws, is caught below, and the method returns -1.
						int tmp = (Integer)entry.getValue();
						if (tmp > 0) {
							return tmp;
						}
					}
				}
			} else {
				return -1;
			}
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public static int getConfigHighNibble(Context context, String devmac) {
		SharedPreferences settings = context.getSharedPreferences(CONFIG_PREFS_NAME, Context.MODE_PRIVATE);
		try {
			int configValue = settings.getInt(devmac, -1);
			if (configValue > 0) {
				// Same lookup and fallback as getConfigParam, but the found value passes through
				// getHighNibble, so a stored 0x52 returns 5.
				return getHighNibble(configValue);
			}
			Map<String, ?> allMap = settings.getAll();
			if (allMap != null) {
				for(Map.Entry<String, ?> entry : allMap.entrySet()){
					if(entry.getKey() != null && !entry.getKey().equals(devmac)) {
						int tmp = (Integer)entry.getValue();
						if (tmp > 0) {
							return getHighNibble(tmp);
						}
					}
				}
			} else {
				return -1;
			}
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * @param context
	 * @param mac
	 * @return 无测试结果的通信方式在数组中返回其编号，已有测试结果的位置为0
	 */
	public static int[] getUntestedCommTypes(Context context, String mac){
		// Slot 0 belongs to type 81 and slot 1 to type 82. A slot stays 0 once that type has at
		// least one recorded attempt, so {0, 0} means both types have results.
		int[] commTypes = new int[2];
		if (hasNoStatistics(context, mac, 81)) {
			commTypes[0] = 81;
		} 
		if (hasNoStatistics(context, mac, 82)) {
			commTypes[1] = 82;
		}
		return commTypes;
	}
	
	private static boolean hasNoStatistics(Context context, String mac, int commType) {
		String key = TRANSCOMMAND_STATISTICS_PREFS_NAME+mac+commType;
		SharedPreferences settings = context.getSharedPreferences(key, Context.MODE_PRIVATE);
		int count = settings.getInt("total", 0);
		// Only "total" decides this; "success" and "upload" are not consulted.
		if (count == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 获取低4位
	 */
	public static int getLowNibble(int configItem) {
		// Keeps the lowest four bits: 0x52 gives 2.
		return configItem & 0x000F;
	}
	
	/**
	 * 获取高4位
	 */
	public static int getHighNibble(int configItem) {
		// The shift keeps every bit above the low four, so 0x52 gives 5 but 0x152 gives 0x15.
		return configItem >> 4;
	}
	
	public static void saveConfigParam(Context context, String key, int value, boolean connectSuccess) {
		SharedPreferences settings = context.getSharedPreferences(CONFIG_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Readers look values up by device MAC, so the key is expected to be one; the value is
		// stored whatever connectSuccess holds.
		editor.putInt(key, value);
		editor.commit();
	}
	
	public static int fetchServerConfig(String mac) {
		String model = android.os.Build.MODEL;
		String result = "";
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// Timeouts are in milliseconds: 3 seconds to connect and 10 seconds waiting for data.
		httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);
		httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 10000);
		try {
			QUERY_PARAM_URL = "http://"+ADIPlugin.getDefaultServerIP()+":"+ADIPlugin.getDefaultServerPort()+"/DeviceConfigsServer/queryBtParam";
			HttpGet httpGet = new HttpGet(QUERY_PARAM_URL + "?"
					+ "mac=" +  mac
					+ "&model=" + URLEncoder.encode(model, "utf-8"));
			// BasicResponseHandler returns the body as a string and throws for any status of 300
			// or above, which lands in the catch and yields -1.
			result = (String) httpClient.execute(httpGet, new BasicResponseHandler());
			Log.d(TAG, "connect server success.");
			if (result != null) {
				// Takes the body's characters back to ISO-8859-1 bytes and decodes those bytes as
				// UTF-8, so UTF-8 text read as Latin-1 comes out correctly.
				String conn = new String(result.getBytes("ISO-8859-1"), "utf-8");
				Log.d(TAG, "conn="+conn);
				// The body is parsed as hexadecimal, so "52" gives 82; text that is not hex
				// throws, and the method returns -1.
				return Integer.parseInt(conn, 16);
			} else {
				Log.d(TAG, "服务器没有可用参数");
				return -1;
			}
		} catch (Exception e) {
			Log.d(TAG, "connect server fail.");
			e.printStackTrace();
		} finally {
			// The finally block shuts the connection manager down on every path, including both
			// early returns.
			httpClient.getConnectionManager().shutdown();
		}
		return -1;
	}
	
	public static void reportLowSuccess(Context context, String mac, int commType) {
		String model = android.os.Build.MODEL;
		String factory = android.os.Build.MANUFACTURER;
		String OSVersion = android.os.Build.VERSION.RELEASE;
		String result = "";
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 1500);
		httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 5000);
		try {
			LOW_SUCCESS_UPLOAD_URL = "http://"+ADIPlugin.getDefaultServerIP()+":"+ADIPlugin.getDefaultServerPort()+"/DeviceConfigsServer/uploadLowSuccessPhone";
			HttpGet httpGet = new HttpGet(LOW_SUCCESS_UPLOAD_URL + "?"
					+ "model=" + URLEncoder.encode(model, "utf-8")
					+ "&factory=" + URLEncoder.encode(factory, "utf-8")
					+ "&OSVersion=" + URLEncoder.encode(OSVersion, "utf-8")
					+ "&commType=" + commType
					+ "&mac=" +  mac
					+ "&percent=" + getSuccessRate(context, mac, commType));
			result = (String) httpClient.execute(httpGet, new BasicResponseHandler());
			result = new String(result.getBytes("ISO-8859-1"), "utf-8");
			Log.d("HttpClientConnector", "connect server success.");
			// Reached only when the request succeeded; after any failure the flag stays unset, so
			// isUploaded still reports false.
			markUploaded(context, mac, commType);
		} catch (Exception e) {
			Log.d("HttpClientConnector", "connect server fail.");
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	public static void reportConnFailed(Context context, String mac, int commType) {
		String model = android.os.Build.MODEL;
		String factory = android.os.Build.MANUFACTURER;
		String OSVersion = android.os.Build.VERSION.RELEASE;
		String result = "";
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 1500);
		httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 5000);
		try {
			CONN_FAILED_UPLOAD_URL = "http://"+ADIPlugin.getDefaultServerIP()+":"+ADIPlugin.getDefaultServerPort()+"/DeviceConfigsServer/uploadConnFailedPhone";
			HttpGet httpGet = new HttpGet(CONN_FAILED_UPLOAD_URL + "?"
					+ "model=" + URLEncoder.encode(model, "utf-8")
					+ "&factory=" + URLEncoder.encode(factory, "utf-8")
					+ "&OSVersion=" + URLEncoder.encode(OSVersion, "utf-8")
					+ "&commType=" + commType
					+ "&mac=" +  mac);
			// A status of 300 or above throws into the catch. Unlike reportLowSuccess, no upload
			// flag is recorded on success or failure.
			result = (String) httpClient.execute(httpGet, new BasicResponseHandler());
			result = new String(result.getBytes("ISO-8859-1"), "utf-8");
			Log.d("HttpClientConnector", "connect server success.");
		} catch (Exception e) {
			Log.d("HttpClientConnector", "connect server fail.");
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}

/*
 * Connects audio and Bluetooth devices through an AndroidDeviceApi, backed by HTTP GET calls to a
 * server that can be configured. connectAudioDevice keeps a fail.xml marker in the app files
 * directory. When the marker exists, it can broadcast "Dialog" so DialogReceiver shows a retry
 * prompt, then it waits on the volatile flag and isChanged fields that the two click listeners
 * set. connectBTDevice tries connection types in turn: a fixed type for one OS and kernel pair or
 * a stored one, then untested ones, then one from the server. getBtPnFromMac matches a MAC against
 * hex address ranges in btdevice.xml, which is copied from assets once and replaced from the
 * server when the server's version string sorts higher.
 */
package com.cylalix.adiplugins;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Build;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.cylalix.audio.manage.AudioManager;
import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.bluetooth.manage.util.BlueToothUtil;
import com.cylalix.device.inter.AndroidDeviceApi;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ADIPlugin {
	static String TAG = "ADIPlugin";
	/**
	 * One shared instance: it is registered in registeDialogBroadCast and unregistered by the
	 * click listeners, so both must refer to this same object.
	 */
	static BroadcastReceiver dialogReceiver = new DialogReceiver();
	/**
	 * 判断用户选择了确定按钮
	 */
	public static volatile boolean flag = false;
	/**
	 * 判断用户是否进行了选择
	 */
	public static volatile boolean isChanged = false;
	/**
	 * Last text read from the local btdevice.xml, kept so its version tag can be compared with the
	 * server's copy.
	 */
	private static String btXmlContent = "";
	/**
	 * Together with defaultServerPort, builds each request URL whenever a method is passed a null
	 * url; the setters affect only later calls.
	 */
	private static String defaultServerIp = "203.0.113.10";
	private static String defaultServerPort = "5001";
	/**
	 * These three URLs are reassigned at the start of their methods on every call, so the values
	 * set here are replaced before any request uses them.
	 */
	private static String queryParamUrl = "http://203.0.113.10:5001/DeviceConfigsServer/queryParam";
	private static String uploadUnsupportPhoneUrl = "http://203.0.113.10:5001/DeviceConfigsServer/uploadUnsupportPhone";
	private static String queryBtAddressUrl = "http://203.0.113.10:5001/DeviceConfigsServer/queryBtAddress";
	/**
	 * Gates the server downloads in getBtPnFromMac and connectAudioDevice and the failure-report
	 * thread; connectBTDevice does not read it and checks only isNetworkAvailable.
	 */
	private static boolean allowOnlineInteraction = false;
	/**
	 * Holds the result of the last audioAutoFit call; it is read right after being set in
	 * connectAudioDevice.
	 */
	private static boolean audioConnected = false;
	/**
	 * PN that connectAudioDevice checks, downloads parameters for and auto-fits.
	 */
	private static String audioDevicePN = "D20063240";

	public static String getAudioDevicePN() {
		return audioDevicePN;
	}
	public static void setAudioDevicePN(String audioDevicePN) {
		ADIPlugin.audioDevicePN = audioDevicePN;
	}
	/**
	 * 获取默认服务器ip
	 * 
	 * @return ip:ip地址
	 */
	public static String getDefaultServerIP() {
		return defaultServerIp;
	}
	
	/**
	 * 设置默认服务器ip
	 * 
	 * @param newIp:ip地址
	 */
	public static void setDefaultServerIP(String newIp) {
		defaultServerIp = newIp;
	}
	/**
	 * 获取默认服务器端口号
	 * 
	 * @return 端口号
	 */
	public static String getDefaultServerPort() {
		return defaultServerPort;
	}
	/**
	 * 设置默认服务器端口号
	 * 
	 * @param newPort:端口号
	 */
	public static void setDefaultServerPort(String newPort) {
		defaultServerPort = newPort;
	}
	/**
	 * 注册BroadCast
	 * 
	 * @param context:Context
	 */
	public static void registeDialogBroadCast(final Context context) {	
		// The action must match the "Dialog" intent sent in connectAudioDevice; every call
		// registers the receiver again, and each dialog click unregisters it once.
		IntentFilter dialogIntentFilter = new IntentFilter();
		dialogIntentFilter.addAction("Dialog");
		context.registerReceiver(dialogReceiver, dialogIntentFilter);
	}
	/**
	 * 获取服务器开关状态
	 * 
	 * @return true:服务器开启;false:服务器关闭
	 */
	public static boolean isAllowOnlineInteraction() {
		return allowOnlineInteraction;
	}
	/**
	 * 设置服务器开关状态
	 * 
	 * @param allowOnlineInteraction 为true时,服务器开启,为false时服务器关闭
	 */
	public static void setAllowOnlineInteraction(boolean allowOnlineInteraction) {
		ADIPlugin.allowOnlineInteraction = allowOnlineInteraction;
	}
	/**
	 * 用于显示提示框
	 * 
	 * @param context:Context
	 */
	static void showRetryDialog(Context context){
		Log.e(TAG, "show dialog");

		// The dialog cannot be cancelled, ignores outside touches and has the back key consumed by
		// dialogKeyListener, so only the two buttons close it; only they set isChanged, which
		// connectAudioDevice waits on.
		AlertDialog.Builder dialog = new AlertDialog.Builder(
				context.getApplicationContext())
				.setTitle("提示")
				.setOnKeyListener(dialogKeyListener)
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage("上次音频连接失败，是否重试连接？");
		dialog.setPositiveButton("确定", new ConfirmClickListener(context));
		dialog.setNegativeButton("取消", new CancelClickListener(context));
		AlertDialog dialog2 = dialog.create();
		Window window=dialog2.getWindow();
        // The builder uses the application context rather than an Activity, and Android shows such
        // a dialog only as a system window type, which needs the overlay permission.
        window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog2.setCanceledOnTouchOutside(false);
        dialog2.show();
	}
	/**
	 *传给AlertDialog的KeyListener,若按下键位是手机的返回键,且重复计数为0,那么返回true,否则返回false
	 *
	 */
	private static DialogInterface.OnKeyListener dialogKeyListener = new DialogKeyListener();
	/**
	 * 从服务端下载参数
	 * 
	 * @param devicetype:请求中type的值
	 * @param url:参数查询地址,为null时使用默认服务器地址
	 * @return String:服务端返回的字符串,失败时返回空串
	 */
	public static String paramsDownload(String devicetype, String url) {
		if (url != null) {
			// The chosen URL is stored in the static field, not just used locally.
			queryParamUrl = url;
		} else {
			queryParamUrl = "http://" + defaultServerIp + ":" + defaultServerPort
					+ "/DeviceConfigsServer/queryParam";
		}
		
		String model = Build.MODEL;
		Log.d(TAG, "phone type: " + model);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		String resultAclAndScoParams = "";
		// Timeouts are in milliseconds: 3 s to connect and 10 s to wait for data.
		httpClient.getParams().setParameter("http.connection.timeout", 3000);
		httpClient.getParams().setParameter("http.socket.timeout", 10000);
		try {
			// The model is URL-encoded but devicetype is appended as given; for example, model
			// "Pixel 5" becomes "Pixel+5".
			String paramUrl = queryParamUrl + "?type=" + devicetype
					+ "&model=" + URLEncoder.encode(model, "utf-8");
			HttpGet httpget = new HttpGet(paramUrl);
			String response = httpClient.execute(httpget, responseHandler);
			resultAclAndScoParams = response;
			// BasicResponseHandler decodes a body with no declared charset as ISO-8859-1, so
			// re-encoding to those bytes and decoding as UTF-8 recovers UTF-8 text.
			resultAclAndScoParams = new String(resultAclAndScoParams
					.getBytes("ISO-8859-1"), "utf-8");
			Log.d(TAG, "connect server success.");
		} catch (Exception e) {
			Log.d(TAG, "connect server fail.");
			e.printStackTrace();
		} finally {
			// Each call creates its own client, so shutting it down in finally frees its
			// connections on both success and failure.
			httpClient.getConnectionManager().shutdown();
		}
		return resultAclAndScoParams;
	}

	/**
	 * 上传未适配的手机信息
	 * 
	 * @param commType 通信类型
	 * @param deviceType 设备类型
	 * @param url 上传地址,为null时使用默认服务器地址
	 * @return String:服务端返回的字符串,失败时返回空串
	 */
	public static String uploadUnsupportPhone(String commType, String deviceType, String url) {
		if (url != null) {
			uploadUnsupportPhoneUrl = url;
		} else {
			uploadUnsupportPhoneUrl = "http://" + defaultServerIp + ":" + defaultServerPort
					+ "/DeviceConfigsServer/uploadUnsupportPhone";
		}
		
		String model = Build.MODEL;
		String factory = Build.MANUFACTURER;
		String OSVersion = Build.VERSION.RELEASE;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		String response = "";
		// Shorter timeouts than paramsDownload: 1.5 s to connect and 5 s for data.
		httpClient.getParams().setParameter("http.connection.timeout", 1500);
		httpClient.getParams().setParameter("http.socket.timeout", 5000);
		try {
			// Model, manufacturer and OS release are URL-encoded; commType and deviceType are
			// appended raw.
			String paramUrl = uploadUnsupportPhoneUrl + "?model=" + URLEncoder.encode(model, "utf-8")
					+ "&factory=" + URLEncoder.encode(factory, "utf-8")
					+ "&OSVersion=" + URLEncoder.encode(OSVersion, "utf-8")
					+ "&commType=" + commType
					+ "&deviceType=" + deviceType;
			HttpGet httpget = new HttpGet(paramUrl);
			response = httpClient.execute(httpget, responseHandler);
			response = new String(response.getBytes("ISO-8859-1"), "utf-8");
			Log.d(TAG, "Upload Unsupport Phone：" + response);
			Log.d("HttpClientConnector", "connect server success.");
		} catch (Exception e) {
			Log.d("HttpClientConnector", "connect server fail.");
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return response;
	}

	/**
	 * 根据蓝牙的MAC获取设置设备PN码
	 * @param mac 蓝牙地址
	 * @param context Context
	 * @param btFullAddressUrl 蓝牙地址区间查询地址,为null时使用默认服务器地址
	 * @return PN码,未找到时返回null
	 */
	public static String getBtPnFromMac(String mac, Context context, String btFullAddressUrl) {
		if (btFullAddressUrl != null) {
			// fetchBtAddressFromNet reads this static field, so this assignment must run before
			// that call.
			queryBtAddressUrl = btFullAddressUrl;
		} else {
			queryBtAddressUrl = "http://" + defaultServerIp + ":" + defaultServerPort
					+ "/DeviceConfigsServer/queryBtAddress";
		}
		
		String pn = null;
		// A null mac or context returns null before any file or network work.
		if (mac == null) {
			return pn;
		}
		if (context == null) {
			Log.d(TAG, "context is null");
			return pn;
		}
		context = context.getApplicationContext();
		Log.d(TAG, "mac:"+mac);
		// Colons are stripped and the rest is read as hex; for example, "00:00:00:00:01:0A"
		// becomes "00000000010A", which is 266. A non-hex string throws NumberFormatException, and
		// this method does not catch it.
		mac = mac.replaceAll(":", "");
		Long par_mac = Long.parseLong(mac, 16);
		
		Log.d(TAG, "macValue:" + par_mac);
		
		boolean isLocalXmlExist = hasLocalBtXml(context);
		Log.d(TAG, "btdevice.xml exist? " + isLocalXmlExist);
		// The asset is copied only when no local file exists, so a later server update is not
		// overwritten. If the copy fails, readBtXmlFile returns "" and the parsed list is null.
		if (!isLocalXmlExist) {
			try {
				InputStream is = context.getAssets().open("btMacSection/btdevice.xml");
				saveBtXml(context, is);
				Log.d(TAG, "copy btdevice.xml from asset success!");
			} catch (IOException e) {
				Log.e(TAG, "copy btdevice.xml from asset failed!");
				e.printStackTrace();
			}
		}
		
		btXmlContent = readBtXmlFile(context);
		
		List<BtAddressBean> list = null;
		// A parse error leaves list null, which containsMac treats as no match.
		try {
			list = parseBtAddressList(btXmlContent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		boolean hasMac = containsMac(par_mac, list);
		Log.d(TAG, "local List<BtAdressBean> includes macValue? " + hasMac);
		if (hasMac) {
			// Bounds are inclusive and the first matching range in file order wins; for example,
			// from "000000000100" to "0000000001FF" covers 266 and returns that device's type.
			for (BtAddressBean bean : list) {
				if (par_mac >= Long.parseLong(bean.getFrom(), 16)	&& par_mac <= Long.parseLong(bean.getTo(), 16)) {
					pn = bean.getType();
					return pn;
				}
			}
		}
		
		// The server is asked only when the local ranges miss the MAC and online interaction is
		// on.
		if (isAllowOnlineInteraction() && !hasMac) {
			Log.d(TAG, "get bt adress from net.");
			String xmlContent = fetchBtAddressFromNet();
			int result = 0;
			// result stays 0 when the response is empty or has no version tags, so nothing is
			// updated. The offset 9 is the length of "<version>".
			if(!"".equals(xmlContent) && xmlContent.contains("<version>") && xmlContent.contains("</version>")) {
				String netVersion = xmlContent.substring(xmlContent.indexOf("<version>")+9, xmlContent.indexOf("</version>"));
				String localVersion = "";
				if (btXmlContent.contains("<version>") && btXmlContent.contains("</version>")) {
					localVersion = btXmlContent.substring(btXmlContent.indexOf("<version>")+9, btXmlContent.indexOf("</version>"));
				}
				// The comparison is on strings, not numbers: "9" sorts above "10". A missing local
				// version gives "", so any non-empty server version is greater.
				result = netVersion.compareTo(localVersion);
				Log.d(TAG, "localVersion:" + localVersion);
				Log.d(TAG, "netVersion:" + netVersion);
				Log.d(TAG,"localVersion compare to " + "netVersion:" + result);
			}
			if (result > 0) {
				Log.d(TAG, "update local btdevice.xml.");
				// getBytes uses the platform default charset here.
				InputStream isFromNet = new ByteArrayInputStream(xmlContent.getBytes());
				List<BtAddressBean> listFromNet = null;
				try {
					// The file is saved before parsing, so a parse failure still replaces the
					// local copy; a save failure skips the parse and leaves listFromNet null.
					saveBtXml(context, isFromNet);
					listFromNet = parseBtAddressList(xmlContent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (containsMac(par_mac, listFromNet)) {
					Log.d(TAG, "net List<BtAdressBean> includes macValue.");
					for (BtAddressBean bean : listFromNet) {
						if (par_mac >= Long.parseLong(bean.getFrom(), 16)	&& par_mac <= Long.parseLong(bean.getTo(), 16)) {
							pn = bean.getType();
							return pn;
						}
					}
				}
			}
			
		}
		return pn;
	}

	/**
	 * 设置ADI中蓝牙PN号
	 * 
	 * @param adi:
	 *            当前连接的ADI对象
	 * @param pnCode:
	 *            蓝牙PN号
	 */
	public static boolean setAdiBtPN(AndroidDeviceApi<?, ?, ?> adi, String pnCode) {
		// Sets the global target type first, then pushes the same PN into the device object
		// through reflection.
		BlueToothConfig.setTargetDeviceType(pnCode);
		return applyConnConfig(adi, pnCode);
	}
	
	/**
	 * 用于设置音频参数,连接音频
	 * 
	 * @param adi:AndroidDeviceApi
	 * @param context:Context
	 * @param allowElicit:弹出重试连接确认框与否
	 * @return boolean:true为连接成功，false为连接失败
	 * 
	 */
	public static boolean connectAudioDevice(AndroidDeviceApi<?, ?, ?> adi, Context context, boolean allowElicit) {
		try {
			// A delegate that is not an AudioManager throws ClassCastException, which the outer
			// catch turns into false.
			AudioManager audioManager = (AudioManager) adi.getDelegate();
			String audioDevicePN = getAudioDevicePN();
			Log.e(TAG, "设备型号:" + Build.MODEL);
			// Only the existence of this file matters: it is created after a failed connection and
			// deleted when the user confirms a retry.
			String path = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/fail.xml";
			File failXml = new File(path);

			if (failXml.exists()) {
				// When prompting is not allowed, the call fails at once and the marker stays.
				if (!allowElicit) {
					Log.d(TAG, "检测到上次连接失败，不再进行连接尝试");
					return false;
				}
				Log.d(TAG, "检测到上次连接失败，弹出提示框");
				// Blocks the calling thread, polling every 10 ms until a dialog button sets
				// isChanged. The broadcast is delivered on the main thread, so this method must be
				// called from another thread or the dialog never appears.
				registeDialogBroadCast(context);
		        context.sendBroadcast(new Intent("Dialog"));

				while (isChanged == false) {
					Thread.sleep(10);
				}
				// Resetting isChanged makes the next prompt wait again.
				isChanged = false;
				if (!flag) {
					Log.d(TAG, "choose cancel");
					return false;
				}else if (flag) {
					Log.d(TAG, "choose confirm");
					// With the marker deleted, the recursive call skips the prompt and goes
					// straight to the connection attempt.
					failXml.delete();
					flag = false;
					return connectAudioDevice(adi, context, allowElicit);
				}
			}
			else {
				boolean isLocalParamsExist = audioManager.checkAudioParamsExistingState(audioDevicePN);
				if (isLocalParamsExist) {
					Log.d(TAG, "本地有参数");
				}else {
					Log.d(TAG, "本地无参数");
					// Parameters are downloaded only when none exist locally, online interaction
					// is on and Wi-Fi or mobile data is connected. The response is used only if it
					// contains the PN text.
					if (isAllowOnlineInteraction() && isNetworkAvailable(context)) {
						Log.d(TAG, "准备从网络获取参数");
						String rsp = paramsDownload("1", null);
						if (rsp != null && rsp.contains(audioDevicePN)) {
							Log.d(TAG, "网络下载参数成功,准备更新到本地");
							boolean setParamsResult = audioManager.downloadNetParams(rsp);
							Log.d(TAG, "音频参数设置给ADI是否成功：" + setParamsResult);
						}else {
							Log.d(TAG, "网络上未找到参数");
						}
					}
				}
				Log.d(TAG, "准备进行音频连接");
				audioManager.initAudioResource();
				audioConnected = audioManager.audioAutoFit(audioDevicePN);//联机自适应
			}
			// On failure the marker is created so the next call prompts or refuses, and with
			// online interaction on the PN is handed to AudioConnectFailThread.
			if (!audioConnected) {
				failXml.createNewFile();
				Log.d(TAG, "连接失败");
				if (isAllowOnlineInteraction()) {
					AudioConnectFailThread failThread = new AudioConnectFailThread(audioDevicePN);
					failThread.start();
				}
			}
			if (audioConnected) {
				Log.d(TAG, "音频连接成功");
				return true;
			} else {
				Log.d(TAG, "音频连接失败");
			}	
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "音频连接出现异常");
		}
		return false;
	}
	
	/**
	 * 用于设置蓝牙参数,连接蓝牙
	 * 
	 * @param adi:AndroidDeviceApi
	 * @param btMac：蓝牙地址
	 * @param context:Context
	 * @return boolean:true为连接成功，false为连接失败
	 * 
	 */
	public static boolean connectBTDevice(AndroidDeviceApi<?, ?, ?> adi, String btMac, Context context) {
		boolean result = false;
		if (btMac == null || btMac.length() == 0) {
			return false;
		}
		// getRemoteDevice throws IllegalArgumentException for a malformed address, and this method
		// does not catch it.
		BluetoothDevice device = BlueToothConfig.mBluetoothAdapter.getRemoteDevice(btMac);
		if (device == null) {
			Log.d(TAG, "无法找到MAC对应的设备");
			return false;
		}
		// Resets the type to low part 0, then high part 5: 5*16 + 0 = 80.
		BlueToothConfig.setBtConnType(0);
		setHighConnType(5);
		String releaseVersion = Build.VERSION.RELEASE;
		String kernelVersion = readKernelVersion();
		Log.d(TAG, "系统版本:" + releaseVersion + "\n内核版本:" + kernelVersion);
		// On this one OS and kernel pair, only type 2 is tried locally, and the stored and
		// untested types are skipped; if it fails, control falls through to the server step.
		if (releaseVersion.trim().equalsIgnoreCase("4.1.2") && kernelVersion.trim().equalsIgnoreCase("3.4.5")) {
			int type = 2;
			result = tryConnectBt(context, adi, btMac, device, type);
			if (result) {
				return result;
			}
		}else {
			boolean hasLocalConfig = BluetoothParamUtil.hasBluetoothConfig(context);
			if (hasLocalConfig){
				int param = BluetoothParamUtil.getConfigParam(context, btMac);
				Log.d(TAG,"存在本地参数:" + param);
				// A stored param is retried only if it is positive and still has few failures;
				// otherwise its low success is reported once, unless it was already uploaded.
				if (param > 0 && BluetoothParamUtil.hasFewFailures(context, btMac, param)) {
					int actionType = param;
					result = tryConnectBt(context, adi, btMac, device, actionType);
					if (result) {
						BluetoothParamUtil.saveConfigParam(context, btMac, actionType, result);
					}
					if (result) {
						return result;
					}
				}else if (! BluetoothParamUtil.isUploaded(context, btMac, param)) {
					BluetoothParamUtil.reportLowSuccess(context, btMac, param);
				}
			}
			int[] types = BluetoothParamUtil.getUntestedCommTypes(context, btMac);
			if (types != null && types.length > 0) {
				boolean subResult = false;
				// Tries the untested types in order, skips non-positive entries, reports each
				// failure and stops at the first success, which is saved.
				for (int i = 0; i< types.length; i++) {
					int actionType = types[i];
					if (actionType > 0) {
						Log.d(TAG, "本地测试：尝试连接方式:" + actionType);
						result = tryConnectBt(context, adi, btMac, device, actionType);
						subResult = result;
						if (! result) {
							BluetoothParamUtil.reportConnFailed(context, btMac, actionType);
						}
						if (result) {
							BluetoothParamUtil.saveConfigParam(context, btMac, actionType, result);
							break;
						}
					}
				}
				if (subResult) {
					return subResult;
				}
			}
		}
		// Last resort: a positive type from the server is tried, and its result is returned
		// whether or not it succeeds.
		if (isNetworkAvailable(context)) {
			Integer actionType = BluetoothParamUtil.fetchServerConfig(btMac);
			if (null != actionType && actionType > 0) {
				result = tryConnectBt(context, adi, btMac, device, actionType);
				if (result) {
					BluetoothParamUtil.saveConfigParam(context, btMac, actionType, result);
				}
				return result;
			}
		}
		return result;
	}
	
	/**
	 * Joins the lines of /proc/version and takes the token after the first "version "; for
	 * example, "Linux version 3.4.5 (build@host) ..." gives "3.4.5". If no space follows, the
	 * substring throws, the exception is caught and "" is returned.
	 */
	private static String readKernelVersion() {
		String kernelVersion = "";
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream("/proc/version");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return kernelVersion;
		}
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream), 8 * 1024);
		String result = "";
		String line = "";
		try {
			while((line = bufferedReader.readLine()) != null) {
				result += line;
			} 
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			try {
				bufferedReader.close();
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		try {
			if (result != "") {
				result = result.substring(result.indexOf("version ") +"version ".length());
				int lastIndex = result.indexOf(" ");
				kernelVersion = result.substring(0, lastIndex);
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return kernelVersion;
	}

	private static boolean tryConnectBt(Context context, AndroidDeviceApi<?, ?, ?> adi, String btMac, BluetoothDevice device, int param) {
		boolean result = false;
		// param is split by BluetoothParamUtil into two parts. The low part is written first, then
		// setHighConnType places the high part above the low four bits; for parts 3 and 2, the
		// stored type is 2*16 + 3 = 35.
		int fu = BluetoothParamUtil.getLowNibble(param);
		int hig = BluetoothParamUtil.getHighNibble(param);
		BlueToothConfig.setBtConnType(fu);
		setHighConnType(hig);
		result = adi.connect(device);
		try {
			// The 200 ms pause comes before reading ACL_BT_CONN_STATE; success needs both
			// connect() and that flag to be true.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (result == true && BlueToothUtil.ACL_BT_CONN_STATE == true) {
			return true;
		}else {
			return false;
		}
	}


	/**
	 * Counts only Wi-Fi or mobile data in the CONNECTED state; a missing NetworkInfo counts as not
	 * connected.
	 */
	private static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cmAll = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE); 
		boolean wifiState = false;
		NetworkInfo wifiInf = cmAll.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiInf != null) {
			wifiState = wifiInf.getState() == State.CONNECTED;
		}
		Log.d(TAG, "wifi是否连接："+String.valueOf(wifiState));

		boolean gprsState = false;
		NetworkInfo gprsInf = cmAll.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (gprsInf != null) {
			gprsState = gprsInf.getState() == State.CONNECTED;
		}
		Log.d(TAG, "gprs是否连接："+String.valueOf(gprsState));
		return (wifiState || gprsState);
	}
	
	private static boolean applyConnConfig(AndroidDeviceApi adi, String pnCode) {
		try {
			// Reads the private field "target" of AndroidDeviceApi and calls
			// setConnFromConfig(String) on it. getDeclaredMethod finds only methods declared by
			// the target's own runtime class, and any reflection failure returns false.
			Field target = AndroidDeviceApi.class.getDeclaredField("target");
			target.setAccessible(true);
			Object adiTarget = target.get(adi);
			Method setConn = adiTarget.getClass().getDeclaredMethod("setConnFromConfig", String.class);
			setConn.setAccessible(true);
			setConn.invoke(adiTarget, pnCode);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private static boolean setHighConnType(int param) {
		try {
			// Keeps the current low four bits and puts param above them; for a current 0x53 (83)
			// and param 2, the result is 2*16 + 3 = 35.
			int lastParam = param *16 +(BlueToothConfig.getBtConnType() & 0xF);
			BlueToothConfig.setBtConnType(lastParam);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Expects device elements with a type attribute and from and to child elements holding hex
	 * text. Each item is added at its closing device tag. Blank input returns null, not an empty
	 * list.
	 */
	private static List<BtAddressBean> parseBtAddressList(String xmlContent) throws XmlPullParserException, IOException {
		if (xmlContent == null || xmlContent.trim().length() == 0) {
			Log.d(TAG,"传入的String为空");
			return null;
		}
		List<BtAddressBean> list = null;
		BtAddressBean item = null;
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xmlContent));
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_DOCUMENT:
				list = new ArrayList<BtAddressBean>();
				break;
			case XmlPullParser.START_TAG:
				if ("device".equals(parser.getName())) {
					item = new BtAddressBean();
					item.setType(parser.getAttributeValue(null, "type"));
				} else if ("from".equals(parser.getName())) {
					// Steps to the text event inside from or to so getText returns the hex value.
					parser.next();
					item.setFrom(parser.getText());
				} else if ("to".equals(parser.getName())) {
					parser.next();
					item.setTo(parser.getText());
				}
				break;
			case XmlPullParser.END_TAG:
				if ("device".equals(parser.getName())) {
					list.add(item);
				}
				break;
			default:
				break;
			}
			event = parser.next();
		}
		return list;
	}
	
	private static boolean hasLocalBtXml(Context context) {
		String filesDir = context.getApplicationContext().getFilesDir().getAbsolutePath();
		// The same file that openFileInput and openFileOutput use by name.
		String path = filesDir + "/btdevice.xml";
		System.out.println("path:"+path);
		File localBtXml = new File(path);		
		return localBtXml.exists();
	}

	private static String fetchBtAddressFromNet() {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		String response = "";
		httpClient.getParams().setParameter("http.connection.timeout", 1500);
		httpClient.getParams().setParameter("http.socket.timeout", 5000);
		try {
			// Uses the URL set by getBtPnFromMac and returns "" on any failure.
			HttpGet httpget = new HttpGet(queryBtAddressUrl);
			response = httpClient.execute(httpget, responseHandler);
			response = new String(response.getBytes("ISO-8859-1"), "utf-8");
			Log.d(TAG, "connect server success.");
		} catch (Exception e) {
			Log.d(TAG, "connect server fail.");
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return response;
	}

	private static String readBtXmlFile(Context context) {
		String string = "";
		try {
			// Reads the whole file and decodes it with the default charset; a missing file gives
			// "".
			FileInputStream fileInputStream = context.openFileInput("btdevice.xml");
			byte [] buffer = new byte[1024];
			int len = -1;
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			while ((len = fileInputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
			}
			fileInputStream.close();
			outputStream.close();
			byte [] result = outputStream.toByteArray();
			string = new String(result);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return string;
	}
	
	/**
	 * 判断列表中是否有设备的地址区间包含传入的macValue
	 * @param macValue
	 * @param listLocal
	 * @return true:存在
	 */
	private static boolean containsMac(long macValue,List<BtAddressBean> listLocal) {
		// Scans the whole list with inclusive hex bounds and does not stop at the first hit; a
		// null list gives false.
		boolean has = false;
		if (listLocal == null) {
			Log.d(TAG, "蓝牙列表为空");
			return false;
		}
		for (BtAddressBean bean : listLocal) {
			if (macValue >= Long.parseLong(bean.getFrom(), 16)&& macValue <= Long.parseLong(bean.getTo(), 16)) {
				has = true;
			}
		}
		return has;
	}
	
	/**
	 * 将输入流的内容保存为本地的btdevice.xml
	 * @param context
	 * @param inputStream:要保存的数据流
	 */
	private static void saveBtXml(Context context, InputStream inputStream) throws IOException {
		// MODE_PRIVATE replaces any existing file. This method also closes the input stream, so
		// callers must not reuse it.
		FileOutputStream fileOutputStream = context.openFileOutput("btdevice.xml", Context.MODE_PRIVATE);
		// 将inputStream中的数据取出来写入到fileOutputStream中;
		int read = -1;
		byte [] buffer = new byte[1024];
		while ((read = inputStream.read(buffer)) != -1) {
			fileOutputStream.write(buffer, 0, read);
		}
		fileOutputStream.flush();
		fileOutputStream.close();
		inputStream.close();
	}
}

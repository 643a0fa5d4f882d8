/*
 * Wraps a Bluetooth SDK in a manager that turns on the adapter, picks a connection type, connects
 * to a chosen device and exchanges commands with it. init must run first. It stores the Context,
 * loads the configs for this phone's model, merges the caller's parameters into the static
 * BlueToothConfig, and rebuilds the handler and the shared BlueToothUtil. Connection state lives
 * in static flags on BlueToothConfig and BlueToothUtil, which connect, disConnect and the handler
 * callbacks update and poll. The config list can be replaced from downloaded XML, and command
 * success counts per device are kept in SharedPreferences.
 */
package com.cylalix.bluetooth.manage;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.cylalix.bluetooth.manage.abs.BlueToothConnHandler;
import com.cylalix.bluetooth.manage.inter.BlueToothManageInterface;
import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.bluetooth.manage.util.BlueToothUtil;
import com.cylalix.bluetooth.manage.util.BtConfigBean;
import com.cylalix.bluetooth.manage.util.ReflectUtils;
import com.cylalix.bluetooth.manage.util.XmlUtil;
import com.cylalix.bluetooth.util.ConfigUtils;
import com.cylalix.bluetoothsdk.BlueToothApi;
import com.cylalix.bluetoothsdk.connect.ConnectConfigs;
import com.cylalix.bluetoothsdk.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Most methods rely on state that init sets: mContext, adapter, mHandler or the static utils.
 */
public class BlueToothManage<T, V, D> implements
		BlueToothManageInterface<Boolean, Context, Object> {
	private static final String TAG = "BlueToothManage";
	private final String RECORDER = "BT_SDK_CONFIGS";
	private BluetoothAdapter adapter = null;
	/**
	 * Static, so every instance shares one BlueToothUtil; each initParams unregisters the old
	 * one's receiver before replacing it.
	 */
	private static BlueToothUtil utils = null;
	private Context mContext = null;
	/**
	 * Configs matching this phone's model. init sets it from XmlUtil, downloadNetParams replaces
	 * it whole, and setConnFromConfig reads it to choose the connection type.
	 */
	private List<BtConfigBean> configList = null;
	private MyBlueToothHandler mHandler = null;
	/* 交易统计文件，格式：TRANSCOMMAND_STATISTICS[mac地址][sdk连接方式] */
	private final String TRANSCOMMAND_STATISTICS = "TRANSCOMMAND_STATISTICS";
	/* 交易次数 */
	private int transCount = 0;
	/* 交易成功次数 */
	private int successCount = 0;

	public BlueToothManage() {
	}

	/**
	 * 功能描述:初始化蓝牙SDK
	 * 
	 * @param:mContext:上下文,params[1]:SDK中连接方式常量,params[2]:设备型号或pn码,
	 *                  params[3]:弹框配置,params[4]:吐司配置,params[5]:初始化时是否扫描
	 * @value:return true:打开蓝牙成功，或者扫描设备成功；
	 *               false:蓝牙打开失败或者扫描失败
	 */
	@Override
	public Boolean init(Context mContext, Object... params) {
		boolean initSuccess = true;
		adapter = BluetoothAdapter.getDefaultAdapter();
		this.mContext = mContext;
		// 默认为0 自动识别连接方式
		BlueToothConfig.setBtConnType(0);
		// If the adapter cannot be turned on, init returns false before it loads configs or builds
		// the handler and utils, so later calls that use them are not ready.
		initSuccess = openBlueTooth();
		if (!initSuccess) {
			return false;
		}
		configList = XmlUtil.getCurrentModelList(this.mContext);
		if (configList != null) {
			Log.d(TAG, "匹配本机的总共有" + configList.size() + "个配置");
			for (int i = 0; i < configList.size(); i++) {
				Log.d(TAG, "配置" + i + ":" + configList.get(i));
			}
		}
		// Runs after configList is loaded, because it looks up the connection type for params[2]
		// in that list.
		initParams(params);
		Log.d(TAG, "当前配置连接方式:" + BlueToothConfig.getBtConnType());
		// When scanning on init is requested, the discovery result becomes init's result.
		if (BlueToothConfig.isInitWithBTScan()) {// 判断初始化是否开启蓝牙扫描
			return startDiscovery();
		}
		return true;
	}

	/**
	 * 功能描述:检查该pn识别码是否在当前的列表中有效存在
	 * 
	 * @param:pn识别码
	 * @value:true 对应pn码有效 false:pn异常
	 */
	public boolean checkBTParamsExistingState(String pn) {
		// Reads the configs afresh from XmlUtil rather than from configList and compares the pn
		// ignoring case. A null entry ends the search with false even if a later entry would
		// match.
		boolean result = false;
		try {
			if (mContext == null) {
				Log.d(TAG, "音频未初始化");
				return false;
			}
			// 获取本地缓存文件的配置
			List<BtConfigBean> currentModelList = XmlUtil
					.getCurrentModelList(mContext);
			if (currentModelList != null && currentModelList.size() != 0) {
				for (int i = 0; i < currentModelList.size(); i++) {
					BtConfigBean vo = currentModelList.get(i);
					if (vo != null) {
						String deviceType = vo.getDeviceType();
						if (deviceType != null
								&& deviceType.equalsIgnoreCase(pn)) {
							result = true;
							break;
						}
					} else {
						Log.d(TAG, "当前配置项为空");
						result = false;
						break;
					}
				}
			} else {
				result = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * 功能描述:网络更新蓝牙config配置信息
	 * 
	 * @param:网络参数
	 * @value:true 更新成功 false:失败
	 */
	public boolean downloadNetParams(String param) {
		boolean result = false;
		try {
			if (mContext == null) {
				Log.d(TAG, "蓝牙SDK未初始化");
				return false;
			}
			// This branch only logs; both cases go on to parse the parameter.
			if (configList == null || configList.size() == 0) {
				Log.d(TAG, "当前无配置信息,准备保存网络下载的参数");
			} else {
				Log.d(TAG, "当前已有配置信息,准备更新成网络下载的参数");
			}
			if (param == null || param.trim().length() == 0) {
				Log.d(TAG, "网络下载的参数为空，更新配置失败");
				return false;
			}
			// Wrapping the text in one root lets the parameter hold several sibling mobile
			// elements, so "<mobile .../><mobile .../>" becomes a single well-formed document.
			param = "<allConfigs>" + param + "</allConfigs>";
			Log.d(TAG, "准备获取所有参数数据");
			List<BtConfigBean> getAllConfigs = getAllConfigs(new ByteArrayInputStream(
					param.getBytes()));
			if (getAllConfigs != null) {
				Log.d(TAG, "总共有" + getAllConfigs.size() + "个配置");
				for (int i = 0; i < getAllConfigs.size(); i++) {
					Log.d(TAG, "配置" + i + ":" + getAllConfigs.get(i));
				}
				// configList is replaced before the cache write, so if the directory check then
				// fails, the method returns false while memory already holds the new list.
				configList = getAllConfigs;
			} else {
				return false;
			}
			if (ConfigUtils.isCheckedDir(mContext)) {
				ConfigUtils.cacheConfig(mContext, configList, "mobileConfigs");
			} else {
				return false;
			}
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Returns null when parsing throws, and an empty list when the root has no mobile children.
	 * Only direct mobile children of the root are read: the model attribute plus the deviceType,
	 * factory and connType elements. Other elements are skipped, and a repeated element overwrites
	 * the earlier value.
	 */
	private List<BtConfigBean> getAllConfigs(InputStream xml) {
		Document dom;
		List<BtConfigBean> list = null;
		try {
			// 创建一个DocumentBuilderFactory的对象
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// 禁止DOCTYPE及外部实体，解析器不支持该特性时忽略
			try {
				// A parser without this feature throws here; the exception is swallowed and
				// parsing goes on with the default setting.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			dbf.setExpandEntityReferences(false);
			// 创建一个DocumentBuilder的对象
			DocumentBuilder db = dbf.newDocumentBuilder();
			// 通过DocumentBuilder对象的parser方法解析xml文件
			dom = db.parse(xml);
			// 获取根节点
			Element root = dom.getDocumentElement();
			NodeList childNodes = root.getChildNodes();
			list = new ArrayList<BtConfigBean>();
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node item = childNodes.item(i);
				String nodeName = item.getNodeName();
				if (nodeName != null && nodeName.equals("mobile")) {
					NodeList mobileChilds = item.getChildNodes();

					BtConfigBean bean = new BtConfigBean();

					NamedNodeMap attributes = item.getAttributes();
					Node attributeItem = attributes.getNamedItem("model");

					if (attributeItem != null) {
						bean.setModel(attributeItem.getNodeValue());
					}

					for (int j = 0; j < mobileChilds.getLength(); j++) {

						Node mobileChildItem = mobileChilds.item(j);

						String childNodeName = mobileChildItem.getNodeName();
						if (!childNodeName.equals("#text")) {
							if (childNodeName.equals("deviceType")) {
								String value = getChildValue(mobileChildItem);
								bean.setDeviceType(value);
							} else if (childNodeName.equals("factory")) {
								bean.setFactory(getChildValue(mobileChildItem));
							} else if (childNodeName.equals("connType")) {
								bean.setConnType(getChildValue(mobileChildItem));
							}
						}
					}
					list.add(bean);
				}
			}
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (SAXException se) {
			se.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return list;
	}

	/**
	 * Returns the first text child with spaces removed, so " 2 1 " gives "21"; tabs and newlines
	 * are kept. Returns null when the element has no text child, such as an empty element.
	 */
	private String getChildValue(Node item) {
		NodeList childNodes = item.getChildNodes();
		if (childNodes != null) {
			for (int t = 0; t < childNodes.getLength(); t++) {
				Node tempNode = childNodes.item(t);
				// 没有子节点的值就是#text
				if ("#text".equals(tempNode.getNodeName())) {
					return tempNode.getNodeValue().replace(" ", "");
				}
			}
		}
		return null;
	}

	/**
	 * Index 0 is not read. [1] is a connection type, [2] a model or pn, [3] and [4] the dialog and
	 * toast settings, and [5] a Boolean for scanning on init. An exception skips the remaining
	 * settings, but the handler and utils are still rebuilt and true is always returned.
	 */
	private boolean initParams(Object[] mparams) {
		boolean result = true;
		try {// 检测是否有配置连接方式
			if (mparams != null && mparams.length > 2 && mparams[2] != null) {
				// 同步模块型号或者pn码
				BlueToothConfig.setTargetDeviceType(mparams[2].toString());
				// 优先从定制配置中选择连接方式
				if (configList != null && configList.size() > 0) {
					// Sets a type from the config list first, so the explicit params[1] below
					// merges on top of it.
					setConnFromConfig(mparams[2].toString());
				}
			}
			if (mparams != null && mparams.length > 1 && mparams[1] != null) {
				int currentConfig = BlueToothConfig.getBtConnType();
				if (currentConfig != 0) {// 当前配置存在，传入的非0项覆盖当前配置
					// The low four bits hold the connection mode and the higher bits the channel;
					// each nonzero part of params[1] replaces the matching part. Example: current
					// 0x21 (conn 1, channel 2) and param 0x30 (conn 0, channel 3) give (3 << 4) +
					// 1 = 0x31.
					int currentConn = currentConfig & 0x0F;
					int currentChannel = currentConfig >> 4;
					Log.d(TAG, "当前currentConfig:" + currentConfig);
					Log.d(TAG, "当前currentConn:" + currentConn
							+ " currentChannel" + currentChannel);
					int paramConfig = Integer
							.parseInt(mparams[1].toString());
					int paramConn = paramConfig & 0x0F;
					int paramChannel = paramConfig >> 4;
					Log.d(TAG, "传入conn:" + paramConn + " channel"
							+ paramChannel);
					if (paramConn != 0) {
						currentConn = paramConn;
					}
					if (paramChannel != 0) {
						currentChannel = paramChannel;
					}
					int finalConfig = (currentChannel << 4) + currentConn;
					BlueToothConfig.setBtConnType(finalConfig);
					Log.d(TAG, "最终连接方式:" + finalConfig);
				} else {
					// With no type set yet, params[1] is taken as it is, including 0.
					BlueToothConfig.setBtConnType(Integer
							.parseInt(mparams[1].toString()));
				}
			}
			if (mparams != null && mparams.length > 3 && mparams[3] != null) {
				BlueToothConfig.setDialogVisibleConfig(Integer
						.parseInt(mparams[3].toString()));
			}
			if (mparams != null && mparams.length > 4 && mparams[4] != null) {
				BlueToothConfig.setToastVisibleConfig(Integer
						.parseInt(mparams[4].toString()));
			}
			if (mparams != null && mparams.length > 5 && mparams[5] != null) {
				if (mparams[5] instanceof Boolean) {
					BlueToothConfig.setInitWithBTScan((Boolean) mparams[5]);
				} else {
					Log.w(TAG, "设置初始化扫描参数不正确，应该传入boolean类型数据");
				}
			}
		} catch (

		Exception e)

		{
			e.printStackTrace();
		}

		// Builds a fresh handler and utility on each init, unregistering the old utility's
		// receiver first. It then stops any existing connection and scan and clears the static
		// device list, so results from an earlier session don't show.
		mHandler = new MyBlueToothHandler();
		if (utils != null) {
			utils.unRegisteReceiver();
		}
		utils = new BlueToothUtil(this, mContext, mHandler);
		// 断开已有连接并取消扫描
		BlueToothApi.disconnectDevice();
		BlueToothConfig.cancelDiscovery();
		BlueToothUtil.items.clear();
		return result;
	}

	/**
	 * Walks configList in order and stops at the first entry whose deviceType equals pn exactly or
	 * is "*", so a "*" entry listed before the pn's own entry wins. connType is parsed as hex, so
	 * "21" sets 33; a bad value is caught and leaves the type unchanged.
	 */
	private void setConnFromConfig(String pn) {
		try {
			for (int i = 0; i < configList.size(); i++) {
				if (pn != null && pn.equals(configList.get(i).getDeviceType())) {
					BlueToothConfig.setBtConnType(Integer.parseInt(configList
							.get(i).getConnType(), 16));
					Log.d(TAG,
							"设置PN号:" + pn + "连接方式为"
									+ BlueToothConfig.getBtConnType());
					break;
				} else if ("*".equals(configList.get(i).getDeviceType())) {
					BlueToothConfig.setBtConnType(Integer.parseInt(configList
							.get(i).getConnType(), 16));
					Log.d(TAG,
							"设置通用连接方式为" + BlueToothConfig.getBtConnType());
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests enable, then polls isEnabled in a busy loop for up to 8000 ms on the calling
	 * thread. Returns true at once if the adapter is already on.
	 */
	private boolean openBlueTooth() {
		boolean result = true;
		if (!adapter.isEnabled()) {
			Log.d(TAG, "蓝牙未开启");
			adapter.enable();
			boolean isEnabled = false;
			long time = SystemClock.elapsedRealtime();
			while (SystemClock.elapsedRealtime() - time <= 8000) {
				if (adapter.isEnabled()) {
					isEnabled = true;
					break;
				}
			}
			if (!isEnabled) {
				result = false;
				Log.d(TAG, "蓝牙开启失败");
			}
		}
		return result;
	}

	/**
	 * Passed straight to the SDK's ConnectConfigs.
	 */
	public void forbidMultiConnectTypes(boolean b) {
		ConnectConfigs.setFORBID_MUTI_CONNTYPES(b);
	}

	/**
	 * 传入bluetoothdevice，手机蓝牙会与他连接
	 */
	@Override
	public boolean connect(Object device) {
		boolean cDevice = cDevice(device);
		// Resetting transCount on success makes the next transCommand reload the stored counts for
		// the newly connected address.
		if (cDevice) {
			// 连接成功，统计次数，类变量置为0
			transCount = 0;
		}
		return cDevice;
	}

	/**
	 * Only a BluetoothDevice is accepted; the cast fails on anything else. After the SDK accepts
	 * the connect call, this waits up to 8000 ms for the ACL link flag. Message 6 means connecting
	 * and 3 means failure.
	 */
	private boolean cDevice(Object device) {
		boolean result = true;
		Log.d(TAG, "当前配置连接方式:" + BlueToothConfig.getBtConnType());
		// The address is stored before connecting because transCommand builds the name of its
		// statistics preferences from it.
		BlueToothConfig.currentBtAddress = ((BluetoothDevice) device)
				.getAddress();
		System.out.println("targetDevice:btName = "
				+ ((BluetoothDevice) device).getName() + "  btAddress = "
				+ ((BluetoothDevice) device).getAddress());
		boolean connDevice = BlueToothApi.connectDevice(
				(BluetoothDevice) device, BlueToothConfig.getBtConnType());
		if (connDevice) {
			// 发送正在连接的消息
			mHandler.obtainMessage(6)
					.sendToTarget();
			boolean connOK = false;
			long time = SystemClock.elapsedRealtime();
			while (SystemClock.elapsedRealtime() - time <= 8000) {
				if (BlueToothUtil.ACL_BT_CONN_STATE) {
					connOK = true;
					break;
				}
			}
			if (!connOK) {
				result = false;
				// 发送连接失败的消息
				mHandler.obtainMessage(3)
						.sendToTarget();
			}
		} else {
			result = false;
			// 发送连接失败的消息
			mHandler.obtainMessage(3)
					.sendToTarget();
		}
		// The flag records this attempt in both outcomes, and discovery is cancelled whether or
		// not the link came up.
		BlueToothConfig.BT_CONN_STATE = result;
		// 取消扫描
		BlueToothConfig.cancelDiscovery();
		return result;
	}

	@Override
	public boolean disConnect() {
		boolean result = true;
		// Acts only when the flag says connected; otherwise it returns true without doing
		// anything.
		if (BlueToothConfig.BT_CONN_STATE) {
			try {
				utils.closeBluetoothConnection();
				// Spins until the receiver clears the ACL flag, giving up after 30000 ms; on
				// timeout the result is false and BT_CONN_STATE stays true.
				long time = SystemClock.elapsedRealtime();
				// 等待连接断开，超时则失败
				while (BlueToothUtil.ACL_BT_CONN_STATE) {
					if (SystemClock.elapsedRealtime() - time > 30000) {
						result = false;
						break;
					}
				}
				BlueToothConfig.BT_CONN_STATE = !result;
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			} finally {
				// Closes the dialog even when closing the connection throws.
				utils.closeProgressDialog();
			}
		}
		return result;
	}

	/**
	 * 交易记录五次更新一下次数
	 */
	@Override
	public int transCommand(byte[] command, int length, byte[] response,
			long timeout) {
		int resultLen = BlueToothApi.transCommand(command, length, response,
				timeout, false);
		// The counts load when transCount is 0, which is the first command after init or a
		// connect. They come from a preferences file named by the prefix plus the current address
		// and connection type.
		if (transCount == 0) {
			try {
				String curMacAddr = BlueToothConfig.currentBtAddress;
				int curSdkType = BlueToothConfig.getBtConnType();
				SharedPreferences commSp = mContext.getSharedPreferences(
						TRANSCOMMAND_STATISTICS + curMacAddr + curSdkType,
						Context.MODE_PRIVATE);
				transCount = commSp.getInt("total", 0);
				successCount = commSp.getInt("success", 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A success is counted only while the total is under 200, checked before the increment.
		// The total keeps growing past 200 but is no longer saved.
		if (resultLen > 0) {
			// 最多统计200次
			if (transCount < 200) {
				successCount++;
			}
		}
		transCount++;
		if (transCount <= 200) {
			// Saves every fifth call up to 200. Example: loaded total 4 and success 3; a
			// successful call makes success 4 and total 5, and both are written.
			if (transCount % 5 == 0) {
				try {
					String curMacAddr = BlueToothConfig.currentBtAddress;
					int curSdkType = BlueToothConfig.getBtConnType();
					SharedPreferences commSp = mContext.getSharedPreferences(
							TRANSCOMMAND_STATISTICS + curMacAddr + curSdkType,
							Context.MODE_PRIVATE);
					SharedPreferences.Editor commSpEditor = commSp.edit();
					commSpEditor.putInt("total", transCount);
					commSpEditor.putInt("success", successCount);
					commSpEditor.commit();
					Log.d(TAG, "log comm:" + TRANSCOMMAND_STATISTICS + curMacAddr
							+ curSdkType);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return resultLen;
	}

	@Override
	public boolean cancel() {
		// After asking the SDK to cancel, busy-waits one second, then reads a reply with no
		// command and a 3000 ms timeout. Returns true only when exactly 10 bytes come back and the
		// first byte's hex form is "81".
		BlueToothApi.cancel();
		long time = SystemClock.elapsedRealtime();
		while (SystemClock.elapsedRealtime() - time <= 1000) {
		}
		byte[] response = new byte[300];
		int transCommand = BlueToothApi.transCommand(null, 0, response, 3000,
				true);
		Log.d(TAG,
				"cancel return"
						+ Utils.bytesToHexString(response, transCommand));
		if (transCommand == 10) {
			if (Utils.bytesToHexString(response, 1).equals("81")) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public Object callMethod(Object[] params) {
		// Needs exactly four elements, cast to String, Object, Object[] and Class<?>[] and passed
		// to ReflectUtils.callMethod. A wrong length, a failed cast or any exception during the
		// call gives null.
		if (params != null && params.length == 4) {
			try {
				return ReflectUtils.callMethod((String) params[0], params[1],
						(Object[]) params[2], (Class<?>[]) params[3]);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Cancels discovery before disabling the adapter and returns the result of disable.
	 */
	public boolean closeBlueTooth() {
		BlueToothUtil.cancelDiscovery();
		return adapter.disable();
	}

	public boolean startDiscovery() {
		return BlueToothConfig.startDiscovery();
	}

	public boolean cancelDiscovery() {
		return BlueToothConfig.cancelDiscovery();
	}

	/**
	 * 断电操作,成功会返回true,失败false
	 */
	@Override
	public boolean powerOff() {
		// Sends SDK command 0 and checks only the first received byte: true when it equals 0x81,
		// whatever length comes back.
		boolean result = true;
		try {
			byte[] recvBuffer = new byte[300];
			BlueToothApi.transCommand(0,
					recvBuffer);
			if (recvBuffer[0] != ((byte) 0x81)) {
				result = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * 上电操作,返回上电响应数据,失败返回null
	 */
	@Override
	public byte[] powerOn() {
		try {
			byte[] recvBuffer = new byte[300];
			// The returned count sizes the copy, so the caller gets only the response bytes. A
			// negative count throws on allocation, is caught and gives null.
			int powerOn = BlueToothApi
					.transCommand(1,
							recvBuffer);
			byte[] resBuffer = new byte[powerOn];
			System.arraycopy(recvBuffer, 0, resBuffer, 0, powerOn);
			return resBuffer;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean setDeviceParam() {
		try {
			byte[] recvBuffer = new byte[300];
			// The response content is ignored; the method returns false only when the call throws.
			BlueToothApi.transCommand(2,
					recvBuffer);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean isConnected() {
		// Reads the static flag that cDevice, disConnect and the disconnect callback set.
		return BlueToothConfig.BT_CONN_STATE;
	}

	/**
	 * Receives connection events through BlueToothConnHandler. Dialog and toast feedback follow
	 * the visibility settings from init params [3] and [4], and the handler uses the outer
	 * instance's mContext and the static utils.
	 */
	class MyBlueToothHandler extends BlueToothConnHandler {

		@Override
		public void onBlueToothDevice_Found(BluetoothDevice bt) {
			// Each found device is added to the shared map, and the whole list is shown again with
			// this handler attached.
			BlueToothConfig.addDevice(bt);
			utils.listDevice(mContext, BlueToothConfig.getDeviceMap(), this);
		}

		@Override
		public void onBlueToothDevice_ConnectSuccess() {
			if (BlueToothConfig.isDialogVisible()) {
				utils.closeProgressDialog();
			}
			if (BlueToothConfig.isToastVisible()) {
				Toast.makeText(mContext, "蓝牙连接成功", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onBlueToothDevice_ConnectFail() {
			if (BlueToothConfig.isDialogVisible()) {
				utils.closeProgressDialog();
			}
			if (BlueToothConfig.isToastVisible()) {
				Toast.makeText(mContext, "蓝牙连接失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onBlueToothDevice_CloseBluetooth() {
			// Disables the adapter through the outer closeBlueTooth.
			closeBlueTooth();
		}

		@Override
		public void onBlueToothDevice_Disconnect() {
			// Clearing the flag here lets isConnected see a drop that came from the device side,
			// not only one caused by disConnect.
			BlueToothConfig.BT_CONN_STATE = false;
			if (BlueToothConfig.isDialogVisible()) {
				utils.closeProgressDialog();
			}
			if (BlueToothConfig.isToastVisible()) {
				Toast.makeText(mContext, "蓝牙连接断开", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onBlueToothDevice_Connecting() {
			if (BlueToothConfig.isDialogVisible()) {
				utils.showProgressDialog("正在连接设备 ...");
			}
		}

		@Override
		public void onBlueToothDevice_Disconnecting() {
			if (BlueToothConfig.isDialogVisible()) {
				utils.showProgressDialog("正在断开设备 ...");
			}
		}

	}
}

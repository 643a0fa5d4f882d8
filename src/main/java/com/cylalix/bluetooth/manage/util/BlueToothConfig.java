/*
 * Holds process-wide Bluetooth state in static fields: the default adapter, the devices found so
 * far keyed by address, the address of the device being connected, and the display options read by
 * BlueToothUtil. Scanning is started and stopped through the adapter. BlueToothReceiver reads and
 * clears currentBtAddress when ACL broadcasts arrive.
 */
package com.cylalix.bluetooth.manage.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 蓝牙配置
 */
public class BlueToothConfig {

	private static int dialogVisibleConfig = BlueToothConfigRes.BT_DIALOG_INVISIBLE;  //设备选择列表的可见性
	private static int toastVisibleConfig = BlueToothConfigRes.BT_TOAST_VISIBLE;    //状态提示的可见性
	private static int btConnType = BlueToothConfigRes.BT_CONN_TYPE_WAY_1; //蓝牙设备连接方式
	private static boolean initWithBTScan = BlueToothConfigRes.INIT_WITH_BT_SCAN; //是否初始化后立刻扫描
	private static String targetDeviceType = null; //目标设备类型
	
	public static boolean BT_CONN_STATE = false;
	/**
	 * Compared with the address in ACL broadcasts; while it is null, every such broadcast counts
	 * as coming from another device.
	 */
	public static String currentBtAddress = null;
	
	/**
	 * Keyed by MAC address, so a device found twice keeps one entry, and the LinkedHashMap keeps
	 * the order in which devices were first added.
	 */
	private static Map<String, BluetoothDevice> map = new LinkedHashMap<String, BluetoothDevice>();
	
	/**
	 * Null on a device without Bluetooth; the scan methods then return false.
	 */
	public static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	

	/**
	 * 停止扫描
	 */
	public static boolean cancelDiscovery() {
		if(mBluetoothAdapter==null){
			return false;
		}
		return mBluetoothAdapter.cancelDiscovery();
	}

	/**
	 * 启动扫描
	 */
	public static boolean startDiscovery() {
		// The map is emptied before the adapter checks, so even a failed start leaves no devices
		// from an earlier scan.
		map.clear();
		if(mBluetoothAdapter==null){
			return false;
		}
		// Discovery needs the adapter turned on; a disabled adapter returns false without asking
		// it to scan.
		if(!mBluetoothAdapter.isEnabled()){
			return false;
		}
		
		return mBluetoothAdapter.startDiscovery();
	}

	public static void addDevice(BluetoothDevice device){
		map.put(device.getAddress(), device);
	}
	
	public static Map<String, BluetoothDevice> getDeviceMap(){
		return map;
	}

	/**
	 * @return 蓝牙选择列表是否可见
	 */
	public static int getDialogVisibleConfig() {
		return dialogVisibleConfig;
	}

	/**
	 * @return 蓝牙选择列表是否可见
	 */
	public static boolean isDialogVisible() {
		if (dialogVisibleConfig == BlueToothConfigRes.BT_DIALOG_VISIBLE) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * @param dialogVisibleConfig 蓝牙选择列表是否可见
	 */
	public static void setDialogVisibleConfig(int dialogVisibleConfig) {
		BlueToothConfig.dialogVisibleConfig = dialogVisibleConfig;
	}
	
	public static int getToastVisibleConfig() {
		return toastVisibleConfig;
	}
	
	public static boolean isToastVisible() {
		if(toastVisibleConfig == BlueToothConfigRes.BT_TOAST_VISIBLE){
			return true;
		}else{
			return false;	
		}
	}
	
	public static void setToastVisibleConfig(int toastVisibleConfig) {
		BlueToothConfig.toastVisibleConfig = toastVisibleConfig;
	}
	
	public static boolean isInitWithBTScan() {
		return initWithBTScan;
	}
	
	public static void setInitWithBTScan(boolean initWithBTScan) {
		BlueToothConfig.initWithBTScan = initWithBTScan;
	}

	public static int getBtConnType() {
		return btConnType;
	}

	public static void setBtConnType(int btConnType) {
		BlueToothConfig.btConnType = btConnType;
	}
	
	public static String getTargetDeviceType() {
		return targetDeviceType;
	}

	public static void setTargetDeviceType(String targetDeviceType) {
		BlueToothConfig.targetDeviceType = targetDeviceType;
	}
}

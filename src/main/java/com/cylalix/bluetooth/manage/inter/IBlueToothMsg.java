/*
 * Message codes 1 to 7, used as Message.what between the broadcast receiver, the device-selection
 * dialog and BlueToothConnHandler, which switches on them.
 */
package com.cylalix.bluetooth.manage.inter;

public interface IBlueToothMsg {

	/**
	 * 蓝牙扫描到指定设备
	 */
	int MSG_BLUETOOTH_FOUND = 1;
	
	/**
	 * 蓝牙设备连接成功
	 */
	int MSG_BLUETOOTH_CONNECT_SUCCESS = 2;
	
	/**
	 * 蓝牙设备连接失败
	 */
	int MSG_BLUETOOTH_CONNECT_FAILED = 3;
	
	/**
	 * 蓝牙设备断开连接
	 */
	int MSG_BLUETOOTH_DISCONNECT = 4;
	
	/**
	 * 蓝牙设备关闭
	 */
	int MSG_BLUETOOTH_CLOSE = 5;
	
	/**
	 * 蓝牙设备开始连接
	 */
	int MSG_BLUETOOTH_CONNECTING = 6;
	
	/**
	 * 蓝牙设备开始断开
	 */
	int MSG_BLUETOOTH_DISCONNECTING = 7;
}

/*
 * Turns Bluetooth status messages sent through an Android Handler into calls on the IBlueToothConn
 * callbacks. A subclass supplies the callbacks, and this handler is given to the code that posts
 * the messages, such as BlueToothReceiver and BlueToothUtil.
 */
package com.cylalix.bluetooth.manage.abs;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

import com.cylalix.bluetooth.manage.inter.IBlueToothConn;
import com.cylalix.bluetooth.manage.inter.IBlueToothMsg;

public abstract class BlueToothConnHandler extends Handler implements
		IBlueToothConn {

	public BlueToothConnHandler() {
	}

	/**
	 * Overrides dispatchMessage, so each message is routed here on the handler's thread. Codes
	 * outside 1 to 7 are dropped, and any text carried in msg.obj for the status codes is not
	 * used.
	 */
	public void dispatchMessage(Message msg) {
		switch (msg.what) {
		case IBlueToothMsg.MSG_BLUETOOTH_FOUND:
			// 蓝牙扫描到指定设备
			if (msg.obj != null) {
				BluetoothDevice device = (BluetoothDevice) msg.obj;
				onBlueToothDevice_Found(device);
			}
			break;
		case IBlueToothMsg.MSG_BLUETOOTH_CONNECT_SUCCESS:
			// 蓝牙设备连接成功
			onBlueToothDevice_ConnectSuccess();
			break;
		case IBlueToothMsg.MSG_BLUETOOTH_CONNECT_FAILED:
			// 蓝牙设备连接失败
			onBlueToothDevice_ConnectFail();
			break;
		case IBlueToothMsg.MSG_BLUETOOTH_DISCONNECT:
			// 蓝牙设备断开连接
			onBlueToothDevice_Disconnect();
			break;
		case IBlueToothMsg.MSG_BLUETOOTH_CLOSE:
			// 蓝牙设备关闭
			onBlueToothDevice_CloseBluetooth();
			break;
		case IBlueToothMsg.MSG_BLUETOOTH_CONNECTING:
			// 蓝牙设备开始连接
			onBlueToothDevice_Connecting();
			break;
		case IBlueToothMsg.MSG_BLUETOOTH_DISCONNECTING:
			// 蓝牙设备开始断开
			onBlueToothDevice_Disconnecting();
			break;
		}
	}
}

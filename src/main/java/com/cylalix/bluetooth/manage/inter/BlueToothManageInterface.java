/*
 * Adds power control, device setup and a connection-state check for a Bluetooth link on top of the
 * generic ICommunication contract.
 */
package com.cylalix.bluetooth.manage.inter;

import com.cylalix.comm.inter.ICommunication;

public interface BlueToothManageInterface<T, V, D> extends
		ICommunication<T, V, D> {

	/**
	 * @return 蓝牙复位接口接收到的指令
	 */
	byte[] powerOn();

	boolean powerOff();

	/**
	 * 设置蓝牙设备参数
	 */
	boolean setDeviceParam();

	boolean isConnected();

}

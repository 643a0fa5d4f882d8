/*
 * Callbacks a Bluetooth handler implements, one for each IBlueToothMsg code; BlueToothConnHandler
 * calls them as the matching messages arrive.
 */
package com.cylalix.bluetooth.manage.inter;

import android.bluetooth.BluetoothDevice;

public interface IBlueToothConn extends IBlueToothMsg{

	void onBlueToothDevice_Found(BluetoothDevice device);
	
	void onBlueToothDevice_Connecting();
	
	void onBlueToothDevice_ConnectSuccess();
	
	void onBlueToothDevice_ConnectFail();
	
	void onBlueToothDevice_CloseBluetooth();
	
	void onBlueToothDevice_Disconnecting();
	
	void onBlueToothDevice_Disconnect();
}

/*
 * Receives system Bluetooth broadcasts and turns them into shared state and handler messages.
 * Found devices go to the handler as MSG_BLUETOOTH_FOUND. ACL connect and disconnect broadcasts
 * count only when their address equals BlueToothConfig.currentBtAddress; they set or clear
 * BlueToothUtil.ACL_BT_CONN_STATE, which the connect thread in BlueToothUtil waits on. A
 * disconnect of that device, or the adapter turning off, also clears the current address and calls
 * BlueToothApi.disconnectDevice.
 */
package com.cylalix.bluetooth.manage.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.cylalix.bluetooth.manage.inter.IBlueToothMsg;
import com.cylalix.bluetoothsdk.BlueToothApi;

/**
 * 蓝牙广播接收者
 */
public class BlueToothReceiver extends BroadcastReceiver implements IBlueToothMsg{

	
	private Handler mHandler; 
	
	public BlueToothReceiver(Handler handler) {
		mHandler = handler;
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Bundle b = intent.getExtras();
		Object[] lstName = b.keySet().toArray();

		// log all the extras key and value pairs
		for (int i = 0; i < lstName.length; i++) {
			String keyName = lstName[i].toString();
			Log.d(keyName, String.valueOf(b.get(keyName)));
		}
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			
			// The device is sent even if the extra is missing; BlueToothConnHandler ignores a null
			// device.
			mHandler.obtainMessage(IBlueToothMsg.MSG_BLUETOOTH_FOUND,  device)
					.sendToTarget();
			//发送一个目标设备蓝牙
		}
		
		else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if(device == null){
				return;
			}
			String btAddress = device.getAddress();
			String btName = device.getName();
			System.out.println("connect:btName = " + btName + "  btAddress = " + btAddress );
			// Only the device being connected sets the flag, so a connection from another paired
			// device cannot end the wait in BlueToothUtil.
			if(BlueToothConfig.currentBtAddress != null && BlueToothConfig.currentBtAddress.equals(btAddress)){
				BlueToothUtil.ACL_BT_CONN_STATE = true;
			}else{
				System.out.println("receive connected broadcast from other device");
				System.out.println("currentBtAddress = " + BlueToothConfig.currentBtAddress + " btAddress = " + btAddress);
			}
		}
		else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
			//保证同一时刻只有连接的那个设备可以断开
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if(device == null){
				return;
			}
			String btAddress = device.getAddress();
			String btName = device.getName();
			System.out.println("disconnect:btName = " + btName + "  btAddress = " + btAddress );
			// Matching the address keeps another device's disconnect from tearing down the current
			// link.
			if(BlueToothConfig.currentBtAddress != null && BlueToothConfig.currentBtAddress.equals(btAddress)){
				BlueToothUtil.ACL_BT_CONN_STATE = false;
				mHandler.obtainMessage(IBlueToothMsg.MSG_BLUETOOTH_DISCONNECT).sendToTarget();
				// The address is cleared before disconnectDevice, so a second disconnect broadcast
				// for the same device falls to the other-device branch.
				BlueToothConfig.currentBtAddress = null;
				BlueToothApi.disconnectDevice();
			}else{
				System.out.println("receive disconnected broadcast from other device");
				System.out.println("currentBtAddress = " + BlueToothConfig.currentBtAddress + " btAddress = " + btAddress);
			}
		}
		
		else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
			// Reads the adapter's current state rather than the intent extra; only STATE_OFF
			// resets the connection flags and the address.
			int blueState = BluetoothAdapter.getDefaultAdapter().getState();
			if( blueState == BluetoothAdapter.STATE_OFF){
				//蓝牙被关闭
				BlueToothUtil.ACL_BT_CONN_STATE = false;
				BlueToothConfig.BT_CONN_STATE = false;
				BlueToothConfig.currentBtAddress = null;
				BlueToothApi.disconnectDevice();
			}
		}
	}
}

/*
 * Turns USB detach and permission-result broadcasts into messages for the given handler, after
 * logging every extra of the received intent.
 */
package com.cylalix.usb.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

/**
 * 监听USB广播: 1.USB设备拔出 2.获得权限——allow或deny
 */

public class USBReceiver extends BroadcastReceiver implements IUSBMsg {
	private Handler mHandler;

	public USBReceiver(Handler handler) {
		this.mHandler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Bundle bundle = intent.getExtras();
		Object keys[] = bundle.keySet().toArray();
		String key = null;
		for (int i = 0; i < keys.length; i++) {
			key = keys[i].toString();
			Log.d("USBReceiver", "广播接收" + i + ", " + bundle.get(key) + "===" + key);
		}

		// USB设备被拔出
		if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
			// Forwarded for any detached device, with no check of which one.
			mHandler.obtainMessage(MSG_USB_DISCONNECT).sendToTarget();
		}
		// Checked independently of the detach test; the granted extra defaults to false, so a
		// permission broadcast without it is reported as a failed connect.
		if (USBUtil.ACTION_USB_PERMISSION.equals(action)) {
			if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
					false)) {
				mHandler.obtainMessage(MSG_USB_CONNECT_FAILED).sendToTarget();

			} else {
				mHandler.obtainMessage(MSG_USB_CONNECT_SUCCESS).sendToTarget();
			}
		}
	}

}

/*
 * Callbacks that USBConnHandler invokes for each USB message; extending IUSBMsg gives implementers
 * the message codes directly.
 */
package com.cylalix.usb.util;

import android.hardware.usb.UsbDevice;

public interface IUSBConn extends IUSBMsg {
	public abstract void onUSBDevice_Found(UsbDevice usbDevice);
	public abstract void onUSBDevice_ConnectSuccess();
	public abstract void onUSBDevice_ConnectFail();
	public abstract void onUSBDevice_Disconnect();
	public abstract void onCardOn();
	public abstract void onCardOff();
}

/*
 * Finds a smart-card reader over USB, asks for access to it and reports reader and card events to
 * the caller's Handler. The constructor stores the VID and PID arrays and registers a receiver for
 * detach and permission broadcasts. It then starts two polling threads: one scans attached devices
 * and posts message 1 for each device whose interface 0 has class 11, and the other polls card
 * state and posts message 6 or 7. Card methods return -1 until getUsbDevicePermission has set
 * mUsbDevice and permission is granted, and USBApi returns -7 until connect has opened
 * mUsbDeviceConnection. Card I/O runs under the static lock, and unRegisterReceiver stops both
 * threads.
 */
package com.cylalix.usb.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.cylalix.usbsdk.USBApi;

/**
 * USB工具类
 */
public class USBUtil implements IUSBMsg {

	public static UsbManager mUsbManager = null;// 连接类
	public static UsbDevice mUsbDevice = null;// 找到的usb设备
	public static UsbDeviceConnection mUsbDeviceConnection = null;// 用于发送和接收指令的类
	private BroadcastReceiver receiver = null;// 用于注册广播接收器

	public static String ACTION_USB_PERMISSION = "com.cylalix.USB.USB_PERMISSION";// 获取用户授权请求广播名字
	private Context context;
	private Handler handler;
	private static final int BYTE_BUFF_MAX = 1024;
	int initUSB = 0;
	/**
	 * Volatile so that a false written by unRegisterReceiver is seen by both polling threads,
	 * which end after their current sleep.
	 */
	private volatile boolean running = true;

	public static int[] VID ;
	public static int[] PID ;
	/**
	 * Static and shared across instances; the scan thread sets it when it finds a reader and then
	 * skips scanning until the flag is cleared again.
	 */
	public static boolean deviceConnected = false;

	public USBUtil(Context context, Handler handler,int[] vId,int[] pId) {
		Log.d("usblistener", "start listen usb : USBUtil");
		deviceConnected = false;
		VID = vId;
		PID = pId;
		this.context = context;
		this.handler = handler;
		if (receiver == null) {
			receiver = new USBReceiver(this.handler);
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		intentFilter.addAction(ACTION_USB_PERMISSION);
		// From Android 13 a runtime-registered receiver must declare whether it is exported; not
		// exporting is enough because getUsbDevicePermission targets its broadcast at this
		// package.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.context.registerReceiver(receiver, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.context.registerReceiver(receiver, intentFilter);
		}
		mUsbManager = (UsbManager) this.context
				.getSystemService(Context.USB_SERVICE);
		new USBListenerThread().start();
		new CardStatusListenerThread().start();
	}

	/**
	 * 注销广播
	 */
	public boolean unRegisterReceiver() {
		// Cleared before unregistering, so the threads stop even when unregisterReceiver throws
		// and false is returned.
		running = false;
		try {
			context.unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 断开Usb连接
	 */
	public boolean disConnect() {
		try {
			if (null != mUsbDeviceConnection) {
				// The connection is static, so closing it affects every instance, and later card
				// calls get -7 from USBApi.
				mUsbDeviceConnection.close();
				mUsbDeviceConnection = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 开始连接具体Usb设备
	 *
	 * @param usbDevice
	 */
	public boolean connect(UsbDevice usbDevice) {
		try {
			Log.d("USBUtils", "连接的usb设备" + usbDevice.getDeviceName() + "vid:"
					+ usbDevice.getVendorId() + ",pid:"
					+ usbDevice.getProductId());
			// openDevice yields null when the device cannot be opened, which turns into a false
			// return below.
			mUsbDeviceConnection = mUsbManager.openDevice(usbDevice);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return mUsbDeviceConnection != null;
	}

	/***
	 * 获取权限后，才可以读写数据
	 *
	 * @param usbDevice
	 */

	public void getUsbDevicePermission(UsbDevice usbDevice) {
		// Stored before the request so that checkCard and the card methods can use the device once
		// permission is granted.
		mUsbDevice = usbDevice;
		// From Android 12 the PendingIntent must be mutable so the system can add the device and
		// grant-result extras to the broadcast.
		int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
				? PendingIntent.FLAG_MUTABLE : 0;
		PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context,
				0, new Intent(ACTION_USB_PERMISSION)
						.setPackage(context.getPackageName()), flags);
		mUsbManager.requestPermission(mUsbDevice, mPermissionIntent);
	}

	class USBListenerThread extends Thread {

		@Override
		public void run() {
			super.run();
			while (running) {
				try {
					if (!deviceConnected) {
						for (UsbDevice device : mUsbManager.getDeviceList()
								.values()) {
							// Only interface 0 is inspected; a device with no interfaces throws
							// here, and the exception ends this pass.
							if (device.getInterface(0).getInterfaceClass() != 255) {
								Log.d("USBUtils", "枚举的设备:" + device);
							}
							// Every matching device in a pass posts message 1 with the device as
							// obj, not just the first one.
							if (isSmartCardReader(device)) {
								deviceConnected = true;
								// 通知找到读卡器
								handler.obtainMessage(1, device)
										.sendToTarget();
							}
						}
					}
					// Waits 3 s after each pass, whether or not a reader was found.
					Thread.sleep(3000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	class CardStatusListenerThread extends Thread {
		@Override
		public void run() {
			super.run();
			while (running) {
				try {
					// Polls every 1.5 s while usbConnected is set; holding lock keeps the state
					// check and the power-on it triggers together, and the reentrant monitor lets
					// checkCard and powerOnIcc take lock again without blocking.
					if (usbConnected) {
						synchronized (lock) {
							int state = checkCard();
							// Example: a status byte of 0x41 gives state 1, so the card is powered
							// on with a 3000 ms timeout, the answer is discarded and message 6 is
							// posted; state 2 posts 7, and 0, 3 and -1 do nothing.
							switch (state) {
							case 0:
								break;
							case 1:
								byte[] resp = new byte[50];
								powerOnIcc(resp, 3000);
								handler.obtainMessage(6)
										.sendToTarget();
								break;
							case 2:
								handler.obtainMessage(7)
										.sendToTarget();
								break;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception stops card polling until usbConnected is set again; the sleep
					// sits outside this try, so the loop still waits 1.5 s.
					usbConnected = false;
				}
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Judges by the class of interface 0 only; the interface count is just logged.
	 */
	private boolean isSmartCardReader(UsbDevice dev) {
		int interfaceCount = dev.getInterfaceCount();
		// 获取设备接口
		int usbInterfaceClass = dev.getInterface(0).getInterfaceClass();
		if (dev.getInterface(0).getInterfaceClass() != 255) {
			Log.d("USBUtils",
					"interface：" + interfaceCount + ", usb设备类型:"
							+ usbInterfaceClass);
		}
		// 11 为智能卡(CCID)接口类
		if (usbInterfaceClass == 11) {
			return true;
		}
		return false;
	}

	/**
	 * Static, so one monitor covers every USBUtil instance and the static card methods.
	 */
	public static Object lock = new Object();
	public static boolean usbConnected = false;

	/**
	 * 枚举检查卡
	 */
	public static int checkCard() {
		// Returns -1 when no device is chosen or permission is missing; otherwise returns
		// queryCard's result, 0 to 3 from the status byte or a negative code.
		if (mUsbDevice != null && mUsbManager.hasPermission(mUsbDevice)) {
			int code;
			synchronized (lock) {
				code = USBApi
						.queryCard(2000, mUsbDevice, mUsbDeviceConnection);
			}
			return code;
		}
		return -1;
	}

	/**
	 * Sends send unchanged (serverControl true), so the caller supplies the whole frame; returns
	 * the received length or a negative USBApi code.
	 */
	public static int transCommandRedirect(byte[] send, int sendLen,
			byte[] receiveData, long timeOut) {
		if (mUsbDevice != null && mUsbManager.hasPermission(mUsbDevice)) {
			int code;
			synchronized (lock) {
				code = USBApi.transCommand(send, sendLen, receiveData, timeOut,
						mUsbDevice, mUsbDeviceConnection, false, true);
			}
			return code;
		}
		return -1;
	}

	/**
	 * Wraps send in a 10-byte-longer frame via CCID.fillCmd; when cancel is true, CCID.CANCEL_CMD
	 * is sent instead.
	 */
	public int transCommand(byte[] send, int sendLen, byte[] receiveData,
			long timeOut, boolean cancel) {
		if (mUsbDevice != null && mUsbManager.hasPermission(mUsbDevice)) {
			int code;
			synchronized (lock) {
				code = USBApi.transCommand(send, sendLen, receiveData, timeOut,
						mUsbDevice, mUsbDeviceConnection, cancel, false);
			}
			return code;
		}
		return -1;
	}

	/**
	 * ICC上电
	 *
	 * @param receiveData
	 * @param timeOut
	 */
	public int powerOnIcc(byte[] receiveData, long timeOut) {
		if (mUsbDevice != null && mUsbManager.hasPermission(mUsbDevice)) {
			int code;
			synchronized (lock) {
				code = USBApi.powerOnIcc(receiveData, timeOut, mUsbDevice,
						mUsbDeviceConnection);
			}
			return code;
		}
		return -1;
	}

	/**
	 * ICC下电
	 *
	 * @param receiveData
	 * @param timeOut
	 */
	public int powerOffIcc(byte[] receiveData, long timeOut) {
		if (mUsbDevice != null && mUsbManager.hasPermission(mUsbDevice)) {
			int code;
			synchronized (lock) {
				code = USBApi.powerOffIcc(receiveData, timeOut, mUsbDevice,
						mUsbDeviceConnection);
			}
			return code;
		}
		return -1;
	}

	/**
	 * Linear search that stops at the first match; an empty array gives false.
	 */
	private boolean arrayElement(int[] vids, int vendorId) {
		boolean flag = false;
		for (int i = 0; i < vids.length; i++) {
			if (vendorId == vids[i]) {
				flag = true;
				break;
			}
		}
		return flag;
	}
}

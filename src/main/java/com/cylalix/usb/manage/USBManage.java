/*
 * Manages one USB device connection for the app through a lazily created singleton. init records
 * the context, the vendor and product id arrays and an optional listener, then listenUSBDevice
 * builds a USBUtil driven by a MyUSBHandler. That handler runs the flow: a found device triggers a
 * permission request, granted permission connects and reports onOpened, denial reports onDenied,
 * and a detach clears the connection flags and closes the link. The USBUtil instance and the
 * connection flags are static, so init must run before connect, transCommand, cancel or reset.
 */
package com.cylalix.usb.manage;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.cylalix.usb.util.OnOpenListener;
import com.cylalix.usb.util.OnOpenListenerNothing;
import com.cylalix.usb.util.ReflectUtils;
import com.cylalix.usb.util.USBConnHandler;
import com.cylalix.usb.util.USBUtil;
import com.cylalix.usbsdk.USBApi;
import com.cylalix.usbsdk.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class USBManage<T, V, D> implements USBManageInterface<Boolean,Context,Object> {

	private final static String TAG = "USBManage";
	private int VID[];
	private int PID[];
	private OnOpenListener listener;
	private Context mContext;
	private static USBManageInterface instance = null;

	public static USBManageInterface getInstance(){
		if (instance == null) {
			instance = new USBManage();
		}
		return instance;
	}

	private String path = null;

	public static USBUtil utils = null;

	/**
	 * params[0] is not read; params[1] and params[2] must be int vendor and product id arrays, and
	 * a fourth element supplies the OnOpenListener, otherwise a no-op listener is used. Any
	 * exception, such as a failed cast, is printed and the method returns false.
	 */
	@Override
	public Boolean init(Context context, Object... params) {
		boolean result = false;
		try {
			Log.d("usblistener","start listen usb : initUSB");
			mContext = context;
			path = "data/data/"+mContext.getPackageName();
			VID = (int[])params[1];
			PID = (int[])params[2];
			if(params != null && params.length == 4){
				listener = (OnOpenListener)params[3];
			}else {
				listener = new OnOpenListenerNothing();
			}

			result =  listenUSBDevice(context);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}


	public boolean listenUSBDevice(Context context) {
		boolean result = false;
		try {
			Log.d("usblistener","start listen usb : listenUSBDevice");
			// Unregisters the earlier USBUtil's receiver before the static field is replaced.
			if (utils != null) {
				utils.unRegisterReceiver();
			}
			utils = new USBUtil(mContext, new MyUSBHandler(),VID,PID);
			result =  true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	class MyUSBHandler extends USBConnHandler {

		@Override
		public void onUSBDevice_Found(UsbDevice device) {
			utils.getUsbDevicePermission(device);
		}

		@Override
		public void onUSBDevice_ConnectSuccess() {
			// The listener and flag are updated only when connect returns true; a failed connect
			// after granted permission reports nothing.
			if (connect(USBUtil.mUsbDevice)) {
				((OnOpenListener)listener).onOpened();
				USBUtil.usbConnected = true;
				Toast.makeText(mContext, "USB连接成功",
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onUSBDevice_ConnectFail() {
			((OnOpenListener)listener).onDenied();
			USBUtil.deviceConnected = false;
			USBUtil.usbConnected = false;
			Toast.makeText(mContext, "没有USB权限，连接失败",
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onUSBDevice_Disconnect() {
			// Both flags are cleared before disConnect, which reports onClosed only when USBUtil's
			// close returns true.
			listener.onDetached();
			USBUtil.deviceConnected = false;
			USBUtil.usbConnected = false;
			Toast.makeText(mContext, "USB设备连接断开",
					Toast.LENGTH_LONG).show();
			disConnect();
		}

		@Override
		public void onCardOn() {
			listener.onCardOn();
		}

		@Override
		public void onCardOff() {
			listener.onCardOff();
		}
	}

	public boolean unListenUSBDevice() {
		return utils.unRegisterReceiver();
	}

	@Override
	public boolean connect(Object usbDevice) {
		return utils.connect((UsbDevice)usbDevice);
	}

	@Override
	public boolean disConnect() {
		if (utils.disConnect()) {
			listener.onClosed();
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Writes the outgoing bytes to the log file unless the first vendor id is 0xA625, then
	 * forwards to USBUtil with a final argument of false, whereas cancel passes true, and returns
	 * its length unchanged.
	 */
	@Override
	public int transCommand(byte[] sendData, int size, byte[] receiveData,
							long timeout) {

		long startTime = SystemClock.elapsedRealtime();
		if (VID != null && VID[0] != 0xA625) {
			writelog(path, sendData);
		}
		int resultLen = utils.transCommand(sendData, size, receiveData, timeout, false);

		long endTime = SystemClock.elapsedRealtime();

		return resultLen;
	}

	@Override
	public boolean cancel() {
		// Zeroes USBApi.mtimeout first, then waits before sending a request that carries no data.
		USBApi.mtimeout = 0;
		long start = SystemClock.elapsedRealtime();
		// busy-wait for one second before sending the cancel request
		while (SystemClock.elapsedRealtime() - start <= 1000) {
		}
		int resultLen = 0;
		byte[] receiveData = new byte[300];
		resultLen = utils.transCommand(null, 0, receiveData, 3000, true);
		Log.d(TAG, "cancel return" + Utils.bytesToHexString(receiveData, resultLen));
		// Success needs exactly 0x0A received bytes with the first byte 0x81; for example, ten
		// bytes starting 81 give true, while ten bytes starting 00 give false.
		if (resultLen == 0x0A
				&& Utils.bytesToHexString(receiveData, 1).equals("81")) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Object callMethod(Object[] params) {
		Object object = null;
		if(params != null && params.length == 4){
			try {
				object = ReflectUtils.callMethod((String)params[0],params[1],(Object[])params[2],(Class[])params[3]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return object;
	}


	/**
	 * Probes the card slot by powering the card on and then off, with 3 second timeouts; it
	 * returns true only if both steps return data, and false at once when no device is connected.
	 */
	public boolean reset() {
		if (!USBUtil.deviceConnected) {
			return false;
		}
		String returnStatus = "";
		byte[] rsp = new byte[300];
		byte[] rspPowerOff = new byte[300];
		boolean r = false;
		try {
			int len = utils.powerOnIcc(rsp, 3000);
			if (len > 0) {
				// The two responses are joined as hex only for the log line.
				returnStatus = Utils.bytesToHexString(rsp, len);
				len = utils.powerOffIcc(rspPowerOff, 3000);
				if (len > 0) {
					r = true;
					returnStatus += Utils.bytesToHexString(rspPowerOff, len);
				}
			}
			Log.d("USBManage", "复位信息：" + returnStatus);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}

	/**
	 * Recreates the file on each call and writes data ten times in a row; if an existing file
	 * cannot be deleted nothing is written, and errors are logged, not thrown.
	 */
	private void writelog(String filename, byte[] data){
		FileOutputStream fos = null;
		int i =0;
		File file = new File(filename);
		if(file.exists()) {
			file.delete();
		}
		if (!file.exists()){

			try {
				file.createNewFile();
				fos = new FileOutputStream(file);
				for (i = 0; i < 10; i++){
					fos.write(data);
				}
			} catch (Exception e) {
				Log.e("USBManage", "create file error!" + e.getMessage());
			}finally {
				if(fos != null){
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}

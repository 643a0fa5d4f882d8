/*
 * Opens an RFCOMM BluetoothSocket to one device inside call(), so an executor can run the blocking
 * connect off the caller's thread. There are four ways: ways 1 and 2 make insecure and secure
 * sockets found by service-record UUID, and ways 3 and 4 make insecure and secure sockets on a
 * fixed channel reached through reflection. call() tries the remembered way first and, unless
 * ConnectConfigs forbids it, falls back to the others, then stores the way that worked. The way
 * and the channel are static, so all instances and later calls share them. A null result means no
 * tried way connected.
 */
package com.cylalix.bluetoothsdk.connect;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Callable;

public class ConnectCallable implements Callable<BluetoothSocket> {

	/**
	 * Used only by ways 1 and 2, which let the platform look up the channel for this service
	 * record; ways 3 and 4 use channel instead.
	 */
	private static final UUID uuid = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private BluetoothDevice device = null;

	private BluetoothSocket socket = null;
	private BluetoothAdapter mBluetoothAdapter = null;

	private static final String TAG = "ConnectCallable";

	/**
	 * Way to try first: 0 means none known yet, and 1 to 4 name a conn_Way method. call()
	 * overwrites it with the way that connected.
	 */
	private static int conn_type = 0;

	/**
	 * RFCOMM channel for ways 3 and 4, shared by all instances. The second constructor may replace
	 * it, and the new value then stays for every later instance.
	 */
	private static int channel = 5;

	/**
	 * Leaves conn_type and channel untouched, so it starts from whatever an earlier instance or
	 * connection left there.
	 */
	public ConnectCallable(BluetoothDevice device) {
		this.device = device;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	public ConnectCallable(BluetoothDevice device, int connway_type) {
		this.device = device;
		// low nibble: connection way, high bits: RFCOMM channel
		ConnectCallable.conn_type = connway_type & 0x0f;

		// Example: connway_type 0x32 (50) gives conn_type 2 and channel 3. Only 1 to 12 is
		// accepted; 0, larger values and negatives (the shift keeps the sign) leave the current
		// channel in place.
		int channel_tmp = connway_type >> 4;
		if (channel_tmp > 12 || channel_tmp <= 0) {
			Log.d(TAG, "信道超出正常范围:" + channel_tmp + "采用默认信道:" + ConnectCallable.channel);
		} else {
			channel = channel_tmp;
		}

		Log.d(TAG, "初始化连接方式:" + ConnectCallable.conn_type + " 信道:" + channel);

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Tries the preferred way, then the remaining ways in ascending order, stopping at the first
	 * non-null socket. For conn_type 3 the order is 3, 1, 2, 4, and 0 behaves like 1. When
	 * ConnectConfigs forbids multiple ways, only the first is tried. An exception thrown outside a
	 * way's own catch, such as a reflection failure, leaves call() at once without trying the
	 * others.
	 */
	@Override
	public BluetoothSocket call() throws Exception {
		BluetoothSocket socket = null;

		if (ConnectCallable.conn_type == 0) {
			if ((socket = conn_Way1()) != null) {
				Log.d(TAG, "way 1");
				// Remembering the way here means later calls, in any instance, start with it.
				ConnectCallable.conn_type = 1;
			} else if (!ConnectConfigs.isFORBID_MUTI_CONNTYPES()) {
				if ((socket = conn_Way2()) != null) {
					Log.d(TAG, "way 2");
					ConnectCallable.conn_type = 2;
				} else if ((socket = conn_Way3()) != null) {
					Log.d(TAG, "way 3");
					ConnectCallable.conn_type = 3;
				} else if ((socket = conn_Way4()) != null) {
					Log.d(TAG, "way 4");
					ConnectCallable.conn_type = 4;
				} else
					return null;
			}
		} else if (ConnectCallable.conn_type == 1) {
			Log.d(TAG, "way 1 type 1");
			if ((socket = conn_Way1()) != null) {
				Log.d(TAG, "way 1");
				ConnectCallable.conn_type = 1;
			} else if (!ConnectConfigs.isFORBID_MUTI_CONNTYPES()) {
				if ((socket = conn_Way2()) != null) {
					Log.d(TAG, "way 2");
					ConnectCallable.conn_type = 2;
				} else if ((socket = conn_Way3()) != null) {
					Log.d(TAG, "way 3");
					ConnectCallable.conn_type = 3;
				} else if ((socket = conn_Way4()) != null) {
					Log.d(TAG, "way 4");
					ConnectCallable.conn_type = 4;
				} else
					return null;
			}
		} else if (ConnectCallable.conn_type == 2) {
			Log.d(TAG, "way 2 type 2");
			if ((socket = conn_Way2()) != null) {
				Log.d(TAG, "way 2");
				ConnectCallable.conn_type = 2;
			} else if (!ConnectConfigs.isFORBID_MUTI_CONNTYPES()) {
				if ((socket = conn_Way1()) != null) {
					Log.d(TAG, "way 1");
					ConnectCallable.conn_type = 1;
				} else if ((socket = conn_Way3()) != null) {
					Log.d(TAG, "way 3");
					ConnectCallable.conn_type = 3;
				} else if ((socket = conn_Way4()) != null) {
					Log.d(TAG, "way 4");
					ConnectCallable.conn_type = 4;
				} else
					return null;
			}
		} else if (ConnectCallable.conn_type == 3) {
			Log.d(TAG, "way 3 type 3");
			if ((socket = conn_Way3()) != null) {
				Log.d(TAG, "way 3");
				ConnectCallable.conn_type = 3;
			} else if (!ConnectConfigs.isFORBID_MUTI_CONNTYPES()) {
				if ((socket = conn_Way1()) != null) {
					Log.d(TAG, "way 1");
					ConnectCallable.conn_type = 1;
				} else if ((socket = conn_Way2()) != null) {
					Log.d(TAG, "way 2");
					ConnectCallable.conn_type = 2;
				} else if ((socket = conn_Way4()) != null) {
					Log.d(TAG, "way 4");
					ConnectCallable.conn_type = 4;
				} else
					return null;
			}
		} else if (ConnectCallable.conn_type == 4) {
			Log.d(TAG, "way 4 type 4");
			if ((socket = conn_Way4()) != null) {
				Log.d(TAG, "way 4");
				ConnectCallable.conn_type = 4;
			} else if (!ConnectConfigs.isFORBID_MUTI_CONNTYPES()) {
				if ((socket = conn_Way1()) != null) {
					Log.d(TAG, "way 1");
					ConnectCallable.conn_type = 1;
				} else if ((socket = conn_Way2()) != null) {
					Log.d(TAG, "way 2");
					ConnectCallable.conn_type = 2;
				} else if ((socket = conn_Way3()) != null) {
					Log.d(TAG, "way 3");
					ConnectCallable.conn_type = 3;
				} else
					return null;
			}
		}
		// Null here when fallback is forbidden and the first way failed, or when conn_type is 5 to
		// 15, so no branch ran.
		return socket;
	}

	/**
	 * Insecure socket on the fixed channel, made by the createInsecureRfcommSocket(int) method
	 * looked up by reflection on the device's class. Any exception from connect is caught; the
	 * socket is closed and the thread sleeps 5 seconds before returning null, which delays the
	 * next fallback way.
	 */
	public BluetoothSocket conn_Way3() throws Exception {
		// IMPORTANT: Always cancel discovery because it will slow down a
		// connection //
		mBluetoothAdapter.cancelDiscovery();
		BluetoothSocket socket_tmp = (BluetoothSocket) device.getClass()
				.getMethod("createInsecureRfcommSocket", new Class[] { int.class })
				.invoke(device, new Object[] { Integer.valueOf(channel) });
		Log.e(TAG, "new method for creating socket");
		if (socket_tmp != null) {
			try {
				// This is a blocking call and will only return on a //
				// successful connection or an exception //
				mBluetoothAdapter.cancelDiscovery();
				socket_tmp.connect();
				return socket_tmp;
			} catch (Exception e) {
				Log.e(TAG,
						"connect to " + device + " failed" + " using Insure bonding port.");
				e.printStackTrace();
				try {
					socket_tmp.close();
					// If close throws, the pause is skipped.
					Thread.sleep(5000);
				} catch (Exception e2) {
					Log.d(TAG, "unable close socket during connect failed, " + e2);
				}
				return null;
			}
		} else {
			Log.e(TAG, "Bluetooth Socket is null!");
			return null;
		}
	}

	/**
	 * Same steps as conn_Way3 but with createRfcommSocket(int), a secure socket. Only IOException
	 * is caught, so other failures from connect, and an interrupt during the 5-second pause,
	 * propagate out of call().
	 */
	public BluetoothSocket conn_Way4() throws Exception {
		// IMPORTANT: Always cancel discovery because it will slow down a
		// connection //
		mBluetoothAdapter.cancelDiscovery();
		BluetoothSocket socket_tmp = (BluetoothSocket) device.getClass()
				.getMethod("createRfcommSocket", new Class[] { int.class })
				.invoke(device, new Object[] { Integer.valueOf(channel) });
		Log.e(TAG, "new method for creating socket");
		if (socket_tmp != null) {
			try {
				// This is a blocking call and will only return on a //
				// successful connection or an exception //
				mBluetoothAdapter.cancelDiscovery();
				socket_tmp.connect();
				return socket_tmp;
			} catch (IOException e) {
				Log.d(TAG, "connect to " + device + " failed" + " using secure bonding port");
				e.printStackTrace();
				try {
					socket_tmp.close();
					Thread.sleep(5000);
				} catch (IOException e2) {
					Log.d(TAG, "unable close socket during connect failed, " + e2);
				}
				return null;
			}
		} else {
			Log.e(TAG, "Bluetooth Socket is null!");
			return null;
		}
	}

	/**
	 * Insecure socket by service-record UUID. Below API level 10, where
	 * createInsecureRfcommSocketToServiceRecord does not exist, it returns null without trying.
	 * Unlike ways 3 and 4 it returns at once after a failed connect, with no pause.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public BluetoothSocket conn_Way1() throws Exception {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
			return null;
		} else {
			// IMPORTANT: Always cancel discovery because it will slow down a
			// connection //
			mBluetoothAdapter.cancelDiscovery();
			BluetoothSocket socket_tmp = device
					.createInsecureRfcommSocketToServiceRecord(uuid);
			Log.e(TAG, "new method for creating socket");
			if (socket_tmp != null) {
				try {
					// This is a blocking call and will only return on a //
					// successful connection or an exception //
					mBluetoothAdapter.cancelDiscovery();
					socket_tmp.connect();
					return socket_tmp;
				} catch (IOException e) {
					Log.d(TAG, "connect to " + device + "failed"
							+ "using insecure bonding UUID");
					e.printStackTrace();
					try {
						socket_tmp.close();
					} catch (IOException e2) {
						Log.d(TAG, "unable close socket during connect failed, " + e2);
					}
					return null;
				}
			} else {
				Log.e(TAG, "Bluetooth Socket is null!");
				return null;
			}
		}
	}

	/**
	 * Secure socket by service-record UUID, with no API-level check and no pause after a failed
	 * connect.
	 */
	public BluetoothSocket conn_Way2() throws Exception {
		// IMPORTANT: Always cancel discovery because it will slow down a
		// connection //
		mBluetoothAdapter.cancelDiscovery();
		BluetoothSocket socket_tmp = device
				.createRfcommSocketToServiceRecord(uuid);
		Log.e(TAG, "new method for creating socket");
		if (socket_tmp != null) {
			try {
				// This is a blocking call and will only return on a //
				// successful connection or an exception //
				mBluetoothAdapter.cancelDiscovery();
				socket_tmp.connect();
				return socket_tmp;
			} catch (IOException e) {
				Log.d(TAG, "connect to " + device + "failed"
						+ "using secure bonding UUID");
				e.printStackTrace();
				try {
					socket_tmp.close();
				} catch (IOException e2) {
					Log.d(TAG, "unable close socket during connect failed, " + e2);
				}
				return null;
			}
		} else {
			Log.e(TAG, "Bluetooth Socket is null!");
			return null;
		}
	}
}

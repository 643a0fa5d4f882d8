/*
 * Static entry point for applications, which connect to a Bluetooth device and then exchange
 * commands through one shared CommThread. connectDevice runs a ConnectCallable on a single-thread
 * pool, blocks until it yields a socket, and wraps that socket in a new CommThread stored in comm.
 * The transCommand overloads send the payload raw, CCID-framed, as a cancel command or as a power
 * command, and delegate to comm, so a connection must succeed first. cancel zeroes the shared
 * timeout that the current reply wait checks.
 */
package com.cylalix.bluetoothsdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.cylalix.bluetoothsdk.connect.CommThread;
import com.cylalix.bluetoothsdk.connect.ConnectCallable;
import com.cylalix.bluetoothsdk.util.Protocols;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BlueToothApi {

	private static CommThread comm = null;
	// 连接池
	private static ExecutorService POOL = Executors.newFixedThreadPool(1);

	/**
	 * 提供给应用的透传接口
	 * 
	 * @param sendData
	 * @param readData
	 * @return
	 */
	public static int transCommand(byte[] sendData, int len, byte[] readData) {
		// Sends the bytes unchanged and waits up to the current CommThread.timeout, which keeps
		// whatever value the last timed call or cancel left.
		return comm.transCommand(sendData, len, readData);
	}

	/**
	 * 提供给应用的透传接口(CCID封装)
	 * 
	 * @param sendData
	 * @param readData
	 * @param timerS
	 *            超时时间
	 * @param cancel
	 *            是否发送取消指令
	 * @return
	 */
	public static int transCommand(byte[] sendData, int len, byte[] readData,
			long timerS, boolean cancel) {
		byte[] sendBuff;
		// With cancel set, sendData and len are ignored and the fixed cancel command is sent
		// instead.
		if (cancel) {
			sendBuff = Protocols.CANCEL_CMD;
		} else {
			sendBuff = Protocols.CCIDProtocol(sendData, len);
		}
		return comm.transCommand(sendBuff, sendBuff.length, readData, timerS);
	}

	/**
	 * 发送（CCIDPowerOff CCIDPowerOn ）指令，且获得蓝牙读卡器返回结果
	 * 
	 * @param power
	 * @param readData
	 * @return
	 */
	public static int transCommand(int power, byte[] readData) {
		byte[] sendBuff;
		// power 0 sends power-off, 1 sends power-on and any other value sends the device-parameter
		// command; each waits up to 3000 ms.
		if (power == 0) {
			sendBuff = Protocols.POWEROFF_CMD;
		} else if (power == 1) {
			sendBuff = Protocols.POWERON_CMD;
		} else {
			sendBuff = Protocols.SETDEVICEPARAM_CMD;
		}

		long timerS = 3000L;
		int res = comm.transCommand(sendBuff, sendBuff.length, readData, timerS);

		return res;
	}

	public static boolean connectDevice(BluetoothDevice device) {
		// A shut-down pool is replaced before use.
		if (POOL.isShutdown()) {
			POOL = Executors.newFixedThreadPool(1);
		}
		try {
			ConnectCallable connectCallable = new ConnectCallable(device);
			Future<BluetoothSocket> futureSocket = POOL.submit(connectCallable);
			// The calling thread blocks until the connect attempt ends; an exception inside the
			// callable comes out as ExecutionException, and the method returns false.
			BluetoothSocket socket = futureSocket.get();
			if (socket != null) {
				comm = new CommThread(socket);
				return true;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 连接蓝牙
	 * 
	 * @param device
	 * @param way
	 *            连接方式
	 * @return
	 */
	public static boolean connectDevice(BluetoothDevice device,int way) {
		// Same flow as the one-argument connectDevice, with way passed on to ConnectCallable.
		System.out.println("连接方式way:"+way);
		if (POOL.isShutdown()) {
			POOL = Executors.newFixedThreadPool(1);
		}
		try {
			ConnectCallable connectCallable = new ConnectCallable(device,way);
			Future<BluetoothSocket> futureSocket = POOL.submit(connectCallable);
			BluetoothSocket socket = futureSocket.get();
			if (socket != null) {
				comm = new CommThread(socket);
				return true;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return false;
	}

	public synchronized static boolean disconnectDevice() {
		// Returns true whenever a CommThread exists, even one that is already disconnected, and
		// comm is kept afterwards.
		if (comm != null) {
			comm.disconnect();
			return true;
		}
		return false;
	}


	/**
	 * 取消当前操作
	 */
	public static void cancel() {
		// getResult compares the elapsed time against this value on every pass, so 0 ends the
		// pending wait at once with -3.
		CommThread.timeout = 0;
	}
}

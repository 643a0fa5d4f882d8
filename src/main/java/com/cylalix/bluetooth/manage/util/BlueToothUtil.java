/*
 * Drives device selection and connection for the Bluetooth manager. The constructor registers a
 * BlueToothReceiver for discovery, ACL and adapter broadcasts, and builds a single-choice dialog
 * over the shared items list. listDevice merges the discovered devices into that list and shows
 * the dialog when it is configured visible. Choosing a row records the device; the connect button
 * then runs btManager.connect on a worker thread and waits up to 8 seconds for the receiver to set
 * ACL_BT_CONN_STATE before posting success or failure to the handler. unRegisteReceiver undoes the
 * registration.
 */
package com.cylalix.bluetooth.manage.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.ArrayAdapter;

import com.cylalix.bluetooth.manage.BlueToothManage;
import com.cylalix.bluetooth.manage.inter.IBlueToothMsg;
import com.cylalix.bluetoothsdk.BlueToothApi;
import com.cylalix.tyblelib.utils.DeviceInfo;

import java.util.ArrayList;
import java.util.Map;

public class BlueToothUtil implements IBlueToothMsg {

	
	/**
	 * Set by BlueToothReceiver on the broadcast thread and polled by the connect thread, which is
	 * why it is volatile.
	 */
	public static volatile boolean ACL_BT_CONN_STATE = false;
	/**
	 * Static, so only the latest progress dialog is tracked; closeProgressDialog dismisses it and
	 * clears the reference.
	 */
	public static ProgressDialog mProgressDialog;
	public static ArrayAdapter<DeviceInfo> adapter = null;
	/**
	 * Backing list of the dialog adapter; it is static and replaced by each new instance, so the
	 * latest BlueToothUtil's dialog owns it.
	 */
	public static ArrayList<DeviceInfo> items;
	private BlueToothManage<Boolean, Context, Object> btManager = null;
	public static Dialog mDialog;
	/**
	 * Device picked in the dialog; null until a row is chosen, and reset by the rescan button.
	 */
	private BluetoothDevice reader;
	private BroadcastReceiver receiver;
	private Context context;
	private Handler handler;
	
	public BlueToothUtil(BlueToothManage manager, Context context, Handler handler) {
		this.context = context;
		this.btManager = manager;
		this.handler = handler;
		
		receiver = new BlueToothReceiver(handler);
		// Register the BroadcastReceiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		
		context.registerReceiver(receiver, filter);  //注册广播接受者

		items = new ArrayList<DeviceInfo>();
		// Reset so that a flag left over from an earlier connection cannot end the next wait at
		// once.
		ACL_BT_CONN_STATE = false;
		
		
		 createDialog(context);
		 
	}

	private void createDialog(Context context){
		
		adapter = new ArrayAdapter<DeviceInfo>(context,
				android.R.layout.select_dialog_singlechoice,
				items);

		// No row is preselected (-1), so reader stays null until the user picks one, and
		// confirming with no pick only closes the dialog.
		mDialog = new AlertDialog.Builder(context)
				.setTitle("请选择蓝牙设备")
				.setSingleChoiceItems(adapter,
						-1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int whichButton) {

								BlueToothConfig.cancelDiscovery();
								System.out
										.println("whichButton:"
												+ whichButton);
								System.out
										.println("keys[whichButton]:"
												+ items.get(whichButton)
														.getName());
								reader = items.get(
										whichButton).getDevice();
								System.out.println("reader"
										+ reader);
							}
						})
				.setPositiveButton("重新扫描",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								// Rescan drops the pick and any link, empties the list and
								// refreshes the adapter before starting discovery, so only devices
								// from the new scan are shown.
								reader = null;
								BlueToothApi
										.disconnectDevice();
								BlueToothConfig.cancelDiscovery();
								dismissDialog(
										mDialog, false);
								items.clear();
								adapter.notifyDataSetChanged();
								// 重新扫描
								BlueToothConfig.startDiscovery();
							}
						})
				.setNegativeButton("确定连接",
						new DialogInterface.OnClickListener() {
							// 确定按钮
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								BlueToothConfig.cancelDiscovery();
								// The connect call and the wait below run off the UI thread.
								new Thread() {
									public void run() {
										if (reader != null) {

											// The connecting message is posted only when the
											// dialog is configured visible.
											if(BlueToothConfig.isDialogVisible()){
												handler.obtainMessage(IBlueToothMsg.MSG_BLUETOOTH_CONNECTING)
												.sendToTarget();
											}
											
											
											boolean isConnected = btManager.connect(reader);

											// A true result from connect is not enough on its own:
											// a second thread waits for the ACL broadcast for the
											// current address.
											if (isConnected) {
												new Thread() {
													public void run() {
														long startTime = SystemClock
																.elapsedRealtime();
														// 等待ACL连接广播，超时8秒
														while (!ACL_BT_CONN_STATE) {
															// If the flag is still unset after 8000 ms of
															// elapsed realtime, code 3 is posted; it equals
															// MSG_BLUETOOTH_CONNECT_FAILED, and the dialog stays
															// open.
															if ((SystemClock.elapsedRealtime() - startTime) > 8000) {
																handler.obtainMessage(
																		3,
																		"蓝牙连接失败")
																		.sendToTarget();
																return;
															}
														}
														dismissDialog(
																mDialog,
																true);
														handler.obtainMessage(IBlueToothMsg.MSG_BLUETOOTH_CONNECT_SUCCESS, "蓝牙连接成功"
																)
																.sendToTarget();
													}
												}.start();
											} else {
												handler.obtainMessage(
														IBlueToothMsg.MSG_BLUETOOTH_CONNECT_FAILED,  "蓝牙设备连接失败")
														.sendToTarget();
											}
										} else {
											dismissDialog(mDialog,
													false);
										}

									}

								}.start();
							}
						})
				.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(
									DialogInterface dialog) {
								BlueToothConfig.cancelDiscovery();
							}
						})
				.create();
	}


	
	/**
	 * Any exception thrown by dismiss is caught and ignored.
	 */
	private void dismissDialog(final Dialog nowDialog, final boolean state) {

		try {
			nowDialog.dismiss();
		} catch (Exception e) {
		}
	}

	public void unRegisteReceiver() {
		try {
			// An exception, such as the one thrown when the receiver is already unregistered, is
			// ignored, so a second call does no harm.
			context.unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}

	public void listDevice(Context context,
			Map<String, BluetoothDevice> map, Handler handler) {
		
		// Both branches merge the map into items; only the visible mode also shows the dialog, and
		// only when it is not already showing.
		if (BlueToothConfig.isDialogVisible()) {
			notifyDataChange(map);
			if (!mDialog.isShowing()) {
				mDialog.show();
			}
		}
		else{
			notifyDataChange(map);
		}
	}
	

	
	public void notifyDataChange(Map<String, BluetoothDevice> map) {
		String[] keys = map.keySet().toArray(new String[0]);
		for (String name : keys) {
			BluetoothDevice device = map.get(name);
			if (device != null) {
				String rName = device.getName();
				String mac = device.getAddress();

				DeviceInfo mStruct = new DeviceInfo(rName,
						mac, device);

				// Devices without a name are skipped. A known address only swaps in the new
				// BluetoothDevice and keeps its list position, so each address is added once.
				// Example: scanning A, then B, then A again leaves two rows, with A first.
				if (rName != null && mac != null && device != null) {

					int pos = findBluetoothDevice(mac, items);

					if (pos < 0) {
						items.add(mStruct);
					} else {
						items.get(pos).setDevice(device);
					}
				}
			}
		}
		// The adapter is refreshed only in visible mode; otherwise items changes without a redraw.
		if (BlueToothConfig.isDialogVisible() && adapter != null) {

			adapter.notifyDataSetChanged();
		}
	}
	
	
	public static boolean cancelDiscovery(){
		return BlueToothConfig.cancelDiscovery();
	}

	public static boolean startDiscovery(){
		return BlueToothConfig.startDiscovery();
	}
	
	public void closeBluetoothConnection(){
		if(BlueToothConfig.isDialogVisible()){
			handler.obtainMessage(IBlueToothMsg.MSG_BLUETOOTH_DISCONNECTING)
			.sendToTarget();
		}
		BlueToothApi.disconnectDevice();
	}
	
	private int findBluetoothDevice(String mac,
			ArrayList<DeviceInfo> list) {
		int length = list.size();
		for (int i = 0; i < length; i++) {
			if (list.get(i).getAddress().equals(mac)) {
				return i;
			}
		}
		return -1;
	}


	public void closeProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	public void showProgressDialog(String message) {
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setTitle("提示");
		mProgressDialog.setIcon(android.R.drawable.ic_dialog_alert);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(message);
		mProgressDialog.show();
	}
}

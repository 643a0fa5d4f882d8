package com.cylalix.bluetoothsdk.util;

import android.util.Log;

import com.cylalix.bluetoothsdk.connect.CommThread;

public class Protocols {

	private static final String TAG = "Protocols";

	private static final int MAX_BYTE_BUFFER = 1024;

	private static final String STATE_CARD_ON = "5002";

	private static final String STATE_CARD_OFF = "5003";

	/**
	 * Each command starts with a 10-byte header. SETDEVICEPARAM_CMD carries length 5 in byte 1,
	 * then 5 data bytes.
	 */
	public static final byte[] CANCEL_CMD = { 0x72, 0x00, 0x00, 0x00, 0x00,
			0x10, 0x00, 0x00, 0x00, 0x00 };

	public static final byte[] POWERON_CMD = { 0x62, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x02, 0x03, 0x00, 0x00 };

	public static final byte[] POWEROFF_CMD = { 0x63, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00 };
	// 61 05 00 00 00 00 03 00 00 00 11 00 00 0A 00
	public static final byte[] SETDEVICEPARAM_CMD = { 0x61, 0x05, 0x00, 0x00,
			0x00, 0x00, 0x03, 0x00, 0x00, 0x00, 0x11, 0x00, 0x00, 0x0A, 0x00 };

	/**
	 * Trims the 2048-byte buffer from fillCmd to exactly the header plus size bytes.
	 */
	public static byte[] CCIDProtocol(byte[] data, int size) {
		byte[] r = CCID.fillCmd(data, size);
		byte[] rr = new byte[size + 10];
		System.arraycopy(r, 0, rr, 0, size + 10);
		return rr;
	}

	/**
	 * Copies the next cached frame into rx and returns its length; a card-in/out event is skipped for
	 * the frame after it. It returns -3 when the cache is empty or the poll returns null, since
	 * another thread can drain the cache between size() and poll(). rx must be large enough for the
	 * whole frame.
	 */
	public static int getNextCCID(byte[] rx) {
		if (CommThread.ccidCache.size() > 0) {
			byte[] temp = CommThread.ccidCache.poll();
			if (temp == null)
				return -3;
			Log.d(TAG,
					"ccidCache:"
							+ Utils.bytesToHexString(temp, temp.length));
			if (temp != null
					&& Utils.bytesToHexString(temp, temp.length).equals(
							STATE_CARD_ON)) {
				Log.d(TAG, "card on");
				return getNextCCID(rx);
			}
			if (Utils.bytesToHexString(temp, temp.length)
					.equals(STATE_CARD_OFF)) {
				Log.d(TAG, "card off");
				return getNextCCID(rx);
			}
			if (temp != null) {
				System.arraycopy(temp, 0, rx, 0, temp.length);
				return temp.length;
			}
			return -3;
		}
		return -3;
	}
}

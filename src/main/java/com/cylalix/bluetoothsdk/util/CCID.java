package com.cylalix.bluetoothsdk.util;

import android.util.Log;

public class CCID {
	private static final String TAG = "CCID";
	public static final int TRANS_CMD_HEAD_LEN = 10;

	/**
	 * Output is a 10-byte header (0x6f, then len little-endian, then byte 5 = 0x10) followed by
	 * cmd. For len 300, bytes 1-2 are 0x2C 0x01. The buffer is at least 2048 bytes and fits any len.
	 */
	public static byte[] fillCmd(byte cmd[], int len) {
		byte cmdtx[] = new byte[Math.max(2048, TRANS_CMD_HEAD_LEN + len)];
		cmdtx[0] = 0x6f;
		cmdtx[1] = (byte) ((len >> 0) & 0xff);
		cmdtx[2] = (byte) ((len >> 8) & 0xff);

		for (int i = 0; i < 7; i++) {
			if (i == 2) {
				cmdtx[i + 3] = 0x10;
			} else {
				cmdtx[i + 3] = 0;
			}
		}
		System.arraycopy(cmd, 0, cmdtx, 10, len);
		return cmdtx;
	}

	public static int calDataLen(int source_len, byte cmd[], byte rx[]) {

		// Returns -1 for a wrong head byte; otherwise returns rx[1..4] as a little-endian 32-bit
		// length. For example, 0x80 05 01 00 00 gives 261. A top byte of 0x80 or more gives a
		// negative total.
		if (rx[0] != ((byte) 0x80)) {
			Log.e(TAG, "Response Data Head is not 0x80!");
			return -1;
		}

		int len[] = { 0, 0, 0, 0 };

		// little-endian 32-bit length in rx[1..4]
		for (int i = 0; i < 4; i++) {
			len[i] = (rx[i + 1] < 0) ? (rx[i + 1] + 256) : (rx[i + 1]);
			len[i] <<= (8 * i);
		}

		int total = len[0] + len[1] + len[2] + len[3];
		return total;
	}
}

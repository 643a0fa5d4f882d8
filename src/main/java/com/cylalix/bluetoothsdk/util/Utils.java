/*
 * Byte helpers for a framed protocol: hex text to and from bytes, a 16-bit CRC that addCRC appends
 * low byte first and checkCRC verifies with the same step, a command-id prefix, little-endian
 * shorts and in-place PCM smoothing.
 */
package com.cylalix.bluetoothsdk.util;

public class Utils {
	/**
	 * Nothing in this class assigns it, so fixWave always smooths.
	 */
	private static boolean fixWave = true;

	public static String PCM_FILE_NAME;

	public static String HVERSION = "2.0";
	public static String GVERSION = "2.0R1018";

	/**
	 * 字节流转换为十六机制字符串
	 * @param bytes
	 * @param len
	 * @return
	 */
	public static String bytesToHexString(byte[] bytes, int len) {
		// Two lowercase digits per byte for the first len bytes, so {0x50, 0x02} gives "5002";
		// null, empty or len <= 0 input returns null.
		StringBuilder stringBuilder = new StringBuilder("");
		String cacheStr = "";
		if (bytes == null || bytes.length <= 0 || len <= 0) {
			return null;
		}
		for (int i = 0; i < len; i++) {
			cacheStr = Integer.toHexString(bytes[i] & 0xFF);
			if (cacheStr.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(cacheStr);
		}
		return stringBuilder.toString();
	}

	private static final byte[] hex = "0123456789ABCDEF".getBytes();

	// 字符转成byte
	public static byte[] hex2byte(byte[] b) {
		// A non-hex pair makes Integer.parseInt throw NumberFormatException.
		if ((b.length % 2) != 0)
			throw new IllegalArgumentException("长度不是偶数");
		byte[] b2 = new byte[b.length / 2];

		for (int n = 0; n < b.length; n += 2) {
			String item = new String(b, n, 2);
			b2[n / 2] = (byte) Integer.parseInt(item, 16);
		}
		b = null;

		return b2;
	}

	/**
	 * No validation: 'f' and 'F' give 15, '7' gives 7, and any other character still yields 0 to
	 * 15.
	 */
	private static int parse(char c) {
		if (c >= 'a')
			return (c - 'a' + 10) & 0x0f;
		if (c >= 'A')
			return (c - 'A' + 10) & 0x0f;
		return (c - '0') & 0x0f;
	}

	// 十六进制转换为字节流
	public static byte[] hexString2Bytes(String hexstr) {
		// An odd trailing character is ignored, so "A1B" gives the single byte 0xA1.
		byte[] b = new byte[hexstr.length() / 2];
		int j = 0;
		for (int i = 0; i < b.length; i++) {
			char c0 = hexstr.charAt(j++);
			char c1 = hexstr.charAt(j++);
			b[i] = (byte) ((parse(c0) << 4) | parse(c1));
		}
		return b;
	}

	public static boolean checkCRC(byte[] data, int len) {
		if ((len < 2) || (data == null) || (data.length < 2)
				|| (len > data.length)) {
			return false;
		}
		// Covers the first len - 2 bytes, matched against data[len - 2] (low) and data[len - 1]
		// (high); addCRC output of n bytes checks with len n + 2.
		int crc = 0xFFFF;
		byte ch = 0;
		for (int i = 0; i < (len - 2); i++) {
			ch = data[i];
			ch ^= ((byte) (crc & 0xFF));
			ch = (byte) (ch ^ ((ch & 0x0F) << 4));
			// Every term stays below 0x10000, so crc remains 16 bits and crc >> 8 is its high
			// byte.
			crc = (crc >> 8) ^ ((ch & 0xFF) << 8) ^ ((ch & 0xFF) << 3)
					^ ((ch & 0xFF) >> 4);
		}
		if (!(((byte) (crc & 0xFF) == data[len - 2]) && ((byte) (crc >> 8) == data[len - 1]))) {
			return false;
		}
		return true;
	}

	public static boolean checkCmdId(byte cmdId, byte[] resp) {
		if ((resp == null) || (resp.length <= 2)) {
			return false;
		}
		if (cmdId != resp[1]) {
			return false;
		}
		return true;
	}

	public static short getShort(byte a, byte b) {
		// a is the low byte: a = 0x34, b = 0x12 gives 0x1234; the cast drops b's sign extension.
		return (short) (((b << 8) | (a & 0xFF)));
	}

	public static byte[] addCRC(byte[] data, int len) {
		if ((data == null) || (len > data.length) || (len < 1)) {
			return null;
		}
		byte ch = 0;
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			ch = data[i];
			ch ^= ((byte) (crc & 0xFF));
			ch = (byte) (ch ^ ((ch & 0x0F) << 4));
			crc = (crc >> 8) ^ ((ch & 0xFF) << 8) ^ ((ch & 0xFF) << 3)
					^ ((ch & 0xFF) >> 4);
		}
		byte[] rst = new byte[len + 2];
		System.arraycopy(data, 0, rst, 0, len);
		rst[len] = (byte) (crc & 0xFF);
		rst[len + 1] = (byte) ((crc >> 8) & 0xFF);
		return rst;
	}

	public static void fixWave(short[] pcm, int offset, int length) {
		if (fixWave) {
			// length is an end index, not a count; each sample becomes the mean of itself and its
			// unchanged next neighbour, so 10, 20 becomes 15, 20.
			for (int i = offset; i < (length - 1); i++) {
				pcm[i] = (short) ((pcm[i] + pcm[i + 1]) >> 1);
			}
		}
	}

	public static byte[] addId(byte[] data, int len, byte cmdId) {
		// Layout is 0xFF, cmdId, then the len data bytes; checkCmdId reads the id back from index
		// 1.
		byte[] result = new byte[len + 2];
		result[0] = (byte) 0xFF;
		result[1] = cmdId;
		System.arraycopy(data, 0, result, 2, len);
		return result;
	}
}

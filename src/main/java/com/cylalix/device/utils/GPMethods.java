package com.cylalix.device.utils;

import com.cylalix.tyblelib.utils.HexBytesUtils;

/**
 * Hex conversions used by the device facade.
 */
public class GPMethods {

	/** Two lowercase hex digits per byte; "" for null. */
	public static String bytesToHexString(byte[] bytes) {
		return HexBytesUtils.bytesToHexString(bytes);
	}

	/** Hex text (either case) to bytes; null for null, empty or odd-length text. */
	public static byte[] str2bytes(String hex) {
		return HexBytesUtils.str2bytes(hex);
	}

	/** Hex of the text's bytes, so "00" gives "3030". */
	public static String str2HexStr(String str) {
		return bytesToHexString(str.getBytes());
	}

	/** The text whose bytes the hex holds, so "39463036" gives "9F06". */
	public static String hexStr2Str(String hex) {
		byte[] bytes = str2bytes(hex);
		return bytes == null ? "" : new String(bytes);
	}
}

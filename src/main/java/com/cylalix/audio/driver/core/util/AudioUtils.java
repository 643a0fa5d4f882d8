/*
 * Helpers shared by the audio link: hex formatting, a byte-wise CRC-16 used by appendCrc and
 * checkCrc, the 2-byte 0xFF/sendId header used by addHeader and checkSendId, little-endian sample
 * assembly, and an in-place smoothing filter.
 */
package com.cylalix.audio.driver.core.util;

public class AudioUtils {
	/*android sdk version: major.minor, like 2.0*/
	public static String SDK_VERSION = "2.0";
	/*SDK的firmware版本信息*/
	public static String FIRMWARE_VERSION ="2.0R1018";
	/*设备名称*/
	public static String deviceName;	
	private static boolean filterEnabled = true;
	
	public AudioUtils() {
	}

	/**
	 * Returns null for a null or empty array or a length of 0 or less; otherwise each byte gives
	 * two lowercase hex digits, so 0x0A becomes "0a".
	 */
	public static String toHexString(byte[] buf, int length){
		StringBuilder sb = new StringBuilder("");
		if (null == buf || buf.length <= 0 || length <=0) {
			return null;
		}else{
			for (int i = 0; i < length; ++i) {  
				String singleHex = Integer.toHexString(buf[i] & 0xFF);
				int hexLen = singleHex.length();
				if(hexLen < 2)
					sb.append(0);
				sb.append(singleHex);
			}
			return sb.toString();
		}
	}
	
	/**
	 * Computes the CRC, starting from 0xFFFF, over all but the last two bytes, and compares it low
	 * byte first with those two bytes. Output from appendCrc(buf, n) therefore passes
	 * checkCrc(result, n + 2).
	 */
	public static boolean checkCrc(byte[] buffer, int len) {
		boolean isMatch = false;
		if(buffer == null || buffer.length<2 || len < 2 || len > buffer.length)
			return false;
		char crc = 0xFFFF;
		for (int i = 0; i < len - 2; i++) {
			byte dat = (byte) (buffer[i] ^ (byte) (crc & 0x00FF));
			dat = (byte) (dat ^ (dat << 4));
			crc = (char) ((crc >> 8) ^ (((char) (dat & 0xFF)) << 8)
					^ (((char) (dat & 0xFF)) << 3) ^ ((char) (dat & 0xFF) >> 4));
		}
		if ((byte) (crc & 0x00FF) == buffer[len - 2] && (byte) (crc >> 8) == buffer[len - 1])
			isMatch = true;
		return isMatch;
	}
	
	public static boolean checkSendId(byte id, byte[] buffer){
		boolean valid = false;
		// Needs at least 3 bytes, and compares the id with index 1, where addHeader puts it.
		if(buffer != null && buffer.length > 2){
			if(id == buffer[1])
				valid = true;
		}
		return valid;
	}
	
	public static short bytesToShort(byte first, byte second){
		// Little-endian: bytes 0x34 and 0x12 give 0x1234. The high byte keeps its sign, so 0xFF
		// and 0xFF give -1.
		short s = (short) ((second << 8) | (first & 0xFF));
		return s;
	}
	
	/**
	 * Returns null for a null buffer or a length outside 1..buffer.length. Otherwise it returns a
	 * new array of length + 2, with the CRC stored low byte first.
	 */
	public static byte[] appendCrc(byte[] buffer, int length) {
		if (null == buffer || length > buffer.length || length < 1)
			return null;
		char crc = 0xFFFF;
		for (int i = 0; i < length; i++) {
			byte dat = (byte) (buffer[i] ^ (byte) (crc & 0x00FF));
			dat = (byte) (dat ^ (dat << 4));
			crc = (char) ((crc >> 8) ^ (((char) (dat & 0xFF)) << 8)
					^ (((char) (dat & 0xFF)) << 3) ^ ((char) (dat & 0xFF) >> 4));
		}
		byte[] result = new byte[length + 2];
		System.arraycopy(buffer, 0, result, 0, length);
		result[length] = (byte) (crc & 0x00FF);
		result[length + 1] = (byte) ((crc >> 8) & 0xFF);
		return result;
	}
	
	public static void smooth(short[] buf, int offset, int length){
		if(filterEnabled){
			// Averages each sample with the next one, working forward so that each average still
			// uses the unmodified next sample; [0, 4, 8] becomes [2, 6, 8], and the last sample is
			// left as it is.
			for(int i = offset; i < length - 1; i++){
				buf[i] = (short) ((buf[i] + buf[i+1]) >> 1);
			}
		}
	}


	/**
	 * Returns a new array: 0xFF, then sendID, then the first length bytes of buffer.
	 */
	public static byte[] addHeader(byte[] buffer, int length, byte sendID) {
		byte[] result = new byte[length + 2];
		result[0] = (byte) 0xFF;
		result[1] = sendID;
		System.arraycopy(buffer, 0, result, 2, length);
		return result;
	}
}

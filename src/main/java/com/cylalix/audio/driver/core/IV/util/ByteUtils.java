/*
 * Static helpers for the audio codec: little-endian sample assembly, hex dumps, a 16-bit checksum
 * that appendCrc adds and verifyCrc checks, in-place smoothing of samples, and framing of packets
 * with a two-byte head.
 */
package com.cylalix.audio.driver.core.IV.util;

/*
 * 音频解码中的常用方法类，可用于数据校验、转换等操作。
 */
public class ByteUtils {
	
	/* 是否开启平滑处理。 */
	private static boolean smoothingEnabled = true;

	public static String version = "2.0";
	public static String buildVersion = "2.0R1018";

	public static short toShort(byte a,byte b){
		// b is the high byte and a the low one; a is masked so its sign does not spill. For
		// example a=0x34 and b=0x12 give 0x1234, and a=0x00 and b=(byte)0xFF give -256.
		return (short) (b << 8 | a & 0xff);
	}

	public static String lastValue = null;

	/*
	 * byte[] 转hex字符串
	 */
	public static String toHex(byte[] source, int len) {
		StringBuilder sb = new StringBuilder("");
		if (source == null || source.length <= 0) {
			return null;
		}
		if(len <= 0 ){
			return null;
		}
		String temp = null;
		for (int i = 0; i < len; i++) {
			// Each byte becomes two lowercase digits, so 0x0A gives "0a"; len must not exceed
			// source.length.
			temp = Integer.toHexString(source[i] & 0xff);
			if (temp.length() < 2) {
				sb.append(0);
			}
			sb.append((temp));
		}
		return sb.toString();
	}
	/*
	 * 校验CRC码
	 */
	public static boolean verifyCrc(byte[] inbytes, int len) {
		if (inbytes == null || inbytes.length < 2) {
			return false;
		}
		if (len < 2) {
			return false;
		}
		if (len > inbytes.length) {
			return false;
		}

		char check = 0xFFFF;
		byte temp;
		byte mixed;
		// The checksum covers the first len-2 bytes and is compared with the low byte at len-2 and
		// the high byte at len-1, which is the layout appendCrc writes, so the output of
		// appendCrc(x, n) passes verifyCrc with n+2.
		for (int i = 0; i < len - 2; i++) {
			temp = (byte) (inbytes[i] ^ (byte) (check & 0xFF));
			mixed = (byte) (temp ^ temp << 4);
			check = (char) ((check >> 8)
					^ (mixed & 0xff) << 8 ^ (mixed & 0xff) << 3 ^ (mixed & 0xff) >> 4);
		}
		byte crcLow = (byte) (check & 0xff);
		byte crcHigh = (byte) (check >> 8);

		boolean v = (crcLow == inbytes[len - 2] && crcHigh == inbytes[len - 1]);
		return v;

	}

	/*
	 * 头帧比较
	 */
	final public static boolean isHeaderMatch(byte a,byte []b) {
		// Needs at least three bytes and compares a with b[1], where buildPacket stores the
		// header.
		return (b != null && b.length > 2 && a == b[1]);
	}

	/*
	*在原有数据后追加CRC字节
	 */
	public static byte[] appendCrc(byte[] inbytes, int len) {
		if (inbytes == null || len > inbytes.length || len < 1) {
			return null;
		}
		char check = 0xFFFF;
		byte temp;
		byte mixed;
		for (int i = 0; i < len; i++) {
			temp = (byte) (inbytes[i] ^ (byte) (check & 0xFF));
			mixed = (byte) (temp ^ temp << 4);
			check = (char) ((check >> 8)
					^ (mixed & 0xff) << 8 ^ (mixed & 0xff) << 3 ^ (mixed & 0xff) >> 4);
		}
		byte mac[] = new byte[len+2];
		System.arraycopy(inbytes,0,mac,0,len);
		byte crcLow = (byte) (check & 0xff);
		byte crcHigh = (byte) ((check >> 8) & 0xff);
		mac[len] = crcLow;
		mac[len+1] = crcHigh;
		return mac;
	}
	/*
	 * 数据平滑处理，取[i],[i+1]的平均值。
	 */
	final static public void smooth(short []source,int start,int len){
		if(smoothingEnabled){
			// The pass runs forward, so each sum uses the next value before that value changes,
			// and the last element stays as it is: [10, 20, 31] becomes [15, 25, 31].
			for(int index = start;index < len -1 ;index++){
				source[index] = (short) ((source[index] + source[index+1]) >> 1);
			}
		}
	}
	public static byte[] buildPacket(byte[] data, int frameNo, byte header) {

		byte[] newBuffer;
		// frameNo bytes of data are copied after the 0xFF byte and the header byte.
		newBuffer = new byte[frameNo + 2];
		newBuffer[0] = (byte) 0xff;
		newBuffer[1] = header;
		System.arraycopy(data,0,newBuffer,2,frameNo);
		return newBuffer;
	}
}

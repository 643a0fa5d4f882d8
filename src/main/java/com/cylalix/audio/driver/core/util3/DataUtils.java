package com.cylalix.audio.driver.core.util3;

public class DataUtils {
	public static String VERSION_MAJOR = "2.0";

	public static String FULL_VERSION = VERSION_MAJOR + "R1018";
	public static String serialNumber;

	/**
	 * 字节转换为16进制
	 * 
	 * @param b
	 * @param end
	 * @return
	 */
	public static String toHex(byte[] b, int end) {
		StringBuilder sb = new StringBuilder("");
		int v = 0;
		String hex = "";
		if (b != null && b.length > 0 && end > 0) {
			for (int i = 0; i < end; i++) {
				v = b[i] & 0xff;
				hex = Integer.toHexString(v);
				if (hex.length() < 2) {
					sb.append(0);
				}
				sb.append(hex);
			}
			return sb.toString();
		}
		return null;
	}

	/**
	 * 校验码
	 * 
	 * @param buff
	 * @param end
	 * @return
	 */
	public static boolean checkCrc(byte[] buff, int end) {
		if (buff == null || buff.length < 2 || end < 2 || end > buff.length)
			return false;

		char crc16 = (char) 0xFFFF;
		byte code = 0;
		char reg = (char) 0xFFFF;
		int i = 0;

		for (i = 0; i < end - 2; i++) {
			// 将要校验的循环累加
			code = (byte) (buff[i] ^ (byte) (reg & 0xFF));
			code ^= (code << 4);
			reg = (char) ((reg >> 8) ^ ((char) (code & 0xFF) << 8) ^ ((char) (code & 0xFF) << 3) ^ ((char) (code & 0xFF) >> 4));
			crc16 = reg;
		}

		return (((byte) (crc16 & 0xFF) == buff[end - 2]) && ((byte) (crc16 >> 8) == buff[end - 1]));
	}

	/**
	 * 检查是否有同步头
	 * 
	 * @param code
	 * @param buff
	 * @return
	 */
	public static boolean hasSyncByte(byte code, byte[] buff) {
		if (buff == null || buff.length <= 2)
			return false;
		return code == buff[1];
	}

	/**
	 * 字节转换为short类型
	 * 
	 * @param low
	 * @param high
	 * @return
	 */
	public static short toShort(byte low, byte high) {
		return (short) (((short) (0xff & low)) | ((short) (high << 8)));
	}

	/**
	 * 在一个长buf后面添加数据
	 * 
	 * @param buff
	 * @param end
	 * @return
	 */
	public static byte[] appendCrc(byte[] buff, int end) {
		if (buff == null || end > buff.length || end < 1) {
			return null;
		}
		char crc16 = (char) 0xFFFF;

		byte code = 0;
		char reg = (char) 0xFFFF;
		int i = 0;

		for (i = 0; i < end; i++) {
			// 将要校验的循环累加
			code = (byte) (buff[i] ^ (byte) (reg & 0xFF));
			code ^= (code << 4);
			reg = (char) ((reg >> 8) ^ ((char) (code & 0xFF) << 8) ^ ((char) (code & 0xFF) << 3) ^ ((char) (code & 0xFF) >> 4));
			crc16 = reg;
		}

		byte[] buff2 = new byte[end + 2];
		System.arraycopy(buff, 0, buff2, 0, end);

		buff2[end] = (byte) (crc16 & 0xFF);
		buff2[end + 1] = (byte) ((crc16 >> 8) & 0xFF);
		return buff2;
	}

	private static boolean smoothingEnabled = true;

	/**
	 * 波形平滑处理
	 * 
	 * @param ary
	 * @param start
	 * @param length
	 */
	public static void smooth(short[] ary, int start, int length) {
		if (!smoothingEnabled) {
			return;
		}
		short tmp = 0;
		for (int i = start; i < length - 1; i++) {
			tmp = (short)((ary[i] + ary[i + 1]) >> 1);
			ary[i] = tmp;
		}
	}

	/**
	 * 打包数据
	 * 
	 * @param key
	 * @param len
	 * @param FRAME_SPLIT
	 * @return
	 */
	public static byte[] packFrame(byte[] key, int len, byte FRAME_SPLIT) {
		byte[] data = new byte[len + 2];
		data[0] = (byte) 0xFF;
		data[1] = FRAME_SPLIT;
		System.arraycopy(key, 0, data, 2, len);
		return data;
	}

}

/*
 * Static helpers for frame bytes and PCM samples: building a frame with header 0xFF and a command
 * byte, appending and checking a two-byte CRC, hex dumps and an in-place smoothing filter.
 * appendCrc16 and checkCrc16 run the same CRC steps with the same byte order.
 */
package com.cylalix.audio.driver.core.util2;

public class FrameCodec {
	private static boolean filterEnabled = true;
	public static String versionTag;
	
	// 协议版本号
	public static String protocolVersion = "2.0";
	
	// 库版本号
	public static String firmwareVersion = "2.0R1018";
	
	/**
	 * 字节数组转十六进制字符串
	 *
	 * @return String
	 */
	public static String bytesToHex(byte[] bytes, int countofbytes) {
		StringBuilder sb = new StringBuilder("");
		// Returns null, not an empty string. A countofbytes larger than bytes.length throws.
		if (bytes == null || bytes.length <= 0 || countofbytes <= 0) {
			return null;
		}
		for (int i = 0; i < countofbytes; i++) {
			int v = bytes[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				sb.append(0);
			}
			sb.append(hv);
		}
		return sb.toString();
	}

	/**
	 * crc16 校验
	 *
	 * @return boolean
	 */
	public static boolean checkCrc16(byte[] _src, int dataLen) {
		if (_src == null || _src.length < 2 || dataLen < 2
				|| dataLen > _src.length) {
			return false;
		}
		// char acts as an unsigned 16-bit register, seeded with 0xFFFF and with no final XOR. The
		// & 0xff masks undo byte sign extension, so byte 0x80 becomes 0x0080, not 0xFF80.
		char crc = 0xffff;
		char temp5;
		byte temp;
		for (int i = 0; i < dataLen - 2; i++) {
			temp = (byte) (_src[i] ^ (byte) (crc & 0xff));

			temp = (byte) (temp ^ (temp << 4));
			temp5 = (char) ((char) (temp & 0xff) << 8);
			temp5 ^= ((char) (temp & 0xff) << 3);
			temp5 ^= ((char) (temp & 0xff) >> 4);
			crc >>= 8;
			crc ^= temp5;
		}
		// The CRC sits in the last two bytes, low byte first. For example, appendCrc16(src, n)
		// returns n + 2 bytes that pass here with dataLen n + 2.
		return ((byte) (crc & 0xff)) == _src[dataLen - 2]
				&& ((byte) (crc >> 8)) == _src[dataLen - 1] ? true : false;
	}

	/**
	 * 帧头检验
	 *
	 * @return boolean
	 */
	public static boolean checkHeader(byte header, byte[] data) {
		// Index 1 is where buildFrame puts the command byte; at least 3 bytes are needed.
		if (data == null || data.length <= 2 || header != data[1]) {
			return false;
		}

		return true;
	}

	/**
	 * 两个byte合成short
	 * 
	 * @param low
	 * @param high
	 * @return
	 */
	public static short bytesToShort(byte low, byte high) {
		// The mask on low stops sign extension: low 0xFF with high 0x01 gives 511, not -1.
		return (short) (low & 0xFF | high << 8);
	}

	/**
	 * 编码辅助方法 - 追加crc16校验码
	 *
	 * @return byte[]
	 */
	public static byte[] appendCrc16(byte[] _src, int dataLen) {
		if (_src == null || dataLen > _src.length || dataLen < 1) {
			return null;
		}

		char codeLen = 2;
		char crc = 0xffff;
		char temp5;
		byte temp;
		for (int i = 0; i < dataLen; i++) {

			temp = (byte) (_src[i] ^ (byte) (crc & 0xff));

			temp = (byte) (temp ^ (temp << 4));
			temp5 = (char) (((char) (temp & 0xff)) << 8);
			temp5 ^= ((char) (temp & 0xff) << 3);
			temp5 ^= ((char) (temp & 0xff) >> 4);
			crc >>= 8;
			crc ^= temp5;
		}
		byte[] srcBytes = new byte[dataLen + codeLen];

		System.arraycopy(_src, 0, srcBytes, 0, dataLen);
		srcBytes[dataLen] = ((byte) (crc & 0xff));
		srcBytes[dataLen + 1] = ((byte) ((crc >> 8) & 0xff));
		return srcBytes;
	}

	public static void smoothSamples(short[] pcm, int offset, int sampleCount) {
		if (!filterEnabled) {
			return;
		}
		// sampleCount is an end index, not a count from offset. Each sample becomes the floor
		// average of itself and its original right neighbour, so -3 and 0 give -2.
		for (int i = offset; i < (sampleCount - 1); i++) {
		// 低通滤波算法，对数据进行平滑处理
			pcm[i] = (short) ((pcm[i] + pcm[i + 1]) >> 1);
		}
	}
	
	public static byte[] buildFrame(byte[] body, int bodyLength, byte command) {
		// For example, bodyLength 3 gives 5 bytes: 0xFF, the command, then the body.
		byte[] frame = new byte[bodyLength + 2];
		frame[0] = (byte) 0xff;// 帧头一字节 set frame header
		frame[1] = command; // 命令字一字节 set command
		System.arraycopy(body, 0, frame, 2, bodyLength);// set Body
		
		return frame;
	}
}

/*
 * Byte-level helpers for framed messages and 16-bit samples: hex dumps, a 16-bit checksum that
 * appendCrc writes and verifyCrc checks, a two-byte frame header that wrapFrame adds and
 * matchesType reads, little-endian sample decoding and in-place neighbour averaging. A frame from
 * appendCrc passes verifyCrc when len is the original length plus two.
 */
package com.cylalix.audio.driver.core.VI.util;

public class ByteUtils {

    private static boolean smoothEnabled = true;
    public static String versionTag;
    public static String protocolVersion = "2.0";
    public static String releaseVersion = "2.0R1018";

    /**
     * Returns null for a null or empty array or a non-positive length; a length beyond
     * bytes.length throws. Example: {0x0A, 0xFF} with length 2 gives "0aff".
     */
    public static String toHexString(byte[] bytes, int length) {
        StringBuilder stringBuilder = new StringBuilder("");
        if ((bytes == null) || (bytes.length <= 0) || length <= 0) {
            return null;
        }
        for (int i = 0; i < length; i++) {
            int v = bytes[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    // 校验CRC
    public static boolean verifyCrc(byte[] data, int len) {
        // len counts the two checksum bytes, so the loop covers data[0] to data[len-3] and the
        // last two bytes hold the stored checksum.
        if (data == null || data.length < 2 || len < 2 || len > data.length) {
            return false;
        }
        char c = 0xFFFF;
        for (int i = 0; i < len - 2; i++) {
            byte temp = (byte) (data[i] ^ (byte) (c & 0xff));
            temp = (byte) (temp ^ (byte) (temp << 4));
            c = (char) ((c >> 8) ^ (char) ((temp & 0xff) << 8) ^ (char) ((temp & 0xff) << 3) ^
            (char) ((temp & 0xff) >> 4));

        }
        short crc = 0;
        // The low byte is compared first, then the high byte, the order in which appendCrc writes
        // them.
        crc = (byte) (c & 0xFF);
        if (crc != data[len - 2]) {
            return false;
        }
        crc = (byte) ((c >> 8));
        if (crc != data[len - 1]) {
            return false;
        }
        return true;
    }

    public static boolean matchesType(byte iType, byte[] frame) {
        // Requires more than two bytes, so a header with no payload never matches.
        if (frame != null && frame.length > 2 && iType == frame[1])
            return true;
        else
            return false;
    }

    // 2byte to short
    public static short bytesToShort(byte a, byte b) {
        // a is the low byte and b the high byte; a is masked so its sign bit does not spread.
        // Example: a 0x34 and b 0x12 give 0x1234.
        return (short) (((0xff & a)) | (b << 8));
    }

    // 添加CRC
    public static byte[] appendCrc(byte[] data, int len) {
        if (data == null || len > data.length || len < 1) {
            return null;
        }
        char c = 0xFFFF;
        for (int i = 0; i < len; i++) {
            byte temp = (byte) (data[i] ^ (byte) (c & 0xff));
            temp = (byte) (temp ^ (byte) (temp << 4));
            c = (char) ((c >> 8) ^ (char) ((temp & 0xff) << 8) ^ (char) ((temp & 0xff) << 3) ^ (char) ((temp & 0xff) >> 4));
        }
        byte[] result = new byte[len + 2];
        System.arraycopy(data, 0, result, 0, len);
        result[len] = (byte) (c & 0xFF);
        result[len + 1] = (byte) ((c >> 8) & 0xFF);

        return result;
    }

    /**
     * Each element from start to end-2 becomes the mean of itself and its right neighbour, which
     * is still unchanged when read; the element at end-1 keeps its value. Example: {2, 4, 8}
     * becomes {3, 6, 8}. The sum is computed as int, and >> 1 rounds toward negative infinity, so
     * -3 halves to -2.
     */
    public static void smooth(short[] buffer, int start, int end) {
        if (!smoothEnabled) {
            return;
        }

        for (int i = start; i < end - 1; i++) {
            buffer[i] = (short) ((buffer[i] + buffer[i + 1]) >> 1);
        }

    }

    // 根据报文种类添加报文头
    public static byte[] wrapFrame(byte[] frame, int len, byte iFrameType) {
        // The result is len + 2 bytes: 0xFF, then the type at index 1 where matchesType looks,
        // then the payload.
        byte[] result = new byte[len + 2];
        result[0] = (byte) 0xFF;
        result[1] = iFrameType;
        System.arraycopy(frame, 0, result, 2, len);

        return result;
    }
}

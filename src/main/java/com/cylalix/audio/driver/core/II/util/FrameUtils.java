/*
 * Byte-level helpers for framed messages and sample data. They build a frame with a 0xFF header
 * and a command byte, check a frame's command, append and verify a two-byte CRC, turn bytes into
 * hex text or 16-bit samples, and smooth sample arrays. appendCrc and verifyCrc run the same CRC
 * update, so a buffer produced by appendCrc for n bytes passes verifyCrc with length n + 2.
 */
package com.cylalix.audio.driver.core.II.util;

public class FrameUtils {

    private static boolean smoothingEnabled = true;
    public static String sdkVersion = "2.0"; //SDK版本号
    public static String buildVersion = "2.0R1018";
    public static String versionTag = null;

    /**
     * Each byte becomes two lowercase hex digits, e.g. 0x0A gives "0a". Returns null for a null or
     * empty buffer or a non-positive length.
     */
    public static String toHex(byte[] buffer, int length) {
        StringBuilder sb = new StringBuilder("");

        if(buffer == null || buffer.length <= 0 || length <= 0) {
            return null;
        }

        for (int i = 0; i < length; i++) {
            int v = buffer[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                sb.append(0); //"0"
            }
            sb.append(hv);
        }
        return sb.toString();
    }

    public static boolean verifyCrc(byte[] buffer, int length) {
        if(buffer == null || buffer.length < 2 || length < 2 || length > buffer.length) {
            return false;
        }

        // The 16-bit check value starts at 0xFFFF; holding it in a char keeps it unsigned, so crc
        // >> 8 shifts in zeros.
        char crc = 0xFFFF;
        for(int i=0; i<length-2; i++) { //去除最后两位CRC
            byte curByte = buffer[i];
            byte lowByte = (byte) (crc & 0xFF);

            byte temp = (byte) (curByte ^ lowByte);
            temp = (byte)(temp ^ (temp << 4));
            crc = (char) ((crc >> 8) ^ ((temp & 0xFF) << 8) ^ ((temp & 0xFF) << 3) ^ ((temp & 0xFF) >> 4));
        }

        byte crcLow = (byte) (crc & 0xFF);
        byte crcHigh = (byte) (crc >> 8);


        // The CRC is stored low byte first, then high byte.
        if((crcLow == buffer[length-2]) && (crcHigh == buffer[length-1])) { //最后两位是CRC校验结果，计算结果与结果一致
            return true;
        } else {
            return false;
        }
    }

    public static boolean matchesCommand(byte command, byte[] buffer) { //根据buffer值是否符合command来预判断
        if(buffer != null && buffer.length > 2 && command == buffer[1]) { //第二位表示命名
            return true;
        }
        return false;
    }

    /**
     * Masking bl with 0xFF stops sign extension: bl = 0x34 and bh = 0x12 give 0x1234.
     */
    public static short toShort(byte bl, byte bh) {  //bh高位 bl低位
        return (short) (bl & 0x000000FF | (bh << 8 & 0x0000FF00));
    }

    public static byte[] appendCrc(byte[] buffer, int length) {
        if(buffer == null || length > buffer.length || length < 1) {
            return null;
        }

        char crc = 0xFFFF;
        byte curByte;
        byte lowByte;
        byte temp;

        for(int i=0; i<length; i++) {
            curByte = buffer[i];
            lowByte = (byte) (crc & 0xFF); //(byte)(crc)

            temp = (byte) (curByte ^ lowByte);
            temp = (byte)(temp ^ (temp << 4));
            crc = (char) ((crc >> 8) ^ ((temp & 0xFF) << 8) ^ ((temp & 0xFF) << 3) ^ ((temp & 0xFF) >> 4));
        }

        byte[] result = new byte[length + 2];
        System.arraycopy(buffer, 0, result, 0, length);

        result[length] = (byte) (crc & 0xFF);
        result[length + 1] = (byte) ((crc >> 8) & 0xFF);

        return result;
    }

    public static void smoothSamples(short[] samples, int start, int end) {
        if(smoothingEnabled) {
            // Each sample becomes the floored average of itself and the next sample, which is
            // still unchanged. The last sample in the range is kept. Example: 10, 20, 30 becomes
            // 15, 25, 30.
            for (int i = start; i < end - 1; i++) {

                samples[i] = (short) ((samples[i] + samples[i + 1]) >> 1);
            }
        }
    }

    /**
     * The frame is 0xFF, then command at index 1 where matchesCommand looks for it, then the first
     * length bytes of data.
     */
    public static byte[] buildFrame(byte[] data, int length, byte command) {
        byte[] result = new byte[2 + length];
        result[0] = (byte)0xFF;
        result[1] = command;

        System.arraycopy(data, 0, result, 2, length);
        return result;
    }
}

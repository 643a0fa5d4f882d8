/*
 * Converts between hex strings and byte arrays and appends a 16-bit CRC to a data prefix. Decoding
 * accepts either case; encoding emits lowercase.
 */
package com.cylalix.tyblelib.utils;

import android.util.Log;

import java.util.Locale;

public class HexBytesUtils {
    private static String TAG = HexBytesUtils.class.getSimpleName();
    private static final String asciis = "0123456789ABCDEF";

    /**
     * 16进制字符串转字节数组
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.isEmpty()) {
            return null;
        }

        // Uppercasing lets lowercase digits match the uppercase table.
        hexString = hexString.toUpperCase(Locale.getDefault());
        // With odd length the last character is validated but never decoded, so "ABC" gives the
        // single byte 0xAB.
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        Log.i(TAG, "hexString.length() : " + hexString.length());
        for (int i = 0; i < hexString.length(); i++) {
            // Any character outside 0-9 and A-F, spaces included, makes the whole result null.
            if (asciis.indexOf(hexChars[i]) == -1) {
                return null;
            }
        }

        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (hexCharToByte(hexChars[pos]) << 4 | hexCharToByte(hexChars[pos + 1]));
        }
        return d;
    }

    /**
     * 将16进制字符转换为byte值，如将'D'转换为0xD；'1'转换为0x1，
     */
    private static byte hexCharToByte(char c) {
        // A digit's index in the table is its value; callers validate first, since an unknown
        // character would give -1.
        return (byte) asciis.indexOf(c);
    }

    /**
     * 16进制字符串转换为字节数组
     */
    public static byte[] str2bytes(String str) {
        // Unlike hexStringToBytes, odd length is rejected outright, and a pair that is not hex
        // throws NumberFormatException instead of returning null.
        if (str == null || str.length() == 0 || str.length() % 2 != 0) {
            return null;
        }

        int len = str.length();
        byte[] buf = new byte[len / 2];
        StringBuffer st = new StringBuffer(str);
        String subStr = null;
        for (int i = 0; i < st.length() - 1; i = i + 2) {
            subStr = str.substring(i, i + 2);
            buf[i / 2] = (byte) Integer.parseInt(subStr, 16);
        }

        return buf;
    }

    /**
     * byte数组转换为16进制字符串，每个byte转换为2位16进制数，中间没有空隔
     */
    public static String bytesToHexString(byte[] b) {
        // Example: {0x0A, 0xFF} becomes "0aff"; null input gives an empty string.
        if (b == null) {
            return "";
        }

        StringBuffer result = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            if ((b[i] & 0xFF) < 0x10) {
                result.append('0');
            }

            result.append(Integer.toHexString(b[i] & 0xFF));
        }

        return result.toString();
    }

    /**
     * byte数组前len个字节转换为16进制字符串，每个byte转换为2位16进制数，中间没有空隔
     */
    public static String bytesToHexString(byte[] b, int len) {
        StringBuilder r = new StringBuilder("");
        // This overload returns null, not an empty string, for null or empty input; len must not
        // exceed b.length.
        if (b == null || b.length <= 0 || len <= 0) {
            return null;
        }

        for (int i = 0; i < len; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() < 2) {
                r.append(0);
            }
            r.append(hex);
        }
        return r.toString();
    }

    //CRC封装协议
    public static byte[] appendCrc16(byte[] data, int numReturnBytes) {
        // The CRC covers the first numReturnBytes bytes, starts from 0xFFFF and has no final
        // inversion. It is appended low byte first, so 3 input bytes give a 5-byte result.
        if (data == null || numReturnBytes > data.length || numReturnBytes < 1) {
            return null;
        }

        char wCrc = (char) 0x0000FFFF;

        int i = 0;
        for (i = 0; i < numReturnBytes; i++) {
            byte chTmp = (byte) (data[i] ^ (byte) (wCrc & 0xFF));
            // The byte casts keep this step to 8 bits, dropping bits shifted past bit 7.
            chTmp = (byte) (chTmp ^ (chTmp << 4));
            // char arithmetic keeps the running CRC within 16 bits.
            wCrc = (char) ((wCrc >> 8) ^ ((char) (chTmp & 0xFF) << 8)
                    ^ ((char) (chTmp & 0xFF) << 3) ^ ((char) (chTmp & 0xFF) >> 4));
        }

        byte[] send = new byte[numReturnBytes + 2];

        System.arraycopy(data, 0, send, 0, numReturnBytes);
        send[numReturnBytes] = (byte) (wCrc & 0xFF);
        send[numReturnBytes + 1] = (byte) ((wCrc >> 8) & 0xFF);

        return send;
    }
}

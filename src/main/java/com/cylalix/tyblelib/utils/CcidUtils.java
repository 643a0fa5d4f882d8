/*
 * Encodes and decodes the 10-byte frame header. Outgoing headers start with 0x6f, followed by the
 * payload length little-endian. Response headers start with 0x80 and carry a 4-byte little-endian
 * length in bytes 1 to 4.
 */
package com.cylalix.tyblelib.utils;

import android.util.Log;

public class CcidUtils {
    public final static int HEADER_LENGTH = 10;
    private static final String TAG = "CCID";

    /**
     * 给发送数据加上10个字节的前缀，这样就形成了一个标准的命令帧
     *
     * @param content    发送的数据
     * @param dataLength 数据有效载荷长度
     */
    public static byte[] buildFrame(byte[] content, int dataLength) {
        // The buffer is at least 1024 bytes and zero-padded; CcidFrames trims it to header plus
        // payload.
        byte[] cos = new byte[Math.max(1024, HEADER_LENGTH + dataLength)];
        cos[0] = 0x6f;
        cos[1] = (byte) (dataLength & 0xff);
        cos[2] = (byte) ((dataLength >> 8) & 0xff);
        cos[3] = (byte) ((dataLength >> 16) & 0xff);
        cos[4] = (byte) ((dataLength >> 24) & 0xff);
        // The loop writes bytes 3 to 7. It clears bytes 3 and 4, so only the low 16 bits of the
        // length remain, and it sets byte 5 to 0x10. Example: a length of 300 gives bytes 1 to 4
        // as 2C 01 00 00.
        for (int i = 0; i < 5; i++) {
            if (i == 2) {
                cos[3 + i] = 0x10;
            } else {
                cos[3 + i] = 0x00;
            }
        }
        System.arraycopy(content, 0, cos, HEADER_LENGTH, dataLength);
        return cos;
    }

    /**
     * 给发送数据加上10个字节的前缀，这样就形成了一个标准的命令帧；
     * 数据为空时在前缀末字节置0x10
     *
     * @param content    发送的数据
     * @param dataLength 数据有效载荷长度
     */
    public static byte[] buildFrameOrEmpty(byte[] content, int dataLength) {
        // The buffer is a fixed 1024 bytes, so dataLength must not exceed 1014.
        byte[] cos = new byte[1024];
        cos[0] = 0x6f;
        cos[1] = (byte) (dataLength & 0xff);
        cos[2] = (byte) ((dataLength >> 8) & 0xff);
        cos[3] = (byte) ((dataLength >> 16) & 0xff);
        cos[4] = (byte) ((dataLength >> 24) & 0xff);
        for (int i = 0; i < 5; i++) {
            cos[0 + 5 + i] = 0x00;
        }
        // The empty flag depends on the content array, not on dataLength.
        if (content == null || content.length == 0) {
            cos[0 + 5 + 4] = 0x10;
        }
        // Skipping the copy at length 0 lets null content pass.
        if (dataLength > 0) {
            System.arraycopy(content, 0, cos, HEADER_LENGTH, dataLength);
        }
        return cos;
    }

    /**
     * 读取返回数据长度
     *
     * @param frontData 响应帧头
     */
    public static int parseResponseLength(int datalength,
                                          byte[] summationData, byte[] frontData) {
        // datalength and summationData are not read; this computes the same result as the
        // one-argument overload.
        if (frontData[0] != (byte) 0x80) {
            Log.e(TAG, "Response Data Head is not 0x80!");
            return -1;
        }
        int array[] = {0, 0, 0, 0};
        for (int i = 0; i < array.length; i++) {
            array[i] = (frontData[i + 1] < 0 ? (256 + frontData[i + 1])
                    : (int) frontData[i + 1])
                    * (1 << (8 * i));

        }

        return (array[0] + array[1] + array[2] + array[3]);
    }

    /**
     * 读取返回数据长度
     *
     * @param data 响应帧
     */
    public static int parseResponseLength(byte[] data) {
        if (data[0] != (byte) 0x80) {
            Log.e(TAG, "Response Data Head is not 0x80!");
            return -1;
        }
        int array[] = {0, 0, 0, 0};
        // Bytes 1 to 4 are read as unsigned little-endian. Example: 80 05 01 00 00 gives 5 + 256 =
        // 261. A byte 4 of 0x80 or more wraps the sum negative, which handleData rejects.
        for (int i = 0; i < array.length; i++) {
            array[i] = (data[i + 1] < 0 ? (256 + data[i + 1])
                    : (int) data[i + 1])
                    * (1 << (8 * i));

        }

        return (array[0] + array[1] + array[2] + array[3]);
    }
}

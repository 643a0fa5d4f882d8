/*
 * Builds command frames exactly as long as the payload plus the 10-byte header by trimming the
 * padded buffers returned by CcidUtils.
 */
package com.cylalix.tyblelib.utils;

public class CcidFrames {
    public static final byte[] HEADER_TEMPLATE = {0x72, 0x00, 0x00, 0x00, 0x00,
            0x10, 0x00, 0x00, 0x00, 0x00};

    public static byte[] wrapFrame(byte[] data, int dataLength) {
        byte[] frame = CcidUtils.buildFrame(data, dataLength);
        // Example: dataLength 4 yields a 14-byte frame of header plus payload, with the padding
        // dropped.
        byte[] res = new byte[dataLength + CcidUtils.HEADER_LENGTH];
        System.arraycopy(frame, 0, res, 0, dataLength + CcidUtils.HEADER_LENGTH);
        return res;
    }

    public static byte[] wrapEmptyFrame(byte[] data, int dataLength) {
        // This variant sets 0x10 in the last header byte when data is null or empty.
        byte[] frame = CcidUtils.buildFrameOrEmpty(data, dataLength);
        byte[] res = new byte[dataLength + CcidUtils.HEADER_LENGTH];
        System.arraycopy(frame, 0, res, 0, dataLength + CcidUtils.HEADER_LENGTH);
        return res;
    }
}

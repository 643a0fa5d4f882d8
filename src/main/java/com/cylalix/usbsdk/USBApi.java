/*
 * Runs command-and-reply exchanges with a USB card reader through Android's host API and returns
 * the reply payload length or a negative status. powerOnIcc, powerOffIcc and queryCard each pass a
 * fixed frame or mode to one of two transCommand overloads. Both overloads pick the bulk endpoints
 * on interface 0, claim it, write through partPackageSendData and read one reply with a queued
 * UsbRequest and waitRequest. A zero-length reply with "80" at byte 7 makes them keep reading
 * until data arrives or the timeout passes. Every public method is static synchronized, so
 * exchanges are serialized on the class monitor, which also guards mtimeout.
 */
package com.cylalix.usbsdk;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.usbsdk.util.CCID;
import com.cylalix.usbsdk.util.Utils;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

/**
 * USB SDK核心类
 */

public class USBApi {

    private static final int BYTE_BUFF_MAX = 1024;
    private static final String TAG = "USBApi";
    /**
     * Holds the timeout of the current exchange; each transCommand overwrites it and then passes
     * it to the send and wait steps.
     */
    public static long mtimeout = 0;

    /**
     * @param receiveData 上电获取的ATR
     * @param timeOut     上电超时时间
     * @param mUsbDevice  Usb设备
     */
    public synchronized static int powerOnIcc(byte[] receiveData, long timeOut, UsbDevice mUsbDevice, UsbDeviceConnection mUsbDeviceConnection) {
        int code = -1;
        try {
            // Sent unchanged because serverControl is true, so no further framing is added.
            byte[] ccidPower = new byte[]{0x62, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x24, 0x00, 0x00, 0x00};
            // Returns the number of bytes copied into receiveData or a negative transCommand code;
            // an exception leaves -1.
            code = transCommand(ccidPower, ccidPower.length, receiveData, timeOut, mUsbDevice, mUsbDeviceConnection, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * ICC下电
     *
     * @param receiveData
     * @param timeOut
     */
    public synchronized static int powerOffIcc(byte[] receiveData, long timeOut, UsbDevice mUsbDevice, UsbDeviceConnection mUsbDeviceConnection) {
        int code = -1;
        try {
            byte[] ccidPowerOff = new byte[]{0x63, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x25, 0x00, 0x00, 0x00};
            code = transCommand(ccidPowerOff, ccidPowerOff.length, receiveData, timeOut, mUsbDevice, mUsbDeviceConnection, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * 枚举检查卡
     */
    public synchronized static int queryCard(long timeOut, UsbDevice mUsbDevice, UsbDeviceConnection mUsbDeviceConnection) {
        int code = -1;
        try {
            // Ten bytes fit the header-only copy that mode 1 performs for a zero-length reply.
            byte[] receiveData = new byte[10];
            // sendData is null and sendLength is 0 because mode 1 builds its own frame with
            // CCID.queryCardCCID.
            code = transCommand(null, 0, receiveData, timeOut, mUsbDevice, mUsbDeviceConnection, false, 1);
            if (code < 0) {
                return -1;
            }
            // Keeps the low two bits of byte 7; for example, 0x42 & 0x03 gives 2.
            code = receiveData[7] & 0x03;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;

    }

    /**
     * 发送指令并接收应答，excuteMode：0 重定向指令，1 枚举卡指令，其他为普通卡指令
     */
    public synchronized static int transCommand(byte[] sendData, int sendLength, byte[] receiveData, long mTimeOut, UsbDevice mUsbDevice,
                                                UsbDeviceConnection mUsbDeviceConnection, boolean cancelCmd, int excuteMode) {
        UsbRequest request = null;
        try {
            // Returns -7 before any logging or I/O; the finally block still runs, but request is
            // still null there.
            if (null == mUsbDeviceConnection) {
                return -7;//方法调用地方控制
            }
            mtimeout = mTimeOut;
            Log.d(TAG, "wantSendData : "
                    + Utils.bytesToHexString(sendData, sendLength));
            int writeUsbLen = 0;
            byte[] realSendData = null;
            int realSendDataLen = 0;
            // cancelCmd takes precedence over excuteMode, and sendData is then ignored for the
            // write.
            if (cancelCmd) {
                realSendData = CCID.CANCEL_CMD;
                realSendDataLen = CCID.CANCEL_CMD.length;
            } else {
                if (excuteMode == 0) { //设重定向卡指令
                    realSendData = sendData;
                    realSendDataLen = sendLength;
                } else if (excuteMode == 1) { //枚举卡指令
                    realSendData = CCID.queryCardCCID();
                    realSendDataLen = 10;
                } else { //普通卡指令
                    realSendData = CCID.fillCmd(sendData, sendLength);
                    // fillCmd's frame is 10 bytes longer than the payload; for a 5-byte command,
                    // 15 bytes are sent.
                    realSendDataLen = sendLength + 10;
                }
            }
            Log.d(TAG, "realSendData : "
                    + Utils.bytesToHexString(realSendData,
                    realSendDataLen));
            UsbInterface intf = mUsbDevice.getInterface(0);
            UsbEndpoint inEndpoint = null;
            UsbEndpoint outEndpoint = null;// 将发送和接收的端点置空
            // Each bulk endpoint is kept by direction, so the last one found in a direction wins;
            // with no OUT endpoint, partPackageSendData throws and the call returns -5.
            for (int i = 0; i < intf.getEndpointCount(); i++) {
                if (intf.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (intf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                        inEndpoint = intf.getEndpoint(i);
                        Log.d(TAG, "inEndpoint: " + i);
                    } else {
                        outEndpoint = intf.getEndpoint(i);
                        Log.d(TAG, "outEndpoint: " + i);
                    }
                }
            }
            // force set to true lets the interface be claimed even if a kernel driver is bound to
            // it.
            mUsbDeviceConnection.claimInterface(intf, true);
            boolean isSendSuccess = partPackageSendData(mUsbDeviceConnection,
                    outEndpoint, realSendData, realSendDataLen,
                    mtimeout);
            if (!isSendSuccess) { //这里已经是发送失败
                return -2;
            }
            // One 1024-byte buffer is reused for every read in this call; buffer.array() exposes
            // its backing array, so a later read overwrites earlier data.
            ByteBuffer buffer = ByteBuffer.allocate(BYTE_BUFF_MAX);
            request = new UsbRequest();
            request.initialize(mUsbDeviceConnection, inEndpoint);
            request.queue(buffer, BYTE_BUFF_MAX);
            // On API 26 and later this throws TimeoutException after mtimeout ms, which becomes
            // -3; on older releases it blocks until some request completes.
            UsbRequest request2 = waitRequest(mUsbDeviceConnection, mtimeout);
            byte[] receiveRealData = null;
            // Any other completed request, or null, means this read did not finish, which gives
            // -6.
            if (request2 == request) {
                receiveRealData = buffer.array();
                Log.d(TAG, "receiveRealData : "
                        + Utils.bytesToHexString(receiveRealData, 100));
            } else {//没有等到数据
                return -6;
            }

            if (receiveRealData == null || receiveRealData.length <= 4) { //判断是否是空数据
                return -4;
            }
            // A reply starting with "81" is returned whole, header included: the value
            // getRealDataLength gives, plus 10.
            if (Utils.bytesToHexString(receiveRealData, 1).equals("81")) { //CCID不被支持的指令
                System.arraycopy(receiveRealData, 0, receiveData, 0, Utils.getRealDataLength(receiveRealData) + 10);
                return Utils.getRealDataLength(receiveRealData) + 10;
            } else {
                int receiveRealDataLength = Utils
                        .getRealDataLength(receiveRealData);
                Log.d(TAG, "receiveRealDataLength : "
                        + receiveRealDataLength);
                // A zero payload with "80" at byte 7 enters a loop that re-queues the same request
                // on the same buffer.
                if (receiveRealDataLength == 0
                        && Utils.bytesToHexStringByIndex(receiveRealData, 7, 1).equals(
                        "80")) {//需要再次接受数据
                    receiveRealData = new byte[BYTE_BUFF_MAX];
                    long startTime = SystemClock.elapsedRealtime();
                    boolean isTimeOut = false;
                    while (true) {
                        long timeInterval = SystemClock.elapsedRealtime()
                                - startTime;
                        // The timeout counts from the last zero-length "80" reply, because each
                        // such reply resets startTime; a reply that fits no branch just loops to
                        // read again.
                        if (timeInterval > mtimeout) {
                            isTimeOut = true;
                            break;
                        }

                        buffer.clear();
                        request.queue(buffer, BYTE_BUFF_MAX);
                        request2 = waitRequest(mUsbDeviceConnection, mtimeout);
                        if (request2 == request) {
                            receiveRealData = buffer.array();
                            if (receiveRealData != null && Utils.getRealDataLength(receiveRealData) > 0 && Utils.bytesToHexStringByIndex(receiveRealData, 0, 1).equals("80")) {
                                //再次收到数据
                                break;
                            } else if (receiveRealData != null && Utils.getRealDataLength(receiveRealData) == 0 && Utils.bytesToHexStringByIndex(receiveRealData, 7, 1).equals("80")) {
                                // Another zero-length "80" reply restarts the timeout window.
                                startTime = SystemClock.elapsedRealtime();
                            } else if (receiveRealData != null && Utils.bytesToHexString(receiveRealData, 1).equals("81")) { //CCID不被支持的指令
                                System.arraycopy(receiveRealData, 0, receiveData, 0, Utils.getRealDataLength(receiveRealData) + 10);
                                return Utils.getRealDataLength(receiveRealData) + 10;
                            }
                        }
                    }
                    if (isTimeOut) {
                        return -3;
                    }
                    // Normal modes skip the 10-byte header; mode 1 instead copies the first 10
                    // bytes from offset 0 and returns 10.
                    int start = 10;
                    int end = Utils.getRealDataLength(receiveRealData);
                    if (excuteMode == 1) {
                        start = 0;
                        end = 10;
                    }
                    System.arraycopy(receiveRealData, start, receiveData,
                            0, end);
                    Log.d(TAG, "receiveData(hasWait) : "
                            + Utils.bytesToHexString(receiveData, end));
                    return end;
                } else if (receiveRealDataLength == 0 && excuteMode == 1) {
                    int pos = 10;
                    System.arraycopy(receiveRealData, 0, receiveData, 0, pos);
                    Log.d(TAG, "receiveData(queryCCID) : "
                            + Utils.bytesToHexString(receiveData, pos));
                    return pos;
                } else { //正常返回数据
                    // The payload starts at offset 10; for example, a length of 2 copies bytes 10
                    // and 11 and returns 2, while a zero-length reply here copies nothing and
                    // returns 0.
                    int pos = receiveRealDataLength;
                    System.arraycopy(receiveRealData, 10, receiveData, 0, pos);
                    Log.d(TAG,
                            "receiveData(normal) : "
                                    + Utils.bytesToHexString(receiveData,
                                    pos));
                    return pos;
                }
            }
        } catch (TimeoutException e) {
            e.printStackTrace();
            // TimeoutException comes from waitRequest on API 26 and later.
            return -3;
        } catch (Exception e) {
            e.printStackTrace();
            return -5;
        } finally {
            // Runs on every exit, so any request that was created is released even after an early
            // return.
            releaseRequest(mUsbDeviceConnection, request);
        }
    }


    /**
     * 发送指令并接收应答，serverControl 为 true 时原样发送，否则封装为 CCID 指令
     */
    public synchronized static int transCommand(byte[] sendData, int sendLength, byte[] receiveData, long mTimeOut, UsbDevice mUsbDevice,
                                                UsbDeviceConnection mUsbDeviceConnection, boolean cancelCmd, boolean serverControl) {
        // Same exchange as the mode overload but without query mode: serverControl true sends
        // sendData as is, and false wraps it with CCID.fillCmd.
        UsbRequest request = null;
        try {
            if (null == mUsbDeviceConnection) {
                return -7;//方法调用地方控制
            }
            mtimeout = mTimeOut;
            Log.d(TAG, "wantSendData : "
                    + Utils.bytesToHexString(sendData, sendLength));
            int writeUsbLen = 0;
            byte[] realSendData = null;
            int realSendDataLen = 0;
            if (cancelCmd) {
                realSendData = CCID.CANCEL_CMD;
                realSendDataLen = CCID.CANCEL_CMD.length;
            } else {
                if (serverControl) { //设重定向卡指令
                    realSendData = sendData;
                    realSendDataLen = sendLength;
                } else { //普通卡指令
                    realSendData = CCID.fillCmd(sendData, sendLength);
                    realSendDataLen = sendLength + 10;
                }
            }
            Log.d(TAG, "realSendData : "
                    + Utils.bytesToHexString(realSendData,
                    realSendDataLen));
            UsbInterface intf = mUsbDevice.getInterface(0);
            UsbEndpoint inEndpoint = null;
            UsbEndpoint outEndpoint = null;// 将发送和接收的端点置空
            for (int i = 0; i < intf.getEndpointCount(); i++) {
                if (intf.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (intf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                        inEndpoint = intf.getEndpoint(i);
                        Log.d(TAG, "inEndpoint: " + i);
                    } else {
                        outEndpoint = intf.getEndpoint(i);
                        Log.d(TAG, "outEndpoint: " + i);
                    }
                }
            }
            mUsbDeviceConnection.claimInterface(intf, true);
            boolean isSendSuccess = partPackageSendData(mUsbDeviceConnection,
                    outEndpoint, realSendData, realSendDataLen,
                    mtimeout);
            if (!isSendSuccess) { //这里已经是发送失败
                return -2;
            }
            ByteBuffer buffer = ByteBuffer.allocate(BYTE_BUFF_MAX);
            request = new UsbRequest();
            request.initialize(mUsbDeviceConnection, inEndpoint);
            request.queue(buffer, BYTE_BUFF_MAX);
            UsbRequest request2 = waitRequest(mUsbDeviceConnection, mtimeout);
            byte[] receiveRealData = null;
            if (request2 == request) {
                receiveRealData = buffer.array();
                Log.d(TAG, "receiveRealData : "
                        + Utils.bytesToHexString(receiveRealData, 100));
            } else {//没有等到数据
                return -6;
            }

            if (receiveRealData == null || receiveRealData.length <= 4) { //判断是否是空数据
                return -4;
            }
            if (Utils.bytesToHexString(receiveRealData, 1).equals("81")) { //CCID不被支持的指令
                System.arraycopy(receiveRealData, 0, receiveData, 0, Utils.getRealDataLength(receiveRealData) + 10);
                return Utils.getRealDataLength(receiveRealData) + 10;
            } else {
                int receiveRealDataLength = Utils
                        .getRealDataLength(receiveRealData);
                Log.d(TAG, "receiveRealDataLength : "
                        + receiveRealDataLength);
                // The wait loop matches the mode overload; afterwards the payload is always copied
                // from offset 10, with no header-only case.
                if (receiveRealDataLength == 0
                        && Utils.bytesToHexStringByIndex(receiveRealData, 7, 1).equals(
                        "80")) {//需要再次接受数据
                    receiveRealData = new byte[BYTE_BUFF_MAX];
                    long startTime = SystemClock.elapsedRealtime();
                    boolean isTimeOut = false;
                    while (true) {
                        long timeInterval = SystemClock.elapsedRealtime()
                                - startTime;
                        if (timeInterval > mtimeout) {
                            isTimeOut = true;
                            break;
                        }

                        buffer.clear();
                        request.queue(buffer, BYTE_BUFF_MAX);
                        request2 = waitRequest(mUsbDeviceConnection, mtimeout);
                        if (request2 == request) {
                            receiveRealData = buffer.array();
                            if (receiveRealData != null && Utils.getRealDataLength(receiveRealData) > 0 && Utils.bytesToHexStringByIndex(receiveRealData, 0, 1).equals("80")) {
                                //再次收到数据
                                break;
                            } else if (receiveRealData != null && Utils.getRealDataLength(receiveRealData) == 0 && Utils.bytesToHexStringByIndex(receiveRealData, 7, 1).equals("80")) {
                                startTime = SystemClock.elapsedRealtime();
                            } else if (receiveRealData != null && Utils.bytesToHexString(receiveRealData, 1).equals("81")) { //CCID不被支持的指令
                                System.arraycopy(receiveRealData, 0, receiveData, 0, Utils.getRealDataLength(receiveRealData) + 10);
                                return Utils.getRealDataLength(receiveRealData) + 10;
                            }
                        }
                    }
                    if (isTimeOut) {
                        return -3;
                    }
                    // The length is read again from the last reply; for example, a value of 4
                    // copies bytes 10 to 13 and returns 4.
                    System.arraycopy(receiveRealData, 10, receiveData,
                            0, Utils.getRealDataLength(receiveRealData));
                    Log.d(TAG, "receiveData(hasWait) : "
                            + Utils.bytesToHexString(receiveData, Utils.getRealDataLength(receiveRealData)));
                    return Utils.getRealDataLength(receiveRealData);
                } else { //正常返回数据
                    // A zero-length reply without "80" at byte 7 lands here and returns 0 with
                    // nothing copied.
                    int pos = receiveRealDataLength;
                    System.arraycopy(receiveRealData, 10, receiveData, 0, pos);
                    Log.d(TAG,
                            "receiveData : "
                                    + Utils.bytesToHexString(receiveData,
                                    pos));
                    return pos;
                }
            }
        } catch (TimeoutException e) {
            e.printStackTrace();
            return -3;
        } catch (Exception e) {
            e.printStackTrace();
            return -5;
        } finally {
            releaseRequest(mUsbDeviceConnection, request);
        }
    }

    /**
     * Either branch can return a request other than the one just queued, or null, so callers
     * compare the result by identity.
     */
    private static UsbRequest waitRequest(UsbDeviceConnection mUsbDeviceConnection, long timeout) throws TimeoutException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // requestWait(long) 自 API 26 起
            return mUsbDeviceConnection.requestWait(timeout);
        }
        // With no timeout, this waits until some queued request on the connection completes.
        return mUsbDeviceConnection.requestWait();
    }

    private static void releaseRequest(UsbDeviceConnection mUsbDeviceConnection, UsbRequest request) {
        if (request == null) {
            return;
        }
        // The release order is cancel, then reap the request if the cancel succeeded, then close
        // it to free the request.
        if (request.cancel()) { // 仍在排队的请求取消后需先取回
            mUsbDeviceConnection.requestWait();
        }
        request.close();
    }


    /**
     * 长度大于128时分包发送
     *
     * @param mUsbDeviceConnection
     * @param outEndpoint
     * @param realSendData
     * @param realSendDataLen
     * @param mtimeout
     * @return 实际写入长度等于发送长度时返回 true
     */
    private static boolean partPackageSendData(UsbDeviceConnection mUsbDeviceConnection, UsbEndpoint outEndpoint, byte[] realSendData,
                                               int realSendDataLen, long mtimeout) {
        // Sums the bulkTransfer results; a failed chunk adds a negative count, which makes the
        // total differ from realSendDataLen.
        int writeUsbLen = 0;
        Log.d(TAG, "outEndpoint.getMaxPacketSize() : "
                + outEndpoint.getMaxPacketSize());
        // The chunk size is fixed at 128 whatever getMaxPacketSize reports.
        int endpointMaxPacketSize = 128;
        int maxPackage = Utils.getPackageNum(realSendDataLen,
                endpointMaxPacketSize);
        if (maxPackage > 1) { // 多包发送，最后一包取剩余长度

            // Example: if getPackageNum gives 3 for 300 bytes, the chunks are 128, 128 and 300 -
            // 2*128 = 44, starting at offsets 0, 128 and 256.
            for (int i = 0; i < maxPackage; i++) {
                int packageLength = endpointMaxPacketSize;
                if (i == (maxPackage - 1)) {
                    packageLength = realSendDataLen - i * endpointMaxPacketSize;
                }
                byte[] data = new byte[packageLength];
                System.arraycopy(realSendData, i * endpointMaxPacketSize, data, 0, packageLength);
                // The long timeout is narrowed to int for bulkTransfer.
                writeUsbLen += mUsbDeviceConnection.bulkTransfer(
                        outEndpoint, data, data.length,
                        (int) mtimeout);
            }
        } else {
            writeUsbLen = mUsbDeviceConnection.bulkTransfer(
                    outEndpoint, realSendData, realSendDataLen,
                    (int) mtimeout);
        }
        // Also false when a chunk wrote fewer bytes than asked; transCommand turns false into -2.
        if (writeUsbLen != realSendDataLen) { //这里已经是发送失败
            return false;
        }
        return true;
    }

}

/*
 * Drives one BLE link. Scanning collects advertising devices into shared static lists. Connecting
 * opens a GATT connection and polls volatile flags until connected and servicesReady are both
 * true. An exchange frames a command, writes it in 20-byte chunks and waits for the reply,
 * following the chaining flag across parts. connected and servicesReady are never assigned here,
 * and writePending and the reply fields are cleared by other threads while these methods
 * sleep-poll them. Timeouts and UUIDs live in static config, so instances share them.
 */
package com.cylalix.tyblelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.comm.inter.ICommunication;
import com.cylalix.tyblelib.configs.BleConfig;
import com.cylalix.tyblelib.configs.UuidConfig;
import com.cylalix.tyblelib.utils.BleScanner;
import com.cylalix.tyblelib.utils.CcidFrames;
import com.cylalix.tyblelib.utils.DeviceInfo;
import com.cylalix.tyblelib.utils.DeviceList;
import com.cylalix.tyblelib.utils.HexBytesUtils;
import com.cylalix.tyblelib.utils.ReflectUtils2;

import java.util.ArrayList;

/**
 * 蓝牙IM设备操作接口
 *
 */
public class DeviceBLEApi implements ICommunication<Boolean, Context, Object> {
    /**
     * 连接GATT时使用的应用环境
     */
    private Context context;
    private BluetoothAdapter adapter;

    /**
     * 连接参数
     */
    BluetoothGatt gatt;
    /**
     * Static, so all instances and every ScanThread share it. ScanThread updates it without a null
     * check and relies on resetState, which the constructor runs.
     */
    static DeviceList state = null;
    /**
     * Set by connectDevice. If another thread clears it during a connect wait, the wait returns
     * false without disconnecting.
     */
    volatile boolean connecting = false; //是否正在连接
    boolean busy = false;
    volatile boolean connected = false; //是否已经连接
    volatile boolean servicesReady = false;  //服务是否已完成初始化
    volatile boolean connectFailed = false; //连接是否失败

    /**
     * 数据发送相关
     */
    volatile boolean writePending = false;  //当前分包是否还在写入中
    /**
     * Nulled at the start of each connect. writeData refuses to send until it is set again.
     */
    BluetoothGattCharacteristic writeChar; //发送的Characteristic
    BluetoothGattCharacteristic notifyChar;
    /**
     * Stamped by writeData before the first chunk, so the reply deadline in sendAndReceive
     * includes the time spent writing.
     */
    volatile long sendTime;//发送时间
    private long recvTime;//等待接收时的当前时间

    /**
     * 接收数据相关
     */
    volatile boolean responseReady = false;
    /**
     * writeData nulls it and exchangeData reads byte 9 after each reply. A missing or shorter
     * packet makes the exchange end in its catch with -1.
     */
    byte[] response = null;  //当前接收到的包，[9]为CCID分包标志
    int responseOffset = 0;
    int responseLength = 0;  //接收到的数据长度
    /**
     * sendAndReceive copies responseLength bytes from here into the caller's buffer once
     * responseReady is true.
     */
    byte[] responseData;  //接收到的数据
    String logTag = DeviceBLEApi.class.getSimpleName();

    /**
     * 设置debug参数
     *
     * @param isEnabled 是否允许输出调试信息
     */
    public void setAllowDebugInfo(boolean isEnabled) {
        // The flag is static, so it affects every instance. Only showDebugInfo reads it; the other
        // logs in this class are unconditional.
        BleConfig.setEnabled(isEnabled);
    }

    /**
     * 输出调试信息
     *
     * @param info 调试信息
     */
    public void showDebugInfo(String info) {
        // Logs at error level and skips null or whitespace-only text.
        if (BleConfig.isEnabled() && info != null && info.trim().length() != 0) {
            Log.e(logTag, info);
        }
    }

    /**
     * 当前SDK的版本
     */
    public String getVersion() {
        return "V1.00.00.R3948";
    }

    public DeviceBLEApi() {
        // The field initializers for scanCallback and gattCallback run before this body, so
        // resetState already has a listener to pass to stopLeScan.
        adapter = BluetoothAdapter.getDefaultAdapter();
        resetState();
        // Writes into the static UuidConfig, so each new instance resets the UUIDs to these
        // values. The service and indicate UUIDs are the same string.
        this.setUUID("49535343-FE7D-4AE5-8FA9-9FAFD205E455", "49535343-FE7D-4AE5-8FA9-9FAFD205E455", "49535343-1E4D-4BD9-BA61-23C647249616", "49535343-8841-43F4-A8D4-ECBE34729BB3", "00002902-0000-1000-8000-00805f9b34fb");
    }

    /**
     * 设备的初始化.
     *
     * @param ctx    当前运行环境
     * @param params 初始化的参数
     *               <p>
     *               当前参数无任何作用
     *               </p>
     * @return 初始化结果
     * <p>
     * 重置扫描状态，始终返回true
     * </p>
     */
    @Override
    public Boolean init(Context ctx, Object... params) {
        // Both arguments are ignored, and resetState returns true every time.
        return resetState();
    }

    /**
     * 扫描蓝牙设备
     *
     * @param timeout 扫描超时
     * @return 扫描到的设备列表
     */
    public synchronized BluetoothDevice[] scan(long timeout) {
        try {
            BluetoothDevice[] result = null;
            // A non-positive timeout returns null without touching the scan lists.
            if (timeout <= 0) {
                Log.d(logTag, "扫描超时时间设置有误");
                return result;
            }
            // Both lists are cleared first, so the result holds only devices seen during this
            // scan.
            BleScanner.clearDevices();
            DeviceList.deviceEntries.clear();
            Log.d(logTag, "scan started.");
            long tmpTime = SystemClock.elapsedRealtime();
            adapter.startLeScan(scanCallback);
            // Sleeps in 200 ms steps, so the scan can run up to about 200 ms past timeout. For
            // example, timeout 300 gives two sleeps, about 400 ms.
            while (SystemClock.elapsedRealtime() - tmpTime < timeout) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Call stopLeScan() after timeout.
            adapter.stopLeScan(scanCallback);
            Log.d(logTag, "scan finished.");
            ArrayList<DeviceInfo> als = DeviceList.deviceEntries;
            // An empty or missing list yields null, not an empty array.
            if (als != null && als.size() != 0) {
                result = new BluetoothDevice[als.size()];
                for (int i = 0; i < als.size(); i++) {
                    result[i] = als.get(i).getDevice();
                }
            }
            return result;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * 连接指定的设备
     *
     * @param params 连接需要的参
     *               当前仅用于传入ble设备的mac地址,且其值类型为String
     * @return 是否连接成功
     */
    @Override
    public boolean connect(Object params) {
        if (params instanceof String) {
            // Reuses the connect timeout already stored in BleConfig. Null or any non-String
            // argument fails without touching the link.
            return connectWithTimeout((String) params, getTimeout());
        } else {
            showDebugInfo("连接失败:连接是传入的mac不是String类型");
            return false;
        }
    }

    /**
     * 当前是否成功连接到设备
     *
     * @return 是否连接
     */
    public boolean isConnected() {
        // Both flags are required, which is also the success test of every connect wait loop.
        return servicesReady && connected;
    }

    /**
     * 发送指令到设备，并接收设备返回
     *
     * @param apduCmd         发送的指令
     * @param apduCmdOffset   指令的有效长度
     * @param recvBuffer      接收设备发送的数据
     * @param recvBufferOffset    超时时间
     * @return 返回当前接收到的字节数
     */
    @Override
    public int transCommand(byte[] apduCmd, int apduCmdOffset, byte[] recvBuffer, long recvBufferOffset) {
        // The fourth argument is the overall timeout in milliseconds. Returns the reply length, or
        // -1 on an unexpected error, -3 on timeout or any send failure, -4 on bad arguments, -6
        // when the device asks for remaining data and -7 for an unknown chaining flag.
        return exchangeData(apduCmd, apduCmdOffset, recvBuffer, recvBufferOffset, false);
    }

    /**
     * 断开与蓝牙设备的连接
     *
     * @return 是否断开连接
     */
    @Override
    public boolean disConnect() {
        // Returns true once servicesReady drops within 8 seconds. The GATT object is kept and
        // closed by the next connect.
        return disconnectAndWait();
    }


    /**
     * 发送空指令以取消当前操作，设备返回以81开头的10字节数据时视为成功
     */
    @Override
    public boolean cancel() {
        try {
            // Enters only when the instance lock is free, so it runs after, not during, an
            // exchange on this instance.
            synchronized (this) {
                BleConfig.setScanTimeout(0);
                long normalTransDelay = SystemClock.elapsedRealtime();
                // Busy-spins for one second while holding the lock, before anything is sent.
                while (SystemClock.elapsedRealtime() - normalTransDelay <= 1000) {
                }

                byte[] retBuffer = new byte[300];
                // A null command makes writeData send the bare header template.
                int rtn = exchangeData(null, 0, retBuffer, 3000, true);
                if (rtn > 0) {
                    Log.d(logTag, "cancel return" + HexBytesUtils.bytesToHexString(retBuffer, rtn));
                }
                // Success needs exactly 10 bytes whose first byte is 0x81.
                if (rtn == 10 && HexBytesUtils.bytesToHexString(retBuffer, 1).equals("81")) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 反射调用接口
     *
     * @param arguments 调用反射调用的必要参数
     * @return 当前接口调用结果
     * @Param arguments[0] 调用的方法名
     * @Param arguments[1] 类对象
     * @Param arguments[2] 调用方法需要的参数
     * @Param arguments[3] 调用方法的参数类型
     */
    @Override
    public Object callMethod(Object[] arguments) {
        // Needs exactly four elements: method name, target, argument array and parameter types. A
        // wrong cast or a failing invocation is caught and gives null.
        if (arguments == null || arguments.length != 4) {
            return null;
        }
        try {
            return ReflectUtils2.invokeMethod((String) arguments[0], arguments[1], (Object[]) arguments[2], (Class<?>[]) arguments[3]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Held as a field so the same listener object reaches both startLeScan and stopLeScan.
     */
    private LeScanListener scanCallback = new LeScanListener(this);
    /**
     * Passed to connectGatt for every connection made by this instance.
     */
    private BleGattCallback gattCallback = new BleGattCallback(this);

    private synchronized boolean resetState() {
        // Replaces the static DeviceList that ScanThread updates, empties both scan lists and
        // stops any scan started with this instance's listener.
        state = new DeviceList();
        BleScanner.clearDevices();
        DeviceList.deviceEntries.clear();
        adapter.stopLeScan(scanCallback);
        return true;
    }

    /**
     * 设置连接的超时时间
     *
     * @param tmpTimeout 设置超时的时间
     */
    private boolean setTimeout(long tmpTimeout) {
        // Stored in static BleConfig, so the value stays after this call and is shared across
        // instances.
        BleConfig.setConnectTimeout(tmpTimeout);
        return true;
    }

    /**
     * 获取当前的连接超时时间
     *
     * @return 连接超时时间
     */
    private long getTimeout() {
        return BleConfig.getConnectTimeout();
    }

    /**
     * 带超时的连接，首次连接最多等待6秒，剩余时间用于等待重连
     *
     * @param address 当前连接的ble的mac地址
     * @param timeout 超时时间
     * @return 是否连接成功
     */
    private synchronized boolean connectWithTimeout(String address, long timeout) {
        // A non-positive timeout fails before anything is stored.
        if (timeout <= 0) {
            Log.e(logTag, "蓝牙连接超时设置有误");
            return false;
        }
        final long maxTimeout = 6000;
        setTimeout(timeout);

        // Example: timeout 10000 gives a 6000 ms fresh connect and, if that fails, 4000 ms of
        // waiting through gatt.connect on the same GATT object. Timeout 4000 gives a single 4000
        // ms attempt.
        boolean result = connectDevice(address, (float) Math.min(getTimeout(), maxTimeout));
        if (result == false && getTimeout() > maxTimeout) result = waitForConnection((float) (getTimeout() - maxTimeout));
        return result;
    }

    /**
     * 连接到指定address的Device
     *
     * @param address BLE的mac地址
     * @param timeout 超时时间
     * @return 是否成功连接
     */
    private boolean connectDevice(String address, float timeout) {
        if (adapter == null || address == null) {
            Log.e(logTag, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // A link that is already ready counts as success, whatever address was asked for.
        if (isConnected()) {
            Log.d(logTag, "当前有设备连接");
            return true;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            Log.d(logTag, "Device not found.  Unable to connect.");
            return false;
        }
        try {
            // Nulled before the new GATT opens, so writeData refuses to send until the
            // characteristics are set again.
            writeChar = null;
            notifyChar = null;
            connectFailed = false;

            adapter.stopLeScan(scanCallback);
            connecting = true;
            // The previous GATT object is closed before another is opened, releasing its client.
            if (gatt != null) {
                gatt.close();
                gatt = null;
            }
            // autoConnect false asks for a direct connection attempt instead of a background one.
            gatt = device.connectGatt(context, false, gattCallback);
            Log.d(logTag, "Trying to create a new connection. Gatt: " + gatt);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            long tmpTime = SystemClock.elapsedRealtime();
            // Polls every 5 ms. Both flags set means success. A cleared connecting flag ends the
            // attempt without a disconnect. connectFailed disconnects before failing.
            while (SystemClock.elapsedRealtime() - tmpTime <= timeout) {
                if (servicesReady && connected) {
                    return true;
                }
                if (connecting == false) {
                    return false;
                }
                if (connectFailed) {
                    System.out.println("连接失败");
                    disconnectAndWait();
                    return false;
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // One last check after the deadline; then the half-open link is torn down before
            // reporting failure.
            if (servicesReady && connected) {
                return true;
            }
            System.out.println("连接失败");
            disconnectAndWait();
            return false;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * 等待设备连接
     *
     * @param timeout 等待时间
     * @return 是否连接成功
     */
    private boolean waitForConnection(float timeout) {
        /**蓝牙连接相关*/
        connectFailed = false;
        // Reconnects the existing GATT object. If gatt is null, this only waits for the flags to
        // change.
        if (gatt != null) {
            Log.d(logTag, "Trying to connect to an existing bluetoothGattServer");
            gatt.connect();
        }
        long tmpTime = SystemClock.elapsedRealtime();
        while (SystemClock.elapsedRealtime() - tmpTime <= timeout) {
            if (servicesReady && connected) {
                return true;
            }
            // connecting is not set in this method, so if it is already false the loop fails on
            // its first pass.
            if (connecting == false) {
                return false;
            }
            if (connectFailed) {
                System.out.println("连接失败");
                disconnectAndWait();
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (servicesReady && connected) {
            return true;
        }
        System.out.println("连接失败");
        disconnectAndWait();
        return false;
    }

    /**
     * 断开BLE连接
     *
     * @return 是否断开成功
     */
    private synchronized boolean disconnectAndWait() {
        // Does not close gatt; connectDevice closes it before the next connection. Being
        // synchronized is no obstacle when called from connectWithTimeout, because Java monitors
        // are reentrant.
        if (gatt != null) {
            gatt.disconnect();
        }
        long tmpTime = SystemClock.elapsedRealtime();
        // Checks every 10 ms for up to 8 seconds whether servicesReady has dropped. If it is
        // already false, returns true at once.
        while (SystemClock.elapsedRealtime() - tmpTime <= 8000) {
            if (servicesReady == false) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (servicesReady == false) {
            return true;
        }
        return false;
    }

    /**
     * 发送收取的包装
     */
    private int sendAndReceive(byte[] buffer, int bufferLen, byte[] recvBuffer, long timeout, boolean bTransparent) {
        synchronized (this) {
            BleConfig.setScanTimeout(timeout);
            // Returns -1 when not connected and -2 when a chunk write fails. exchangeData turns
            // every non-positive result into -3.
            if (isConnected() == false) {
                Log.d(logTag, "当前无设备连接");
                return -1;
            }
            if (writeData(buffer, bufferLen) == false) {
                Log.e(logTag, "发送数据失败");
                return -2;
            }
            while (true) {
                // The copy takes responseLength bytes. A shorter recvBuffer throws, and
                // exchangeData catches that as -1.
                if (responseReady && responseData != null) {
                    System.arraycopy(responseData, 0, recvBuffer, 0, responseLength);
                    return responseLength;
                }
                recvTime = SystemClock.elapsedRealtime();
                // The deadline counts from sendTime, so slow chunk writes shorten the wait for the
                // reply.
                if (recvTime - sendTime >= BleConfig.getScanTimeout()) {
                    return -3;
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean setUUID(String serviceUuid, String indicateUuid, String writeUuid, String notifyUuid, String NOTIFY_UUID) {
        // Copies the five strings into static UuidConfig. The fifth becomes the descriptor UUID.
        // Errors are printed, not thrown.
        try {
            UuidConfig.setServiceUuid(serviceUuid);
            UuidConfig.setIndicateUuid(indicateUuid);
            UuidConfig.setWriteUuid(writeUuid);
            UuidConfig.setNotifyUuid(notifyUuid);
            UuidConfig.setDescriptorUuid(NOTIFY_UUID);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * 写数据到蓝牙，按20字节分包发送
     *
     * @param buffer   指令
     * @param position 指令有效长度
     * @return 是否成功发送
     */
    private boolean writeData(byte[] buffer, int position) {
        if (writeChar == null) {
            Log.e(logTag, "未找到可以用来发送数据的characteristic");
            return false;
        }

        // Reply state is cleared before the first chunk goes out, so sendAndReceive waits only for
        // data that arrives from this point on.
        sendTime = SystemClock.elapsedRealtime();
        response = null;
        responseReady = false;
        responseData = null;
        responseOffset = 0;
        responseLength = 0;

        byte[] bufferall = null;
        // A null or empty command sends the bare header template. cancel uses this, and so does
        // the request for the next part of a chained reply.
        if (buffer == null || buffer.length == 0) {
            bufferall = CcidFrames.HEADER_TEMPLATE;
        } else {
            bufferall = CcidFrames.wrapFrame(buffer, position);
        }
        int len = bufferall.length;

        Log.d(logTag, "准备发送数据:" + HexBytesUtils.bytesToHexString(bufferall) + "   长度:" + len);
        try {
            int offset = 0;
            // Example: a 45-byte frame goes out as writes of 20, 20 and 5 bytes. A 40-byte frame
            // goes out as two 20-byte writes with no tail.
            final int partSize = 20;
            while (len >= partSize) {
                byte[] partBuffer = new byte[partSize];
                System.arraycopy(bufferall, offset, partBuffer, 0, partSize);

                writeChar.setValue(partBuffer);
                // Raised before each write and cleared by another thread. Waiting for it keeps
                // only one GATT write in flight at a time.
                writePending = true;
                // A rejected write ends the send with false; chunks already written stay sent.
                if (!gatt.writeCharacteristic(writeChar)) {
                    writePending = false;
                    return false;
                }

                while (writePending) {
                    Thread.sleep(5);
                }

                len -= partSize;
                offset += partSize;
            }
            if (len > 0) {
                byte[] partBuffer = new byte[len];
                System.arraycopy(bufferall, offset, partBuffer, 0, len);
                writeChar.setValue(partBuffer);
                writePending = true;
                if (!gatt.writeCharacteristic(writeChar)) {
                    writePending = false;
                    return false;
                }
            }
            // Waits for the tail write. After an exact multiple of 20, the last chunk was already
            // awaited, so this returns at once.
            while (writePending) {
                Thread.sleep(5);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        Log.d(logTag, "数据发送完成");
        return true;
    }

    private synchronized int exchangeData(byte[] buffer, int position, byte[] recvBuffer, long timeout, boolean bTransparent) {
        try {
            // The timeout goes into static BleConfig, and both this loop and sendAndReceive read
            // it back from there.
            BleConfig.setScanTimeout(timeout);
            if (recvBuffer == null) {
                Log.d(logTag, "指令接收空间为空");
                return -4;
            }
            // The length is checked only when a command is given; with a null command it is
            // ignored.
            if (buffer != null && (position > buffer.length || position < 0)) {
                Log.d(logTag, "传入的指令长度不对");
                return -4;
            }
            StringBuffer strBuffer = new StringBuffer();
            long tmpTime = SystemClock.elapsedRealtime();

            int rtn = 0;
            while (true) {
                // Checked before each part, measured from the start of the exchange. A part that
                // has started may still wait its own full timeout from its send time. Example:
                // with timeout 3000 and a first part taking 2500 ms, the second part can run until
                // about 5500 ms.
                if (SystemClock.elapsedRealtime() - tmpTime >= BleConfig.getScanTimeout()) {
                    Log.d(logTag, "exchange data timeout");
                    return -3;
                }
                rtn = sendAndReceive(buffer, position, recvBuffer, BleConfig.getScanTimeout(), false);
                // -1 and -2 from sendAndReceive are also reported as -3.
                if (rtn <= 0) {
                    if (rtn == -3) {
                        Log.d(logTag, "超时");
                    }
                    return -3;
                }
                byte[] tmpRcvBuffer = new byte[rtn];
                System.arraycopy(recvBuffer, 0, tmpRcvBuffer, 0, rtn);

                //单包数据
                if (response[9] == (byte) 0x00) {
                    Log.d(logTag, "单包数据交互:接收完毕!");
                    strBuffer.append(HexBytesUtils.bytesToHexString(tmpRcvBuffer));
                    break;
                }

                //首包/中间包数据
                else if (response[9] == (byte) 0x01 || response[9] == (byte) 0x03) {
                    Log.d(logTag, "多包数据交互:首包/中间包接收完毕!");
                    strBuffer.append(HexBytesUtils.bytesToHexString(tmpRcvBuffer));
                    // With the command cleared, the next round sends the bare header, which asks
                    // the device for the next part.
                    buffer = null;
                }

                //最后一包数据
                else if (response[9] == (byte) 0x02) {
                    Log.d(logTag, "多包数据交互:最后一包接收完毕!");
                    strBuffer.append(HexBytesUtils.bytesToHexString(tmpRcvBuffer));
                    // The parts, gathered as hex, go back to recvBuffer as one reply.
                    byte[] all = HexBytesUtils.hexStringToBytes(strBuffer.toString());
                    // A recvBuffer shorter than the gathered total throws here, and the method
                    // returns -1 through the catch.
                    System.arraycopy(all, 0, recvBuffer, 0, all.length);
                    return all.length;
                } else {
                    if (response[9] == (byte) 0x10) {
                        Log.d(logTag, "请求获取终端剩余数据");
                        // Returns -6 when the device signals it has remaining data to fetch, and
                        // -7 below for any other flag value.
                        return -6;
                    } else {
                        Log.d(logTag, "CCID头分包参数不对");
                        return -7;
                    }
                }
            }
            // Returns the byte count of all parts gathered. After a lone single-part reply this
            // equals rtn.
            return strBuffer.toString().length() / 2;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        Log.d(logTag, "error occurred.");
        return -1;
    }
}

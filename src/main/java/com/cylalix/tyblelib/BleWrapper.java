/*
 * Thin facade over one DeviceBLEApi instance. Each call is forwarded when the instance exists;
 * otherwise it returns a fixed failure value such as false, null or errorCode. init tears down the
 * current instance and builds a new one only for the "BleDevice" selector. A failed init therefore
 * leaves every later call failing until an init succeeds.
 */
package com.cylalix.tyblelib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * 蓝牙操作的包装类，用于屏蔽底层蓝牙的接口
 *
 */
public class BleWrapper<T, V, D> {
    private DeviceBLEApi api = null;
    /**
     * Returned by transCommand when no DeviceBLEApi instance exists, for example after an init
     * whose selector did not match.
     */
    private static int errorCode = -15;

    public BleWrapper() {
        api = new DeviceBLEApi();
    }

    /**
     * The Context argument is not passed on; the new instance is initialised with a null argument.
     * Example: init(ctx, "Other") disconnects, leaves api null and returns false.
     */
    public Boolean init(Context ctx, Object... objects) {
        if (api != null) {
            api.disConnect();
            api = null;
        }
        if (objects == null || objects.length == 0) {
            return false;
        }
        if ("BleDevice".equals(objects[0])) {
            api = new DeviceBLEApi();
            return ((DeviceBLEApi) api).init(null);
        }
        return false;

    }

    /**
     * 连接设备
     *
     * @param objects 连接需要的参
     *                当前仅用于传入ble设备的mac地址,且其值类型为String
     * @return 是否连接成功
     */
    public boolean connect(Object... objects) {
        String type = null;
        if (api != null) {
            if (objects == null) return false;
            if (objects.length >= 1) {
                // A non-String first element throws ClassCastException. An empty array leaves type
                // null, which DeviceBLEApi.connect rejects with false.
                type = (String) objects[0];
            }
            return api.connect(type);
        }
        return false;
    }

    /**
     * 断开与蓝牙设备的连接
     *
     * @return 是否断开连接
     */
    public boolean disConnect() {
        if (api != null) {
            return api.disConnect();
        }
        return false;
    }

    /**
     * 发送指令到设备，并接收设备返回
     *
     * @param apduCmd       发送的指令
     * @param apduCmdOffset 指令的有效长度
     * @param tempBuffer    接收设备发送的数据
     * @param recvBuffer    超时时间
     * @return 返回当前接收到的字节数
     */
    public int transCommand(byte[] apduCmd, int apduCmdOffset, byte[] tempBuffer, long recvBuffer) {
        if (api != null) {
            // The last argument is forwarded as the exchange timeout in milliseconds. The result
            // is a byte count or a negative code from DeviceBLEApi.
            return api.transCommand(apduCmd, apduCmdOffset, tempBuffer, recvBuffer);
        }
        return errorCode;
    }

    /**
     * 获取SDK当前的版本
     *
     * @return SDK版本
     */
    public String getVersion() {
        return "V1.00.00.R3948";
    }

    /**
     * 扫描的蓝牙设备
     *
     * @param timeOut 超时时间
     * @return 扫描到的蓝牙列表
     */
    public BluetoothDevice[] scan(int timeOut) {
        if (api != null) {
            return api.scan(timeOut);
        }
        return null;
    }

    /**
     * 关闭蓝牙设备
     */
    public void close() {
        // Only disconnects and keeps api, so connect can be called again without a new init.
        if (api != null) {
            api.disConnect();
        }
    }

    public boolean isConnected() {
        return api != null && api.isConnected();
    }
}

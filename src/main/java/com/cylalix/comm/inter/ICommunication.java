package com.cylalix.comm.inter;

/**
 * 通讯通道接口类
 */

public interface ICommunication<T, V, D> {

    //音频设备类型标识
    public final static String AUDIO_DEVICE = "AudioDevice";
    //USB设备类型标识
    public final static String USB_DEVICE = "USBDevice";
    //蓝牙传统设备
    public final static String BLUETOOTH_DEVICE = "BlueToothDevice";
    //蓝牙BLE设备
    public final static String BLE_DEVICE = "BleDevice";
    /**
     * The identifier is the string value itself, so the constant can be renamed freely, but
     * changing the string changes the identifier that callers compare against.
     */
    public final static String ICBC_DRIVER = "ICBC_DRIVER";

    /**
     * 初始化配置
     *
     * @param captain
     * @param limitCall
     */
    T init(V captain, D... limitCall);

    /**
     * 连接设备
     *
     * @param args 操作
     */
    boolean connect(D args);

    /**
     * 断开连接
     */
    boolean disConnect();

    /**
     * 发送并处理数据
     */
    int transCommand(byte[] commands, int commandsLength, byte[] results, long timeout);

    /**
     * cancel正在等待的操作命令
     */
    boolean cancel();

    /**
     * 自定义扩展方法，以数组参数形式保证扩展性强
     *
     * @param args 操作
     */
    Object callMethod(Object args[]);
}

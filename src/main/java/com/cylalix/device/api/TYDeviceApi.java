/*
 * Public facade that builds a TY_71142 command table, hands it to a DeviceTotalAbility and
 * forwards each business call to that object. Most methods return the delegate's result directly.
 * calculateMac, tradeResponse and requestPin instead read one entry from the returned HashMap, and
 * queryPower converts its result to text. The cmdProvider field and DeviceTotalAbility receive the
 * same IAbilityCommand instance, so setDeviceComParams edits the table that object was constructed
 * with.
 */
package com.cylalix.device.api;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.cylalix.device.command.AbilityCommandFactory;
import com.cylalix.device.command.DeviceType;
import com.cylalix.device.command.IAbilityCommand;
import com.cylalix.device.facade.DeviceTotalAbility;
import com.cylalix.device.facade.TYDeviceType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 响应的所有业务功能api接口
 * 同时也是支持设备指令灵活定制响应
 */
public class TYDeviceApi {

    /**
     * Same instance that is passed to DeviceTotalAbility; it is kept here so setDeviceComParams
     * can reformat it later.
     */
    private IAbilityCommand cmdProvider;
    private DeviceTotalAbility totalAbility;
    private Context context;

    public TYDeviceApi(Context context) {
        this.context = context;
        // Builds the full TY_71142 table, then puts the swipe-card entry again under a literal key
        // whose text matches IAbilityCommand.SWIPE_CARD. Both steps finish before the provider is
        // passed to DeviceTotalAbility.
        this.cmdProvider = AbilityCommandFactory.getAbilityInstance(DeviceType.TY_71142);
        //加入划卡指令
        cmdProvider.putCommand("SWIPE_CARD", "F0F000000E");
        totalAbility = new DeviceTotalAbility(cmdProvider, this.context);
    }

    /**
     * 设置设备通信指令
     *
     * @param params
     */
    public boolean setDeviceComParams(Object params) {

        // Returns false for null, wrong-length or wrongly typed input, and for a table missing one
        // of the commands that DefaultAbilityCommand.applyCommandFormat rewrites.
        return cmdProvider.setCommandFormat(params);
    }

    /**
     * 获得API版本
     */
    public String getAPIVersion() {
        return totalAbility.getAPIVersion();
    }

    /**
     * 初始化设备
     */
    public boolean initDevice(TYDeviceType deviceType) {

        return totalAbility.initDevice(deviceType);
    }

    /**
     * 搜索设备
     * @param delay
     */
    public ArrayList<BluetoothDevice> scanDevice(Integer... delay) {

        // Defaults to 5000 unless a first value is given; further values are ignored, and a null
        // first value throws NullPointerException when it is unboxed.
        int timeout = 5000;
        if (delay.length > 0)
            timeout = delay[0];

        return totalAbility.scanDevice(timeout);
    }

    /**
     * 连接设备
     * @param devAddress
     */
    public boolean connectDevice(String devAddress) {

        return totalAbility.connectDevice(devAddress, true);
    }

    /**
     * 设备是否存在
     */
    public boolean isDevicePresent() {
        return totalAbility.isDeviceConnected();
    }

    /**
     * 查询3个工作密钥是否更新
     */
    public boolean[] getWorkKeyUpdatedStatus() {

        return totalAbility.queryWorkKeysUpdated();
    }

    /**
     * 查询主密钥是否更新
     */
    public boolean getMainKeyUpdatedStatus() {

        return totalAbility.queryMainKeyUpdated();
    }

    /**
     * 获取设备SN
     */
    public String getDeviceSN() {

        return totalAbility.getDeviceSN();
    }

    /**
     * 获取设备CSN
     */
    public String getDeviceCSN() {

        return totalAbility.getDeviceCSN();
    }

    /**
     * 获取商户号和终端号
     */
    public HashMap<String, String> getMerTerNum() {

        return totalAbility.getMerTerNum();
    }

    /**
     * 断开连接
     */
    public boolean disconnect() {
        return totalAbility.disconnectDevice();
    }

    /**
     * 更新工作密钥
     * @param pin
     * @param mac
     * @param trackData
     */
    public boolean[] updateWorkKeys(String pin, String mac, String trackData) {
        return totalAbility.updateWorkKeys(pin, mac, trackData);
    }

    /**
     * 进行MAC计算
     * @param b_
     * @param tag
     */
    public String calculateMac(Object b_, byte tag) {

        HashMap map = totalAbility.calculateMac(b_, tag);
        // Only the "resultMac" entry is returned; the other entries of the map are dropped.
        return (String) map.get("resultMac");
    }

    /**
     * 交易响应
     * @param cmdData
     */
    public boolean tradeResponse(String cmdData) {

        HashMap map = totalAbility.tradeResponse(cmdData);

        // True only when the "errorCode" entry is exactly "9000"; a missing entry makes the equals
        // call throw NullPointerException.
        String errcordCode = (String) map.get("errorCode");
        if (errcordCode.equals("9000")) {
            return true;
        }
        return false;
    }

    /**
     * 划卡
     * @param amount
     * @param pasTime
     * @param p2
     */
    public HashMap<String, String> swipeCard(String amount, String pasTime, byte p2) {

        // Forwards amount and pasTime with the fixed bytes 0 and 100 as the last two arguments.
        return totalAbility.swipeCard(amount, pasTime, (byte)0, (byte)100);
    }

    /**
     * 输入密码
     */
    public String requestPin() {

        // Calls the delegate with null and tag 0, and returns only the "encPinblock" entry.
        HashMap map = totalAbility.getEncPinblock(null, (byte)0);
        return (String) map.get("encPinblock");
    }

    /**
     * 确认交易结果
     */
    public Boolean confirmTransaction() {

        return totalAbility.confirmTransaction();
    }

    /**
     * 查询电源
     */
    public String queryPower() {

        // String.valueOf turns the delegate's result into text; for example, 85 becomes "85".
        return String.valueOf(totalAbility.queryPower());
    }

}

/*
 * Declares the keys under which command strings are stored, and the three calls that read, replace
 * and reformat them. Each key constant's value is its own name, so a literal such as "SWIPE_CARD"
 * reaches the same entry as the constant, as TYDeviceApi's constructor relies on. Which keys hold
 * a command depends on the table AbilityCommandFactory built, and in DefaultAbilityCommand an
 * absent key reads as null.
 */
package com.cylalix.device.command;

/**
 * 设备指令存储
 * 查询设备，产品信息相关业务的指令不提供灵活定制功能
 */

public interface IAbilityCommand {

    //0xf0
    public static final String SET_DEVICENAME = "SET_DEVICENAME";
    //0xf0
    public static final String SET_DEVICEMAC = "SET_DEVICEMAC";
    //0xf0
    public static final String QUERY_BATCHNUM_FLOWNUM = "QUERY_BATCHNUM_FLOWNUM";
    //0xF0
    public static final String QUERY_USERDEFINEDINFO = "QUERY_USERDEFINEDINFO";
    //0xf0
    public static final String QUERY_WORKKEYS_UPDATED = "QUERY_WORKKEYS_UPDATED";
    //0xf0
    public static final String QUERY_MAINKEY_UPDATED = "QUERY_MAINKEY_UPDATED";
    //0xf0
    public static final String QUERY_DEVICESUBAPPPARAMS = "QUERY_DEVICESUBAPPPARAMS";
    /**
     * Only the TY_71142 table maps this key, so TY_71143 and Empty tables return null for it.
     */
    public static final String QUERY_DEVICESN = "QUERY_DEVICESN";
    //0xf0
    public static final String QUERY_DEVICECSN = "QUERY_DEVICECSN";
    //0xf0
    public static final String QUERY_MERNUM_TERNUM = "QUERY_MERNUM_TERNUM";
    /**
     * UPDATE_AID and UPDATE_RID are mapped only in the TY_71142 table.
     */
    public static final String UPDATE_AID = "UPDATE_AID";
    public static final String UPDATE_RID = "UPDATE_RID";
    //0xf0
    public static final String UPDATE_TERMERNUM = "UPDATE_TERMERNUM";
    //0xf0
    public static final String UPDATE_BATCHFLOWNUM = "UPDATE_BATCHFLOWNUM";
    //0xf0
    public static final String UPDATE_USERDEFINEDINFO = "UPDATE_USERDEFINEDINFO";
    //0xf0
    public static final String UPDATE_DEVICESUBAPPPARAMS = "UPDATE_DEVICESUBAPPPARAMS";
    //0xf0
    public static final String UPDATE_MAINKEY = "UPDATE_MAINKEY";
    //0xf0
    public static final String UPDATE_TRANSKEY = "UPDATE_TRANSKEY";
    //0xa5
    public static final String UPDATE_TDK = "UPDATE_TDK";
    //0xa5
    public static final String UPDATE_PIK = "UPDATE_PIK";
    //0xa5
    public static final String UPDATE_MAK = "UPDATE_MAK";
    //0xa6
    public static final String CALCULATEMAC = "CALCULATEMAC";
    //0xd3
    public static final String TRADE_RESPONSE = "TRADE_RESPONSE";
    //0xf0
    public static final String SWIPE_CARD = "SWIPE_CARD";
    //0xf0
    public static final String QUERY_POWER = "QUERY_POWER";
    //输入密码
    public static final String INPUT_PIN = "INPUT_PIN";
    //获取PIN
    public static final String GETPIN_WITHPINBLOCK = "GETPIN_WITHPINBLOCK";
    //音频密码键盘
    public static final String INPUT_AUDIOPIN = "INPUT_AUDIOPIN";
    //0xd4-确认交易结果
    public static final String CONFIRM_TRANSACTION = "CONFIRM_TRANSACTION";

    //断开蓝牙设备连接
    public static final String DISCONN_DEVICE = "DISCONN_DEVICE";

    //查询设备型号
    public static final String QUERY_DEVICEPN = "QUERY_DEVICEPN";
    //查询设备版本
    public static final String QUERY_DEVICEVERSION = "QUERY_DEVICEVERSION";
    //查询设备硬件版本
    public static final String QUERY_HARDWAREVERSION = "QUERY_HARDWAREVERSION";


    //打印机
    public final static String PRINT_SALES_SLIP = "PRINT_SALES_SLIP";
    /**
     * Like the other printer keys, these are mapped only in the TY_71142 table.
     */
    public final static String GET_AMOUNT_OF_UNPRINTED = "GET_AMOUNT_OF_UNPRINTED";
    public final static String REPRINT_SALES_SLIP = "REPRINT_SALES_SLIP";

    /**
     * setCommandFormat leaves every printer command unchanged; it rewrites only the swipe, PIN,
     * PIN-block, MAC and main-key entries.
     */
    public final static String PRINT_CHARACTERIZED_SALES_SLIP = "PRINT_CHARACTERIZED_SALES_SLIP";
    public final static String GET_PRINTER_PARAMS = "GET_PRINTER_PARAMS";
    public final static String SET_PRINTER_PARAMS = "SET_PRINTER_PARAMS";
    public final static String RESET_PRINTER_PARAMS = "RESET_PRINTER_PARAMS";

    //获取设备信息
    public final static String GET_DEVICE_INFO = "GET_DEVICE_INFO";

    /**
     * 按照key获得commond
     * @param deliver
     */
    public String getCommand(String deliver);

    /**
     * 修改特定指令字符
     * @param key
     * @param deliver
     */
    public void putCommand(String key, String deliver);

    /**
     * 设置指令格式
     * @param param
     */
    public boolean setCommandFormat(Object param);
}

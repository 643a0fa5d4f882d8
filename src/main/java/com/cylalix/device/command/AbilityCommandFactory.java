/*
 * Builds the command table for a DeviceType. Empty gets an empty DefaultAbilityCommand, TY_71142
 * gets the full set of command strings, and TY_71143 gets only swipe, power and PIN entries. After
 * the branch, each of these tables receives the same three device query commands. Each call
 * returns a new object, so a setCommandFormat change on one table does not reach another.
 */
package com.cylalix.device.command;

/**
 * 设备指令存储
 * 查询设备，产品信息相关业务的指令不提供灵活定制功能
 */

public class AbilityCommandFactory {

    /**
     * Branches compare with ==. A deviceType matching none of them, including null, leaves command
     * null, and the putCommand calls after the branches then throw NullPointerException.
     */
    public static IAbilityCommand getAbilityInstance(DeviceType deviceType) {

        IAbilityCommand command = null;
        if (deviceType == DeviceType.Empty) {
            // With an empty table, setCommandFormat returns false at its first check, before
            // anything changes.
            command = new DefaultAbilityCommand();
        } else if (deviceType == DeviceType.TY_71142) {
            // Every string put in this branch is ten hex characters, which meets the minimum
            // length applyCommandFormat checks before splicing format bytes into the swipe, PIN,
            // PIN-block, MAC and main-key entries.
            command = new DefaultAbilityCommand();
            command.putCommand(IAbilityCommand.DISCONN_DEVICE, "F0CD000000");

            //连接设备时设置设备名称
            command.putCommand(IAbilityCommand.SET_DEVICENAME, "F0CE000000");

            //连接设备时设置设备MAC
            command.putCommand(IAbilityCommand.SET_DEVICEMAC, "F0CE010006");
            command.putCommand(IAbilityCommand.QUERY_BATCHNUM_FLOWNUM, "F0A400FF00");

            //查询工作密钥是否更新
            command.putCommand(IAbilityCommand.QUERY_WORKKEYS_UPDATED, "F0FF000000");

            //查询主密钥是否更新
            command.putCommand(IAbilityCommand.QUERY_MAINKEY_UPDATED, "F0FF000100");
            command.putCommand(IAbilityCommand.QUERY_DEVICESN, "FE01010600");
            command.putCommand(IAbilityCommand.QUERY_DEVICECSN, "F0B0000000");

            //查询设备子应用参数设置
            command.putCommand(IAbilityCommand.QUERY_DEVICESUBAPPPARAMS, "F08A010000");
            command.putCommand(IAbilityCommand.QUERY_MERNUM_TERNUM, "F0B0010000");

            //查询用户自定义数据
            command.putCommand(IAbilityCommand.QUERY_USERDEFINEDINFO, "F0EC000000");
            command.putCommand(IAbilityCommand.UPDATE_AID, "F0A3000000");
            command.putCommand(IAbilityCommand.UPDATE_RID, "F0A3010000");
            command.putCommand(IAbilityCommand.UPDATE_TERMERNUM, "F0F8000017");
            command.putCommand(IAbilityCommand.UPDATE_BATCHFLOWNUM, "F0A401FF06");
            command.putCommand(IAbilityCommand.UPDATE_USERDEFINEDINFO, "F0EC000100");
            command.putCommand(IAbilityCommand.UPDATE_DEVICESUBAPPPARAMS, "F08A000097");
            command.putCommand(IAbilityCommand.UPDATE_MAINKEY, "F0EB000014");
            command.putCommand(IAbilityCommand.UPDATE_TRANSKEY, "F0ED000010");
            command.putCommand(IAbilityCommand.UPDATE_TDK, "F0A5020014");
            command.putCommand(IAbilityCommand.UPDATE_PIK, "F0A5030014");
            command.putCommand(IAbilityCommand.UPDATE_MAK, "F0A5040014");

            //计算MAC
            command.putCommand(IAbilityCommand.CALCULATEMAC, "F0A6000000");

            //交易响应
            command.putCommand(IAbilityCommand.TRADE_RESPONSE, "F0D300000E");

            //划卡
            command.putCommand(IAbilityCommand.SWIPE_CARD, "F0F000000E");

            //查询电源
            command.putCommand(IAbilityCommand.QUERY_POWER, "F0A0000000");

            //输入密码
            command.putCommand(IAbilityCommand.INPUT_PIN, "F0F1000000");

            //获取密码
            command.putCommand(IAbilityCommand.GETPIN_WITHPINBLOCK, "F0F100FF00");
            command.putCommand(IAbilityCommand.INPUT_AUDIOPIN, "F0F5000108");

            //确认交易结果
            command.putCommand(IAbilityCommand.CONFIRM_TRANSACTION, "F0D4000000");

            //打印机指令
            command.putCommand(IAbilityCommand.PRINT_SALES_SLIP, "F032000000");
            command.putCommand(IAbilityCommand.GET_AMOUNT_OF_UNPRINTED, "F036000000");
            command.putCommand(IAbilityCommand.REPRINT_SALES_SLIP, "F032000100");
            command.putCommand(IAbilityCommand.PRINT_CHARACTERIZED_SALES_SLIP, "F033000000");
            command.putCommand(IAbilityCommand.GET_PRINTER_PARAMS, "F034010000");
            command.putCommand(IAbilityCommand.SET_PRINTER_PARAMS, "F034000000");
            command.putCommand(IAbilityCommand.RESET_PRINTER_PARAMS, "F034000000");

            //获取设备信息
            command.putCommand(IAbilityCommand.GET_DEVICE_INFO, "FE01010A00");
        } else if (deviceType == DeviceType.TY_71143) {
            // This table has no GETPIN_WITHPINBLOCK, CALCULATEMAC or UPDATE_MAINKEY entry.
            // setCommandFormat on it therefore rewrites the swipe and PIN commands and then
            // returns false.
            command = new DefaultAbilityCommand();
            command.putCommand(IAbilityCommand.SWIPE_CARD, "F0E1000000");
            command.putCommand(IAbilityCommand.QUERY_POWER, "F0E2000000");
            command.putCommand(IAbilityCommand.INPUT_PIN, "F0E3000000");
        }

        //查询 设备信息
        command.putCommand(IAbilityCommand.QUERY_DEVICEPN, "FE01010300");
        // These puts run for every branch; as the last puts, they would replace any earlier value
        // under these three keys.
        command.putCommand(IAbilityCommand.QUERY_DEVICEVERSION, "FE01010400");
        command.putCommand(IAbilityCommand.QUERY_HARDWAREVERSION, "FE01010500");
        return command;
    }
}

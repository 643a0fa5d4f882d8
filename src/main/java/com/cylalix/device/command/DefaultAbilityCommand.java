/*
 * Holds a mutable key-to-command-string table and applies a 12-byte format to it.
 * AbilityCommandFactory creates it and fills the table through putCommand, and callers read
 * commands with getCommand. setCommandFormat takes the format as 24 hex characters or 12 bytes. It
 * writes format bytes 0 to 3 into the second byte position of the swipe, PIN, PIN-block, MAC and
 * main-key commands, then passes bytes 4 to 11 one by one to TYDeviceParams static setters. The
 * class is package-private, so outside the package it is reached only through IAbilityCommand.
 */
package com.cylalix.device.command;

import com.cylalix.device.facade.TYDeviceParams;
import com.cylalix.device.utils.DeviceLogger;
import com.cylalix.device.utils.GPMethods;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 设备指令存储
 * 查询设备，产品信息相关业务的指令不提供灵活定制功能
 */

class DefaultAbilityCommand implements IAbilityCommand {

    private String tag = DefaultAbilityCommand.class.getSimpleName();

    /**
     * putCommand overwrites an existing key, and getCommand returns null for a key never put,
     * which applyCommandFormat treats as failure.
     */
    protected final Map<String, String> commands = new HashMap<String, String>();

    @Override
    public String getCommand(String deliver) {

        return commands.get(deliver);
    }

    @Override
    public void putCommand(String key, String deliver) {

        commands.put(key, deliver);
    }

    @Override
    public boolean setCommandFormat(Object param) {

        DeviceLogger.trace(tag, "setCommandFormat invoked");
        // The result is exactly that of applyCommandFormat; the surrounding calls only log.
        boolean result = applyCommandFormat(param);
        DeviceLogger.info(tag, "result:" + result);
        DeviceLogger.trace(tag, "setCommandFormat invoked over");
        return result;
    }


    /**
     * 设置指令格式
     *
     * @param format 12个hex字节，能用一个24长度的hex格式的String类型，或12长度的byte数组类型数据
     */
    private boolean applyCommandFormat(Object format) {

        //检测参数长度
        try {
            // Null, wrong-length and wrong-type input all return false before the table or
            // TYDeviceParams is touched.
            if (format == null) {
                DeviceLogger.warn(tag, "command format is null");
                return false;
            }

            String value = null;
            if (format instanceof String) {
                // Only the trimmed length is checked here. Characters 0 to 7 are later copied into
                // commands without parsing, and a non-hex character from position 8 on makes
                // Integer.valueOf throw into the catch below.
                value = ((String)format).trim();
                if (value.trim().length() != 24) {
                    DeviceLogger.warn(tag, "length of the input string is not 24");
                    return false;
                }
            } else if (format instanceof byte[]) {
                // A 12-byte array is turned into hex text by GPMethods and then follows the same
                // path as string input.
                byte[] tmp = (byte[])format;
                if (tmp.length != 12) {
                    DeviceLogger.warn(tag, "length of the input bytes is not 12");
                    return false;
                }
                value = GPMethods.bytesToHexString(tmp);
            } else {
                DeviceLogger.warn(tag, "input command type is not string or bytes");
                return false;
            }

            // Upper-casing lets hex digits from either input match the upper-case command strings
            // they are spliced into.
            String tmpvalue = value.toUpperCase(Locale.getDefault());


            //按规则更新指令
            String swipeCmd = getCommand(IAbilityCommand.SWIPE_CARD);
            // All five commands are looked up first, then each is checked and rewritten in turn. A
            // missing or short command therefore returns false with the earlier ones already
            // changed.
            String pinCmd = getCommand(IAbilityCommand.INPUT_PIN);
            String pinCmd2 = getCommand(IAbilityCommand.GETPIN_WITHPINBLOCK);
            String macCmd = getCommand(IAbilityCommand.CALCULATEMAC);
            String mainkeyCmd = getCommand(IAbilityCommand.UPDATE_MAINKEY);

            //保存划卡指令
            if (swipeCmd == null) {
                DeviceLogger.info(tag, "swipe command not exists,can not set command format");
                return false;
            } else if (swipeCmd.trim().length() < 10) {
                DeviceLogger.info(tag, "current swipe command wrong,can not set command format");
                return false;
            }

            // Keeps the first two characters, inserts format characters 0 to 1, and keeps the
            // rest. For example, "F0F000000E" with a format starting "1A" becomes "F01A00000E".
            // The minimum length of 10 ensures substring(4) exists.
            String swipeCmdtmp = swipeCmd.substring(0, 2) + tmpvalue.substring(0, 2) + swipeCmd.substring(4);
            putCommand(IAbilityCommand.SWIPE_CARD, swipeCmdtmp);

            //保存输入密码指令
            if (pinCmd == null) {
                DeviceLogger.info(tag, "input pin command not exists,can not set commond format");
                return false;
            } else if (pinCmd.trim().length() < 10) {
                DeviceLogger.info(tag, "current input pin command wrong,can not set command format");
                return false;
            }

            // The PIN command takes format characters 2 to 3, and the PIN-block command just below
            // takes the same pair.
            String pinCmdtmp = pinCmd.substring(0, 2) + tmpvalue.substring(2, 4) + pinCmd.substring(4);
            putCommand(IAbilityCommand.INPUT_PIN, pinCmdtmp);

            //更新获取密码指令中的pintype
            if (pinCmd2 == null) {
                DeviceLogger.info(tag, "input pin command not exists,can not set commond format");
                return false;
            } else if (pinCmd2.trim().length() < 10) {
                DeviceLogger.info(tag, "current input pin command wrong,can not set command format");
                return false;
            }

            String pinCmdtmp2 = pinCmd2.substring(0, 2) + tmpvalue.substring(2, 4) + pinCmd2.substring(4);
            putCommand(IAbilityCommand.GETPIN_WITHPINBLOCK, pinCmdtmp2);

            //保存计算MAC指令
            if (macCmd == null) {
                DeviceLogger.info(tag, "current calculate mac command not exists,can not set command format");
                return false;
            } else if (macCmd.trim().length() < 10) {
                DeviceLogger.info(tag, "current calculate mac command wrong,can not set command format");
                return false;
            }

            // Format characters 4 to 5 go into the MAC command, and characters 6 to 7 go into the
            // main-key command below.
            String macCmdtmp = macCmd.substring(0, 2) + tmpvalue.substring(4, 6) + macCmd.substring(4);
            putCommand(IAbilityCommand.CALCULATEMAC, macCmdtmp);

            //保存更新主密钥指令
            if (mainkeyCmd == null) {
                DeviceLogger.info(tag, "current update main key command not exists,can not set command format");
                return false;
            } else if (mainkeyCmd.trim().length() < 10) {
                DeviceLogger.info(tag, "current update main key command wrong,can not set command format");
                return false;
            }

            String mainkeyCmdtmp = mainkeyCmd.substring(0, 2) + tmpvalue.substring(6, 8) + mainkeyCmd.substring(4);
            putCommand(IAbilityCommand.UPDATE_MAINKEY, mainkeyCmdtmp);

            //保存划卡的p2
            byte swipeCardP2 = (byte)Integer.valueOf(tmpvalue.substring(8, 10), 16).intValue();
            // Each remaining pair is parsed as base 16 and cast to byte, so values above 7F wrap
            // negative: "9C" parses to 156 and is stored as -100. These setters run only after all
            // five command rewrites succeed.
            TYDeviceParams.setSwipeCardP2(swipeCardP2);

            //保存取随机数的random length
            byte random_len = (byte)Integer.valueOf(tmpvalue.substring(10, 12), 16).intValue();
            TYDeviceParams.setSwipeCardRandomLen(random_len);

            //保存允许降级交易的长度
            byte DownGradeTransactionLen = (byte)Integer.valueOf(tmpvalue.substring(12, 14), 16).intValue();
            TYDeviceParams.setSwipeCardDownGradeTransactionLen(DownGradeTransactionLen);

            //保存密码键盘超时
            byte inputpintimeout = (byte)Integer.valueOf(tmpvalue.substring(14, 16), 16).intValue();
            TYDeviceParams.setInputPinTimeoutLen(inputpintimeout);

            //保存密码键盘随机数长度
            byte inputpinrandomlen = (byte)Integer.valueOf(tmpvalue.substring(16, 18), 16).intValue();
            TYDeviceParams.setInputPinRandomLen(inputpinrandomlen);

            //保存mac随机数长度
            byte macRandomLen = (byte)Integer.valueOf(tmpvalue.substring(18, 20), 16).intValue();
            TYDeviceParams.setCalculateMacRandomLen(macRandomLen);

            //保存批次号、流水号标志
            byte macBatchFlowTag = (byte)Integer.valueOf(tmpvalue.substring(20, 22), 16).intValue();
            TYDeviceParams.setBatchflowTag(macBatchFlowTag);

            //保存磁道数据加密类型
            byte enctracktype = (byte)Integer.valueOf(tmpvalue.substring(22, 24), 16).intValue();
            TYDeviceParams.setEncTrackType(enctracktype);

            // True means every command rewrite and all eight parameter setter calls completed.
            return true;
        } catch (Exception e) {
            // Any exception, such as a NumberFormatException from a non-hex pair, is printed and
            // falls through to false; earlier rewrites and setter calls stay in place.
            e.printStackTrace();
        }

        return false;
    }
}

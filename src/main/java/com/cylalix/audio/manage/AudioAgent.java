/*
 * Wraps a device SDK that is chosen at run time. The constructor loads three classes named in a
 * MobileConfig, creates an instance of the mobile-config class and copies the matching fields into
 * it. Each public method then hands its name, the loaded target class (the config class for
 * doConfig), the boxed arguments and their parameter types to ReflectUtils.callMethod. The timeout
 * is shared SDK state: transCommand and doConfig change it or rely on it, and both put it back to
 * 3000 in a finally block. A constructor failure is only printed, and any class fields not yet
 * assigned stay null for every later call.
 */
package com.cylalix.audio.manage;

import android.content.Context;
import android.util.Log;

import com.cylalix.audio.manage.model.MobileConfig;
import com.cylalix.audio.manage.util.BeanUtil;
import com.cylalix.audio.manage.util.ReflectUtils;

/**
 * 代理运行类
 *
 */
public class AudioAgent {
    private static final String TAG = "AudioAgent";
    /**
     * Class on which doConfig is invoked.
     */
    private Class<?> config = null;
    /**
     * Class that receives every forwarded call other than doConfig.
     */
    private Class<?> target = null;
    /**
     * Declared parameter type of doConfig; mobileConfigInstance is created from the same class
     * name.
     */
    private Class<?> targetMobileConfig = null;
    /**
     * Filled from the MobileConfig passed in and given as the single doConfig argument.
     */
    private Object mobileConfigInstance = null;

    public AudioAgent(MobileConfig mobileConfig) {
        try {
            //获取配置参数类的class
            config = Class.forName(mobileConfig.getConfigClass());
            //获取要操作类的class
            target = Class.forName(mobileConfig.getTargetClass());
            //配置参数要传入的class
            targetMobileConfig = Class.forName(mobileConfig.getMobileConfigClass());
            // The class needs an accessible no-argument constructor. Otherwise
            // InstantiationException or IllegalAccessException is printed below and this field
            // stays null.
            mobileConfigInstance = Class.forName(mobileConfig.getMobileConfigClass()).newInstance();
            //将mobileConfig的属性值复制给mobileConfigInstance
            BeanUtil.copyProperties(mobileConfigInstance, mobileConfig);
            // If this sleep is interrupted, the exception is printed and the thread's interrupt
            // flag is set again.
            Thread.sleep(100);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 初始化sdk库
     */
    public void initDovilaSDK() {
        Log.d(TAG, "call initDovilaSDK");
        ReflectUtils.callMethod("initDovilaSDK", target, new Object[0]);
    }

    /**
     * 初始化sdk库
     *
     * @param brate 波特率
     * @param srate 采样率
     */
    public void initSDK(int brate, int srate) {
        Log.d(TAG, "call initDovilaSDK");
        ReflectUtils.callMethod("initSDK", target, new Object[]
                {brate, srate}, int.class, int.class);
    }

    /**
     * 参数配置
     */
    public boolean doConfig() {
        // The result is turned into a String and parsed, so an Integer 1 or the string "1" counts
        // as success. A result of 0, null or a non-numeric value returns false; the parse
        // exception is caught below.
        try {
            Object result = ReflectUtils.callMethod("doConfig", config, new Object[]{mobileConfigInstance}, targetMobileConfig);
            if (result != null && Integer.valueOf(String.valueOf(result)) == 1) {
                Log.d(TAG, "参数配置成功");
                Log.d(TAG, "参数:" + mobileConfigInstance.toString());
                return true;
            }
            Log.d(TAG, "参数配置失败");
            return false;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        } finally {
            // Runs after either outcome, so a short timeout set by the caller (setUpMobileConfig
            // uses 10) lasts only for this call.
            setTimeOut(3000);
        }
    }

    /**
     * 断开设备
     *
     * @param context
     */
    public boolean disConnect(Context context) {
        Log.d(TAG, "call initDovilaSDK");
        // Always returns true after uninitAudio, whatever the SDK does.
        uninitAudio();
        return true;
    }

    /**
     * 发送命令
     *
     * @param chCmd
     * @param inLen
     * @param chDatabuf
     */
    public synchronized int transCommand(byte[] chCmd, int inLen, byte[] chDatabuf, long timeOut) {
        Log.d(TAG, "call transCommand");
        try {
            // The long timeout is narrowed to int: 1000 stays 1000, but values outside int range
            // wrap. The finally resets it to 3000, so it covers only this call, and synchronized
            // keeps one caller's reset from cutting short another caller's timeout.
            setTimeOut((int) timeOut);
            // Unboxes the SDK's return value as the received length. Any exception, including one
            // from a null result, becomes -3 below.
            return (Integer) ReflectUtils.callMethod("transCommand", target, new Object[]
                    {chCmd, inLen, chDatabuf}, byte[].class, int.class, byte[].class);

        } catch (Exception e) {
            e.printStackTrace();
            return -3;
        } finally {
            setTimeOut(3000);
        }

    }


    /**
     * 是否自动判断音频播放开始还是结束，当要实现听筒播放时，要设置为false
     *
     * @param enable
     */
    public void setAutoCheck(boolean enable) {
        ReflectUtils.callMethod("setAutoCheck", target, new Object[]{enable}, boolean.class);
    }

    /**
     * 初始化设备
     */
    public void initAudio() {
        ReflectUtils.callMethod("initAudio", target, new Object[0]);
    }

    /**
     * 反初始化设备
     */
    public void uninitAudio() {
        ReflectUtils.callMethod("uninitAudio", target, new Object[0]);
    }

    /**
     * 是否设置TLV头标志
     *
     * @param val true:表示有TLV头
     */
    public void setCmdPrefix(boolean val) {
        ReflectUtils.callMethod("setCmdPrefix", target, new Object[]{val}, boolean.class);
    }

    /**
     * 发完指令后等待响应延时时间
     *
     * @param val 超时时间
     */
    public void setTimeOut(int val) {
        ReflectUtils.callMethod("setTimeOut", target, new Object[]
                {val}, int.class);
    }

    /**
     * 设置波特率
     *
     * @param brate 波特率
     */
    public void changeBaudrate(int brate) {
        ReflectUtils.callMethod("changeBaudrate", target, new Object[]
                {brate}, int.class);
    }

    /**
     * 设置发送指令后多久可以播放音频
     *
     * @param delay
     */
    public void setPlayDelay(int delay) {
        ReflectUtils.callMethod("setPlayDelay", target, new Object[]{delay}, int.class);
    }


    /**
     * 设置采样率
     *
     * @param srate 采样率
     */
    public void changeSampleRate(int srate) {
        ReflectUtils.callMethod("changeSampleRate", target, new Object[]{srate}, int.class);
    }

    public void setPreLength(int length) {
        ReflectUtils.callMethod("setPreLength", target, new Object[]{length}, int.class);
    }

    public void setEndLength(int length) {
        ReflectUtils.callMethod("setEndLength", target, new Object[]{length}, int.class);
    }

    /**
     * 设置最小音量
     *
     * @param minAmplitude
     */
    public void setMinAvailableAmplitude(int minAmplitude) {
        ReflectUtils.callMethod("setMinAvailableAmplitude", target, new Object[]{minAmplitude}, int.class);
    }

    /**
     * 启用超长音频解析
     *
     * @param val boolean类型
     */

    public void setEnableAmpDecode(boolean val) {
        // Unlike the plain setters above, a failure here is printed and swallowed instead of
        // reaching the caller.
        try {
            ReflectUtils.callMethod("setEnableAmpDecode", target, new Object[]{val}, boolean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置最大解析超长音频降噪尝试次数
     *
     * @param val long类型
     */
    public void setMaxAmpDecodeTime(long val) {
        try {
            // Passed with long.class, so the SDK method must take a primitive long.
            ReflectUtils.callMethod("setMaxAmpDecodeTime", target, new Object[]{val}, long.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the SDK's pre-length, end length and minimum amplitude back to 100, 100 and 3000.
     */
    public void resetParams() {
        setPreLength(100);
        setEndLength(100);
        setMinAvailableAmplitude(3000);
    }

    public boolean handleHeadSet(Context context, boolean flag) {
        // The Context goes through as the first argument, and the SDK's result is cast to boolean.
        return (boolean) ReflectUtils.callMethod("handleHeadSet", target,
                new Object[]{context, flag}, Context.class, boolean.class);
    }

    public void registerFileUtils(Class<?> fileUtils) {
        ReflectUtils.callMethod("registerFileUtils", target, new Object[]{fileUtils}, Class.class);
    }

    public void setFileSaveMode(int mode) {
        ReflectUtils.callMethod("setFileSaveMode", target, new Object[]{mode}, int.class);
    }
}

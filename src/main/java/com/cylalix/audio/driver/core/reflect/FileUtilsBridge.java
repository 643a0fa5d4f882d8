/*
 * Calls a FileUtils class found at run time by reflection, through static methods only. install
 * loads that class from a fixed package of another app, and register takes a class that is already
 * loaded. Each call looks its method up by name every time. Each call returns quietly when no
 * class is set, and it prints and swallows any reflection failure.
 */
package com.cylalix.audio.driver.core.reflect;

import android.content.pm.PackageManager;

import com.cylalix.audio.driver.core.util.AudioUtils;
import com.cylalix.audio.driver.core.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FileUtilsBridge {
    private static ApkClassLoader loader = null;
    public static Class fileUtilsClass = null;
    public static final int STATE_UNAVAILABLE = -1;
    public static final int STATE_INSTALLED = 1;
    /**
     * Becomes STATE_INSTALLED on a successful install or register. The calls below test
     * fileUtilsClass, not this flag.
     */
    public static int installState = -1;

    public static void install(PackageManager pm) {
        loader = new ApkClassLoader(pm);
        try {
            fileUtilsClass = loader.loadClassFromApk("com.cylalix.dovila.filetool",
                    "com.cylalix.dovila.filetool.FileUtils");
            installState = STATE_INSTALLED;
            Logger.debug("FileUtilsReflect", "fileUtils installed");
        } catch (PackageManager.NameNotFoundException e) {
            // When loading fails, installState and fileUtilsClass keep their earlier values.
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void register(Class clazz) {
        Logger.debug("FileUtilsReflect", "fileUtils registered!");
        fileUtilsClass = clazz;
        installState = STATE_INSTALLED;
    }



    private synchronized static Object fetchInstance()  throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method instanceMethod = fileUtilsClass.getDeclaredMethod("getInstance");
        // getInstance is invoked as a static method; the receiver passed to it is ignored.
        return instanceMethod.invoke(fileUtilsClass);
    }

    public synchronized static Object createInstance(int sampleRate,int audioChannelCount) {
        if(fileUtilsClass == null){
            return null;
        }
        try {
            Method createInstanceMethod = fileUtilsClass.getDeclaredMethod("createInstance",int.class,int.class);
            // Returns the object made by the static createInstance(int, int), or null when there
            // is no class or the call fails.
            return createInstanceMethod.invoke(fileUtilsClass,sampleRate,audioChannelCount);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void saveData(int date,String targetIP) {
        if(fileUtilsClass == null){
            return;
        }
        try {
            Method saveDataMethod = fileUtilsClass.getDeclaredMethod("saveDate", int.class,String.class);
            saveDataMethod.invoke(fileUtilsClass,date,targetIP);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void appendData(short[] buf){
        if(fileUtilsClass == null){
            return;
        }
        try {
            // Smooths the caller's array in place before it is handed over, so the caller sees the
            // changed samples.
            AudioUtils.smooth(buf, 0, buf.length);
            Object fileUtilsInstance = fetchInstance();
            Method appendDataMethod= fileUtilsClass.getDeclaredMethod("appendDate", short[].class);
            appendDataMethod.invoke(fileUtilsInstance,(Object)buf);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void setIp(String ip){
        if(fileUtilsClass == null){
            Logger.info("FileUtilsReflect","fileUtilsClass is null!");
            return;
        }
        try {
            Method setIpMethod = fileUtilsClass.getDeclaredMethod("setIp", String.class);
            setIpMethod.invoke(fileUtilsClass,ip);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

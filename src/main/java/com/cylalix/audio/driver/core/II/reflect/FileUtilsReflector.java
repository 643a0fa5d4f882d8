/*
 * Reaches a FileUtils class from another installed package through reflection. install loads it
 * via PackageClassLoader, or register supplies the class directly; either sets fileUtilsClass and
 * marks state as installed. The remaining methods look up a declared method by name and parameter
 * types and invoke it. They return quietly when no class is set, and print and then swallow any
 * reflection or invocation exception. appendDate acts on the instance returned by the class's
 * getInstance; the others pass the class object as receiver, which is ignored when the target
 * method is static.
 */
package com.cylalix.audio.driver.core.II.reflect;

import android.content.pm.PackageManager;

import com.cylalix.audio.driver.core.II.util.FrameUtils;
import com.cylalix.audio.driver.core.II.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FileUtilsReflector {

    public static final int STATE_INSTALLED = 1;
    public static final int STATE_UNINSTALLED = -1;
    private static PackageClassLoader packageClassLoader = null;
    public static Class fileUtilsClass = null;
    /**
     * Starts uninstalled; a failed install leaves both this and fileUtilsClass unchanged.
     */
    public static int state = STATE_UNINSTALLED;

    public static void install(PackageManager pm) {
        packageClassLoader = new PackageClassLoader(pm);

        try {
            fileUtilsClass = packageClassLoader.loadClass("com.cylalix.dovila.filetool", "com.cylalix.dovila.filetool.FileUtils");
            state = STATE_INSTALLED;
            Logger.info("FileUtilsReflect", "fileUtils installed");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void register(Class fileUtils) {
        Logger.info("FileUtilsReflect", "fileUtils registered!");
        fileUtilsClass = fileUtils;
        state = STATE_INSTALLED;
    }

    /**
     * getDeclaredMethod finds only methods declared by the class itself, not inherited ones;
     * callers check fileUtilsClass for null before reaching this.
     */
    private synchronized static Object getInstance() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method method = fileUtilsClass.getDeclaredMethod("getInstance");
        return method.invoke(fileUtilsClass);
    }

    /**
     * Returns null both when no class is set and when the lookup or call throws.
     */
    public synchronized static Object createInstance(int wavSampleRate, int wavLength) {
        if (fileUtilsClass == null) {
            return null;
        }
        Object object = null;

        try {
            Method method = fileUtilsClass.getDeclaredMethod("createInstance", int.class, int.class);
            object = method.invoke(fileUtilsClass, wavSampleRate, wavLength);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return object;
    }

    public static void saveDate(int wavSampleRate, String audioFilterName) {
        if (fileUtilsClass == null) {
            return;
        }
        try {
            Method method = fileUtilsClass.getDeclaredMethod("saveDate", int.class, String.class);
            method.invoke(fileUtilsClass, wavSampleRate, audioFilterName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void appendDate(short data[]) {
        if (fileUtilsClass == null) {
            return;
        }
        try {
            // Smooths the caller's array in place before handing it on, so the caller's samples
            // are changed too.
            FrameUtils.smoothSamples(data, 0, data.length); //对原始读取的数据进行优化
            Object object = getInstance();
            Method method = fileUtilsClass.getDeclaredMethod("appendDate", short[].class);
            method.invoke(object, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setIp(String ip) {
        if(fileUtilsClass == null) {
            Logger.error("FileUtilsReflect", "fileUtilsClass is null!");
            return;
        }

        try {
            Method method = fileUtilsClass.getDeclaredMethod("setIp", String.class);
            method.invoke(fileUtilsClass, ip);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

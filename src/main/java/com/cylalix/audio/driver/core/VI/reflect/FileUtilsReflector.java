/*
 * Lets the rest of the driver call a helper class loaded at run time, either from another
 * installed package through PackageClassLoader in install or handed over directly by register.
 * Each operation looks up a method by name on that class with reflection and invokes it, printing
 * and swallowing any failure. utilsClass is shared static state, and the operations check only
 * that it is non-null, not the value of state.
 */
package com.cylalix.audio.driver.core.VI.reflect;

import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.cylalix.audio.driver.core.VI.util.ByteUtils;
import com.cylalix.audio.driver.core.VI.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 通过反射实例化各种类
 * 
 *
 */
public class FileUtilsReflector {

    private static PackageClassLoader loader = null;
    public static Class utilsClass = null;

    public static final int STATE_NONE = -1;
    public static final int STATE_READY = 1;
    /**
     * Set to STATE_READY by a successful install or by register; nothing here sets it back.
     */
    public static int state = STATE_NONE;

    /**
     * If loading fails, utilsClass and state keep their previous values, since both are assigned
     * only after the load returns.
     */
    public static void install(PackageManager manager) {
        loader = new PackageClassLoader(manager);
        try {
            utilsClass = loader.loadClassFromPackage("com.cylalix.dovila.filetool",
                "com.cylalix.dovila.filetool.FileUtils");
            state = STATE_READY;
            Logger.debug("FileUtilsReflect", "fileUtils installed");
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("rawtypes")
    public static void register(Class clazz) {
        Logger.debug("FileUtilsReflect", "fileUtils registered!");
        utilsClass = clazz;
        state = STATE_READY;
    }

    @SuppressWarnings("unchecked")
    private synchronized static Object fetchInstance() throws IllegalAccessException,
        NoSuchMethodException, InvocationTargetException {
        Method method = null;
        // getDeclaredMethod finds only methods declared on utilsClass itself, not inherited ones.
        method = utilsClass.getDeclaredMethod("getInstance");
        // Passing the class object as receiver works only when getInstance is static, since Java
        // ignores the receiver for static methods.
        return method.invoke(utilsClass);
    }

    @SuppressWarnings("unchecked")
    public synchronized static Object createUtilsInstance(int itype, int icount) {
        if (utilsClass == null) {
            return null;
        }
        try {
            Method method = utilsClass.getDeclaredMethod("createInstance", int.class, int.class);
            return method.invoke(utilsClass, itype, icount);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static void saveData(int isaveType, String icontent) {
        if (utilsClass == null) {
            return;
        }
        try {
            Method method = utilsClass.getDeclaredMethod("saveDate", int.class, String.class);
            method.invoke(utilsClass, isaveType, icontent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    public static void appendData(short[] data) {
        if (utilsClass == null) {
            return;
        }
        try {
            // smooth rewrites the caller's array in place before it is passed on, so the caller
            // sees the averaged samples afterwards.
            ByteUtils.smooth(data, 0, data.length);
            // getInstance is looked up again on every call, and appendDate is invoked on that
            // instance rather than on the class like the other operations.
            Object instance = fetchInstance();
            Method method = utilsClass.getDeclaredMethod("appendDate", short[].class);
            method.invoke(instance, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    public static void setServerIp(String ip) {
        if (utilsClass == null) {
            Logger.error("FileUtilsReflect", "fileUtilsClass is null!");
            return;
        }
        try {
            Method method = utilsClass.getDeclaredMethod("setIp", String.class);
            method.invoke(utilsClass, ip);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

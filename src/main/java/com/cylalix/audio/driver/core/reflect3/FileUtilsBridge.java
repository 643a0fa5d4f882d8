/*
 * Calls into a FileUtils class from another installed package by reflection. install loads that
 * class through PackageClassLoader, or register supplies one directly, and either path sets
 * utilsClass and marks status ready. The public calls look up their target method by name on each
 * use and return early when no class is set, with setIp logging an error first. They print and
 * swallow failures, and createInstance returns null when it fails.
 */
package com.cylalix.audio.driver.core.reflect3;

import android.content.pm.PackageManager;

import com.cylalix.audio.driver.core.IV.util.ByteUtils;
import com.cylalix.audio.driver.core.common.Log2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FileUtilsBridge {
	public static final int STATUS_NONE = -1;
	public static final int STATUS_READY = 1;
	private static PackageClassLoader loader = null;
	public static Class utilsClass = null;
	public static int status = STATUS_NONE;

	/**
	 * 初始化bridge
	 */
	public static void install(PackageManager pm) {
		loader = new PackageClassLoader(pm);
		// If the package or class is missing, the exception is printed and utilsClass and status
		// keep their previous values.
		try {
			utilsClass = loader.loadClass("com.cylalix.dovila.filetool",
					"com.cylalix.dovila.filetool.FileUtils");
			status = STATUS_READY;
			Log2.debug("FileUtilsReflect", "fileUtils installed");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 注册FileUtils
	 * 
	 * @param cls
	 */
	public static void register(Class cls) {
		Log2.debug("FileUtilsReflect", "fileUtils registered!");
		utilsClass = cls;
		status = STATUS_READY;
	}

	private static synchronized Object getInstance()
			throws IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		Method m = utilsClass.getDeclaredMethod("getInstance");
		// Invoked with the class object as receiver, which works when the target method is static;
		// the same holds for the other calls here.
		Object obj = m.invoke(utilsClass);
		return obj;
	}

	public static synchronized Object createInstance(int type, int mode) {
		if (utilsClass == null) {
			return null;
		}
		try {
			Method m = utilsClass.getDeclaredMethod("createInstance", int.class,
					int.class);
			Object obj = m.invoke(utilsClass, type, mode);
			return obj;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void saveData(int who, String data) {
		if (utilsClass == null) {
			return;
		}
		try {
			Method m = utilsClass.getDeclaredMethod("saveDate", int.class,
					String.class);
			m.invoke(utilsClass, who, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void appendData(short[] data) {
		if (utilsClass == null) {
			return;
		}
		try {
			// A null array fails at data.length and, like any reflective error, lands in the catch
			// below. The smoothed buffer goes to appendDate on the object returned by getInstance.
			ByteUtils.smooth(data, 0, data.length);
			Object instance = getInstance();
			Method m = utilsClass.getDeclaredMethod("appendDate",
					new Class[] { short[].class });
			m.invoke(instance, new Object[] { data });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setIp(String ip) {
		if (utilsClass == null) {
			Log2.error("FileUtilsReflect", "fileUtilsClass is null!");
			return;
		}
		try {
			Method m = utilsClass.getDeclaredMethod("setIp", String.class);
			m.invoke(utilsClass, ip);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

package com.cylalix.audio.driver.core.reflect2;

import android.content.pm.PackageManager;

import com.cylalix.audio.driver.core.util3.DataUtils;
import com.cylalix.audio.driver.core.util3.Log2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FileUtilsReflect {
	private static PackageClassLoader loader = null;

	public static Class fileUtilsClass = null;

	public static final int STATUS_UNAVAILABLE = -1;

	public static final int STATUS_READY = 1;

	public static int status = STATUS_UNAVAILABLE;

	/**
	 * 安装FileUtils
	 * @param pm
	 */
	public static void install(PackageManager pm) {
		loader = new PackageClassLoader(pm);
		try {
			fileUtilsClass = loader.loadClass("com.cylalix.dovila.filetool",
					"com.cylalix.dovila.filetool.FileUtils");
			status = STATUS_READY;
			Log2.d("FileUtilsReflect", "fileUtils installed");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 注册fileUtils
	 * @param cls
	 */
	public static void register(Class cls) {
		Log2.d("FileUtilsReflect", "fileUtils registered!");
		fileUtilsClass = cls;
		status = STATUS_READY;
	}

	/**
	 * 获得fileUtils单例
	 * @return
	 * @throws IllegalAccessException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 */
	private static synchronized Object getInstance()
			throws IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		Method m = fileUtilsClass.getDeclaredMethod("getInstance");
		return m.invoke(fileUtilsClass);
	}

	/**
	 * 创建数据存储器
	 * @param eRate
	 * @param dRate
	 * @return
	 */
	public static synchronized Object createInstance(int eRate, int dRate) {
		if (fileUtilsClass == null) {
			return null;
		}
		try {
			Method m = fileUtilsClass.getDeclaredMethod("createInstance",
					int.class, int.class);
			return m.invoke(fileUtilsClass, eRate, dRate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 保存一段音频数据
	 */
	public static void saveData(int type, String origin) {
		if (fileUtilsClass == null) {
			return;
		}
		try {
			Method m = fileUtilsClass.getDeclaredMethod("saveDate",
					int.class, String.class);
			m.invoke(fileUtilsClass, type, origin);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将数据添加到缓存中
	 * @param ary 待添加数据
	 */
	public static void appendData(short[] ary) {
		if (fileUtilsClass == null) {
			return;
		}
		try {
			DataUtils.smooth(ary, 0, ary.length);
			Object object = getInstance();
			Method m = fileUtilsClass.getDeclaredMethod("appendDate",
					short[].class);
			m.invoke(object, new Object[] { ary });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置连接远端IP地址
	 * @param ip
	 */
	public static void setIp(String ip){
		if(fileUtilsClass == null){
			Log2.e("FileUtilsReflect","fileUtilsClass is null!");
			return;
		}
		try {
			Method m = fileUtilsClass.getDeclaredMethod("setIp", String.class);
			m.invoke(fileUtilsClass, ip);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

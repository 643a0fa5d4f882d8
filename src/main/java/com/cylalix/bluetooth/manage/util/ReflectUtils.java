/*
 * Reflection helpers. One loads a class from another installed app's package file with a new
 * PathClassLoader; the other calls a declared method by name, private ones included, and returns
 * its result or null.
 */
package com.cylalix.bluetooth.manage.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import dalvik.system.PathClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtils {

	private static String TAG = "ReflectUtils";
	
	
	/**
	 * 获取反射的class
	 */
	public static Class<?> getTargetClass(PackageManager packageManager, String packageName, String className) throws PackageManager.NameNotFoundException, ClassNotFoundException {
		ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
		String strSourceDir = applicationInfo.sourceDir ; 
		// The class loader reads the app's package at sourceDir, with the system class loader as
		// parent, and the class is initialized as it loads.
		PathClassLoader pathClassLoader = new PathClassLoader(strSourceDir,ClassLoader.getSystemClassLoader()); 
		Class<?> clazz = Class.forName(className, true, pathClassLoader); 
		return clazz;
	}
	
	public static Object callMethod(String methodName, Object target, Object[] parameters,
			Class<?>... parameterTypes) {
		// A null target or an empty method name returns null without any lookup.
		if (target == null || methodName == null || methodName.equals("")) {
			return null;
		}
		Class<?> cls = null;
		try {
			// A Class target is searched directly, a String is loaded as a class name, and any
			// other object uses its runtime class.
			if (target instanceof Class<?>) {
				cls = (Class<?>) target;
			} else if (target instanceof String) {
				cls = Class.forName(((String) target));
			} else {
				cls = target.getClass();
			}

			// getDeclaredMethod finds only methods the class itself declares, not inherited ones,
			// and needs the exact parameter types.
			Method method = cls.getDeclaredMethod(methodName, parameterTypes);
			// 打开私有访问
			method.setAccessible(true);
			if (method == null) {
				return null;
			}

			// Each reflective failure is logged and turned into null, so null can mean a failure,
			// a method that returned null, or a void method.
			return method.invoke(target, parameters);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "class " + cls.getName() + " has no method <" + methodName + ">(" + parameterTypes
					+ ")");
			e.printStackTrace();
			return null;
		} catch (IllegalAccessException e) {
			Log.e(TAG, "class " + cls.getName() + " call method <" + methodName + ">(" + parameterTypes
					+ ") cause IllegalAccessException");
			e.printStackTrace();
			return null;
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "class " + cls.getName() + " call method <" + methodName + ">(" + parameterTypes
					+ ") cause IllegalArgumentException");
			e.printStackTrace();
			return null;
		} catch (InvocationTargetException e) {
			Log.e(TAG, "class " + cls.getName() + " call method <" + methodName + ">(" + parameterTypes
					+ ") cause InvocationTargetException");
			e.printStackTrace();
			return null;
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "class " + target + " not found!");
			e.printStackTrace();
			return null;
		}
	}
}

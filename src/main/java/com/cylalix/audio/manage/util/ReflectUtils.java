/*
 * Reflection helpers. One loads a class from another installed package's APK. The other invokes a
 * declared method by name on an instance, a Class or a class name, and returns null after logging
 * when the call cannot be made.
 */
package com.cylalix.audio.manage.util;

import android.content.pm.PackageManager;
import android.util.Log;

import dalvik.system.PathClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtils {

	private static String TAG = "ReflectUtils";

	/**
	 * targetClsName is passed to getApplicationInfo as a package name. The class is initialized on
	 * load, and lookups the APK cannot satisfy go to the system class loader.
	 */
	public static Class<?> getTargetClass(PackageManager pm,
			String targetClsName, String srcClsName)
			throws PackageManager.NameNotFoundException, ClassNotFoundException {
		// 取得要调用功能的APK的包路径(安装路径)
		String apkPath = pm.getApplicationInfo(targetClsName, 0).sourceDir;
		// 设置Class加载器
		ClassLoader loader = new PathClassLoader(apkPath,
				ClassLoader.getSystemClassLoader());
		// 根据类名，加载具体的类
		return Class.forName(srcClsName, true, loader);
	}

	/**
	 * Only methods declared on the class itself are found, not inherited ones; objParams must line
	 * up with classes in order. A null result means either the method returned null or void, or
	 * the call failed.
	 */
	public static Object callMethod(String methodName, Object obj,
			Object[] objParams, Class<?>... classes) {
		if (obj == null || methodName == null || methodName.equals("")) {
			return null;
		}
		Object objResult = null;
		Class<?> cls = null;
		Object target = null;
		
		try {
			// a Class or class name means a static call on that class
			if (obj instanceof Class<?>) {
				cls = (Class<?>)obj;
				// For a static call the Class object is passed as the target, and invoke ignores
				// the target for static methods.
				target = obj;
			}else if (obj instanceof String) {
				cls = Class.forName((String)obj);
				target = cls;
			}else {
				cls = obj.getClass();
				target = obj;
			}
			
			if (cls == null || target == null) {
				return null;
			}
			
			// When no such method exists, getDeclaredMethod throws rather than returning null;
			// that case is handled by the first catch.
			Method cMethod = cls.getDeclaredMethod(methodName, classes);
			if (cMethod == null) {
				return null;
			}
			cMethod.setAccessible(true); // 没有这一句就会抛异常

			objResult = cMethod.invoke(target, objParams);

		} catch (NoSuchMethodException e) {
			Log.e(TAG, "class " + cls.getName() + " has no method <"
					+ methodName + ">(" + classes.getClass() + ")");
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			Log.e(TAG, "class " + cls.getName() + " call method <" + methodName
					+ ">(" + classes.getClass() + ") cause IllegalAccessException");
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			if (cls != null) {
				Log.e(TAG, "class " + cls.getName() + " call method <" + methodName
						+ ">(" + classes.getClass() + ") cause IllegalArgumentException");
			}
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			Log.e(TAG, "class " + cls.getName() + " call method <" + methodName
					+ ">(" + classes.getClass() + ") cause InvocationTargetException");
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			// Only the String branch can reach this, through Class.forName.
			Log.e(TAG, "class " + obj + " not found!");
			e.printStackTrace();
		}

		return objResult;
	}
}

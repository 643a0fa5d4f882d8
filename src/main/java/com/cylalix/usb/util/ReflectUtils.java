/*
 * Reflection helpers: one loads a class from another installed package's APK, the other invokes a
 * declared method by name and turns reflective failures into a logged null.
 */
package com.cylalix.usb.util;

import android.content.pm.PackageManager;
import android.util.Log;

import dalvik.system.PathClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtils {
	private static String TAG = "ReflectUtils";

	public static Class<?> getTargetClass(PackageManager pm, String packageName, String classFullName) throws PackageManager.NameNotFoundException, ClassNotFoundException
	{
		// Loads from the package's sourceDir APK with the system class loader as parent and
		// initializes the class; a missing package or class is thrown to the caller.
		String pathSource = pm.getApplicationInfo(packageName, 0).sourceDir;

		return Class.forName(classFullName, true, new PathClassLoader(pathSource, ClassLoader.getSystemClassLoader()));
	}

	public static Object callMethod(String methodName,Object obj, Object[] params,
									Class<?>... types) {
		if (obj == null || methodName == null || methodName.equals("")) {
			return null;
		}
		Class<?> clazz = null;
		try {
			// A Class or a class name selects the class directly, while any other object supplies
			// its runtime class; obj itself is still passed to invoke, which ignores the receiver
			// for static methods.
			if (obj instanceof Class) {
				clazz = (Class<?>) obj;
			} else if (obj instanceof String) {
				clazz = Class.forName((String) obj);
			} else {
				clazz = obj.getClass();
			}

			// getDeclaredMethod finds only methods declared on that exact class, not inherited
			// ones; setAccessible lets private ones be called.
			Method method = clazz.getDeclaredMethod(methodName, types);
			method.setAccessible(true);
			if (method == null) {
				return null;
			}
			return method.invoke(obj, params);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "class " + clazz.getName() + " has no method <"
					+ methodName + ">("+types+")");
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			Log.e(TAG, "class " + clazz.getName() + " call method <"
					+ methodName + ">("+types+") " + "cause IllegalAccessException");
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "class " + clazz.getName() + " call method <"
					+ methodName + ">("+types+") " + "cause IllegalArgumentException");
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			Log.e(TAG, "class " + clazz.getName() + " call method <"
					+ methodName + ">("+types+") " + "cause InvocationTargetException");
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "class " + obj + " not found!");
			e.printStackTrace();
		}
		return null;
	}
}

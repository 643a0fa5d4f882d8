package com.cylalix.audio.driver.core.debug;

import com.cylalix.audio.driver.core.util2.Log2;

import java.lang.reflect.Method;

/**
 * Hands the exchanges to a file tool class that the app registers (registerFileUtils), through
 * reflection: record opens a record for each command, analyze appends the received samples.
 * Nothing happens while no class is registered.
 */
public class DecodeStatistics {
	private static Class fileUtilsClass = null;

	public static void register(Class clazz) {
		Log2.debug("DecodeStatistics", "fileUtils registered!");
		fileUtilsClass = clazz;
	}

	/**
	 * Calls the static createInstance(int, int) of the registered class.
	 */
	public static synchronized Object record(int inputLength, int baudRate) {
		if (fileUtilsClass == null) {
			return null;
		}
		try {
			Method method = fileUtilsClass.getDeclaredMethod("createInstance", int.class, int.class);
			return method.invoke(fileUtilsClass, inputLength, baudRate);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Calls appendDate(short[]) on the instance that the registered class's getInstance returns.
	 */
	public static synchronized void analyze(short[] data) {
		if (fileUtilsClass == null) {
			return;
		}
		try {
			Object instance = fileUtilsClass.getDeclaredMethod("getInstance").invoke(fileUtilsClass);
			fileUtilsClass.getDeclaredMethod("appendDate", short[].class).invoke(instance, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

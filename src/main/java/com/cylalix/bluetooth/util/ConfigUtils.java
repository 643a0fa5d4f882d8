/*
 * Stores and loads Java-serialized objects as files named by a key inside the app's private
 * directory BT_SDK_CONFIGS, which is obtained through Context.getDir. cacheConfig replaces the
 * file for a key, readConfig deserializes it, and clearCache deletes it, while isCheckedDir and
 * getDirPath report whether the directory is usable. Failures are printed rather than thrown, so
 * callers see them only as a missing write or a null read.
 */
package com.cylalix.bluetooth.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ConfigUtils {

	private static final String RECORDER = "BT_SDK_CONFIGS";
	
	public static final String MOBILECONFIGS = "mobileConfigs";
	
	/**
	 * 检查SDK目录是否可用
	 * 
	 * @return
	 */
	public static boolean isCheckedDir(Context context) {
		File pathFile = null;
		// Context.getDir creates the directory when it does not yet exist, so this check normally
		// succeeds.
		pathFile = context.getDir(RECORDER, Context.MODE_PRIVATE);
		if (pathFile != null && pathFile.exists() && pathFile.isDirectory()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取配置目录路径
	 * 
	 * @return
	 */
	public static String getDirPath(Context context) {
		File pathFile = null;
		pathFile = context.getDir(RECORDER, Context.MODE_PRIVATE);
		if (pathFile != null && pathFile.exists() && pathFile.isDirectory()) {
			String path = pathFile.getPath();
			return path;
		} else {
			return null;
		}
	}

	/**
	 * 缓存数据
	 * 
	 * @param context 应用上下文
	 * @param obj 缓存数据
	 * @param key 缓存键值
	 */
	public static void cacheConfig(Context context, Object obj, String key) {

		// A null object or an empty or null key writes nothing.
		if (obj == null || key == null || key.equals("")) {
			return;
		}
		File file = new File(getDirPath(context) + "/" + key);
		// The old file is deleted before writing, so a write that fails leaves no cache for the
		// key instead of the previous one.
		if (file.exists()) {
			file.delete();
		}
		ObjectOutputStream oos = null;
		try {
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			oos = new ObjectOutputStream(fos);
			// obj and everything it references must be Serializable; otherwise writeObject throws
			// NotSerializableException, an IOException that is only printed.
			oos.writeObject(obj);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing the object stream also closes the file stream beneath it.
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 读取缓存
	 * 
	 * @param context
	 *            应用上下文
	 * @param key
	 *            缓存键值
	 * @return
	 */
	public static Object readConfig(Context context, String key) {
		if (key == null || key.equals("")) {
			return null;
		}
		File file = new File(getDirPath(context) + "/" + key);
		if (!file.exists()) {
			System.out.println("本地配置文件不存在");
			return null;
		}
		System.out.println("发现本地配置");
		ObjectInputStream ois = null;
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(file);
			ois = new ObjectInputStream(fis);
			// Returns whatever object graph was stored, and callers cast it to the type they
			// wrote.
			Object obj = ois.readObject();
			if (obj != null) {
				return (Object) obj;
			} else {
				return null;
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			// Closing ois closes fis as well; fis is closed on its own only when the
			// ObjectInputStream could not be built.
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only after a caught exception, so a read error looks the same to the caller as a
		// missing file.
		return null;
	}

	/**
	 * Deletes the file for key, if present, so the next getCurrentModelList call parses the assets
	 * again.
	 */
	public static void clearCache(Context context, String key) {
		if (key == null || key.equals("")) {
			return;
		}
		File file = new File(getDirPath(context) + "/" + key);
		if (!file.exists()) {
			return;
		}
		file.delete();
	}

}

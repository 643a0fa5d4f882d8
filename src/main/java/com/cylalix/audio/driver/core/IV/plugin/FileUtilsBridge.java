/*
 * Forwards file-recording calls by reflection to an implementation class, which comes either from
 * another installed package through install or is handed in directly through register. Every
 * forwarding method calls nothing when no class is set, and prints and swallows any exception from
 * the reflective call. appendData goes through the object that the class's getInstance returns,
 * while the other calls go to the class itself.
 */
package com.cylalix.audio.driver.core.IV.plugin;

import android.content.pm.PackageManager;

import com.cylalix.audio.driver.core.IV.util.ByteUtils;
import com.cylalix.audio.driver.core.IV.util.Log2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*
 * 文件保存工具类，通过反射调用外部apk中的类实现，设计成插件
 */
public class FileUtilsBridge {
	private static ApkClassLoader loader = null;
	public static final int STATE_UNAVAILABLE = -1;
	public static final int STATE_AVAILABLE = 1;
    public static Class utilsClass = null;
    /**
     * Starts as STATE_UNAVAILABLE and is only ever set to STATE_AVAILABLE; a failed install leaves
     * both this and utilsClass as they were.
     */
    public static int state = -1;
    
    public static void install(PackageManager pManager){
    	loader = new ApkClassLoader(pManager);
		try{
			utilsClass = loader.loadClassFromPackage(
					"com.cylalix.dovila.filetool",
					"com.cylalix.dovila.filetool.FileUtils");
			state = STATE_AVAILABLE;
			Log2.info("FileUtilsReflect","fileUtils installed");
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
    }
	/*
	 * 不通过apk方式引入文件记录功能。
	 */
	public static void register(Class implClass){
		Log2.info("FileUtilsReflect","fileUtils registered!");
		utilsClass = implClass;
		state = STATE_AVAILABLE;
	}
    
	/**
	 * getDeclaredMethod finds only methods declared on the class itself, not inherited ones; this
	 * method and createInstance both lock FileUtilsBridge.class.
	 */
	private static synchronized  Object  fetchInstance() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException{
		 Method getInstance = utilsClass.getDeclaredMethod("getInstance");
		 return getInstance.invoke(utilsClass);
	}
	public static synchronized Object createInstance(int filePeckSize,int delayWriteSize){
		if(utilsClass == null){
			return null;
		}
		try{
			Method createInstance = utilsClass.getDeclaredMethod("createInstance", new Class<?>[]{int.class,int.class});
			// Passing the class object as receiver works for static methods, since Method.invoke
			// ignores the receiver for them; any failure returns null.
			return createInstance.invoke(utilsClass, filePeckSize,delayWriteSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

    public static void saveData(int data,String ip){
    	if(utilsClass == null){
    		return;
    	}
    	try{
			// The implementation must declare methods with these exact names, including saveDate
			// here and appendDate below.
			Method saveDate = utilsClass.getDeclaredMethod("saveDate", new Class<?>[]{int.class,String.class});
			saveDate.invoke(utilsClass, data,ip);
	    } catch (Exception e) {
			e.printStackTrace();
	    }
    }
	public static void appendData(short[] bytes){
		if(utilsClass == null){
			return;
		}
		try {

            // 平滑数据
            ByteUtils.smooth(bytes, 0, bytes.length);
			// The caller's array is smoothed in place at this point, so the caller sees the
			// changed samples after the call.
			Object obj = fetchInstance();
			Method appendDate = utilsClass.getDeclaredMethod("appendDate", new Class<?>[]{short[].class});
			appendDate.invoke(obj, new Object[]{bytes});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setIp(String ip){
		if(utilsClass == null){
			Log2.error("FileUtilsReflect","fileUtilsClass is null!");
			return;
		}
		try{
			Method setIp = utilsClass.getDeclaredMethod("setIp", new Class<?>[]{String.class});
			setIp.invoke(utilsClass, ip);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
}

/*
 * Global switch for Android logging: printLog writes nothing until setAllowLogPrint(true), then
 * maps "d" and "e" (any case) to debug and error, and anything else to info.
 */
package com.cylalix.device.utils;

import android.util.Log;

public class LogManager {
	
	private static boolean allowLogPrint=false;

	public static boolean isAllowLogPrint() {
		return allowLogPrint;
	}

	public static void setAllowLogPrint(boolean allowPrint) {
		allowLogPrint = allowPrint;
	}
	
	public static void printLog(String priority,String tag, String message){
		if(isAllowLogPrint()){
			if(priority.equalsIgnoreCase("d")){
				Log.d(tag+"", message+"");
			}else if(priority.equalsIgnoreCase("e")){
				Log.e(tag+"", message+"");
			}else{
				Log.i(tag+"", message+"");
			}
			
		}
	}

}

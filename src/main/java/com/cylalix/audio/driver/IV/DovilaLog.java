/*
 * Wraps android Log's verbose, debug and error calls behind one static switch, which
 * DovilaSDKInterface.setLog flips; while it is off, messages are dropped. printZero ignores its
 * argument and prints 0 to standard output.
 */
package com.cylalix.audio.driver.IV;

import android.util.Log;

public class DovilaLog {

    private static boolean enabled = true;
    
    protected static void disable(){
        enabled = false;
    }

    protected static void enable(){
        enabled = true;
    }
    
	protected static void logVerbose (String tag, String msg){
		if(enabled){
			Log.v(tag, msg);
		}
	}
	
	protected static void logDebug (String tag, String msg){
		if(enabled){
			Log.d(tag, msg);
		}
	}
	
	protected static void logError (String tag, String msg){
		if(enabled){
			Log.e(tag, msg);
		}
	}
	
	public static void printZero(String[] args){
	    
	    System.out.print(0);
	    
	}
}

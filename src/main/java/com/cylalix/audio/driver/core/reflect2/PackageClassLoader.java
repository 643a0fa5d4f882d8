package com.cylalix.audio.driver.core.reflect2;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import dalvik.system.PathClassLoader;

public class PackageClassLoader {
	private PackageManager packageManager = null;
	public PackageClassLoader(PackageManager pm){
		this.packageManager = pm;
	}
	
	public Class loadClass(String packageName,String className)
			throws PackageManager.NameNotFoundException, ClassNotFoundException {
		ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
		String sourceDir = info.sourceDir;
		ClassLoader parentClassLoader = ClassLoader.getSystemClassLoader();
		return Class.forName(className, true, new PathClassLoader(sourceDir,parentClassLoader));
	}
	
}

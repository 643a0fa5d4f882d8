/*
 * Loads and initializes a named class from the code file of another installed package, found
 * through the given PackageManager. Each call builds a new PathClassLoader over that package's
 * sourceDir, with the system class loader as parent; a package that is not installed throws
 * NameNotFoundException.
 */
package com.cylalix.audio.driver.core.IV.plugin;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import dalvik.system.PathClassLoader;

public class ApkClassLoader {
	private PackageManager packageManager = null;
	public ApkClassLoader(PackageManager pManager){
		packageManager = pManager;
	}
	public Class loadClassFromPackage(String packageName,String classPath) throws PackageManager.NameNotFoundException, ClassNotFoundException{
		ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
		String apkPath = appInfo.sourceDir;
		PathClassLoader mPathClassLoader = new PathClassLoader(apkPath,ClassLoader.getSystemClassLoader());
		Class clazz = Class.forName(classPath, true, mPathClassLoader);
		return clazz;
	}
	
	
}

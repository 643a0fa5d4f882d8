/*
 * Loads a named class from another installed package. It finds the package's APK path through
 * PackageManager, wraps it in a new PathClassLoader parented to the system loader, and initializes
 * the class, running its static initializers. A missing package throws NameNotFoundException.
 */
package com.cylalix.audio.driver.core.reflect3;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import dalvik.system.PathClassLoader;

public class PackageClassLoader {
	private PackageManager packageManager=null;
	
	public PackageClassLoader(PackageManager pm){
		packageManager=pm;
	}
	
	public Class loadClass(String pkgName,String clsName)
			throws PackageManager.NameNotFoundException, ClassNotFoundException {
		ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pkgName,0);
		String apkName=applicationInfo.sourceDir;
		PathClassLoader pClassLoader=
			new PathClassLoader(apkName,ClassLoader.getSystemClassLoader());
		Class mainClass=Class.forName(clsName,true, pClassLoader);
		return mainClass;
	}
}

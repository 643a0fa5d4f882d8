/*
 * Loads a class by name from the APK of another installed package. PackageManager gives the APK
 * path, and a PathClassLoader whose parent is the system class loader loads the class and runs its
 * static initializers. A missing package or class is thrown to the caller.
 */
package com.cylalix.audio.driver.core.reflect;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import dalvik.system.PathClassLoader;

public class ApkClassLoader {
    private PackageManager packageManager = null;

    public ApkClassLoader(PackageManager pm) {
        this.packageManager = pm;
    }

    @SuppressWarnings("rawtypes")
    public Class loadClassFromApk(String packageName,String className) throws PackageManager.NameNotFoundException, ClassNotFoundException{
        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName,0);
        String dexPath = applicationInfo.sourceDir;
        ClassLoader classLoader = new PathClassLoader(dexPath,ClassLoader.getSystemClassLoader());
        return Class.forName(className,true,classLoader);
    }

}

/*
 * Loads a named class from the APK of another installed package, but only when that package
 * carries the same signatures as the calling app.
 */
package com.cylalix.audio.driver.core.VI.reflect;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Process;

import dalvik.system.PathClassLoader;

/**
 * 在application context之外加载apk文件中的类
 * 
 *
 */
public class PackageClassLoader {
    private PackageManager packageManager = null;

    public PackageClassLoader(PackageManager manager) {
        packageManager = manager;
    }

    @SuppressWarnings("rawtypes")
    public Class loadClassFromPackage(String packageName, String className)
        throws NameNotFoundException, ClassNotFoundException {
        String sourceDir = null;

        ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);

        // A signature mismatch is reported as NameNotFoundException, so callers handle a
        // differently signed package the same way as an absent one.
        if (packageManager.checkSignatures(Process.myUid(), appInfo.uid) != PackageManager.SIGNATURE_MATCH) {
            throw new NameNotFoundException(packageName);
        }

        sourceDir = appInfo.sourceDir;

        // Each call builds a new PathClassLoader over the APK with the system class loader as
        // parent, and initialize true runs the class's static initializers on load.
        Class clazz = Class.forName(className, true, new PathClassLoader(sourceDir, ClassLoader
            .getSystemClassLoader()));

        return clazz;
    }
}

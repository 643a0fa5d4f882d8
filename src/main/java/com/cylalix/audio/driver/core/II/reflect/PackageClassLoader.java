/*
 * Loads a named class from the APK of another installed package, but only if that package is
 * signed with the same certificates as the calling app.
 */
package com.cylalix.audio.driver.core.II.reflect;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import dalvik.system.PathClassLoader;

public class PackageClassLoader {

    private PackageManager packageManager = null;

    public PackageClassLoader(PackageManager pm) {
        packageManager = pm;
    }

    public Class loadClass(String packageName, String className)
            throws PackageManager.NameNotFoundException, ClassNotFoundException {
        // Throws NameNotFoundException when the package is not installed.
        ApplicationInfo appInfo = this.packageManager.getApplicationInfo(packageName, 0);
        if (this.packageManager.checkSignatures(Process.myUid(), appInfo.uid)
                != PackageManager.SIGNATURE_MATCH) {
            throw new ClassNotFoundException("signature mismatch for package " + packageName);
        }
        // The PathClassLoader reads from the package's sourceDir with the system loader as parent,
        // and passing true runs the class's static initializers.
        return Class.forName(className, true,
                new PathClassLoader(appInfo.sourceDir, ClassLoader.getSystemClassLoader()));
    }
}

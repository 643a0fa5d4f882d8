/*
 * Reflection helpers: one loads a class from another installed application's APK, and one invokes
 * a named method on a class, class name or object with access checks turned off. Loading failures,
 * checked ones included, propagate unwrapped through rethrow. invokeMethod logs the exceptions it
 * catches and returns null.
 */
package com.cylalix.tyblelib.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import dalvik.system.PathClassLoader;

import java.lang.reflect.InvocationTargetException;

/**
 * 使用到反射的工具类
 *
 */
public class ReflectUtils2 {

    private static String tag = "ReflectUtils";
    /**
     * 加载指定包中的类
     *
     * @param pm
     * @param packageName 应用包名
     * @param clsName
     * @return
     */
    public static Class<?> loadClassFromPackage(PackageManager pm, String packageName, String clsName) {
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
            String path = applicationInfo.sourceDir;

            // 以系统类加载器为父加载器，用PathClassLoader加载目标应用APK中的类
            PathClassLoader localCL = new PathClassLoader(path, ClassLoader.getSystemClassLoader());
            Class<?> cls = Class.forName(clsName, true, localCL);

            return cls;
        } catch (Throwable e) {
            // T is inferred as RuntimeException so the throw compiles; at run time the cast is
            // erased and the original Throwable propagates.
            throw ReflectUtils2.<RuntimeException>rethrow(e);
        }
    }

    /**
     * 可以调用有参数或无参数，有返回值或无返回值，静态私有或公共等函数
     * <p>
     * * 反射调用某一个方法 *
     *
     * @param SourceMethod  方法名称 string
     * @param objSrcObject  类名称 class or string or Object
     * @param objValues     参数数组 Object[]
     * @param cls_values    参数类型数组 Class[]
     * @return
     */
    public static Object invokeMethod(String SourceMethod, Object objSrcObject, Object[] objValues, Class<?>... cls_values) {
        // null also comes back from void methods and from caught failures, so a null result alone
        // does not show which case occurred.
        if (objSrcObject == null || SourceMethod == null || SourceMethod.equals("")) {
            return null;
        }

        Class<?> cls_src = null;
        try {
            // A Class or String target only supports static methods, since invoke then gets that
            // Class or String as the receiver, which is ignored for statics. For an instance
            // method it raises IllegalArgumentException, which is logged.
            if (objSrcObject instanceof Class<?>) {
                cls_src = (Class<?>) objSrcObject;
            } else if (objSrcObject instanceof String) {
                String className = (String) objSrcObject;
                cls_src = Class.forName(className);
            } else {
                cls_src = objSrcObject.getClass();
            }
            // getDeclaredMethod finds only methods declared on that exact class, not inherited
            // ones, and cls_values must match the parameter types exactly.
            java.lang.reflect.Method method = cls_src
                    .getDeclaredMethod(SourceMethod, cls_values);
            // Exceptions not caught below, such as a SecurityException from this call, propagate
            // to the caller.
            method.setAccessible(true);
            if (method != null)
                return method.invoke(objSrcObject, objValues);
        } catch (NoSuchMethodException e) {
            // 没有找到函数
            Log.e(tag, "class " + cls_src.getName()
                    + " has no method <" + SourceMethod + ">("
                    + cls_values + ")");
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Log.e(tag, "class " + cls_src.getName()
                    + " call method <" + SourceMethod + ">("
                    + cls_values + ") cause IllegalAccessException");
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            Log.e(tag, "class " + cls_src.getName()
                    + " call method <" + SourceMethod + ">("
                    + cls_values + ") cause IllegalArgumentException");
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.e(tag, "class " + cls_src.getName()
                    + " call method <" + SourceMethod + ">("
                    + cls_values + ") cause InvocationTargetException");
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            // Only a String target can reach this branch.
            Log.e(tag, "class " + objSrcObject + " not found!");
            e.printStackTrace();
        }
        return null;
    }

    // 不经包装地重新抛出原异常（包括受检异常）
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so no ClassCastException occurs and thrown leaves as
        // is.
        throw (T) thrown;
    }

}

/*
 * Copies field values from one object into another by reflection, matching fields by name and type
 * name, so objects of unrelated classes can share data.
 */
package com.cylalix.audio.manage.util;

import android.util.Log;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;

/**
 * 数据传递工具类
 *
 */
public class BeanUtil {

	/**
	 * 属性复制，从orig到dest
	 *
	 * @param dest
	 * @param orig
	 */
	public static void copyProperties(final Object dest, final Object orig) {

		// Null arguments and any exception while copying are only logged. Fields copied before an
		// exception keep their new values.
		if (orig == null) {
			Log.d("tag", "  error: copy property error: orig is null");
			return;
		} else if (dest == null) {
			Log.d("tag", "  error: copy property error: dest is null");
			return;
		} else {
			try {
				copy(dest, orig);
			} catch (Exception e) {
				Log.d("tag", "  error: copy property error: " + e.toString());
			}
		}
	}

	private static void copy(final Object dest, final Object orig)
			throws Exception {
		// Only fields declared by each runtime class are seen, static ones included; inherited
		// fields are not copied.
		Field fsDest[] = dest.getClass().getDeclaredFields();
		Field fsOrig[] = orig.getClass().getDeclaredFields();
		int lDest = fsDest.length;
		int lOrig = fsOrig.length;

		AccessibleObject.setAccessible(fsDest, true);
		AccessibleObject.setAccessible(fsOrig, true);

		String nameOfOrig, nameOfDest;
		Object o = null;
		Object cls = null;
		for (int iOrig = 0; iOrig < lOrig; iOrig++) {
			nameOfOrig = fsOrig[iOrig].getName();
			cls = fsOrig[iOrig].getType().getName();

			// 同名同类型的属性才复制
			for (int iDest = 0; iDest < lDest; iDest++) {
				nameOfDest = fsDest[iDest].getName();

				if (nameOfOrig.equals(nameOfDest)) {
					if (cls.equals(fsDest[iDest].getType().getName())) {
						// Example: a source String name "x" and int port 5, copied into String
						// name and long port, updates name only. A null source value never
						// overwrites the destination.
						o = fsOrig[iOrig].get(orig);
						if (o != null) {
							fsDest[iDest].set(dest, o);
						}
						break;
					}
				}
			}

		}

	}
}

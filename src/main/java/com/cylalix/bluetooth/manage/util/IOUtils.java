/*
 * Reads asset files through an AssetManager, either as text collected in one StringBuffer or as a
 * raw stream that the caller must close.
 */
package com.cylalix.bluetooth.manage.util;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class IOUtils {

	public static StringBuffer getAssetsFileContent(
			AssetManager assetManager, String fileName, String charset) {
		AssetManager am = assetManager;
		InputStream is = null;
		byte[] byt = null;
		StringBuffer sb = new StringBuffer();

		try {
			is = am.open(fileName);
			byt = new byte[1024];
			int a = 0;
			while ((a = is.read(byt)) != -1) {
				// A short read copies only the a bytes actually filled, so bytes left over from
				// the previous chunk are not decoded. Example: a 1500-byte file appends 1024
				// bytes, then 476.
				if (a < 1024) {
					byte[] byTemp = new byte[a];
					System.arraycopy(byt, 0, byTemp, 0, a);
					sb.append(new String(byTemp, charset));
				} else {
					sb.append(new String(byt, charset));
				}
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb;
	}
	
	public static InputStream getAssetsFileInputStream(
			AssetManager assetManager, String fileName) {
		AssetManager am = assetManager;
		InputStream is = null;

		try {
			is = am.open(fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Null when the asset cannot be opened.
		return is;
	}
}

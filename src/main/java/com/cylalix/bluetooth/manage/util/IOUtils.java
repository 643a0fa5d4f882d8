package com.cylalix.bluetooth.manage.util;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IOUtils {

	/**
	 * Reads the whole asset as text, decoding it as one continuous stream. On IOException it
	 * returns what was read so far.
	 */
	public static StringBuffer getAssetsFileContent(
			AssetManager assetManager, String fileName, String charset) {
		AssetManager am = assetManager;
		InputStream is = null;
		StringBuffer sb = new StringBuffer();

		try {
			is = am.open(fileName);
			InputStreamReader reader = new InputStreamReader(is, charset);
			char[] chars = new char[1024];
			int a = 0;
			while ((a = reader.read(chars)) != -1) {
				// Only the characters filled by this read are appended; the reader keeps
				// multi-byte sequences intact across chunk boundaries.
				sb.append(chars, 0, a);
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
	
	/**
	 * Returns null if the asset cannot be opened; the caller must close the stream.
	 */
	public static InputStream getAssetsFileInputStream(
			AssetManager assetManager, String fileName) {
		AssetManager am = assetManager;
		InputStream is = null;

		try {
			is = am.open(fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}
}

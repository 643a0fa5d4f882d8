/*
 * Reads files from an AssetManager, either as one decoded string or as an open stream.
 */
package com.cylalix.audio.manage.util;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {

	public static StringBuffer getAssetsFileContent(AssetManager am,
			String fileName, String charset) {
		// On any IOException, including an unknown charset name, an empty buffer is returned and
		// no exception reaches the caller.
		StringBuffer resultBuf = new StringBuffer();
		byte[] buffer = new byte[1024];
		int read = 0;
		InputStream inputStream = null;
		try {
			inputStream = am.open(fileName);
			// 读完全部字节后再解码，避免多字节字符被分块截断
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			while((read=inputStream.read(buffer))!=-1){
				bytes.write(buffer, 0, read);
			}
			resultBuf.append(new String(bytes.toByteArray(),charset));
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return resultBuf;
	}
	
	public static InputStream getAssetsFileInputStream(AssetManager am,
			String fileName) {
		// Returns null if the asset cannot be opened; otherwise the caller owns the stream and
		// must close it.
		InputStream inputStream = null;
		try {
			inputStream = am.open(fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return inputStream;
	}
}

/*
 * Supplies 16-bit samples from either the device recorder or a file, chosen by a static mode that
 * all instances share along with the open file stream. read dispatches on that mode: device reads
 * start the recorder on demand, and file reads convert raw bytes in pairs.
 */
package com.cylalix.audio.driver.core.source;

import android.media.AudioRecord;

import com.cylalix.audio.driver.core.dovila.audio.AudioInput;
import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;
import com.cylalix.audio.driver.core.IV.util.ByteUtils;
import com.cylalix.audio.driver.core.common.Log2;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 音频采集设备或文件input
 *
 */
public class AudioSource {
	private static String TAG = "DataInput";

	private AudioInput capture = null;
	private static String filePath = null;
	private static FileInputStream fileStream = null;
	private byte[] buffer = new byte[4096];
	private static int mode = 0;
	public final static int MODE_DEVICE = 0;
	public final static int MODE_FILE = 1;

	public AudioInput getCapture() {
		return capture;
	}

	public void initCapture() {
		capture = AudioUtils.getRecorder();
	}

	public boolean ensureCapture() {
		if (capture == null) {
			capture = AudioUtils.getRecorder();
		}
		if (capture == null) {
			return false;
		}
		return true;
	}

	public static void openFile(String path) {
		filePath = path;
		try {
			// A previously opened stream is closed first; on failure fileStream is left null so
			// file reads return 0.
			if (fileStream != null) {
				fileStream.close();
			}
			fileStream = new FileInputStream(filePath);
		} catch (Exception e) {
			Log2.debug(TAG, "创建fileinput失败");
			e.printStackTrace();
			fileStream = null;
		}
	}

	public static int getMode() {
		return mode;
	}

	public static void setMode(int m) {
		mode = m;
	}

	public int read(short[] data, int index, int amount) {
		int readedCount = 0;
		if (mode == MODE_DEVICE) {
			if (prepareCapture()) {
				readedCount = capture
						.read(data, index, amount);
			}
		} else if (mode == MODE_FILE) {
			try {
				if (fileStream == null) {
					Log2.debug(TAG, "fis is null!");
					return readedCount;
				}
				// amount counts shorts, so the byte request is doubled and then capped by the
				// 4096-byte buffer: amount 3000 with an 8000-slot array asks for 6000 bytes, is
				// cut to 4096, and yields at most 2048 samples.
				int readCount = amount * 2 > data.length ? data.length
						: amount * 2;
				readCount = Math.min(readCount, buffer.length);
				int len = fileStream.read(buffer, 0, readCount);
				if (len == -1) {
					return readedCount;
				}
				// An odd trailing byte is dropped, and end of file returns 0.
				int count = len / 2;
				int pos = index;
				for (int i = 0; i < count; i++) {
					data[pos++] = ByteUtils.toShort(buffer[i * 2], buffer[i * 2 + 1]);
				}
				return pos - index;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return readedCount;
	}

	private boolean prepareCapture() {
		if ((capture == null) && !ensureCapture()) {
			Log2.error(TAG, "audioRecord is null!");
			return false;
		}
		// Recording is started only from the stopped state, and a failure to start makes read
		// return 0.
		if (capture.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
			try {
				capture.startRecording();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

}

/*
 * Supplies 16-bit audio samples to readSamples callers, either from a recording device or from a
 * raw byte file, depending on the static source mode; any other mode value yields 0 samples. In
 * recorder mode the device is fetched when missing and started when needed before each read. In
 * file mode the bytes of the stream opened by openFile are paired into little-endian samples. The
 * mode, path and open stream are static and shared by every instance, while the recorder and the
 * read buffer belong to each instance.
 */
package com.cylalix.audio.driver.core.IV.input;

import com.cylalix.audio.driver.core.IV.audioio.AudioRecorder;
import com.cylalix.audio.driver.core.IV.audioio.AudioUtils;
import com.cylalix.audio.driver.core.IV.util.ByteUtils;
import com.cylalix.audio.driver.core.IV.util.Log2;

import java.io.FileInputStream;
import java.io.IOException;

/*
 * 音频数据源的选择
 */
public class AudioSource {

	private static String TAG = "DataInput";

	private AudioRecorder recorder = null;

	public static final int SOURCE_RECORDER = 0;
	public static final int SOURCE_FILE = 1;

	private static String filePath = null;
	private static FileInputStream inputStream = null;
	/**
	 * Holds 4096 bytes, so one file read yields at most 2048 samples.
	 */
	private byte[] buffer = new byte[8192 / 2];

	private static int sourceMode = SOURCE_RECORDER;

	public AudioRecorder getRecorder() {
		return recorder;
	}

	public void initRecorder() {
		recorder = AudioUtils.getRecordDevice();
	}

	public boolean ensureRecorder() {
		if (recorder == null) {
			recorder = AudioUtils.getRecordDevice();
		}
		if (recorder == null) {
			return false;
		}
		return true;
	}

	public static void openFile(String path) {
		filePath = path;
		try {
			if (inputStream != null)
				inputStream.close();
			// Any earlier stream is closed first; if opening fails the stream is left null and
			// readSamples then returns 0.
			inputStream = new FileInputStream(filePath);
		} catch (Exception e) {
			Log2.info(TAG, "创建fileinput失败");
			e.printStackTrace();
			inputStream = null;
		}
	}

	public static int getSourceMode() {
		return sourceMode;
	}

	public static void setSourceMode(int mode) {
		sourceMode = mode;
	}

	public int readSamples(short[] db, int offSize, int length) {
		int cnt = 0;
		if (sourceMode == SOURCE_RECORDER) {
			if (stopRecording()) {
				cnt = recorder.read(db, offSize, length);
			}
		} else if (sourceMode == SOURCE_FILE) {
			try {
				if (inputStream == null) {
					Log2.info(TAG, "fis is null!");
					return 0;
				}
				// Two bytes per sample, capped by the buffer: a request for 3000 samples reads up
				// to 4096 bytes and returns at most 2048 samples.
				int readCount = 2 * length > buffer.length ? buffer.length : 2 * length;
				int rc = inputStream.read(buffer, 0, readCount);
				if (rc == -1) {
					// At end of file the stream is closed and cleared, so later reads return 0
					// until openFile is called again.
					FileInputStream fis = inputStream;
					inputStream = null;
					fis.close();
					return 0;
				}
				int i = offSize;
				// 每两个字节（低位在前）合成一个采样
				for (int j = 0; j < rc / 2; j++) {
					db[i] = ByteUtils.toShort(buffer[j * 2],
							buffer[j * 2 + 1]);
					i++;
				}
				cnt = i - offSize;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return cnt;
	}

	/**
	 * Returns false when no recorder can be obtained or starting it throws, which makes
	 * readSamples return 0.
	 */
	private boolean stopRecording() {
		if (recorder == null && !ensureRecorder()) {
			Log2.error(TAG, "audioRecord is null!");
			return false;
		}

		// 录音未开启时先启动录音
		if (recorder.getRecordingState() == 1) {
			try {
				recorder.startRecording();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
}

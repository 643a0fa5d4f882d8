package com.cylalix.audio.driver.core.engine.input;

import com.cylalix.audio.driver.core.III.audio.AudioDevice;
import com.cylalix.audio.driver.core.util3.DataUtils;
import com.cylalix.audio.driver.core.util3.Log2;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 音频输入数据
 */
public class AudioInput {

	private static String logTag = "DataInput";
	private com.cylalix.audio.driver.core.III.audio.AudioInput recorder = null;
	// 默认录音设备
	public static final int MODE_DEVICE = 0;
	// 文件
	public static final int MODE_FILE = 1;
	private static String filePath = null;
	private static FileInputStream fileStream = null;
	
	private byte[] buffer = new byte[4096];

	public com.cylalix.audio.driver.core.III.audio.AudioInput getRecorder() {
		return recorder;
	}

	/**
	 * 创建录音设备
	 */
	public void createRecorder() {
		recorder = AudioDevice.getInput();
	}

	/**
	 * 确保录音设备存在
	 */
	public boolean ensureRecorder() {
		if (recorder == null) {
			recorder = AudioDevice.getInput();
		}
		if (recorder == null)
			return false;
		return true;
	}

	/**
	 * 打开文件
	 */
	public static void openFile(String filePath) {
		AudioInput.filePath = filePath;
		try {// 打开文件，创建文件输入流
			if (fileStream != null) {
				fileStream.close();
			}
			fileStream = new FileInputStream(filePath);
		} catch (Exception e) {
			Log2.d(logTag, "创建fileinput失败");
			e.printStackTrace();
			fileStream = null;
		}
	}

	private static int mode = MODE_DEVICE;

	public static int getMode() {
		return mode;
	}

	/**
	 * 设置从文件读取还是录音设备
	 * 
	 * @param mode
	 */
	public static void setMode(int mode) {
		AudioInput.mode = mode;
	}

	/**
	 * 读取数据
	 * 
	 * @param pcm
	 * @param offset
	 * @param size
	 * @return
	 */
	public int read(short[] pcm, int offset, int size) {
		if (mode == MODE_DEVICE) {
			if (!ensureReady()) {
				return 0;
			}
			return recorder.read(pcm, offset, size);
		} else if (mode == MODE_FILE) {
			try {
				int ret = 0;
				if (fileStream == null) {
					Log2.d(logTag, "fis is null!");
					return ret;
				}
				int len = size * 2 > pcm.length ? pcm.length : size * 2;
				len = len > buffer.length ? buffer.length : len;
				ret = fileStream.read(buffer, 0, len);
				// 读完时返回0
				if (ret == -1) {
					return 0;
				}

				int currOffset = offset;
				// 字节数减半
				for (int i = 0; i < ret / 2; i++) {
					pcm[currOffset++] = DataUtils.toShort(buffer[2 * i],
							buffer[2 * i + 1]);
				}
				return currOffset - offset;
			} catch (IOException e) {
				e.printStackTrace();
				return 0;
			}
		}
		return 0;
	}

	/**
	 * 启动录音设备
	 * 
	 * @return
	 */
	private boolean ensureReady() {
		if (recorder == null && !ensureRecorder()) {
			Log2.e(logTag, "audioRecord is null!");
			return false;
		}

		int state = recorder.getRecordingState();
		// 状态为1时启动录音
		if (state == 1) {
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

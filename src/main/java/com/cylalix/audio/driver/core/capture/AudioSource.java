/*
 * Reads 16-bit audio samples either from the recording device or from a raw PCM file, depending on
 * a mode flag shared by every instance. In record mode, read lazily obtains the device through
 * AudioDevice and starts recording before each read if it is stopped. In file mode, read pulls
 * bytes from the stream that openFile opened and pairs them into little-endian shorts. Call
 * openFile and setMode before read, because read only checks the current stream and mode.
 */
package com.cylalix.audio.driver.core.capture;

import android.media.AudioRecord;

import com.cylalix.audio.driver.core.audio.AudioInput;
import com.cylalix.audio.driver.core.audio.AudioDevice;
import com.cylalix.audio.driver.core.util.AudioUtils;
import com.cylalix.audio.driver.core.util.Logger;

import java.io.FileInputStream;
import java.io.IOException;

public class AudioSource {
    private static String logTag = "DataInput";

    private AudioInput audioDevice = null;

    public static final int MODE_AUDIO_RECORD = 0;			// 录音模式
	public static final int MODE_FILE = 1; 				// 文件模式
	
	/**
	 * filePath, fileStream and mode are static, so openFile and setMode change the source for
	 * every AudioSource; only readBuffer belongs to one instance.
	 */
	private static String filePath = null;
	private static FileInputStream fileStream = null;
	
	// for file
	private byte[] readBuffer = new byte[4096];
	private static int mode = MODE_AUDIO_RECORD; // default is MODE_AUDIO_RECORD


	public AudioInput getAudioDevice(){
		return audioDevice;
	}
	public void initAudioDevice(){
		audioDevice = AudioDevice.getRecordInput();
	}
	/**
	 * Fetches the record input only when none is held yet, and reports whether one is now
	 * available.
	 */
	public boolean ensureAudioDevice(){
		if(audioDevice == null)
			audioDevice = AudioDevice.getRecordInput();
		if(audioDevice == null){
			return false;
		}
		return true;
	}
	/**
	* 打开文件
	*@param path 文件路径
	*/
	public static void openFile(String path) {
		filePath = path;

		// Closes any stream from an earlier openFile first, so only one file is held open at a
		// time.
		try {
			if (null != fileStream)
				fileStream.close();
			fileStream = new FileInputStream(filePath);
		} catch (Exception e) {
			Logger.debug(logTag, "创建fileinput失败");
			e.printStackTrace();
			// Leaving the stream null makes later file-mode reads log and return 0 instead of
			// throwing.
			fileStream = null;
		}

	}
	

	public static int getMode() {
		return mode;
	}

	public static void setMode(int newMode) {
		mode = newMode;
	}
	
	public int read(short[] buffer, int offset, int length){
		int bytesRead = 0;
		if (mode == MODE_AUDIO_RECORD) {
			if(prepareAudioRecord()){
				bytesRead = audioDevice.read(buffer, offset, length);
			}
		} else if (mode == MODE_FILE) {
			if (null == fileStream) {
				Logger.debug(logTag, "fis is null!");
				return bytesRead;
			}
			// length counts samples, but the file holds 2 bytes per sample. For example, 1000
			// samples reads 2000 bytes, while 3000 samples would need 6000 bytes, which is more
			// than the 4096-byte buffer, so the read is capped at 4096 bytes, which is 2048
			// samples.
			if (length * 2 > readBuffer.length) {
				// 添加容错机制
				length = readBuffer.length;
			} else {
				length *= 2;
			}
			try {
				bytesRead = fileStream.read(readBuffer, 0, length);
				if (bytesRead == -1)
					return 0;
				int i = 0, index = offset;
				// Each pair of bytes becomes one sample, with the first byte as the low half; an
				// odd trailing byte is dropped.
				while (i < bytesRead / 2) {
					buffer[index] = AudioUtils.bytesToShort(
							readBuffer[i * 2], readBuffer[i * 2 + 1]);
					i++;
					index++;
				}
				// Returns samples written, not bytes read; end of file returns 0 above.
				return index-offset;
			} catch (IOException e) {
				e.printStackTrace();
			}

		}else{
			return bytesRead;
		}
		return bytesRead;
	}

	/**
	 * Returns false when no device can be obtained or startRecording throws; a device that is
	 * already recording is left alone.
	 */
	private boolean prepareAudioRecord(){
		if(null == audioDevice){
			if(!ensureAudioDevice()){
				Logger.info(logTag,"audioRecord is null!");
				return false;
			}
		}
		if (audioDevice.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
			try {
				audioDevice.startRecording();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

    
}

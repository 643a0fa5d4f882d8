/*
 * Supplies 16-bit audio samples to callers through read, taking them either from a recorder
 * obtained from AudioUtils or from a raw file opened with openFile, as the static mode chooses.
 * The mode and the file stream are static, so every instance reads from the same source and the
 * same file position. The recorder and the 4096-byte staging buffer belong to each instance. In
 * record mode read fetches and starts the recorder when it needs one; in file mode it decodes
 * little-endian byte pairs into shorts.
 */
package com.cylalix.audio.driver.core.VI.input;

import com.cylalix.audio.driver.core.VI.audio.AudioInput;
import com.cylalix.audio.driver.core.VI.audio.AudioUtils;
import com.cylalix.audio.driver.core.VI.util.ByteUtils;
import com.cylalix.audio.driver.core.VI.util.Logger;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 声音数据输入，用户可选择从录音取得数据，或者从文件取得数据
 * 
 *
 */
public class AudioSource {

    private static String tag = "DataInput";

    private AudioInput recorder = null; // 录音器

    public AudioInput getRecorder() {
        return recorder;
    }

    /**
     * Replaces any existing recorder unconditionally, unlike ensureRecorder, which only fills an
     * empty one.
     */
    public void initRecorder() {
        recorder = AudioUtils.getRecorder();
    }

    /**
     * Returns true once a recorder exists; false means AudioUtils returned null, and in that case
     * read yields 0 in record mode.
     */
    public boolean ensureRecorder() {
        if (recorder == null) {
            recorder = AudioUtils.getRecorder();
        }

        if (recorder == null)
            return false;
        else
            return true;
    }

    private static String filePath = null; // 录音文件的路径
    private static FileInputStream fileStream = null;
    public static final int MODE_RECORD = 0; // 使用录音器为数据源
    public static final int MODE_FILE = 1; // 使用文件为数据源
    /**
     * Staging area for file reads; its 4096 bytes cap one file read at 2048 samples.
     */
    private byte[] buffer = new byte[4096];
    private static int mode = MODE_RECORD; // 代码支持两种数据来源，一种使用录音器的数据，一种使用文件数据

    /**
     * The previous stream is closed before the new one opens; on failure the stream is left null
     * so file-mode reads return 0, though filePath still holds the new path.
     */
    public static void openFile(String path) {
        filePath = path;
        try {
            if (fileStream != null) {
                fileStream.close();
            }
            fileStream = new FileInputStream(filePath);
        } catch (Exception e) {
            Logger.debug(tag, "创建fileinput失败");
            e.printStackTrace();
            fileStream = null;
        }
    }

    public static int getMode() {
        return mode;
    }

    public static void setMode(int imode) {
        mode = imode;
    }

    /**
     * Returns the number of shorts written into buff starting at offset, or 0 when the source is
     * missing, fails or is at end of file.
     */
    public int read(short[] buff, int offset, int size) {
        int readCount = 0;
        // 通过录音器得到的数据
        if (mode == MODE_RECORD) {
            if (prepareRecorder()) {
                readCount = recorder.read(buff, offset, size);
            }
        }
        // 通过文件得到的数据
        else if (mode == MODE_FILE) {
            try {

                if (fileStream == null) {
                    Logger.debug(tag, "fis is null!");
                    return readCount;
                }

                // Each sample takes two bytes, so up to size*2 bytes are read, capped by
                // buffer.length.
                int fileSize = size * 2 > buffer.length ? buffer.length : size * 2;
                // Example: size 1000 asks for 2000 bytes, while size 3000 is held to 4096 bytes,
                // so at most 2048 samples come back whatever size was.
                int count = fileStream.read(buffer, 0, fileSize);
                if (count == -1) {
                    return readCount;
                } else {
                    int index = offset;
                    // An odd byte count drops its last byte because count / 2 rounds down; 7 bytes
                    // give 3 samples.
                    for (int i = 0; i < count / 2; i++) {
                        short value = ByteUtils.bytesToShort(buffer[i * 2], buffer[i * 2 + 1]);
                        buff[index++] = value;
                    }
                    readCount = index - offset;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return readCount;
    }

    // 准备录音器

    private boolean prepareRecorder() {
        if (recorder == null) {
            if (!ensureRecorder()) {
                Logger.error(tag, "audioRecord is null!");
                return false;
            }
        }

        // 只要开始录音成功（之前没有录音，并且现在指定好录音的参数），则AudioRecord.state为1，否则（之前已经在录音或者指定录音参数出错等其他原因）都为0.
        if (recorder.getState() == android.media.AudioRecord.STATE_INITIALIZED) {

            try {
                recorder.startRecording();
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }

        }

        return true;
    }

}

/*
 * Supplies 16-bit audio samples from one of two sources, chosen by a static mode: the recorder
 * obtained from AudioUtils, or a raw byte file opened with openFile. read dispatches on the mode.
 * In recorder mode it first calls prepareRecorder, which fetches the recorder through
 * ensureRecorder if needed and starts it when its state is STATE_INITIALIZED. In file mode it
 * reads bytes into an internal buffer and joins each byte pair, low byte first, into one short.
 * The mode, file path and file stream are static and shared by every instance, while the recorder
 * and byte buffer belong to each instance.
 */
package com.cylalix.audio.driver.core.II.input;

import android.media.AudioRecord;

import com.cylalix.audio.driver.core.II.audio.AudioUtils;
import com.cylalix.audio.driver.core.II.audio.Recorder;
import com.cylalix.audio.driver.core.II.util.FrameUtils;
import com.cylalix.audio.driver.core.II.util.Logger;

import java.io.FileInputStream;
import java.io.IOException;

public class AudioSource {

    private static String TAG = "DataInput";
    private Recorder recorder = null;
    public static final int SOURCE_RECORDER = 0;
    public static final int SOURCE_FILE = 1;

    private static String filePath = null;
    /**
     * Shared by all instances. openFile closes the previous stream before replacing it, and leaves
     * this null when opening fails, which makes file-mode reads return 0.
     */
    private static FileInputStream inputStream = null;
    /**
     * Caps one file-mode read at 4096 bytes, that is at most 2048 shorts per call.
     */
    private byte[] buffer = new byte[4096]; //缓冲buffer

    private static int mode = SOURCE_RECORDER; //默认录音作为数据源


    public Recorder getRecorder() {
        return recorder;
    }

    public void initRecorder() {
        recorder = AudioUtils.getRecorder();
    }

    /**
     * Returns false only when AudioUtils still yields no recorder; an existing recorder is kept
     * without a fresh lookup.
     */
    public boolean ensureRecorder() {
        if (recorder == null) {
            recorder = AudioUtils.getRecorder();
        }
        if (recorder == null) {
            return false;
        }
        return true;
    }


    public static void openFile(String file) {
        filePath = file;
        try {
            if(null != inputStream) {
                inputStream.close();
            }
            inputStream = new FileInputStream(filePath);
        } catch (Exception e) {
            Logger.info(TAG, "创建fileinput失败");
            e.printStackTrace();
            inputStream = null;
        }
    }

    public static int getMode() {
        return AudioSource.mode;
    }

    public static void setMode(int mode) {
        AudioSource.mode = mode;
    }




    /**
     * Returns the number of shorts written from index start. In recorder mode this is the
     * recorder's own return value. In file mode it is 0 at end of file, with no stream, or on an
     * IOException. Any other mode value also gives 0.
     */
    public int read(short[] buffer, int start, int length) {
        int result = 0;

        if (AudioSource.mode == SOURCE_RECORDER) {
            if (prepareRecorder()) {
                result = recorder.read(buffer, start, length);
            }
        } else if (AudioSource.mode == SOURCE_FILE) {

            int readResultBytes = -1;
            try {
                if(null == inputStream) {
                    Logger.info(TAG, "fis is null!");
                    return result;
                }

                // Here buffer is the caller's short array, which hides the field. A request for
                // 1000 shorts asks for 2000 bytes, capped at the internal byte buffer's length.
                int bytesLength = length * 2 > this.buffer.length ? this.buffer.length:length * 2;

                if ((readResultBytes = inputStream.read(this.buffer, 0, bytesLength)) == -1) {
                    return result;
                } else { //将byte数组转成short数组
                    int normalIdx = start;
                    // An odd trailing byte is dropped, e.g. 2001 bytes read yield 1000 shorts.
                    for (int i = 0; i < readResultBytes / 2; i++, normalIdx++) {
                        buffer[normalIdx] = FrameUtils.toShort(this.buffer[i * 2], this.buffer[i * 2 + 1]);
                    }

                    result = normalIdx - start;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    private boolean prepareRecorder() {
        if(recorder == null && !ensureRecorder()) {
            Logger.error(TAG, "audioRecord is null!"); //audioRecord对象若为空
            return false;
        }

        // Recording is started on each read whose recorder reports STATE_INITIALIZED; if starting
        // throws, read returns 0.
        if(recorder.getState() == AudioRecord.STATE_INITIALIZED) {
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

/*
 * Wraps one AudioRecord, obtained from AudioUtils.createRecord, behind the AudioInput interface
 * and starts it as soon as it is constructed. start, stop and read share the instance lock. stop
 * releases the recorder and clears the field, so a later start builds a new one.
 */
package com.cylalix.audio.driver.core.VI.audio;

import android.media.AudioRecord;
import android.os.SystemClock;

/**
 * @description 音频设备录入类,抽象成接口以便进行多种音频源切换
 * @class_name  AudioRecorder.java
 */
class AudioRecorder implements AudioInput {

    private AudioRecord recorder = null;
    private AudioParams config;
    public AudioRecorder(AudioParams config) {
        this.config = config;
        start();
    }

    @Override
    public synchronized boolean start() {
        // Builds and starts a recorder only when none is held; an existing one is left as it is.
        // A failure to create or start it returns false.
        if (recorder == null) {
            recorder = AudioUtils.createRecord(config);
            try {
                startRecording();
                long startTime = SystemClock.elapsedRealtime();
                // Busy-waits up to 2000 ms for the recording state; on timeout false is returned
                // and the recorder field stays set.
                while (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                	if (SystemClock.elapsedRealtime() - startTime > 2000) {
                		System.out.println("recording resource is occupied.");
                		return false;
                	}
                }
                System.out.println("录音资源准备完成");
            } catch (Exception e) {
                e.printStackTrace();
                if (recorder != null) {
                    recorder.release();
                    recorder = null;
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized boolean stop() {
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
        return true;
    }

    @Override
    public synchronized int read(short[] audioData, int offsetInShorts, int sizeInShorts) {
        if (recorder != null) {
            int state = recorder.read(audioData, offsetInShorts, sizeInShorts);
            return state;
        }
        // -2 means no recorder is held; getState uses -3 for the same case.
        return -2;
    }

    @Override
    public int getState() {
        if (recorder != null) {
            int state = recorder.getRecordingState();
            return state;
        }
        return -3;
    }

    @Override
    public synchronized void startRecording() {
        // A null result from createRecord, or a recorder left uninitialized, throws here, and the
        // catch in start turns that into false.
        if (recorder != null && recorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
            recorder.startRecording();
        } else {
            throw sneakyThrow(new Exception("startRecording failed!"));
        }
    }

    /** 不声明地抛出受检异常 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}

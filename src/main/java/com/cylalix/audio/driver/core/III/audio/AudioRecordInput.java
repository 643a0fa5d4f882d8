/*
 * Wraps one AudioRecord built by AudioDevice.createRecord. The constructor opens it at once: open
 * starts recording and waits until it runs, read passes samples through, and close stops and
 * releases it. open, read, close and startRecording are synchronized on the wrapper, so they never
 * overlap.
 */
package com.cylalix.audio.driver.core.III.audio;

import android.media.AudioRecord;
import android.os.SystemClock;

import lombok.SneakyThrows;

class AudioRecordInput implements AudioInput {
    private AudioRecord recorder = null;
    private AudioParams config;

    public AudioRecordInput(AudioParams config) {
        this.config = config;
        // A failed open leaves recorder null; the constructor still returns, and later reads
        // report -2.
        open();
    }

    @Override
    public synchronized boolean open() {
        // While a recorder is held, nothing is done and true is returned.
        if (recorder == null) {
            recorder = AudioDevice.createRecord(config);
            try {
                // If createRecord returned null this throws, and the catch below returns false.
                startRecording();
                long mark = SystemClock.elapsedRealtime();
                //等待录音状态就绪，最多2秒
                while (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    if (SystemClock.elapsedRealtime() - mark > 2000) {
                        System.out.println("recording resource is occupied.");
                        recorder.release();
                        recorder = null;
                        return false;
                    }
                }
                System.out.println("录音资源准备完成");
                return true;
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
    public synchronized boolean close() {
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
            int result = recorder.read(audioData, offsetInShorts, sizeInShorts);
            return result;
        } else
            return -2; // AudioRecord instance is not initialized
    }

    @Override
    public int getRecordingState() {
        if (recorder != null) {
            return recorder.getRecordingState();
        }
        // -3 marks a missing recorder and is distinct from the AudioRecord recording-state
        // constants.
        return -3;
    }

    @Override
    @SneakyThrows
    public synchronized void startRecording() {
        if (recorder != null && recorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
            recorder.startRecording();
        } else throw new Exception("startRecording failed!");
    }
}

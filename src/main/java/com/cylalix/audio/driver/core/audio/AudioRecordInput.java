/*
 * Wraps one AudioRecord that is created from an AudioConfig through AudioDevice.createRecord. The
 * constructor prepares it at once: it creates the record, starts it and waits up to 2000 ms for
 * the recording state. Every method except getRecordingState is synchronized on the instance.
 * read, getRecordingState and startRecording each handle a missing record by returning a negative
 * code or throwing.
 */
package com.cylalix.audio.driver.core.audio;

import android.media.AudioRecord;
import android.os.SystemClock;

class AudioRecordInput implements AudioInput
{
    private AudioRecord record;
    private AudioConfig config;
    
    {
        record = null;
    }
    
    public AudioRecordInput(final AudioConfig config) {
        this.config = config;
        // Construction never fails on a missing device. prepare reports it through its return
        // value, which the constructor discards.
        prepare();
    }
    
    @Override
    public synchronized boolean prepare() {
        // An existing record short-circuits to true. A record kept after a timeout is therefore
        // never retried.
        if (this.record == null) {
            this.record = AudioDevice.createRecord(this.config);
            try {
                // If createRecord returned null, this throws. The catch below releases the record
                // and returns false.
                this.startRecording();
                final long startRecordTime = SystemClock.elapsedRealtime();
                // A busy wait without sleep that polls the recording state for up to 2000 ms.
                while (true) {
                    if (this.record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        System.out.println("录音资源准备完成");
                        return true;
                    }
                    if (SystemClock.elapsedRealtime() - startRecordTime > 2000L) {
                        break;
                    }
                }
                System.out.println("recording resource is occupied.");
                return false;
            }
            catch (Exception e) {
                e.printStackTrace();
                release();
                return false;
            }
        }
        return true;
    }
    
    @Override
    public synchronized boolean release() {
        if (this.record != null) {
            // stop is only called on an initialized record, because AudioRecord.stop throws on an
            // uninitialized one.
            if (this.record.getState() == AudioRecord.STATE_INITIALIZED) {
                this.record.stop();
            }
            this.record.release();
            this.record = null;
        }
        return true;
    }
    
    @Override
    public synchronized int read(final short[] audioData, final int offsetInShorts, final int sizeInShorts) {
        if (this.record != null) {
            return this.record.read(audioData, offsetInShorts, sizeInShorts);
        }
        // -2 matches AudioRecord.ERROR_BAD_VALUE, so callers can treat a missing record like a
        // failed read.
        return -2;
    }
    
    @Override
    public int getRecordingState() {
        if (this.record != null) {
            return this.record.getRecordingState();
        }
        // -3 is never AudioRecord.RECORDSTATE_RECORDING, so wait loops keep polling until they
        // time out.
        return -3;
    }
    
    @Override
    public synchronized void startRecording() {
        // The generic helper lets a plain Exception escape this method without a throws clause, so
        // callers must catch Exception to see it.
        if (this.record == null || this.record.getState() == AudioRecord.STATE_UNINITIALIZED) {
            throw sneakyThrow(new Exception("startRecording failed!"));
        }
        this.record.startRecording();
    }
    
    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}

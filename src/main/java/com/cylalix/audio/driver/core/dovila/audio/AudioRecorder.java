/*
 * Wraps one AudioRecord built by AudioUtils.createRecord: prepare creates it and starts recording,
 * release stops and drops it, and read passes straight through. When no usable recorder exists,
 * startRecording throws the original exception; prepare turns it into false and AudioUtils.prepare
 * into -6.
 */
package com.cylalix.audio.driver.core.dovila.audio;

import android.media.AudioRecord;
import android.os.SystemClock;

/**
 * 封装AudioRecord<br/>
 */
class AudioRecorder implements AudioInput {

    private AudioParams config = null;
    private AudioRecord recorder = null;
    
    
    public AudioRecorder(AudioParams config){
        this.config = config;
        prepare();
    }
    
    @Override
    public synchronized boolean prepare(){
        // Does nothing if a recorder is already held. Busy-waits up to 2000 ms for
        // RECORDSTATE_RECORDING and returns false on timeout. If createRecord returned null, the
        // exception is printed and false is returned.
        if(recorder == null){
            recorder = AudioUtils.createRecord(config);
            try{
                startRecording();
                long startTime = SystemClock.elapsedRealtime();
                while (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                	if (SystemClock.elapsedRealtime() - startTime > 2000) {
                		System.out.println("recording resource is occupied.");
                		// The recorder stays assigned after this timeout, so a later prepare
                		// returns true at once without waiting again.
                		return false;
                	}
                }
                System.out.println("录音资源准备完成");
            }catch(Exception e){
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return true;
    }
    
    @Override
    public synchronized boolean release(){
        if(recorder != null){
        	recorder.stop();
            recorder.release();                
            recorder = null;
        }
        return true;
    }
    
    @Override
    public synchronized int read(short[] buffer,int offsetInShorts, int sizeInShorts){
        if(recorder != null){
            return recorder.read(buffer, offsetInShorts, sizeInShorts);
        }
        // -2 when no recorder is held.
        return -2;
    }

    @Override
    public int getRecordingState() {
    	// Not synchronized, so polling doesn't wait on the lock. The field is read once, so a
    	// concurrent release cannot null it between the check and the call; -3 means no recorder.
    	AudioRecord current = recorder;
    	if (current != null) {
        	return current.getRecordingState();
    	} else {
    		return -3;
    	}
    }
    
    @Override
    public synchronized void startRecording() {
        try {
            if (recorder != null && recorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
                recorder.startRecording();
            } else {
                throw new Exception("startRecording failed!");
            }
        } catch (Throwable e) {
			throw sneakyThrow(e);
		}
    }

    // 不经包装地将原异常抛给调用方
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so a checked exception passes the
        // compiler unwrapped. The method never returns; its return type only lets callers write
        // throw.
        throw (T) thrown;
    }
}

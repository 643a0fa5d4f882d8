/*
 * Wraps one AudioTrack built by AudioUtils.createTrack from a shared AudioParams. The constructor
 * prepares it, release stops and drops it, and a later prepare builds a new one from the same
 * config. Every method is synchronized on the instance and checks for a missing track, so after
 * release or a failed creation write returns 0 and the state getters return INVALID_STATE.
 */
package com.cylalix.audio.driver.core.dovila.audio;

import android.media.AudioTrack;

/**
 * 封装AudioTrack<br/>
 */
public class AudioPlayer implements AudioOutput {
	public static final int INVALID_STATE = -1;
    private AudioParams config = null;
    private AudioTrack track = null;
    public AudioPlayer(AudioParams config){
        this.config = config;
        prepare();
    }
    
    @Override
    public synchronized boolean prepare(){
        if(track == null){
            track =  AudioUtils.createTrack(config);
            // Returns true even when createTrack gave null, so the track may still be missing; the
            // next prepare tries again.
            return true;
        }
        return false;
    }
    
    @Override
    public synchronized boolean release(){
        if(track == null) {
            return true;
        }
        if(track != null){
            track.stop();
            track.release();
            track = null;
            return true;
        }
        return false;
    }

    @Override
    public synchronized int write(short[] audioData, int offsetInShorts, int sizeInShorts){
        try{
            if(track == null){
                return 0;
            }else{
                return track.write(audioData, offsetInShorts, sizeInShorts);
            }
        }catch(Exception e){
            e.printStackTrace();
            // An exception from AudioTrack.write is printed and reported as 0 shorts written.
            return 0;
        }
    }    

    @Override
    public synchronized int getPlayState(){
    	if(track == null) return INVALID_STATE;
        return track.getPlayState(); }
    
    @Override
    public synchronized int getState(){
    	if(track == null) return INVALID_STATE;
        return track.getState(); }

    @Override
    public synchronized void play() {
    	if(track != null) track.play();
    }
    
    @Override
    public synchronized void stop() {
    	if(track != null) track.stop();
    }
    
    @Override
    public synchronized void flush() {
    	if(track != null) track.flush();
    }
}

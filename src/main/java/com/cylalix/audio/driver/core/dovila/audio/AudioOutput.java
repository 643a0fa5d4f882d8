package com.cylalix.audio.driver.core.dovila.audio;

/**
 * 封装AudioTrack<br/>
 */
public interface AudioOutput {
    /** 准备AudioTrack（打开播音设备） */
    public boolean prepare();
    /** 关闭播放设备 */
    public boolean release();
    
    /** 播放 */
    public int write(short[] audioData, int offsetInShorts, int sizeInShorts);
    
    /** 获取播放状态 */
    public int getPlayState();
    
    /** 获取播放器状态(TRACK_STATE) */
    public int getState();
    
    /** 开始播放 */
    public void play();
    
    /** 停止播放器 */
    public void stop();
    
    /** 清空播放缓冲 */
    public void flush();
}

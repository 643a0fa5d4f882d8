package com.cylalix.audio.driver.core.VI.audio;

/**
 * @description 音频播放接口类,抽象成接口以便进行多种音频播放选择
 * @class_name  AudioPlayer.java
 */
public interface AudioPlayer {

    /**
     * @description 音频播放器创建接口
     *
     * @return 创建结果
     */
    boolean create();

    /**
     * @description 音频播放器销毁接口
     *
     * @return 销毁结果
     */
    boolean release();

    /**
     * @description 音频写入接口
     *
     * @param soundData 写入内容数组
     * @param offsetInShorts 偏移值
     * @param sizeInShorts 写入长度
     * @return 写入长度结果
     */
    int write(short[] soundData, int offsetInShorts, int sizeInShorts);

    /**
     * @description 音频播放状态判断
     *
     * @return 状态
     */
    int getPlayState();

    /**
     * @description 获得播放器状态
     *
     * @return 状态
     */
    int getState();

    /**
     * @description 开启播放接口
     */
    void play();

    /**
     * @description 停止播放
     */
    void stop();

    /**
     * @description 清空缓冲数据
     */
    void flush();
}

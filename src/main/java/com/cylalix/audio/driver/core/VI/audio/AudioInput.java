package com.cylalix.audio.driver.core.VI.audio;

/**
 * @description 音频源定义接口，录入设备等基本音频源控制定义
 * @class_name  AudioInput.java
 */
public interface AudioInput {

    /**
     * @description 启动并初始化音频资源
     *
     * @return 启动结果
     */
    boolean start();

    /**
     * @description 停止录音
     *
     * @return 停止结果
     */
    boolean stop();

    /**
     * @description 音频资源读取接口,从audio-record层读取数据
     *
     * @param audioData 需要被填充的目标数据
     * @param offsetInShorts 写入目标数据的起始位置
     * @param sizeInShorts 读取长度
     * @return 读取的数据长度，或负数错误码
     */
    int read(short[] audioData, int offsetInShorts, int sizeInShorts);

    /**
     * @description 获得音频录入设备当前录音状态
     *
     * @return 录音状态，或负数错误码
     */
    int getState();

    /**
     * @description 开始录音
     */
    void startRecording();
}

/*
 * Picks the decode thread class from the pair of sample rate and baud-rate code, and returns null
 * for any pair it does not support. Each thread it creates shares the caller's frame queue and
 * reports to the given DecodeManager.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.util2.Log2;

import java.util.LinkedList;

/**
 * 解码子线程工厂
 * 用于创建对应采样率和波特率的解码线程
 *
 */
class DecodeFactory {
    private static final String TAG = "DecodeFactory";

    public static FrameDecodeThread createDecodeThread(int sampleRate, int baudRate,
                                                       LinkedList queue, DecodeManager manager) {
        FrameDecodeThread decodeThread;
        int x = 0;
        // Only baud codes 0 and 3 are accepted, and each is turned into a ratio by integer
        // division of the sample rate.
        switch (baudRate) {
            case 0: // 3675
                x = sampleRate / 3675;
                break;
            case 3: // 14700
                x = sampleRate / 14700;
                break;
            default:
                return null;
        }
        // For example, code 0 at 44100 gives 12 and selects Decode3675Thread, code 0 at 22050
        // gives 6, and code 3 at 44100 gives 3. A rate that divides to any other value, such as
        // 48000/3675 = 13, yields null.
        switch (x) {
            case 12:
                Log2.debug(TAG, "create D3675 thread!");
                decodeThread = new Decode3675Thread(queue, manager);
                break;
            case 6:
                Log2.debug(TAG, "create D22050 thread!");
                decodeThread = new Decode22050Thread(queue, manager);
                break;
            case 3:
                Log2.debug(TAG, "create D14700 thread!");
                decodeThread = new Decode14700Thread(queue, manager);
                break;
            default:
                return null;
        }
        return decodeThread;
    }
}

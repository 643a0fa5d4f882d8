/*
 * Maps a sample rate and baud mode to one of three decoder threads, or to null when the pair fits
 * none.
 */
package com.cylalix.audio.driver.core.VI.decode;

import com.cylalix.audio.driver.core.VI.util.Logger;

import java.util.LinkedList;

class DecodeFactory {
    private static final String TAG = "DecodeFactory";

    public static FindThread createDecoder(int sampleRate, int baudRate, LinkedList<short[]> queue, DecodeManager manager) {
        // MODE_0 divides by 3675, so 44100, 22050 and 11025 give 12, 6 and 3; MODE_3 divides by
        // 14700, so 44100 gives 3. Other modes keep 0, which returns null, as does any quotient
        // besides 3, 6 and 12.
        int divisor = 0;
        switch (baudRate) {
            case WaveEncoder.MODE_0:
                divisor = sampleRate / 3675;
                break;
            case WaveEncoder.MODE_3:
                divisor = sampleRate / 14700;
                break;
            default:
                break;
        }

        switch (divisor) {
            case 3:
                Logger.info(TAG, "create D14700 thread!");
                return new Decode14700Thread(queue, manager);
            case 12:
                Logger.info(TAG, "create D3675 thread!");
                return new Decode3675Thread(queue, manager);
            case 6:
                Logger.info(TAG, "create D22050 thread!");
                return new Decode22050Thread(queue, manager);
            default:
                break;
        }

        return null;
    }
}

/*
 * Plays the most recently queued sample buffer through the AudioOutput from AudioDevice, then
 * hands AudioDevice.trackLock to the receiving side and waits for it to come back. The loop sleeps
 * in 2 ms steps while owner.getTxState() is nonzero. Otherwise it takes a buffer and writes it
 * under trackLock, stops the track, and in waitForAck marks the device opened, notifies and waits.
 * enqueue replaces anything not yet sent, so at most one buffer is pending.
 */
package com.cylalix.audio.driver.core.decode2;

import android.media.AudioTrack;
import android.os.Process;

import com.cylalix.audio.driver.core.III.audio.AudioDevice;
import com.cylalix.audio.driver.core.III.audio.AudioOutput;
import com.cylalix.audio.driver.core.util3.AudioConfig;
import com.cylalix.audio.driver.core.util3.Log2;
import com.cylalix.audio.driver.core.util3.Timing;

import java.util.LinkedList;

public class SendThread extends Thread {
    /**
     * Holds at most one buffer and is guarded by its own monitor.
     */
    private LinkedList sendQueue = new LinkedList();
    private int status = -1;

    DecodeManager owner = null;

    int loopCount = 0;

    /**
     * Fetched at construction and fetched again by refreshTrack or when run finds it null.
     */
    private AudioOutput track = AudioDevice.getOutput();

    private String logTag = "SendThread";

    public SendThread(DecodeManager owner) {
        this.owner = owner;
    }

    public int getStatus() {
        return status;
    }

    public void refreshTrack() {
        track = AudioDevice.getOutput();
        if (track == null) {
            Log2.error(getName(), "track is null");
        }
    }

    /**
     * Replaces rather than appends and does not notify, so run picks the buffer up when its 2 ms
     * wait times out.
     */
    public synchronized void enqueue(short[] buffer) {
        synchronized (sendQueue) {
            //队列中只保留最新的一帧
            sendQueue.clear();
            sendQueue.add(buffer);
        }
    }

    @Override
    public void run() {
        // Urgent audio priority applies to the whole playback loop.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        while (true) {
            ++loopCount;

            //当前不是可发送状态，等待
            if (owner.getTxState() != 0) {

                try {
                    sleep(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            short[] buffer = null;
            // 消息队列锁
            synchronized (sendQueue) {
                if (sendQueue.size() == 0) {
                    try {
                        //最多等待2ms
                        sendQueue.wait(2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // With no track, it is fetched again and the loop retries without polling, so the
                // buffer stays queued.
                if (track == null) {
                    track = AudioDevice.getOutput();
                    continue;
                }
                buffer = (short[]) sendQueue.poll();
            }

            // A track reporting state -1 or an empty queue skips this pass.
            if (track != null && track.getState() == -1 || buffer == null || track == null) {
                continue;
            }
            // 音频锁
            synchronized (AudioDevice.trackLock) {
                Log2.debug(logTag, "send");
                Timing.markSingleStart();
                Timing.markSendStart();

                // Resetting counter makes the decoder's absolute positions count from this
                // transmission, and rxState 0 clears the previous result.
                owner.counter = 0;//重置上次扫描时候的位置
                owner.setRxState(0);
                //音频输出流开始播放数据
                track.play();

                int written = 0;
                int sendShortLength = buffer.length;
                int totalLength = buffer.length;
                int writeRet;

                //按剩余长度分段写入，遇到-3或-2状态码就停止发送
                for (int withOffset = 0; withOffset < totalLength && track != null
                        && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING; withOffset += writeRet) {
                    // writeRet is added to the offset, so a partial write continues with the
                    // remainder, and the loop also ends once the track stops playing. -3 and -2
                    // are AudioTrack's ERROR_INVALID_OPERATION and ERROR_BAD_VALUE.
                    writeRet = track.write(buffer, 0 + withOffset, totalLength - withOffset);
                    Log2.debug(logTag, "writeRet:" + writeRet);

                    if (-3 == writeRet) {
                        break;
                    } else if (-2 == writeRet) {
                        break;
                    }
                }

                track.flush();

                try {
                    // A positive errorCount adds that many milliseconds before the track is
                    // stopped.
                    if (AudioConfig.errorCount > 0) {
                        sleep(AudioConfig.errorCount);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                track.stop();

                // This call is still inside the trackLock block, as notify and wait require.
                waitForAck();
            }
        }

    }


    private void waitForAck() {
        // Setting opened lets ReceiveThread's check pass. The thread then notifies trackLock and
        // waits until ReceiveThread's waitForResume notifies back after a result, resend, retry or
        // timeout.
        AudioDevice.setOpened(true);

        Timing.markSendEnd();
        Timing.markDecodeStart();

        AudioDevice.trackLock.notify();

        try {
            AudioDevice.trackLock.wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


}

/*
 * Plays queued frames through the shared AudioController and then hands control to the receiver.
 * Each pass takes the next frame and writes it while holding AudioControllerFactory.lock. It then
 * sets the receive-ready flag, notifies, and waits until the receiver notifies back. While the
 * session's pending status is nonzero it only polls every 2 ms.
 */
package com.cylalix.audio.driver.core.decode;

import android.media.AudioTrack;
import android.os.Process;
import com.cylalix.audio.driver.core.device.AudioController;
import com.cylalix.audio.driver.core.device.AudioControllerFactory;
import com.cylalix.audio.driver.core.util2.AudioConfig;
import com.cylalix.audio.driver.core.util2.Log2;
import com.cylalix.audio.driver.core.util2.TimingProfiler;
import java.util.LinkedList;

public class SendThread extends Thread {

    private LinkedList queue = new LinkedList(); // 发送数据队列
    private int lastStatus = -1;
    DecodeManager session = null;
    int sendCounter = 0;
    private AudioController track = AudioControllerFactory.getAudioController();
    private String TAG = "SendThread";
    public SendThread(DecodeManager n) {
        session = n;
    }

    public int getLastStatus() {
        return lastStatus;
    }

    public void refreshTrack() {
        track = AudioControllerFactory.getAudioController();
        if (track == null)
            Log2.warn(getName(), "track is null");
    }

	// 覆盖发送队列
    public synchronized void replaceFrame(short[] frame) {
        // Clearing first means at most the latest frame waits. No notify is sent, so run picks it
        // up after its 2 ms wait.
        synchronized (queue) {
            queue.clear();
            queue.add(frame);
        }
    }

    @Override
    public void run() {

        // 提高发送线程优先级
        Process.setThreadPriority(-19);

        while (true) {

            sendCounter++;
            short[] frame = null;

            // 挂起状态下不发送
            if (session.getPendingStatus() != 0) {
                try {
                    sleep(2);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                continue;
            }

            synchronized (queue) {
                // 是否需要等待发送数据

                if (queue.size() == 0) {

                    try {
                        queue.wait(2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // 还没有准备好AudioTrack
                if (track == null) {
                    // The continue comes before poll, so a queued frame stays for the next pass.
                    track = AudioControllerFactory.getAudioController();
                    continue;
                }
                frame = (short[]) queue.poll();
            }


            // && binds tighter than ||, so the test is (track present and getBufferedCount is -1),
            // or no frame, or no track. A frame polled and skipped here is not re-queued.
            if (track!=null&&track.getBufferedCount()==-1||  frame == null || track == null) {
                continue;
            }

            synchronized (AudioControllerFactory.lock) {

                Log2.debug(TAG, "send");
                TimingProfiler.markSingleStart();

                TimingProfiler.markSendStart();

                session.transferCount = 0;
                // Reset while holding the lock, so the receiver never sees the previous exchange's
                // result.
                session.setResultStatus(0);
                track.start();

                int offset = 0;
                int size = frame.length;
                int writeRet = 0;
                int buffCount = frame.length;
                // Each call passes what remains of the frame. For a 100-sample frame, a first call
                // returning 60 gives buffCount 40 and offset 60, and the next call passes 40.
                while (buffCount != 0
                        && track!=null&&track.getState() == AudioTrack.PLAYSTATE_PLAYING) {
                    writeRet = track.read(frame, offset + 0, frame.length
                            - offset);
                    buffCount = frame.length - offset - writeRet;
                    offset = offset + writeRet;
                    Log2.debug(TAG, "writeRet:" + writeRet);
                    if (AudioTrack.ERROR_INVALID_OPERATION == writeRet
                            || AudioTrack.ERROR_BAD_VALUE == writeRet) {// 写入失败
                        break;
                    }
                }
                track.reset();
                // The delay runs while this thread holds the lock, so the receiver waits too.
                if (AudioConfig.sendDelayMs > 0)
                    try {
                        sleep(AudioConfig.sendDelayMs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                track.stop();

                // Ready is set before notify, so the receiver, once it gets the lock, skips its
                // own wait.
                AudioControllerFactory.setReceiveReady(true);
                TimingProfiler.markSendEnd();
                TimingProfiler.markDecodeStart();

                // 通知接收方开始读取
                AudioControllerFactory.lock.notify();
                try {
                    // Resumes only after the receiver notifies, which it does on success, timeout
                    // or a resend code.
                    AudioControllerFactory.lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }

}

/*
 * Plays a queued waveform while the session is idle, then hands AudioUtils.trackLock to the
 * receiving side. enqueue keeps only the newest buffer. Under trackLock, run() resets the
 * session's timeout count and status, then writes, flushes and stops the player. It then marks
 * AudioUtils in use and waits on trackLock until the receiver signals back.
 */
package com.cylalix.audio.driver.core.VI.decode;

import com.cylalix.audio.driver.core.VI.audio.AudioPlayer;
import com.cylalix.audio.driver.core.VI.audio.AudioUtils;
import com.cylalix.audio.driver.core.VI.util.AudioConfig;
import com.cylalix.audio.driver.core.VI.util.Logger;
import com.cylalix.audio.driver.core.VI.util.TimeProfiler;

import java.util.LinkedList;

public class SendThread extends Thread {

    /**
     * Holds at most one buffer, because enqueue clears the list before adding.
     */
    private LinkedList pending = new LinkedList();
    private int lastWriteResult = -1;

    DecodeManager session = null;
    int loopCount = 0;
    private AudioPlayer writer = AudioUtils.getTrackPlayer();
    private String TAG = "SendThread";

    public SendThread(DecodeManager session) {
        this.session = session;
    }

    public int getWriteStatus() {
        return lastWriteResult;
    }

    /**
     * A null player is only logged here; run() tries to fetch it again on its next pass.
     */
    public void refreshWriter() {
        writer = AudioUtils.getTrackPlayer();
        if (writer == null) {
            Logger.error(getName(), "track is null");
        }
    }

    public synchronized void enqueue(short[] buf) {
        synchronized (pending) {
            pending.clear();
            pending.add(buf);
        }
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(
                android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        while (true) {
            loopCount++;
            short data[] = null;
            // Sends only while the session reports STATUS_IDLE, otherwise it checks again every 2
            // ms.
            if (session.getState() != DecodeManager.STATUS_IDLE) {
                try {
                    sleep(2);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                continue;
            }

            synchronized (pending) {
                if (pending.size() == 0) {
                    try {
                        // enqueue never notifies, so this timed wait is what lets a newly queued
                        // buffer be picked up within about 2 ms.
                        pending.wait(2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (writer == null) {
                    writer = AudioUtils.getTrackPlayer();
                    continue;
                }
                data = (short[]) pending.poll();
            }

            AudioPlayer player = writer;
            // A buffer polled while the player state is -1 is dropped.
            if ((player != null && player.getState() == -1) || (data == null || player == null)) {
                continue;
            }

            synchronized (AudioUtils.trackLock) {
                Logger.debug(TAG, "send");
                TimeProfiler.markSingleStart();
                TimeProfiler.markSendStart();
                session.timeoutCount = 0;
                session.setStatus(DecodeManager.STATUS_IDLE);

                int succCount = 0;

                player.play();
                int length = data.length, count = data.length;
                int writeRet;
                // Writes in chunks, advancing by each return value while the play state is 3; a
                // return of -2 or -3 ends the loop early.
                for (int offset = 0; offset < count && player != null && player.getPlayState() == 3; offset += writeRet) {
                    writeRet = player.write(data, offset, count - offset);
                    Logger.debug(TAG, "writeRet:" + writeRet);
                    if (-3 == writeRet || -2 == writeRet) {
                        break;
                    }
                }
                player.flush();

                // A positive AudioConfig.errorCount is slept in milliseconds after flush and
                // before stop.
                if (AudioConfig.errorCount > 0) {
                    try {
                        sleep(AudioConfig.errorCount);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                player.stop();
                releaseAndSignal();
            }
        }
    }

    /**
     * Marking the track in use keeps the receiver from waiting at the top of its loop. The caller
     * must hold trackLock, and this thread stays parked until the receiver notifies it.
     */
    private void releaseAndSignal() {
        AudioUtils.setInUse(true);
        TimeProfiler.markSendEnd();
        TimeProfiler.markDecodeStart();
        AudioUtils.trackLock.notify();
        try {
            AudioUtils.trackLock.wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

}

/*
 * Reads audio in 44-sample chunks while holding AudioUtils.trackLock and queues each read for the
 * decoder as a fresh array. It takes turns with the sender on trackLock. While AudioUtils is not
 * marked in use it waits on that lock. When the session reports a decoded frame, a resend, a retry
 * or a timeout, it notifies the lock and waits again. status reads STATUS_ERROR while the thread
 * is parked and STATUS_OK while it runs.
 */
package com.cylalix.audio.driver.core.VI.decode;

import com.cylalix.audio.driver.core.VI.audio.AudioUtils;
import com.cylalix.audio.driver.core.VI.input.AudioSource;
import com.cylalix.audio.driver.core.VI.reflect.FileUtilsReflector;
import com.cylalix.audio.driver.core.VI.util.AudioConfig;
import com.cylalix.audio.driver.core.VI.util.Logger;
import com.cylalix.audio.driver.core.VI.util.TimeProfiler;

/**
 * 负责读取音频数据线程
 */
public class ReceiveThread extends Thread {
    private final static String TAG = "ReceiveThread";
    private int lastIndex = -1;
    private AudioSource reader = new AudioSource();
    private DecodeManager decodeSession = null;
    private boolean paused = false;
    private int BUF_LEN = 44;
    public static final int STATUS_OK = 1;
    public static final int STATUS_ERROR = -1;
    public static final int STATUS_IDLE = 0;
    private int status = STATUS_IDLE;

    public AudioSource getReader() {
        return reader;
    }

    public synchronized int getStatus() {
        return status;
    }

    public synchronized void setStatus(int status) {
        this.status = status;
    }

    /**
     * This buffer is reused for every read, which is why pushToDecoder copies the filled part
     * before queueing it.
     */
    short[] sampleBuf = new short[BUF_LEN];

    /**
     * The flag is checked only at the top of each pass, so a thread parked in wait() stops only
     * after it has been notified.
     */
    public void halt() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    private volatile boolean stopped = false;

    public int getLastIndex() {
        return lastIndex;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public ReceiveThread(DecodeManager session) {
        this.decodeSession = session;
    }

    @Override
    public void run() {
        int readRet = 0;
        while (!stopped) {
            // The lock is held for the whole read-and-dispatch pass; the wait() calls release it
            // while the thread is parked.
            synchronized (AudioUtils.trackLock) {

                if (!AudioUtils.isInUse()) {
                    try {
                        setStatus(STATUS_ERROR);
                        AudioUtils.trackLock.wait();
                        setStatus(STATUS_OK);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                TimeProfiler.markReceiveStart();

                // 等待录音锁被释放
                synchronized (AudioUtils.recordLock) {
                }
                // The empty block above only waits until recordLock is free; the read itself runs
                // without holding that lock.
                readRet = reader.read(sampleBuf, 0, BUF_LEN);
                if (readRet > 0) {
                    TimeProfiler.resetCount++;
                    // Both branches log only on every 2000th pass, counted on the shared
                    // TimeProfiler.resetCount.
                    if (TimeProfiler.resetCount % 2000 == 0) {
                        Logger.debug(TAG, "read buffer:" + readRet);
                    }
                } else {
                    TimeProfiler.resetCount++;
                    if (TimeProfiler.resetCount % 2000 == 0) {
                        Logger.debug(TAG, "read buffer:" + readRet);
                    }
                }

                // Data is queued before the state checks. The resend and retry checks restart the
                // loop after parking, while a successful decode falls through to the timeout check
                // once resumed.
                pushToDecoder(readRet);
                if (handleResend()) continue;
                if (handleRetry()) continue;
                onDecodeSuccess();
                handleTimeout();
            }
        }
    }

    private boolean handleResend() {
        if (decodeSession.state == 2) {
            Logger.error(TAG, "处理重发帧,暂停接收线程");
            waitForSignal();
            return true;
        }
        return false;
    }

    private boolean handleRetry() {
        if (decodeSession.getStatus() == 4) {
            Logger.error(TAG, "处理重发,暂停接收线程");
            waitForSignal();
            return true;
        }
        return false;
    }

    private void pushToDecoder(int readRet) {
        // Data is queued only while session.state is 0 and the read returned samples. notify()
        // wakes a decoder waiting on the same queue.
        if (decodeSession.state == 0 && readRet > 0) {
            decodeSession.pendingCount += readRet;
            short[] data = new short[readRet];
            System.arraycopy(sampleBuf, 0, data, 0, readRet);
            if (AudioConfig.defaultStatus != AudioConfig.STATUS_IDLE) {
                try {
                    FileUtilsReflector.appendData(data.clone());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            TimeProfiler.markReceiveEnd();
            synchronized (decodeSession.queue) {
                decodeSession.queue.add(data);
                decodeSession.queue.notify();
            }
        }
    }

    /**
     * Status 3 clears the in-use mark, so after this thread is woken its next pass waits at the
     * top until the track is marked in use again.
     */
    private void handleTimeout() {
        if (decodeSession.getStatus() == 3) {
            Logger.debug(TAG, "do Timeout!");
            AudioUtils.setInUse(false);
            Logger.error(TAG, "通讯超时");
            TimeProfiler.markDecodeEnd();
            TimeProfiler.endFrame();
            waitForSignal();
        }
    }

    private void onDecodeSuccess() {
        if (decodeSession.state == 1) {
            Logger.debug(TAG, "decode success");
            decodeSession.setStatus(1);
            TimeProfiler.markDecodeEnd();
            TimeProfiler.endFrame();
            waitForSignal();
        }
    }

    /**
     * The caller must hold trackLock, which run() does for every call; this wakes one waiter on
     * the lock before parking this thread.
     */
    private void waitForSignal() {
        AudioUtils.trackLock.notify();
        try {
            setStatus(STATUS_ERROR);
            AudioUtils.trackLock.wait();
            setStatus(STATUS_OK);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}

/*
 * Records audio in chunks of up to 44 samples and, while owner.txState is 0, copies each chunk
 * into owner.sampleQueue and notifies its consumer. It shares AudioDevice.trackLock with
 * SendThread and reads only while holding that lock. When the device is not opened, or owner
 * reports success, a resend, a retry or a timeout, it notifies the lock and waits, so sending and
 * receiving take turns. SendThread's waitForAck sets the device opened and notifies, which resumes
 * reading here.
 */
package com.cylalix.audio.driver.core.decode2;

import com.cylalix.audio.driver.core.III.audio.AudioDevice;
import com.cylalix.audio.driver.core.reflect2.FileUtilsReflect;
import com.cylalix.audio.driver.core.engine.input.AudioInput;
import com.cylalix.audio.driver.core.util3.AudioConfig;
import com.cylalix.audio.driver.core.util3.Log2;
import com.cylalix.audio.driver.core.util3.Timing;

public class ReceiveThread extends Thread {
    private static final String TAG = "ReceiveThread";
    private int status = -1;

    /**
     * All samples come from this input, read into readBuffer on every pass.
     */
    private AudioInput reader = new AudioInput();

    private DecodeManager owner = null;
    private boolean active = false;
    private int BUFFER_LEN = 44;

    public static final int STATE_ACTIVE = 1;
    public static final int STATE_NONE = -1;
    public static final int STATE_IDLE = 0;

    private int mode = STATE_IDLE;

    public AudioInput getReader() {
        return reader;
    }

    public synchronized int getMode() {
        return mode;
    }

    public synchronized void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * volatile so a requestStop from another thread is seen by the loop. The flag is checked only
     * between passes, so a thread parked in trackLock.wait needs a notify before it stops.
     */
    private volatile boolean stopRequested = false;

    public void requestStop() {
        stopRequested = true;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    public ReceiveThread(DecodeManager owner) {
        this.owner = owner;
    }

    public int getStatus() {
        return status;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Reused by every read, which is why deliverSamples copies samples out before queueing them.
     */
    short[] readBuffer = new short[BUFFER_LEN];

    @Override
    public void run() {
        while (!stopRequested) {
            synchronized (AudioDevice.trackLock) {
                // While the device is not opened, the thread parks on trackLock with mode
                // STATE_NONE until SendThread's waitForAck opens it and notifies.
                if (!AudioDevice.isOpened()) {
                    try {
                        setMode(ReceiveThread.STATE_NONE);
                        AudioDevice.trackLock.wait();
                        setMode(ReceiveThread.STATE_ACTIVE);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Timing.markRecvStart();

                //等待录音锁释放
                synchronized (AudioDevice.recordLock) {
                }

                // n can be zero or negative, and deliverSamples ignores those reads.
                int n = reader.read(readBuffer, 0, BUFFER_LEN);

                if (n > 0) {
                    Timing.sessionCount++;
                    // Only every 2000th read is logged.
                    if(Timing.sessionCount % 2000 == 0) {
                        Log2.debug(TAG, "read buffer:" + n);
                    }
                } else {
                    Timing.sessionCount++;
                    if(Timing.sessionCount % 2000 == 0) {
                        Log2.debug(TAG, "read buffer:" + n);
                    }
                }

                deliverSamples(n);
                // A resend or retry pause skips the success and timeout checks for this pass,
                // while success and timeout can both act in one pass.
                if (shouldResend()) continue;
                if (handleRetryRequest()) continue;

                handleDecodeSuccess();
                handleTimeout();

            }
        }
    }

    private boolean shouldResend() {
        // txState 2 pauses receiving and hands the lock back.
        if (owner.txState == 2) {
            Log2.error(TAG, "处理重发帧,暂停接收线程");
            waitForResume();
            return true;
        }
        return false;
    }

    private boolean handleRetryRequest() {
        if (owner.getRxState() == 4) {
            Log2.error(TAG, "处理重发,暂停接收线程");
            waitForResume();
            return true;
        }
        return false;
    }

    private void deliverSamples(int n) {
        // Samples read while txState is nonzero are dropped.
        if (owner.txState == 0 && n > 0) {


            owner.responseCount += n;

            short[] newBuffer = new short[n];

            System.arraycopy(readBuffer, 0, newBuffer, 0, n);

            // Outside STAGE_IDLE a clone is also appended through FileUtilsReflect. A failure
            // there is printed and queueing still happens.
            if (AudioConfig.stage != AudioConfig.STAGE_IDLE) {
                try {
                    FileUtilsReflect.appendData(newBuffer.clone());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Timing.markRecvEnd();
            synchronized (owner.sampleQueue) {
                // The notify wakes the decoder waiting on this same monitor.
                owner.sampleQueue.add(newBuffer);
                owner.sampleQueue.notify();
            }
        }
    }

    private void handleTimeout() {
        // rxState 3 marks the device closed, ends the timing run and hands the lock back.
        if (owner.getRxState() == 3) {
            Log2.debug(TAG, "do Timeout!");
            AudioDevice.setOpened(false);
            Log2.error(TAG, "通讯超时");
            Timing.markDecodeEnd();
            Timing.finishRun();
            waitForResume();
        }
    }

    private void handleDecodeSuccess() {
        // txState 1 sets rxState to 1, ends the timing run and hands the lock back.
        if (owner.txState == 1) {
            Log2.debug(TAG, "decode success");
            owner.setRxState(1);
            Timing.markDecodeEnd();
            Timing.finishRun();
            waitForResume();
        }
    }

    private void waitForResume() {
        // Must be called while holding trackLock, as run does. It wakes the thread waiting on the
        // lock, such as SendThread in waitForAck, then waits to be notified again. An interrupt is
        // printed and the loop goes on.
        AudioDevice.trackLock.notify();
        try {
            setMode(ReceiveThread.STATE_NONE);
            AudioDevice.trackLock.wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


}

/*
 * Runs the capture side of a lock-step exchange with the sender over AudioControllerFactory.lock.
 * It waits until the receive-ready flag is set, reads small blocks of PCM samples and queues each
 * non-empty block as a new array on the session's commandQueue. After each read it checks the
 * session's pending and result codes. Codes 2, 4, 1 and 3 each make it notify the lock and wait,
 * so whichever thread waits there can run. A stop request takes effect only at the top of the
 * loop.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.device.AudioControllerFactory;
import com.cylalix.audio.driver.core.impl.record.AudioReader;
import com.cylalix.audio.driver.core.debug.DecodeStatistics;
import com.cylalix.audio.driver.core.util2.AudioConfig;
import com.cylalix.audio.driver.core.util2.Log2;
import com.cylalix.audio.driver.core.util2.TimingProfiler;

public class ReceiveThread extends Thread {

    private static final String TAG = "ReceiveThread";
    private int lastResult = -1;
    private AudioReader reader = new AudioReader();
    private DecodeManager session = null;
    private boolean suspended = false;
    private int frameSize = 44; // 帧大小
    public static final int STATE_READY = 1;
    public static final int STATE_BLOCKED = -1;
    public static final int STATE_NONE = 0;

    private int status = STATE_NONE;

	public AudioReader getReader() {
		return reader;
	}
	
    public synchronized int getStatus() {
		return status;
	}

	public synchronized void setStatus(int status) {
		this.status = status;
	}

    /**
     * Sized once from frameSize (44) when the field is initialised, so changing frameSize later
     * does not resize the buffer.
     */
    short[] pcmBuffer = new short[frameSize];
    /**
     * Volatile so a requestStop from another thread is seen without locking; a thread blocked in
     * wait is not woken by it.
     */
    private volatile boolean stopRequested = false;

    public void requestStop() {
        stopRequested = true;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }
    public ReceiveThread(DecodeManager session) {
        this.session = session;
    }

    public int getLastResult() {
        return lastResult;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    @Override
    public void run() {
        while (!stopRequested) {

            synchronized (AudioControllerFactory.lock) {


                // The sender sets this flag true after playing a frame, and the timeout branch
                // below sets it false. wait releases the lock so the sender can take it.
                if (!AudioControllerFactory.isReceiveReady()) {
				try {
                        setStatus(STATE_BLOCKED);
                        AudioControllerFactory.lock.wait();
                        setStatus(STATE_READY);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                }

                TimingProfiler.markRecvStart();
                // 等待读锁释放
                synchronized (AudioControllerFactory.readLock) {
                }

				// The same buffer is reused on every pass. A count of zero or less is neither
				// added to session.state nor queued.
				int count = reader.read(pcmBuffer, 0, pcmBuffer.length);
				
                // Both branches do the same thing: every read bumps the shared counter, and only
                // every 2000th read is logged (2000, 4000, ...).
                if (count > 0)
                    {
                        TimingProfiler.readCounter++;
                        if (TimingProfiler.readCounter % 2000 == 0)
                            Log2.debug(TAG, "read buffer:" + count);
                    }
                else
                    {
                        TimingProfiler.readCounter++;
                        if (TimingProfiler.readCounter % 2000 == 0)
                            Log2.debug(TAG, "read buffer:" + count);
                    }


                if (session.pendingStatus == 0 && count > 0) {
                    session.state += count;

                    // A new array for each read is needed because the next read overwrites
                    // pcmBuffer while the consumer may still hold the queued data.
                    short[] copy = null;
                    copy = new short[count];
                    //复制一份采样数据，便于统计分析
                    System.arraycopy(pcmBuffer, 0, copy, 0, count);
                    
               	 	// Any mode other than MODE_NONE sends a separate clone to the statistics code.
               	 	// Its exceptions are printed and swallowed, so queuing still happens.
               	 	if(AudioConfig.mode != AudioConfig.MODE_NONE){
                        try {
                        	// 统计分析样本
                            DecodeStatistics.analyze(copy.clone());
						} catch (Exception e) {
							e.printStackTrace();
						}
	                        
                    }
                    
                    TimingProfiler.markRecvEnd();
                    // 记录本次读取的数据
                    synchronized (session.commandQueue) {

                        session.commandQueue.add(copy);
                        session.commandQueue.notify();
                    }
                }

					// 处理重发帧
					if (session.pendingStatus == 2) {
                        // The checks from here on run on every pass, even when nothing was read.
                        // The continue leaves the synchronized block, which releases the lock, and
                        // restarts at the stop check.
                        Log2.warn(TAG, "处理重发帧,暂停接收线程");
                        AudioControllerFactory.lock.notify();
                        try {
                            setStatus(STATE_BLOCKED);
							AudioControllerFactory.lock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
                        continue;
					}

                  // 处理重发
					if (session.getResultStatus() == 4) {
						Log2.warn(TAG, "处理重发,暂停接收线程");
						AudioControllerFactory.lock.notify();
						try {
                            setStatus(STATE_BLOCKED);
							AudioControllerFactory.lock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
                        continue;
					}

					// 解码成功
                    if (session.pendingStatus == 1) {
                        // Result 1 is set before notify. The woken thread cannot run until this
                        // one releases the lock in wait, so it sees the new value. There is no
                        // continue, so after waking the timeout check below still runs.
                        Log2.debug(TAG, "decode success");
                        session.setResultStatus(1);
                        TimingProfiler.markDecodeEnd();
                        TimingProfiler.endSample();
                        AudioControllerFactory.lock.notify();
                        try {
                            setStatus(STATE_BLOCKED);
                            AudioControllerFactory.lock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // 处理超时
                    if (session.getResultStatus() == 3) {
                        // Clearing the flag makes the next pass block at the top until a sender
                        // sets it again.
                        Log2.debug(TAG, "do Timeout!");
                        AudioControllerFactory.setReceiveReady(false);
                        Log2.warn(TAG, "通讯超时");
                        TimingProfiler.markDecodeEnd();
                        TimingProfiler.endSample();
                        AudioControllerFactory.lock.notify();
                        try {
                            setStatus(STATE_BLOCKED);
                            AudioControllerFactory.lock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }

    }
}

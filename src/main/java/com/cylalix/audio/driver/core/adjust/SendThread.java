/*
 * Plays the latest queued sample buffer on the device output and then hands control to the
 * receiving thread. enqueue keeps at most one buffer, replacing any unsent one. run() sends only
 * while session.getDecodeState() is 0. While holding AudioDevice.trackLock it resets the session's
 * errorCount and recvState, writes the buffer in pieces, waits Constants.errorCount ms and stops
 * the track. It then enables the device, notifies, and waits on trackLock until the receiver
 * yields it back.
 */
package com.cylalix.audio.driver.core.adjust;

import com.cylalix.audio.driver.core.audio.AudioDevice;
import com.cylalix.audio.driver.core.audio.AudioOutput;
import com.cylalix.audio.driver.core.util.Constants;
import com.cylalix.audio.driver.core.util.Logger;
import com.cylalix.audio.driver.core.util.Profiler;
import java.util.LinkedList;

/**
 * 发送线程类
 */
public class SendThread extends Thread {

	private LinkedList pending = new LinkedList();
	private int writeState = -1;
	DecodeManager session = null;
	int loopCount = 0;
	private AudioOutput track = AudioDevice.getTrackOutput();
	private String threadName = "SendThread";

	public SendThread(DecodeManager session) {
		this.session = session;
	}

	public int getWriteState() {
		return writeState;
	}

	public void refreshTrack() {
		track = AudioDevice.getTrackOutput();
		if (track == null) {
			Logger.info(getName(), "track is null");
		}
	}

	/**
	 * Clears pending first, so an unsent buffer is replaced rather than queued behind the new one.
	 */
	public synchronized void enqueue(short[] mData) {
		synchronized (pending) {
			pending.clear();
			pending.add(mData);
		}
	}

	public void run() {
		while (true) {
			loopCount++;
			short[] data = null;
			// Polls every 2 ms while the session's decode state is not 0.
			if (session.getDecodeState() != 0) {
				try {
					this.sleep(2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}

			synchronized (pending) {
				if (pending.size() == 0) {
					try {
						// Waits at most 2 ms for a buffer; enqueue does not notify, so the timeout
						// drives the polling.
						pending.wait(2);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// With no track yet, fetches one and retries; a buffer already in pending stays
				// there because poll has not run.
				if (track == null) {
					track = AudioDevice.getTrackOutput();
					continue;
				}
				data = (short[]) pending.poll();
			}

			// While track.getState() returns -1, the buffer is put back and the loop retries every
			// 20 ms.
			if (null != track && track.getState() == -1) {
				synchronized (pending) {
					// The unsent buffer is kept pending unless a newer one has replaced it.
					if (null != data && pending.size() == 0) {
						pending.add(data);
					}
				}
				try {
					this.sleep(20);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				continue;
			} else {
				if (null != data && track != null) {
					synchronized (AudioDevice.trackLock) {
						Logger.debug(threadName, "send");
						Profiler.enterWrite();
						Profiler.exitWrite();
						this.session.errorCount = 0;
						session.setRecvState(0);
						track.play();
						int offset = 0;
						int bufferSizeInBytes = data.length;
						int realSize = data.length;
						// 分段写入, 直到写完或播放器不在播放状态(3)
						while (offset < realSize && track != null && track.getPlayState() == 3) {
							int outSize = realSize - offset;

							int writeRet = track.write(data, 0 + offset, outSize);

							Logger.debug(threadName, "writeRet:" + writeRet);
							// Either of these negative return codes abandons the rest of the
							// buffer.
							if (-3 == writeRet) {
								break;
							}

							if (-2 == writeRet) {
								break;
							}
							// offset advances by the count written, so the next write resumes
							// where the last one stopped.
							offset += writeRet;
						}
						track.flush();
						if (Constants.errorCount > 0) {
							try {
								this.sleep(Constants.errorCount);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// The track stays open for Constants.errorCount ms after flush before it is
						// stopped.
						track.stop();
						signalAndWait();
					}
				}
			}
		}
	}

	/**
	 * Called with trackLock held. Enabling the device lets the receiver's loop go on, notify wakes
	 * it, and wait releases the lock until the receiver's pauseAndNotify hands it back.
	 */
	private void signalAndWait() {
		AudioDevice.setEnabled(true);
		Profiler.markSendStart();
		Profiler.markSendEnd();
		AudioDevice.trackLock.notify();
		try {
			AudioDevice.trackLock.wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}

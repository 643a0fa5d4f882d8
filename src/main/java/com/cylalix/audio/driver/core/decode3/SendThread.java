package com.cylalix.audio.driver.core.decode3;

import android.media.AudioTrack;

import com.cylalix.audio.driver.core.common.AudioConfig;
import com.cylalix.audio.driver.core.common.Log2;
import com.cylalix.audio.driver.core.common.TimeProfiler;
import com.cylalix.audio.driver.core.dovila.audio.AudioOutput;
import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;

import java.util.LinkedList;

/**
 * Plays one buffer at a time under AudioUtils.trackLock, then hands the lock to ReceiveThread and
 * waits for it back.
 */
public class SendThread extends Thread {

	private static final String TAG = "SendThread";

	private LinkedList sendQueue = new LinkedList();
	private DecodeManager context;
	private AudioOutput track = AudioUtils.getPlayback();

	public SendThread(DecodeManager context) {
		this.context = context;
	}

	/**
	 * Takes up the player that AudioUtils.prepare has just made.
	 */
	public void pause() {
		track = AudioUtils.getPlayback();
		if (track == null) {
			Log2.error(TAG, "track is null");
		}
	}

	/**
	 * Any pending buffer is replaced, so only the latest one is sent.
	 */
	public synchronized void send(short[] buf) {
		synchronized (sendQueue) {
			sendQueue.clear();
			sendQueue.add(buf);
		}
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		while (true) {
			short[] buffer = null;
			// The exchange in progress must come back to idle before the next buffer goes out.
			if (context.getState() != DecodeManager.STATE_IDLE) {
				try {
					sleep(2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			synchronized (sendQueue) {
				if (sendQueue.size() == 0) {
					try {
						sendQueue.wait(2L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (track == null) {
					track = AudioUtils.getPlayback();
					continue;
				}
				buffer = (short[]) sendQueue.poll();
			}
			if (buffer == null || track.getState() == -1) {
				continue;
			}
			synchronized (AudioUtils.trackLock) {
				Log2.info(TAG, "send");
				TimeProfiler.markUnitStart();
				TimeProfiler.markSendStart();
				context.count = 0;
				context.setStatus(DecodeManager.STATE_IDLE);
				track.play();
				int offset = 0;
				while (offset < buffer.length
						&& track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					// write may take fewer samples than offered, so this loops until everything
					// is written, an error code comes back or playback stops.
					int written = track.write(buffer, offset, buffer.length - offset);
					if (written == AudioTrack.ERROR_INVALID_OPERATION
							|| written == AudioTrack.ERROR_BAD_VALUE) {
						break;
					}
					offset += written;
				}
				track.flush();
				// The play delay: a pause between the last sample and stop.
				if (AudioConfig.retryCount > 0) {
					try {
						sleep(AudioConfig.retryCount);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				track.stop();
				waitForReceive();
			}
		}
	}

	/**
	 * Must hold trackLock. It marks recording on, wakes ReceiveThread and releases the lock in
	 * wait() until ReceiveThread hands it back.
	 */
	private void waitForReceive() {
		AudioUtils.setRecording(true);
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

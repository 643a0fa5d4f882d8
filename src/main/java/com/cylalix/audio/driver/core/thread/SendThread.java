package com.cylalix.audio.driver.core.thread;

import android.media.AudioTrack;
import android.os.Process;

import com.cylalix.audio.driver.core.II.audio.AudioUtils;
import com.cylalix.audio.driver.core.II.audio.Player;
import com.cylalix.audio.driver.core.II.util.Constants;
import com.cylalix.audio.driver.core.II.util.Logger;
import com.cylalix.audio.driver.core.II.util.Profiler;

import java.util.LinkedList;

public class SendThread extends Thread {
	private LinkedList sendQueue = new LinkedList();

	SampleSink owner = null;

	private Player track = AudioUtils.getPlayer();

	private String logTag = "SendThread";

	public SendThread(SampleSink owner) {
		this.owner = owner;
	}

	public void refreshTrack() {
		track = AudioUtils.getPlayer();
		if (track == null) {
			Logger.error(getName(), "track is null");
		}
	}

	/**
	 * Only the newest buffer is kept. An unsent older frame is dropped.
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
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		while (true) {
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
				if (track == null) {
					track = AudioUtils.getPlayer();
					// continue leaves the lock and retries on the next loop.
					continue;
				}
				buffer = (short[]) sendQueue.poll();
			}

			// && binds tighter than ||, so this skips a track in state -1, a null buffer, or a
			// null track.
			if (track != null && track.getState() == -1 || buffer == null || track == null) {
				continue;
			}
			// 音频锁
			synchronized (AudioUtils.trackLock) {
				Logger.debug(logTag, "send");
				Profiler.markStart();
				Profiler.markSendStart();

				// Decode positions are counted from this send.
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
					writeRet = track.write(buffer, 0 + withOffset, totalLength - withOffset);
					Logger.debug(logTag, "writeRet:" + writeRet);

					if (-3 == writeRet) {
						break;
					} else if (-2 == writeRet) {
						break;
					}
				}

				track.flush();

				try {
					// Waits errorCount milliseconds before stopping, when positive.
					if (Constants.errorCode > 0) {
						sleep(Constants.errorCode);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				track.stopPlayback();

				waitForAck();
			}
		}

	}


	/**
	 * The device is marked open before notifying, so ReceiveThread starts reading. Waiting
	 * releases trackLock until ReceiveThread calls waitForResume.
	 */
	private void waitForAck() {
		AudioUtils.setEnabled(true);

		Profiler.markSendEnd();
		Profiler.markDecodeStart();

		AudioUtils.trackLock.notify();

		try {
			AudioUtils.trackLock.wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}


}

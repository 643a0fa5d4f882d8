/*
 * Plays the latest queued sample buffer through the AudioPlayer, then hands AudioUtils.trackLock
 * to the receiving thread. run idles in 2 ms steps while the DecodeManager is not idle or the
 * queue is empty. Holding trackLock, it plays the whole buffer, flushes, pauses Config.retryCount
 * ms, stops, marks AudioUtils started and waits on trackLock until notified back.
 */
package com.cylalix.audio.driver.core.IV.decode;

import android.media.AudioTrack;

import com.cylalix.audio.driver.core.IV.audioio.AudioPlayer;
import com.cylalix.audio.driver.core.IV.audioio.AudioUtils;
import com.cylalix.audio.driver.core.IV.util.Config;
import com.cylalix.audio.driver.core.IV.util.Log2;
import com.cylalix.audio.driver.core.IV.util.TimingStats;

import java.util.LinkedList;

public class SendThread extends Thread {

	private LinkedList sendQueue = new LinkedList();
	private int stage = -1;
	DecodeManager context = null;
	int loopCount = 0;
	private AudioPlayer track =  AudioUtils.getTrackDevice();
	private String TAG = "SendThread";
	public SendThread(DecodeManager context) {
		this.context = context;
	
	}

	public int getStage() {
		return stage;
	}

	public void refreshTrack() {
		track = AudioUtils.getTrackDevice();
		if(track==null){
			Log2.error(getName(), "track is null");
		}
	}

	/**
	 * Clearing before adding keeps at most one pending buffer: two calls before a send leave only
	 * the second.
	 */
	public synchronized void enqueue(short[] buf) {
		synchronized (sendQueue) {
			sendQueue.clear();
			sendQueue.add(buf);
		}

	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		int writeResult = 0;
		/* 主程序一直监听发送队列，如果轮训到待发送数据，直接发送 */
		while (true) {

			loopCount++;
			short[] buffer = null;

			/* 会话需要等到回执后(True)接通，等待读取线程将其唤醒 */
			if (context.getState() != DecodeManager.STATE_IDLE) {

				try {
					sleep(2);
				} catch (InterruptedException e) {
					return;
				}
				continue;

			}
			synchronized (sendQueue) {

				/* 监听发送队列并发送 */
				if (sendQueue.size() == 0) {
					try {
						sendQueue.wait(2L);
					} catch (InterruptedException e) {
						return;
					}

				}
				// Without a track the pass restarts before polling, so the queued buffer is kept.
				if ( track == null) {
					/* 创建总线 */
					track =  AudioUtils.getTrackDevice();
					continue;
				} 
				buffer = (short[]) sendQueue.poll();
			}

			/* 总线活动状态才发送 */
			if ((track != null && track.getState() == -1)) {
				continue;
			}
			/* 挂起会话 */
			if (buffer != null && track != null) {
			
				synchronized (AudioUtils.trackLock) {
					Log2.info(TAG,"send");
					TimingStats.markSingleStart();
					
					// 发送事件 ,通知接收线程挂起
					TimingStats.markSendStart();
					
					context.pendingCount = 0;

					context.setEvent(0);
					track.play();
					
					int offset = 0;
					int size = buffer.length;
					int remainBytes = buffer.length;
				    writeResult = 0;
					// offset advances by each write count until every sample is written, e.g. 1000
					// samples written as 600 then 400; an error code or a track that left the
					// playing state ends the loop.
					while (offset < remainBytes && track != null
							&& track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
						writeResult = track.write(buffer, 0 + offset, remainBytes - offset);
					Log2.info(TAG,"writeRet:"+writeResult);
						if (AudioTrack.ERROR_INVALID_OPERATION == writeResult)
							break;
						if (AudioTrack.ERROR_BAD_VALUE == writeResult)
							break;
						offset += writeResult;
					}

					track.flush();
					
					/**
					 * 发送完成后停顿一会再解挂
					 */
					if (Config.retryCount > 0)
						try {
							sleep(Config.retryCount);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					track.stop();

					/* 发送数据完成后通知接收线程 */
					waitForReceive();
										
				}

			}
		}

	}

	/**
	 * Caller holds trackLock. Setting started first keeps ReceiveThread from parking at its loop
	 * head; notify wakes it and wait releases the lock until it notifies back.
	 */
	private void waitForReceive() {
	
		AudioUtils.setStarted(true);
		// 唤醒ReceiveThread进行数据录制
		TimingStats.markSendEnd();
		// 唤醒等待的decoding thread
		TimingStats.markDecodeStart();
		
		AudioUtils.trackLock.notify();
		try {
			AudioUtils.trackLock.wait();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

	}

}

/*
 * Decodes binarized audio samples into data bytes on its own thread. run() waits on the shared
 * queue and appends each polled buffer to a sliding sample window, after smoothing it and reducing
 * it to -1/0/1 with binarize. It then either hunts for a sync edge (detectSync) or measures the
 * width of the next run (processSegment). validateSegment turns each measured segment into one to
 * three signed levels and feeds them through pushBit into a small level buffer. There processBits
 * runs a step machine: a start pattern, then bit pairs, then a sync or stop check after every four
 * bytes. Completed frames go to session.onReceiveChecked, and every step runs while the queue's
 * monitor is held.
 */
package com.cylalix.audio.driver.core.adjust;

import com.cylalix.audio.driver.core.audio.AudioDevice;
import com.cylalix.audio.driver.core.util.AudioFrame;
import com.cylalix.audio.driver.core.util.AudioUtils;
import com.cylalix.audio.driver.core.util.Constants;
import com.cylalix.audio.driver.core.util.LogBuffer;
import com.cylalix.audio.driver.core.util.Logger;
import com.cylalix.audio.driver.core.util.Profiler;
import java.util.LinkedList;

/**
 * 数据解码线程类 解码步骤:1、读取帧定位 2、读取帧 3、标准化/二值化 4、寻找同步头/检测帧有效性 5、解码帧数据
 */
public class FindThread extends Thread {

	/**
	 * Buffers of samples produced by another thread. run() waits on and locks this list, so every
	 * decoding step, including the queue.clear() in finishFrame, happens while its monitor is
	 * held.
	 */
	public LinkedList queue = null;
	/**
	 * Step in samples by which detectSync advances when it finds nothing. (bitLength + 3) * 3 = 45
	 * is also the search span of detectSync and findNextSegment.
	 */
	protected static int bitLength = 12;
	private int peekIndex = -1;// 寻找的位置

	public static final int STATE_NONE = -1;
	public static final int BIT_ONE = 1;
	public static final int BIT_ZERO = 0;
	/**
	 * Sliding window of binarized levels, with valid data in [frameStart, sampleEnd).
	 * session.errorCount holds the absolute position of index 0, so errorCount + frameStart is the
	 * logged decodeIndex.
	 */
	protected short[] samples = new short[8192];
	protected int frameStart = 0;
	protected int sampleEnd = 0;
	protected static final int MODE_IDLE = 0;
	protected static final int MODE_ACTIVE = 1;
	protected static final int MODE_NONE = -1;
	/**
	 * MODE_IDLE hunts for a sync edge, MODE_ACTIVE follows segments, and MODE_NONE makes run()
	 * clear the window before it appends the next buffer.
	 */
	protected int state = MODE_IDLE;
	/**
	 * current is the last accepted segment and next is filled by findNextSegment; processSegment
	 * swaps the two objects instead of allocating new ones.
	 */
	protected AudioFrame current = new AudioFrame();
	protected AudioFrame next = new AudioFrame();
	protected DecodeManager session;
	private String threadName = "FindThread";
	private static final int BIT_BUF_SIZE = 6;
	/**
	 * Pending signed levels (-1, 0, 1) from detectSync and validateSegment. Entries before
	 * bitStart are consumed and are dropped by compactBits after each push.
	 */
	private int[] bitBuf = new int[BIT_BUF_SIZE];
	protected int bitCount = 0;
	protected int bitStart = 0;
	protected static final int STEP_START = 0;
	protected static final int STEP_SYNC = 1;
	protected static final int STEP_DATA = 2;
	/**
	 * STEP_START seeks the start pattern, STEP_SYNC reads data bit pairs, and STEP_DATA checks the
	 * sync or stop group after each four bytes.
	 */
	protected int step = STEP_START;
	/**
	 * Sign of the last level consumed by processBits. A data pair starting with this sign decodes
	 * as 1, and 0 means no edge is known yet.
	 */
	protected int lastEdge = 0;
	private static final int BYTE_BUF_SIZE = 2 * 1024;
	/**
	 * Bytes of the frame under way. dataLen counts them, and bitIndex counts the bits gathered in
	 * bitGroup for the next byte.
	 */
	protected byte[] dataBuf = new byte[BYTE_BUF_SIZE];
	private static final int MAX_BUF_SIZE = 4 * 1024;
	protected int dataLen = 0;
	protected int bitIndex = 0;
	private static final int BIT_GROUP = 8;
	private int[] bitGroup = new int[BIT_GROUP];
	private int frameCount = 0;

	/**
	 * Zeroes session.errorCount, which run() uses as the absolute offset of samples[0].
	 */
	public FindThread(LinkedList queue, DecodeManager session) {
		this.queue = queue;
		this.session = session;
		this.session.errorCount = 0;
	}

	public int getPeekIndex() {
		return this.peekIndex;
	}

	/**
	 * Loops while session.ready. Each pass waits for a buffer, refills the window only when fewer
	 * than 100 unconsumed samples remain, and then runs one decode step for the current mode. When
	 * 100 or more samples remain, a pass decodes without taking a buffer, so buffers stay queued
	 * until needed.
	 */
	public void run() {
		while (session.ready) {
			synchronized (queue) {
				try {
					// wait() releases the queue monitor so the producer can add buffers; after an
					// interrupt the pass goes on, and poll is still guarded by isEmpty.
					while (queue.isEmpty()) {
						queue.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Set after a delivered frame or a timeout, so the sample window restarts empty
				// before the next buffer is appended.
				if (state == MODE_NONE) {
					Logger.debug(getName(), "解码开始,重置index");
					frameStart = 0;
					sampleEnd = 0;
					this.session.errorCount = 0;
					setState(MODE_IDLE);
				}
				if (sampleEnd - frameStart < 100) {
					Profiler.enterDecodeStep();

					// Shifts the unconsumed samples to the front, then rebases errorCount and the
					// current segment's indices by the same amount. Example: frameStart 4000 and
					// sampleEnd 4060 move 60 samples to 0..59, add 4000 to errorCount and leave
					// sampleEnd at 60.
					for (int e = 0, i = frameStart; i < sampleEnd; e++, i++) {
						samples[e] = samples[i];
					}
					this.session.errorCount += frameStart;
					current.anchor -= frameStart;
					current.start -= frameStart;
					current.end -= frameStart;
					sampleEnd -= frameStart;
					frameStart = 0;
					try {
						if (!queue.isEmpty()) {
							short[] buf = (short[]) queue.poll();
							// The polled buffer is smoothed and binarized in place before it is
							// copied after sampleEnd.
							AudioUtils.smooth(buf, 0, buf.length);
							binarize(buf);
							System.arraycopy(buf, 0, samples, sampleEnd, buf.length);
							sampleEnd += buf.length;
						}
					} catch (Exception e) {
						e.printStackTrace();
						// A buffer that throws skips this pass's decode step and starts a new
						// pass.
						continue;
					}
					Profiler.exitDecodeStep();
				}

				// MODE_ACTIVE falls through into default, which does nothing. MODE_NONE also lands
				// there and is handled at the top of the next pass.
				switch (state) {
				case MODE_IDLE:
					if (detectSync()) {
						setState(MODE_ACTIVE);
					}
					break;
				case MODE_ACTIVE:
					processSegment();
				default:
					break;
				}
			}
		}

		Logger.info("findThread", "findThread exit!");
	}

	private void printBuffer(short[] buf) {
		Logger.debug(threadName, "*********buf************");
		for (int i = 0; i < buf.length; i++) {
			System.out.print(buf[i]);
		}
		Logger.debug(threadName, "*********end************");
		Logger.debug(threadName, "");
	}

	protected synchronized void setState(final int state) {
		this.state = state;
	}

	public synchronized int getFindState() {
		return state;
	}

	/**
	 * Finds the run after the current segment, converts its width into levels, and on success
	 * makes it the current segment. Any failure falls back to MODE_IDLE so detectSync resumes.
	 * Always returns 0.
	 */
	protected int processSegment() {
		Profiler.enterSegmentCheck();
		int findRet = 0;
		if (next == null) {
			setState(MODE_IDLE);
			return 0;
		}

		int nextPeekIndex = findNextSegment();
		if (nextPeekIndex == -1) {
			Logger.debug("FindThread", "nextPeekIndex is -1!");
			setState(MODE_IDLE);
			return 0;
		}

		findRet = validateSegment(next);
		if (findRet == 0) {
			setState(MODE_IDLE);
			return 0;
		}
		next.valid = true;
		// After the swap, next holds the previous segment, so frameStart moves to its end. The new
		// current segment lies after that point, so its indices stay non-negative when run()
		// rebases the window.
		final AudioFrame temp = current;
		current = next;
		next = temp;
		frameStart = next.end;
		Profiler.exitSegmentCheck();
		return 0;
	}

	// 按线段宽度判断其包含的位数, 并压入对应个数的电平
	protected int validateSegment(final AudioFrame segment) {
		final int width = segment.end - segment.start;
		if (width < 9) {
			pushBit(BIT_ZERO);
			return 0;
		}
		if (width <= 17) {
			pushBit(segment.positive ? 1 : -1);
			segment.bitCount = 1;
			return 1;
		}
		if (width < 18) {
			pushBit(BIT_ZERO);
			segment.bitCount = 0;
			return 0;
		}
		if (width <= 30) {
			pushBit(segment.positive ? 1 : -1);
			pushBit(segment.positive ? 1 : -1);
			segment.bitCount = 2;
			return 2;
		}
		if (width <= 40) {
			pushBit(segment.positive ? 1 : -1);
			pushBit(segment.positive ? 1 : -1);
			pushBit(segment.positive ? 1 : -1);
			segment.bitCount = 3;
			return 3;
		}
		pushBit(BIT_ZERO);
		segment.bitCount = 0;
		return 0;
	}

	/**
	 * Scans at most 45 samples after current.end, skipping zeros. The run starts at the first ±1
	 * whose sign matches current.positive and ends just before the first ±1 of the opposite sign;
	 * next.positive is set opposite to current.positive. Returns current.end, or -1 if the run
	 * does not end within the span. Example: current.end 50, current.positive false, samples
	 * 51..55 = -1, -1, 0, -1, 1 give start 51 and end 54.
	 */
	protected int findNextSegment() {
		if (current == null) {
			return -1;
		}
		if (current.valid == false) {
			return -1;
		}
		int startIndex = current.end;
		int endIndex = current.end;
		final int k = current.end;
		final int lastIndex = current.end + (bitLength + 3) * 3;
		int j = current.end + 1;
		boolean sign = false;
		boolean find = false;
		for (; j < lastIndex; ++j) {
			final short vj = samples[j];
			if (Math.abs(vj) == 1) {
				if (!find && vj > 0 == current.positive) {
					find = true;
					sign = (vj > 0);
					startIndex = j;
				} else if (find) {
					if ((vj > 0) != sign) {
						endIndex = j - 1;
						break;
					}
				}
			}
		}
		if (j >= lastIndex) {
			return -1;
		}
		next.start = startIndex;
		next.end = endIndex;
		next.anchor = k;
		next.anchorValue = samples[k];
		next.positive = !current.positive;
		return k;
	}

	/**
	 * Searches from frameStart for up to 45 samples, stopping 5 short of sampleEnd, for two equal
	 * non-zero samples followed by the opposite sign at offset 3, 4 or 5. A hit makes current the
	 * segment i + 3..i + 5 with the second sign, pushes both levels and moves frameStart to i + 5.
	 * A miss pushes a 0 level and skips bitLength samples. Example: samples 1, 1, 0, -1 at i = 10
	 * give current 13..15, negative, with frameStart 15.
	 */
	protected boolean detectSync() {
		Profiler.enterDetectSync();
		boolean isSync = false;
		int i = frameStart;
		final int lastIndex = frameStart + (bitLength + 3) * 3;
		while (i < lastIndex && i < sampleEnd - 5) {
			if (samples[i] == 1 && samples[i + 1] == 1 && (samples[i + 3] == -1 || samples[i + 4] == -1 || samples[i + 5] == -1)) {
				isSync = true;
				current.anchor = i + 4;
				current.anchorValue = samples[i + 4];
				current.start = i + 3;
				current.end = i + 5;
				current.bitCount = 1;
				current.valid = true;
				current.positive = false;
				pushBit(1);
				pushBit(-1);
				frameStart = i + 5;
				break;
			} else if (samples[i] == -1 && samples[i + 1] == -1 && (samples[i + 3] == 1 || samples[i + 4] == 1 || samples[i + 5] == 1)) {
				isSync = true;
				current.anchor = i + 4;
				current.anchorValue = samples[i + 4];
				current.start = i + 3;
				current.end = i + 5;
				current.bitCount = 1;
				current.valid = true;
				current.positive = true;
				pushBit(-1);
				pushBit(1);
				frameStart = i + 5;
				break;
			} else {
				++i;
			}
		}
		if (!isSync) {
			pushBit(BIT_ZERO);
			frameStart += bitLength;
		} else if (this.session.sendReady) {
			this.session.sendReady = false;
			this.session.timeoutCount = this.session.errorCount + frameStart;
		}

		Profiler.exitDetectSync();

		return isSync;
	}

	/**
	 * Maps each sample in place: a magnitude above Constants.RECEIVE_TIMEOUT_MS becomes +1 or -1
	 * by sign, and any other becomes 0. Constants.sequence keeps the largest magnitude seen.
	 * Example: -3000 becomes -1 when 3000 exceeds that threshold.
	 */
	public static void binarize(final short[] buf) {
		for (int i = 0; i < buf.length; ++i) {
			try {
				final int abs = Math.abs(buf[i]);
				Constants.sequence = Math.max(Constants.sequence, abs);
				if (abs > Constants.RECEIVE_TIMEOUT_MS) {
					buf[i] = (short) (buf[i] > 0 ? 1 : -1);
					continue;
				}
				buf[i] = 0;
			} catch (Exception e) {
				System.err.println("mCurrentIndex->" + i);
			}
		}
	}

	/**
	 * Appends one level and runs one step of processBits through compactBits, which then drops the
	 * consumed levels.
	 */
	protected void pushBit(final int bit) {
		bitBuf[bitCount++] = bit;
		compactBits();
	}

	/**
	 * Logs the partial frame (absolute position, bytes and bits received, hex, CRC check) and
	 * abandons it. The mode returns to MODE_IDLE and the byte state and step are reset, while the
	 * levels in bitBuf are kept.
	 */
	protected void reportError(final String msg) {
		Logger.info(getName(), msg);
		Logger.info(getName(), LogBuffer.dump());
		Logger.debug("tag", "onPushDataError->>>>>" + (session.errorCount + frameStart) + "--------->");
		Logger.debug("tag", "has receive " + dataLen + " byte, " + bitIndex + " bit");
		Logger.debug("tag", "buff " + AudioUtils.toHexString(dataBuf, dataLen));
		Logger.debug("tag", "CRC " + AudioUtils.checkCrc(dataBuf, dataLen));
		Logger.debug("tag", "------------------------------------------------------------->");
		setState(MODE_IDLE);
		dataLen = 0;
		bitIndex = 0;
		lastEdge = 0;
		step = STEP_START;
	}

	/**
	 * Moves bitBuf[bitStart..bitCount) to the front so that bitStart is 0 after every push.
	 */
	private void compactBits() {
		processBits();
		int e = 0;
		for (int i = bitStart; i < bitCount; i++) {
			bitBuf[e] = bitBuf[i];
			e++;
		}
		bitCount -= bitStart;
		bitStart = 0;
	}

	/**
	 * Consumes levels from bitStart according to step. Each call handles at most one pattern and
	 * returns early while too few levels are buffered.
	 */
	private void processBits() {
		switch (step) {
		case STEP_START: {
			if (bitCount < bitStart + 4) {
				break;
			}
			int index = bitStart;
			// The start pattern is x, x, -x, x for non-zero x, for example 1, 1, -1, 1. lastEdge
			// takes the fourth level, and all four levels are consumed.
			for (index = bitStart; index <= bitCount - 4; ++index) {
				final int b0 = bitBuf[index];
				final int b2 = bitBuf[index + 1];
				final int b4 = bitBuf[index + 2];
				final int b5 = bitBuf[index + 3];
				if (b0 != 0 && b0 == b2 && b4 != 0 && b4 + b5 == 0 && b2 != b4) {
					bitStart = index + 4;
					lastEdge = bitBuf[index + 3];
					Logger.debug("tag", "发现同步帧 dm.decodeIndex:" + (session.errorCount + frameStart) + " current->" + frameStart);
					step = STEP_SYNC;
					break;
				}
			}
			// Without a match, the last three levels are kept, minus any leading zeros, so a
			// pattern that spans later pushes can still be found.
			if (step == STEP_START) {
				for (bitStart = index; bitStart < bitCount && bitBuf[bitStart] == 0; ++bitStart) {
				}
			}
			break;
		}
		case STEP_SYNC: {
			if (lastEdge == 0) {
				reportError("lastETUEndWith == NONE");
				break;
			}
			if (bitCount - bitStart < 2) {
				break;
			}
			// A data bit is a pair (a, -a): it is 1 when a equals lastEdge and 0 otherwise, and
			// lastEdge becomes -a. Example: lastEdge 1 with the pair 1, -1 gives bit 1, and a
			// following 1, -1 then gives 0.
			if (bitBuf[bitStart] != 0 && bitBuf[bitStart + 1] + bitBuf[bitStart] == 0) {
				if (bitBuf[bitStart] == lastEdge) {
					pushDataBit(BIT_ONE);
				} else {
					pushDataBit(BIT_ZERO);
				}
				lastEdge = bitBuf[bitStart + 1];
				bitStart += 2;
				break;
			} else {
				if (bitBuf[bitStart] == 0) {
					reportError("buff none");
					break;
				}
			}
			// A pair whose second level does not reverse the first must be a stop group a, b, b,
			// -b with b non-zero, for example 1, 1, 1, -1. A stop group ends the frame; any other
			// shape abandons it.
			if (bitCount >= bitStart + 4) {
				final int b1 = bitBuf[bitStart + 2];
				final int b2 = bitBuf[bitStart + 3];
				if (b1 == 0 || b1 + b2 != 0) {
					reportError("等待停止帧出错 3和4不相反");
					break;
				}
				if (b1 == bitBuf[bitStart + 1]) {
					finishFrame();
					Logger.debug("tag", "发现停止帧 dm.decodeIndex:" + (session.errorCount + frameStart) + " current->" + frameStart);
					bitStart += 4;
					step = STEP_START;
					break;
				}
				reportError("等待停止帧出错 2和3不相等");
				break;
			}
			break;
		}
		case STEP_DATA: {
			// The group after each four bytes must be -e, -e, c, -c, where e is lastEdge and c is
			// non-zero. c equal to -e ends the frame, and c equal to e is a new sync that returns
			// to STEP_SYNC. Example: with lastEdge 1, the group -1, -1, -1, 1 is a stop and -1,
			// -1, 1, -1 is a sync.
			if (bitCount - bitStart < 4) {
				break;
			}
			final int b0 = bitBuf[bitStart];
			final int b2 = bitBuf[bitStart + 1];
			final int b3 = bitBuf[bitStart + 2];
			final int b4 = bitBuf[bitStart + 3];
			if (b0 == 0 || b0 + lastEdge != 0 || b2 != b0 || b3 == 0 || b3 + b4 != 0) {
				Logger.debug("tag", "等待下一个同步帧出错 dm.decodeIndex:" + (session.errorCount + frameStart));
				reportError("等待同步帧/停止帧 出错 12相等 34相反 不成立 , " + lastEdge + " " + bitBuf[bitStart] + " " + bitBuf[bitStart + 1] + " " + bitBuf[bitStart + 2]
						+ " " + bitBuf[bitStart + 3]);
				break;
			}
			if (b2 == b3) {
				Logger.debug("tag", "发现停止帧 dm.decodeIndex:" + (session.errorCount + frameStart) + " current->" + frameStart);
				finishFrame();
			} else {
				step = STEP_SYNC;
				Logger.debug("tag", "发现同步帧 dm.decodeIndex:" + (session.errorCount + frameStart) + " current->" + frameStart);
			}
			lastEdge = bitBuf[bitStart + 3];
			bitStart += 4;
			break;
		}
		}
	}

	/**
	 * With no bytes, the frame drops back to MODE_IDLE, and a lone 0 bit first calls waitForFrame.
	 * Otherwise the bytes go to session.onReceiveChecked, pending queue buffers are discarded, and
	 * MODE_NONE makes run() restart with an empty window.
	 */
	private void finishFrame() {
		if (dataLen == 0) {
			if (bitIndex == 1) {
				if (bitGroup[0] == 0) {
					waitForFrame();
				} else if (bitGroup[0] == 1) {

				}
			}
			setState(MODE_IDLE);
		} else {
			Logger.debug("tag", "onPushDataFinish->>>buff:" + AudioUtils.toHexString(dataBuf, dataLen));
			session.onReceiveChecked(dataBuf, dataLen);
			Logger.info(getName(), LogBuffer.dump());
			frameCount++;
			queue.clear();
			setState(MODE_NONE);
		}

		dataLen = 0;
		bitIndex = 0;
		lastEdge = 0;
		step = STEP_START;
	}

	private void waitForFrame() {
		Logger.debug(getName(), "等待帧");
		AudioDevice.markTimestamp();
	}

	// 收满8位组成一个字节(低位在前), 每4个字节后进入同步帧/停止帧检测
	private void pushDataBit(final int bit) {
		// Example: bits 1, 0, 1, 0, 0, 0, 0, 0 in arrival order build 0x05, because bitGroup[7] is
		// shifted in first and bitGroup[0] last.
		bitGroup[bitIndex++] = bit;
		if (bitIndex >= BIT_GROUP) {
			int val = 0;
			for (int i = 0; i < BIT_GROUP; i++) {
				val <<= 1;
				val |= bitGroup[BIT_GROUP - 1 - i];
			}
			dataBuf[dataLen++] = (byte) val;
			bitIndex = 0;
		}
		if (dataLen != 0 && dataLen % 4 == 0 && bitIndex == 0) {
			step = STEP_DATA;
		}
	}
}

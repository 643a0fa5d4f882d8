/*
 * Decodes a pulse-coded audio signal on its own thread. Sample blocks taken from the shared queue
 * are smoothed, reduced to -1/0/+1 and appended to a sliding sample buffer, then scanned for
 * pulses whose widths become runs of signed bits. Those bits pass through a small bit buffer into
 * a sync state machine. It finds a sync pattern, turns each following bit pair into one data bit,
 * packs bytes with the first bit least significant, and checks for a sync or stop pattern after
 * every fourth byte. A finished frame goes to DecodeManager.onReceive, after which the queued
 * blocks and buffered samples are dropped. All decoding runs while holding the queue's lock, and
 * the thread waits on the queue, so a producer must notify it after adding a block.
 */
package com.cylalix.audio.driver.core.decode3;

import java.util.LinkedList;
import com.cylalix.audio.driver.core.common.AudioConfig;
import com.cylalix.audio.driver.core.IV.util.ByteUtils;
import com.cylalix.audio.driver.core.common.Log2;
import com.cylalix.audio.driver.core.common.PulseFrame;
import com.cylalix.audio.driver.core.common.RecentLog;
import com.cylalix.audio.driver.core.common.TimeProfiler;
import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;

public class FrameDecodeThread extends Thread {

	/**
	 * Holds short[] sample blocks and is also the lock and wait/notify monitor for the whole
	 * decode loop.
	 */
	public LinkedList pendingQueue = null;
	/**
	 * Sets both search windows to (12 + 3) * 3 = 45 samples, and is the step findFrameStart skips
	 * when no start pattern is found.
	 */
	protected static int halfBitSpan = 12;
	private int lastResult = -1;
	/**
	 * A pulse's sign gives HIGH or LOW; ZERO marks a gap or a width outside the decodable ranges.
	 */
	public final static int BIT_LOW = -1;
	public final static int BIT_HIGH = 1;
	public final static int BIT_ZERO = 0;

	/**
	 * Quantized samples: readPos is the first unread index and writePos the end of valid data.
	 */
	protected short[] sampleBuffer = new short[8192];

	protected int readPos = 0;

	protected int writePos = 0;

	/**
	 * SEARCH looks for the start pattern, DECODE follows pulse after pulse, and RESET discards the
	 * buffer after a delivered frame.
	 */
	protected static final int STATE_SEARCH = 0;

	protected static final int STATE_DECODE = 1;

	protected static final int STATE_RESET = -1;

	protected int state = STATE_SEARCH;

	protected PulseFrame curFrame = new PulseFrame();

	/**
	 * advanceFrame swaps curFrame and nextFrame instead of allocating, so nextFrame always holds
	 * the candidate pulse.
	 */
	protected PulseFrame nextFrame = new PulseFrame();

	protected DecodeManager callback;
	private String logTag = "FindThread";

	private static final int BIT_BUF_SIZE = 6;

	/**
	 * Pending bits lie from bitStart to bitCount; pushBit moves them back to index 0 after each
	 * processBits call.
	 */
	private int[] bitBuf = new int[BIT_BUF_SIZE];

	protected int bitCount = 0;

	/**
	 * index of first valid bit in bit buffer
	 */
	protected int bitStart = 0;

	protected static final int SYNC_SEARCH = 0;

	protected static final int SYNC_DATA = 1;

	protected static final int SYNC_END = 2;

	protected int syncState = SYNC_SEARCH;

	/**
	 * Second half of the last accepted bit pair or pattern; each data bit is read relative to it.
	 */
	protected int lastEtuBit = 0;

	private static final int BYTE_BUF_SIZE = 2048;

	protected byte byteBuf[] = new byte[BYTE_BUF_SIZE];

	private static final int FRAME_BUF_SIZE = 4096;

	protected int byteCount = 0;

	protected int bitIndex = 0;

	private static final int BIT_GROUP_SIZE = 8;

	private int[] bitGroup = new int[BIT_GROUP_SIZE];
	private int frameCount = 0;

	public FrameDecodeThread(LinkedList queue, DecodeManager callback) {
		this.pendingQueue = queue;
		this.callback = callback;
		// count accumulates the samples discarded by compaction, so count + readPos in the logs is
		// an absolute sample position.
		this.callback.count = 0;
	}

	public int getLastResult() {
		return lastResult;
	}

	@Override
	public void run() {
		while (this.callback.ready) {
			synchronized (pendingQueue) {
				try {
					while (pendingQueue.isEmpty()) {
						pendingQueue.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// After a delivered frame the old samples are dropped; with both positions at zero
				// the refill below runs at once.
				if (state == STATE_RESET) {
					readPos = 0;
					writePos = 0;
					callback.count = 0;
				}
				// 将readPos处的数据拷贝到buff的开始位置处
				if (writePos - readPos < 100) {
					TimeProfiler.markReadStart();
					// Count the discarded samples before readPos is zeroed.
					callback.count += readPos;
					for (int i = 0, j = readPos; j < writePos; i++, j++) {
						sampleBuffer[i] = sampleBuffer[j];
					}

					curFrame.startIndex -= readPos;
					curFrame.pulseStart -= readPos;
					curFrame.pulseEnd -= readPos;

					writePos -= readPos;
					readPos = 0;
					try {
						if (!pendingQueue.isEmpty()) {
							short[] ss = (short[]) pendingQueue.poll();
							ByteUtils.smooth(ss, 0, ss.length);
							quantizeSamples(ss);
							System.arraycopy(ss, 0, sampleBuffer, writePos,
									ss.length);
							writePos += ss.length;
						}
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}

					TimeProfiler.markReadEnd();
				}

				// One step of the sample state machine per pass, still under the queue lock.
				switch (state) {
				// Entered after a frame has been delivered; the old buffer contents were
				// discarded before the new block was copied in.
				case STATE_RESET:
					Log2.debug(this.getName(), "解码开始,重置index");
					this.setState(STATE_SEARCH);
					break;
				case STATE_SEARCH:
					if (findFrameStart())
						setState(STATE_DECODE);
					break;
				case STATE_DECODE:
					advanceFrame();
					break;
				default:
					break;
				}
			}
		}
		Log2.info("findThread", "findThread exit!");
	}

	private void dumpBuffer(short[] buf) {
		Log2.debug(logTag, "*********buf************");
		for (int i = 0; i < buf.length; i++) {
			System.out.print(buf[i]);
		}
		Log2.debug(logTag, "*********end************");
		Log2.debug(logTag, "");
	}

	protected synchronized void setState(int s) {
		state = s;
	}

	public synchronized int getDecodeState() {
		return state;
	}

	/**
	 * On success the new pulse becomes curFrame, and readPos becomes the old curFrame's pulseEnd,
	 * where the search for it began, so compaction keeps the samples later searches need. A
	 * missing or undecodable pulse returns to SEARCH.
	 */
	protected int advanceFrame() {
		TimeProfiler.markAnalyseStart();
		if (nextFrame == null) {
			setState(STATE_SEARCH);
			return 0;
		}
		int pulseStart = this.findPeekIndex();
		if (pulseStart == -1) {
			Log2.debug("FindThread", "nextPeekIndex is -1!");
			setState(STATE_SEARCH);
			return 0;
		}
		if (decodeFrameBits(nextFrame) == 0) {
			setState(STATE_SEARCH);
			return 0;
		}
		nextFrame.valid = true;
		PulseFrame frame = curFrame;
		curFrame = nextFrame;
		nextFrame = frame;
		readPos = nextFrame.pulseEnd;
		TimeProfiler.markAnalyseEnd();
		return 0;
	}

	protected int decodeFrameBits(PulseFrame frame) {
		// Widths of 9-17 samples give one bit, 18-30 two and 31-40 three, each carrying the
		// pulse's sign. Other widths push one ZERO and return 0, which advanceFrame treats as
		// failure. Example: pulseStart 100 and pulseEnd 124 give width 24, so two bits and type 2.
		int pulseWidth = frame.pulseEnd - frame.pulseStart;
		if (pulseWidth < 9) {
			pushBit(BIT_ZERO);
			return 0;
		}
		if (pulseWidth <= 17) {
			pushBit(frame.polarity ? BIT_HIGH : BIT_LOW);
			frame.type = 1;
			return 1;
		}
		if (pulseWidth < 18) {
			pushBit(BIT_ZERO);
			frame.type = 0;
			return 0;
		}
		if (pulseWidth <= 30) {
			pushBit(frame.polarity ? BIT_HIGH : BIT_LOW);
			pushBit(frame.polarity ? BIT_HIGH : BIT_LOW);
			frame.type = 2;
			return 2;
		}
		if (pulseWidth <= 40) {
			pushBit(frame.polarity ? BIT_HIGH : BIT_LOW);
			pushBit(frame.polarity ? BIT_HIGH : BIT_LOW);
			pushBit(frame.polarity ? BIT_HIGH : BIT_LOW);
			frame.type = 3;
			return 3;
		}
		pushBit(BIT_ZERO);
		frame.type = 0;

		return 0;
	}

	/**
	 * Scans 45 samples past curFrame.pulseEnd, ignoring zeros. The pulse starts at the first
	 * sample that is positive exactly when curFrame.polarity is true. It ends just before the next
	 * sample of opposite sign, and nextFrame takes those bounds and the flipped polarity.
	 */
	protected int findPeekIndex() {
		int i, count, pulseStart, pulseEnd, firstNonZero, startIndex;
		boolean polarity;
		if (curFrame == null)
			return -1;
		if (!curFrame.valid)
			return -1;
		startIndex = curFrame.pulseEnd;
		count = startIndex + (halfBitSpan + 3) * 3;
		// non-zero while still looking for the start of the pulse
		pulseStart = 1;
		pulseEnd = startIndex;
		polarity = false;
		firstNonZero = startIndex;
		for (i = startIndex + 1; i < count; i++) {
			int v = sampleBuffer[i];
			if (Math.abs(v) != 1)
				continue;
			if (pulseStart != 0
					&& (v > 0) == curFrame.polarity) {
				pulseStart = 0;
				firstNonZero = i;
				polarity = v > 0;
			} else if (pulseStart == 0 && (v > 0) != polarity) {
				pulseEnd = i - 1;
				break;
			}
		}
		// Leaving the loop without a break means the pulse never ended inside the window.
		if (i >= count)
			return -1;
		nextFrame.pulseStart = firstNonZero;
		nextFrame.pulseEnd = pulseEnd;
		nextFrame.startIndex = startIndex;
		nextFrame.peekValue = sampleBuffer[startIndex];
		nextFrame.polarity = !curFrame.polarity;
		return startIndex;
	}

	/**
	 * Scans from readPos, stopping 5 before writePos so i + 5 stays in range, for two equal
	 * nonzero samples followed within three samples by one of opposite sign. Example: +1, +1, 0,
	 * -1 at i seeds curFrame with polarity false and pushes HIGH then LOW.
	 */
	protected boolean findFrameStart() {
		int i, count;
		boolean found = false;
		TimeProfiler.markFindStart();
		count = readPos + (halfBitSpan + 3) * 3;
		for (i = readPos; i < count && i < writePos - 5; i++) {
			if (sampleBuffer[i] == 1 && sampleBuffer[i + 1] == 1
					&& (sampleBuffer[i + 3] == -1 || sampleBuffer[i + 4] == -1
					|| sampleBuffer[i + 5] == -1)) {
				curFrame.startIndex = i + 4;
				curFrame.peekValue = sampleBuffer[i + 4];
				curFrame.pulseStart = i + 3;
				curFrame.pulseEnd = i + 5;
				curFrame.type = 1;
				curFrame.valid = true;
				curFrame.polarity = false;
				pushBit(BIT_HIGH);
				pushBit(BIT_LOW);
				readPos = i + 5;
				found = true;
				break;
			}
			if (sampleBuffer[i] == -1 && sampleBuffer[i + 1] == -1
					&& (sampleBuffer[i + 3] == 1 || sampleBuffer[i + 4] == 1
					|| sampleBuffer[i + 5] == 1)) {
				curFrame.startIndex = i + 4;
				curFrame.peekValue = sampleBuffer[i + 4];
				curFrame.pulseStart = i + 3;
				curFrame.pulseEnd = i + 5;
				curFrame.type = 1;
				curFrame.valid = true;
				curFrame.polarity = true;
				pushBit(BIT_LOW);
				pushBit(BIT_HIGH);
				readPos = i + 5;
				found = true;
				break;
			}
		}
		if (!found) {
			// 在采样数据中没有找到两个正脉冲和一个负脉冲，也没有找到
			// 两个负脉冲和一个正脉冲
			pushBit(BIT_ZERO);
			// The pushed ZERO tells the bit decoder a gap was seen; skipping half a bit span lets
			// the next pass scan a later window.
			readPos += halfBitSpan;
		}
		TimeProfiler.markFindEnd();
		return found;
	}

	/**
	 * Samples whose magnitude exceeds AudioConfig.connectTimeout become their sign, all others
	 * become 0.
	 */
	public static void quantizeSamples(short[] buf) {
		for (int i = 0; i < buf.length; i++) {
			try {
				if (Math.abs(buf[i]) > AudioConfig.connectTimeout) {
					buf[i] = (short) (buf[i] > 0 ? 1 : -1);
				} else
					buf[i] = 0;
			} catch (Exception e) {
				System.err.println("mCurrentIndex->" + i);
			}
		}
	}

	/**
	 * processBits consumes what it can by advancing bitStart; moving the rest to the front leaves
	 * bitStart at 0 between calls.
	 */
	protected void pushBit(int bit) {
		bitBuf[bitCount++] = bit;
		processBits();
		int offset = 0;
		for (int i = bitStart; i < bitCount; i++, offset++) {
			bitBuf[offset] = bitBuf[i];
		}
		bitCount -= bitStart;
		bitStart = 0;
	}

	/**
	 * Logs the absolute position and the partial bytes with their CRC check, then returns both
	 * state machines to searching. bitStart is left as is, so bits not consumed are rescanned for
	 * a sync pattern.
	 */
	protected void handleError(String errorMsg) {
		Log2.info(this.getName(), errorMsg);
		Log2.info(this.getName(), RecentLog.dumpStack());
		Log2.debug("tag", "onPushDataError->>>>>"
				+ (callback.count + readPos) + "--------->");
		Log2.debug("tag", "has receive " + byteCount + " byte, " + bitIndex
				+ " bit");
		Log2.debug("tag", "buff " + ByteUtils.toHex(byteBuf, byteCount));
		Log2.debug("tag", "CRC " + ByteUtils.verifyCrc(byteBuf, byteCount));
		Log2.debug("tag",
				"------------------------------------------------------------->");

		setState(STATE_SEARCH);
		byteCount = 0;
		bitIndex = 0;
		lastEtuBit = 0;
		syncState = SYNC_SEARCH;

	}

	private void processBits() {
		switch (syncState) {

		case SYNC_SEARCH:
			if (bitCount < bitStart + 4)
				return;

			int i;
			// A sync pattern is four nonzero bits a, a, -a, a, for example +1 +1 -1 +1; it is
			// consumed and its last bit seeds lastEtuBit.
			for (i = bitStart; i <= bitCount - 4; i++) {
				if (bitBuf[i] != 0 && bitBuf[i] == bitBuf[i + 1]
						&& bitBuf[i + 2] != 0
						&& (bitBuf[i + 2] + bitBuf[i + 3] == 0)
						&& bitBuf[i + 1] != bitBuf[i + 2]) {
					bitStart = i + 4;
					lastEtuBit = bitBuf[i + 3];
					Log2.debug(
							"tag",
							"发现同步帧 dm.decodeIndex:"
									+ (callback.count + readPos) + " current->"
									+ readPos);
					syncState = SYNC_DATA;
					return;
				}
			}
			// No sync: at most the last three bits, which may begin a pattern, are kept, minus
			// leading ZEROs.
			bitStart = i;
			while (bitStart < bitCount && bitBuf[bitStart] == 0) {
				bitStart++;
			}
			break;
		case SYNC_DATA:
			if (lastEtuBit == BIT_ZERO) {
				handleError("lastETUEndWith == NONE");
				return;
			}
			if (bitCount - bitStart < 2)
				return;
			// A pair that is not a data bit must begin a stop pattern x, x, x, -x, so four bits
			// are awaited before deciding.
			if (bitBuf[bitStart] == 0
					|| bitBuf[bitStart + 1] + bitBuf[bitStart] != 0) {
				if (bitBuf[bitStart] == 0) {
					handleError("buff none");
					return;
				}
				if (bitCount < bitStart + 4)
					return;
				if (bitBuf[bitStart + 2] == 0
						|| (bitBuf[bitStart + 2] + bitBuf[bitStart + 3] != 0)) {
					handleError("等待停止帧出错 3和4不相反");
					return;
				}
				if (bitBuf[bitStart + 2] == bitBuf[bitStart + 1]) {
					this.finishFrame();
					Log2.debug(
							"tag",
							"发现停止帧 dm.decodeIndex:"
									+ (callback.count + readPos) + " current->"
									+ readPos);
					bitStart += 4;
					syncState = SYNC_SEARCH;
					return;
				}
				handleError("等待停止帧出错 2和3不相等");
				return;
			}
			// Example: lastEtuBit +1 and pair +1, -1 give bit 1 and make -1 the new lastEtuBit;
			// pair -1, +1 would give 0.
			if (bitBuf[bitStart] == lastEtuBit)
				addBitToByte(1);
			else
				addBitToByte(0);
			lastEtuBit = bitBuf[bitStart + 1];
			bitStart += 2;
			return;

		case SYNC_END:
			if (bitCount - bitStart < 4)
				return;
			// After each fourth byte: the first bit must oppose lastEtuBit; x, x, x, -x ends the
			// frame, and x, x, -x, x is a sync that resumes data.
			if (bitBuf[bitStart] != 0
					&& ((bitBuf[bitStart] + lastEtuBit == 0))
					&& (bitBuf[bitStart + 1] == bitBuf[bitStart])
					&& bitBuf[bitStart + 2] != 0
					&& ((bitBuf[bitStart + 2] + bitBuf[bitStart + 3] == 0))) {

				if (bitBuf[bitStart + 1] == bitBuf[bitStart + 2]) {
					Log2.debug(
							"tag",
							"发现停止帧 dm.decodeIndex:"
									+ (callback.count + readPos) + " current->"
									+ readPos);
					this.finishFrame();
				} else {
					syncState = SYNC_DATA;
					Log2.debug(
							"tag",
							"发现同步帧 dm.decodeIndex:"
									+ (callback.count + readPos) + " current->"
									+ readPos);
				}
				lastEtuBit = bitBuf[bitStart + 3];
				bitStart += 4;
				return;
			}
			Log2.debug("tag",
					"等待下一个同步帧出错 dm.decodeIndex:"
							+ (callback.count + readPos));
			handleError("等待同步帧/停止帧 出错 12相等 34相反 不成立 , "
					+ String.valueOf(lastEtuBit) + " "
					+ String.valueOf(bitBuf[bitStart]) + " "
					+ String.valueOf(bitBuf[bitStart + 1]) + " "
					+ String.valueOf(bitBuf[bitStart + 2]) + " "
					+ String.valueOf(bitBuf[bitStart + 3]));
			return;
		}
	}

	/**
	 * With no bytes, a lone 0 bit calls waitForFrame and the sample state returns to SEARCH.
	 * Otherwise the bytes go to onReceive, queued blocks are cleared, and RESET makes run() drop
	 * the sample buffer.
	 */
	private void finishFrame() {

		if (byteCount == 0) {
			if (bitIndex == 1) {
				if (bitGroup[0] == 0) {
					waitForFrame();
				} else if (bitGroup[0] == 1) {
				}
			}
			setState(STATE_SEARCH);
		} else {
			Log2.debug("tag",
					"onPushDataFinish->>>buff:"
							+ ByteUtils.toHex(byteBuf, byteCount));
			callback.onReceive(byteBuf, byteCount);
			Log2.info(this.getName(), RecentLog.dumpStack());
			frameCount++;
			// 每接到一个停止帧，说明解码出了一帧，这时候就清空之前存的脉冲信号
			pendingQueue.clear();
			setState(STATE_RESET);
		}
		byteCount = 0;
		bitIndex = 0;
		lastEtuBit = 0;
		syncState = SYNC_SEARCH;
	}

	private void waitForFrame() {
		Log2.debug(this.getName(), "等待帧");
		AudioUtils.markStartTime();
	}

	/**
	 * The first bit received becomes the least significant, so bits 1,0,0,0,0,0,0,0 give 0x01.
	 */
	private void addBitToByte(int bit) {
		bitGroup[bitIndex++] = bit;
		if (bitIndex >= BIT_GROUP_SIZE) {
			int value = 0;
			for (int i = 0; i < BIT_GROUP_SIZE; i++) {
				value = (value << 1) | bitGroup[7 - i];
			}
			byteBuf[byteCount++] = (byte) value;

			bitIndex = 0;
		}
		// After every fourth complete byte the next four bits are checked as a sync or stop
		// pattern.
		if (byteCount != 0 && byteCount % 4 == 0 && bitIndex == 0)
			syncState = SYNC_END;
	}
}

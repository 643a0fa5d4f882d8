/*
 * Turns queued audio chunks into frame bytes and passes them to the DecodeManager. Each pass of
 * run, under the queue's monitor, waits for data and, when fewer than 100 samples remain
 * unconsumed, shifts the window to index 0 and appends one smoothed, binarized chunk of -1/0/1
 * values. A state machine then resets the indexes, searches for a sync pulse, or measures the next
 * pulse and turns its width into one to three level symbols. Every symbol goes through pushBit to
 * processBits, which parses them in phases (wait for sync, data pairs, a marker check after every
 * four bytes) and builds bytes in byteBuffer until a stop pattern makes finishFrame deliver them.
 */
package com.cylalix.audio.driver.core.IV.decode;

import com.cylalix.audio.driver.core.IV.audioio.AudioUtils;
import com.cylalix.audio.driver.core.IV.util.ByteUtils;
import com.cylalix.audio.driver.core.IV.util.Config;
import com.cylalix.audio.driver.core.IV.util.Log2;
import com.cylalix.audio.driver.core.IV.util.RecentLog;
import com.cylalix.audio.driver.core.IV.util.Segment;
import com.cylalix.audio.driver.core.IV.util.TimingStats;

import java.util.LinkedList;

public class SyncFindThread extends Thread {

	public LinkedList queue = null;
	/**
	 * Sets the scan reach, 3 * (12 + 3) = 45 samples, and the step taken when no sync is found.
	 */
	protected static int etuCount = 12;
	private int result = -1;
	public static final int STATE_NONE = -1;
	public static final int STATE_SYNC = 1;
	public static final int STATE_IDLE = 0;
	protected short[] samples = new short[8192]; // 采样样本
	/**
	 * startIndex is the first unconsumed sample and endIndex is one past the last valid one.
	 */
	protected int startIndex = 0;
	protected int endIndex = 0;
	protected static final int STATE_INIT = 0;
	protected static final int STATE_DECODING = 1;
	protected static final int STATE_RESET = -1;
	protected int state = 0;
	/**
	 * current and next are swapped by advanceWindow rather than reallocated.
	 */
	protected Segment current = new Segment();
	protected Segment next = new Segment();
	protected DecodeManager context;
	private String tag = "FindThread";
	private static final int BIT_BUFFER_SIZE = 6;
	/**
	 * Holds level symbols (+1, -1, or 0 for an unusable pulse); compactBits runs after each push
	 * and moves unparsed symbols to the front.
	 */
	private int[] bitBuffer = new int[BIT_BUFFER_SIZE];
	protected int bitCount = 0;
	protected int bitStart = 0;

	protected static final int PHASE_WAIT = 0;
	protected static final int PHASE_HEADER = 1;
	protected static final int PHASE_BODY = 2;
	protected int phase = 0; // 0,1,2
	/**
	 * Level of the previous symbol, used to decide data bits; 0 means none.
	 */
	protected int lastEtu = 0;
	private static final int BYTE_BUFFER_SIZE = 2048;
	protected byte[] byteBuffer = new byte[BYTE_BUFFER_SIZE];
	private static final int MAX_SAMPLES = 4096;
	/**
	 * byteCount counts finished bytes in byteBuffer, and bitCount8 counts the bits of the byte in
	 * progress.
	 */
	protected int byteCount = 0;
	protected int bitCount8 = 0;
	private static final int BYTE_BITS = 8;
	private int[] byteBits = new int[BYTE_BITS];

	private int frameCount = 0;

	public SyncFindThread(LinkedList queue, DecodeManager context) {
		this.queue = queue;
		this.context = context;
		this.context.pendingCount = 0;
	}

	public int getResult() {
		return result;
	}

	public void run() {
		// switching is rechecked only between passes; a thread waiting on an empty queue stays
		// blocked until notified.
		while (context.switching) {
			synchronized (queue) {

				try {
					while (queue.isEmpty()) {
						queue.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				/*
				 * 1、从队列里取数据 2、移位 3、重置数组索引为0 4、chunk进行平滑处理 5、二值化 6、拷贝到主数组
				 */

				// 如果数据接近最尾部，结束上个数组的有效波形，截取到队列分析
				if (endIndex - startIndex < 100) {
					TimingStats.markReadStart();

					// 移位到BUF的第0个字节
					int k = 0;
					// pendingCount adds up every sample shifted out, so pendingCount + startIndex
					// is the absolute sample position printed in the logs.
					context.pendingCount += startIndex;
					
					for (int i = startIndex; i < endIndex; i++) {
						samples[k++] = samples[i];
					}
					// Segment positions shift by the same amount so they keep pointing at the same
					// samples, e.g. startIndex 300 turns current.right 310 into 10.
					current.origin -= startIndex;
					current.left -= startIndex;
					current.right -= startIndex;
					endIndex -= startIndex;
					startIndex = 0;
					try {
						if (!queue.isEmpty()) {
							short[] buf = (short[]) queue.poll();
							// 平滑处理
							ByteUtils.smooth(buf, 0, buf.length);

							// 二值化
							binarize(buf);

							System.arraycopy(buf, 0, samples, endIndex,
									buf.length);
							endIndex += buf.length;
						}
					} catch (Exception e) {
						// Any exception while smoothing, binarizing or copying is printed, and the
						// rest of the pass is skipped.
						e.printStackTrace();
						continue;
					}
					TimingStats.markReadEnd();

				}

				// The state step runs every pass, even when no chunk was appended.
				switch (state) {
				case STATE_RESET:
					Log2.info(getName(), "解码开始,重置index");
					// 重置索引
					startIndex = 0;
					endIndex = 0;
					context.pendingCount = 0;
					setState(STATE_INIT);
					break;
				case STATE_INIT:
					if (searchSyncFrame()) {
						// 已找到 头波形，进入切分字节判断
						setState(STATE_DECODING);

					}
					break;
				case STATE_DECODING:
					advanceWindow();
					break;
				default:

				}
			}
		}
		Log2.error("findThread", "findThread exit!");
	}

	private void dumpBuffer(short[] buf) {

		Log2.info(tag, "*********buf************");
		for (int i = 0; i < buf.length; i++) {
			System.out.print(buf[i]);
		}

		Log2.info(tag, "*********end************");
		Log2.info(tag, "");
	}

	protected synchronized void setState(int state) {
		this.state = state;

	}

	public synchronized int currentState() {
		return state;
	}

	/**
	 * A missing pulse or an unusable width sends the state back to INIT to look for sync again.
	 * After the swap next holds the old current, so startIndex moves to the right edge of the
	 * previous pulse, where this search began.
	 */
	protected int advanceWindow() {
		TimingStats.markAnalyseStart();
		if (next == null) {
			setState(SyncFindThread.STATE_INIT);
			return 0;
		}
		int nextPeekIndex = findNextPeek();
		if (nextPeekIndex == -1) {
			Log2.info("FindThread", "nextPeekIndex is -1!");
			setState(SyncFindThread.STATE_INIT);
			// 返回出错不再处理
			return 0;
		}

		int etu = classifyWindow(next);
		if (etu == 0) {
			setState(SyncFindThread.STATE_INIT);
			return 0;
		}
		next.valid = true;
		// 下一个区间定义为当前区间
		Segment old = current;
		current = next;
		// 把那个数组当成新的循环队列
		next = old;

		startIndex = next.right;
		TimingStats.markAnalyseEnd();
		return 0;
	}

	protected int classifyWindow(Segment w) {
		// The width in samples picks the ETU count: 9 to 17 gives one symbol, 18 to 30 two, 31 to
		// 40 three, each signed by w.positive. Under 9 or over 40 pushes a single 0 and returns 0,
		// e.g. width 24 pushes two equal symbols and returns 2.
		int wWidth = w.right - w.left;
		// 按波形宽度判断ETU个数
		if (wWidth < 9) { // 0
			pushBit(0);
			return 0;
		} else if (wWidth <= 17) { // 1
			pushBit(w.positive ? 1 : -1);
			w.etus = 1;
			return 1;
		} else if (wWidth < 18) { // 0
			pushBit(0);
			w.etus = 0;
			return 0;
		} else if (wWidth <= 30) { // 2
			pushBit(w.positive ? 1 : -1);
			pushBit(w.positive ? 1 : -1);
			w.etus = 2;
			return 2;
		} else if (wWidth <= 40) { // 3
			pushBit(w.positive ? 1 : -1);
			pushBit(w.positive ? 1 : -1);
			pushBit(w.positive ? 1 : -1);
			w.etus = 3;
			return 3;
		} else { // 0
			pushBit(0);
			w.etus = 0;
			return 0;
		}
	}

	// 查找下一个脉冲编码
	protected int findNextPeek() {
		// Needs a valid current segment; otherwise it returns -1 and advanceWindow falls back to
		// INIT.
		if (current == null) {
			return -1;
		}
		if (!current.valid) {
			return -1;
		}
		int start = current.right;
		// Scans from current.right + 1 to current.right + 44, skipping zeros. The first sample
		// whose sign matches current.positive is the left edge, and the sample before the next one
		// of opposite sign is the right edge. If that change is not seen in range, -1 is returned.
		int max = current.right + 3 * (3 + etuCount);
		int index = current.right + 1;
		int lastLevel = 0;
		int inPeek = 1;

		int next_f = current.right;
		int next_g = current.right;
		for (; index < max; index++) {
			if (Math.abs(samples[index]) == 1) { // 绝对值为1,信号量
				if (inPeek == 1
						&& (samples[index] > 0) == current.positive) { // 出现PEAK 峰
					inPeek = 0;
					lastLevel = samples[index] > 0 ? 1 : -1;
					next_f = index;
					continue;
				} else if (inPeek == 0) {
					int level = samples[index] > 0 ? 1 : -1;
					if (level == lastLevel) {
						continue;
					}
					next_g = index - 1;
					break;
				}
			}
		}
		if (index >= max) {
			return -1;
		}
		// 临时设置下一个的波形
		next.left = next_f;
		next.right = next_g;
		next.origin = start;
		next.originLevel = samples[start];
		next.positive = !current.positive; // 用来判断当前波形1/0.反点查找波形中的PEEK
		return start;

	}

	// 查找头波形
	protected boolean searchSyncFrame() {
		TimingStats.markFindStart();
		boolean found = false;
		int index = startIndex;
		// Scans up to 45 samples from startIndex but stops 5 short of endIndex, so index + 5 stays
		// inside valid data.
		int max = startIndex + 3 * (etuCount + 3);

		while (index < max && index < endIndex - 5) {
			// A match is two equal levels followed by the opposite level at any of the third to
			// fifth positions, e.g. 1, 1, 0, -1 at 100..103, which sets current to span 103 to 105
			// and pushes both levels as symbols.
			if (samples[index] == 1) { // +1
				if (samples[index + 1] != 1
						|| (samples[index + 3] != -1
								&& samples[index + 4] != -1 && samples[index + 5] != -1)) {
					index++;
					continue;
				}
				found = true;
				current.origin = index + 4;
				current.originLevel = samples[index + 4];
				current.left = index + 3;
				current.right = index + 5;
				current.etus = 1;
				current.positive = false;
				current.valid = true;
				pushBit(1);
				pushBit(-1);
				break;
			} else if (samples[index] == -1) { // -1
				if (samples[index + 1] != -1
						|| (samples[index + 3] != 1
								&& samples[index + 4] != 1 && samples[index + 5] != 1)) {
					index++;
					continue;
				}
				found = true;
				current.origin = index + 4;
				current.originLevel = samples[index + 4];
				current.left = index + 3;
				current.right = index + 5;
				current.etus = 1;
				current.positive = true;
				current.valid = true;
				pushBit(-1);
				pushBit(1);
				break;
			} else {
				index++;
				continue;
			}
		}
		if (found) {
			startIndex = index + 5;
		} else {
			// Without a match a 0 symbol is pushed, and the search start moves on by etuCount
			// samples.
			pushBit(0);
			startIndex += etuCount;
		}
		TimingStats.markFindEnd();
		return found;
	}

	public static void binarize(short[] buf) {
		for (int i = 0; i < buf.length; i++) {
			try {
				// Magnitudes above Config.readTimeout become +1 or -1 by sign; all others become
				// 0.
				if (Math.abs(buf[i]) > Config.readTimeout) {
					buf[i] = (short) (buf[i] > 0 ? 1 : -1);
				} else {
					buf[i] = 0;
				}
			} catch (Exception e) {
				System.err.println("mCurrentIndex->" + i);
			}
		}
	}

	protected void pushBit(int bit) {
		bitBuffer[bitCount++] = bit;
		compactBits();
	}

	/**
	 * Besides logging, it drops the partial frame: state returns to INIT, and byte assembly,
	 * lastEtu and phase are cleared.
	 */
	protected void reportError(String err) {
		Log2.error(getName(), err);
		Log2.error(getName(), RecentLog.dumpAndClear());
		Log2.info("tag", "onPushDataError->>>>>"
				+ (context.pendingCount + startIndex) + "--------->");
		Log2.info("tag", "has receive " + byteCount + " byte, " + bitCount8
				+ " bit");
		Log2.info("tag", "buff " + ByteUtils.toHex(byteBuffer, byteCount));
		Log2.info("tag", "CRC " + ByteUtils.verifyCrc(byteBuffer, byteCount));
		Log2.info("tag", "------------------------------------------------------------->");	
		setState(SyncFindThread.STATE_INIT);
		byteCount = 0;
		bitCount8 = 0;
		lastEtu = 0;
		phase = 0;
	}

	private void compactBits() {
		processBits();
		// Symbols before bitStart are discarded, and bitStart returns to 0.
		int i = 0;
		for (int j = bitStart; j < bitCount; j++) {
			bitBuffer[i++] = bitBuffer[j];
		}
		bitCount -= bitStart;
		bitStart = 0;
	}

	private void processBits() {
		switch (phase) {
		case PHASE_WAIT: {
			if (bitCount < bitStart + 4)
				break;

			int i = bitStart;
			// Looks for sync a, a, -a, a with a nonzero, e.g. 1, 1, -1, 1; lastEtu takes the
			// fourth symbol and parsing moves to the header phase.
			while (i <= bitCount - 4) {
				if (bitBuffer[i] != 0
						&& bitBuffer[i] == bitBuffer[i + 1]
						&& bitBuffer[i + 2] != 0
						&& bitBuffer[i + 2] + bitBuffer[i + 3] == 0
						&& bitBuffer[i + 1] != bitBuffer[i + 2]) {

					bitStart = i + 4;
					lastEtu = bitBuffer[i + 3];
					Log2.info("tag", "发现同步帧 dm.decodeIndex:"
							+ (context.pendingCount + startIndex) + " current->"
							+ startIndex);
					phase = PHASE_HEADER;
					break;
				}
				i++;
			}

			// With no sync, bitStart jumps to the first nonzero symbol from the first unchecked
			// position, dropping everything before it.
			if (phase == PHASE_WAIT) {
				for (bitStart = i; bitStart < bitCount; bitStart++) {
					if (bitBuffer[bitStart] != 0)
						break;
				}
			}
			break;
		}
		case PHASE_HEADER: {
			if (lastEtu == 0) {
				reportError("lastETUEndWith == NONE");
			} else {
				if (bitCount - bitStart < 2)
					break;

				// A complementary pair x, -x is one data bit: 1 when x equals lastEtu, else 0, and
				// lastEtu becomes -x. E.g. with lastEtu 1, the pairs (1, -1) then (1, -1) give
				// bits 1 then 0.
				if (bitBuffer[bitStart] != 0
						&& bitBuffer[bitStart + 1] + bitBuffer[bitStart] == 0) {
					if (bitBuffer[bitStart] == lastEtu) {
						pushDataBit(1);
					} else {
						pushDataBit(0);
					}
					lastEtu = bitBuffer[bitStart + 1];
					bitStart += 2;
					break;
				}

				// Otherwise the four symbols x, x, x, -x form the stop pattern. Any other nonzero
				// start with four symbols available is an error, and with fewer than four the
				// parser waits.
				if (bitBuffer[bitStart] != 0) {
					if (bitCount >= bitStart + 4) {
						if (bitBuffer[bitStart + 2] != 0
								&& bitBuffer[bitStart + 2]
										+ bitBuffer[bitStart + 3] == 0) {
							if (bitBuffer[bitStart + 2] == bitBuffer[bitStart + 1]) {
								finishFrame();
								Log2.info("tag", "发现停止帧 dm.decodeIndex:"
										+ (context.pendingCount + startIndex)
										+ " current->" + startIndex);
								bitStart += 4;
								phase = PHASE_WAIT;
								break;
							}
							reportError("等待停止帧出错 2和3不相等");
						} else
							reportError("等待停止帧出错 3和4不相反");
					}
				} else
					reportError("buff none");
			}
			break;
		}
		case PHASE_BODY: {
			if (bitCount - bitStart >= 4) {
				// After each fourth byte a marker group x, x, y, -y is expected, with x opposite
				// to lastEtu; y equal to x ends the frame, and y opposite to x is a sync that
				// resumes data pairs.
				if (bitBuffer[bitStart] != 0 // 0
						&& bitBuffer[bitStart] + lastEtu == 0
						&& bitBuffer[bitStart + 1] == bitBuffer[bitStart] // 1,1
						&& bitBuffer[bitStart + 2] != 0
						&& bitBuffer[bitStart + 2]
								+ bitBuffer[bitStart + 3] == 0) {

					if (bitBuffer[bitStart + 1] == bitBuffer[bitStart + 2]) {
						// 停止帧
						Log2.info("tag", "发现停止帧 dm.decodeIndex:"
								+ (context.pendingCount + startIndex)
								+ " current->" + startIndex);
						finishFrame();

					} else {
						// 同步帧
						phase = PHASE_HEADER;
						Log2.info("tag", "发现同步帧 dm.decodeIndex:"
								+ (context.pendingCount + startIndex)
								+ " current->" + startIndex);
					}
					lastEtu = bitBuffer[bitStart + 3];
					bitStart += 4;
					break;
				}
				Log2.info("tag", "等待下一个同步帧出错 dm.decodeIndex:"
						+ (context.pendingCount + startIndex));
				reportError("等待同步帧/停止帧 出错 12相等 34相反 不成立 , " + lastEtu + " "
						+ bitBuffer[bitStart] + " " + bitBuffer[bitStart + 1]
						+ " " + bitBuffer[bitStart + 2] + " "
						+ bitBuffer[bitStart + 3]);
			}
			break;
		}
		default:
		}
	}

	private void finishFrame() {
		// An empty frame delivers nothing; a single collected 0 bit also calls waitForFrame.
		if (byteCount == 0) {
			if (bitCount8 == 1) {
				if (byteBits[0] == 0) {
					waitForFrame();
				} else if (byteBits[0] == 1) {
				}
			}
			setState(SyncFindThread.STATE_INIT);
		} else {
			Log2.info("tag",
					"onPushDataFinish->>>buff:"
							+ ByteUtils.toHex(byteBuffer, byteCount));
			// Otherwise the bytes go to the context, queued chunks are dropped, and RESET makes
			// the next pass restart at index 0; this runs while holding the queue's monitor.
			context.onDataReceived(byteBuffer, byteCount);
			Log2.error(getName(), RecentLog.dumpAndClear());
			frameCount++;
			queue.clear();
			setState(SyncFindThread.STATE_RESET);
		}
		byteCount = 0;
		bitCount8 = 0;
		lastEtu = 0;
		phase = PHASE_WAIT;
	}

	private void waitForFrame() {
		Log2.info(getName(), "等待帧");
		AudioUtils.markTick();
	}

	private void pushDataBit(int bit) {
		byteBits[bitCount8++] = bit;
		if (bitCount8 >= 8) {
			int n = 0;
			// Bits are kept in arrival order, and the first becomes the least significant, e.g. 1,
			// 0, 0, 0, 0, 0, 0, 0 gives 0x01.
			for (int i = 0; i < 8; i++) {
				n <<= 1;
				n |= byteBits[7 - i];
			}
			byteBuffer[byteCount++] = (byte) n;
			bitCount8 = 0;
		}

		// After bytes 4, 8, 12 and so on the parser switches to the body phase to check a marker
		// group.
		if (byteCount != 0 && byteCount % 4 == 0 && bitCount8 == 0) {
			phase = PHASE_BODY;
		}
	}
}

package com.cylalix.audio.driver.core.thread;

import com.cylalix.audio.driver.core.II.audio.AudioUtils;
import com.cylalix.audio.driver.core.II.util.Constants;
import com.cylalix.audio.driver.core.II.util.FrameState;
import com.cylalix.audio.driver.core.II.util.FrameUtils;
import com.cylalix.audio.driver.core.II.util.Logger;
import com.cylalix.audio.driver.core.II.util.LogHistory;
import com.cylalix.audio.driver.core.II.util.Profiler;

import java.util.LinkedList;

// FindThread — decodes frames from queued audio sample chunks.
//   1. Binarizes samples and splits them into windows by symbol length
//   2. Sync/stop frame state machine: FIND_SYNC / WAIT_STOP / WAIT_HALT
//   3. Accumulates decoded bytes in byteBuffer and hands finished frames to the owner
//   4. Decode state: IDLE / DECODE / RESET
public class FindThread extends Thread {

	public LinkedList queue = null;
	protected static int searchWidth = 12;

	protected short[] samples = new short[8192];
	protected int frameStart = 0;
	protected int endIndex = 0;
	protected static final int MODE_IDLE = 0;
	protected static final int MODE_DECODE = 1;
	protected static final int MODE_RESET = -1;

	protected int state = MODE_IDLE;
	protected FrameState curFrame = new FrameState();
	protected FrameState nextFrame = new FrameState();


	protected SampleSink owner;

	private static final int BIT_BUFFER_SIZE = 6;
	private int[] bitBuffer = new int[BIT_BUFFER_SIZE];
	protected int symbolCount = 0;
	protected int symbolStart = 0;
	protected static final int STATE_FIND_SYNC = 0;
	protected static final int STATE_WAIT_STOP = 1;
	protected static final int STATE_WAIT_HALT = 2;
	protected int phase = STATE_FIND_SYNC;
	protected int lastEtu = 0;
	private static final int BYTE_BUFFER_SIZE = 2048;
	protected byte[] byteBuffer = new byte[BYTE_BUFFER_SIZE];
	protected int byteCount = 0;
	protected int bitIndex = 0;
	private static final int BYTE_BITS = 8;
	private int[] byteBits = new int[BYTE_BITS];

	public FindThread(LinkedList queue, SampleSink owner) {
		this.queue = queue;
		this.owner = owner;
		this.owner.counter = 0;
	}

	@Override
	public void run() {
		while (owner.ready) {

			synchronized (queue) {

				try {
					//等待采集的数据，直到有数据进来，可以节省资源
					while (queue.isEmpty()) {
						queue.wait();
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				//每次进来的数据都不多，就拷贝到samples最开始位置
				if (endIndex - frameStart < 100) {
					Profiler.markReadStart();

					int src = frameStart;
					int dst = 0;
					// owner.counter collects every sample dropped by compaction, so owner.counter
					// + frameStart is the position since the last reset. For example, counter 0
					// and frameStart 300 become counter 300 and frameStart 0.
					owner.counter += frameStart;

					while (src < endIndex) {
						samples[dst] = samples[src];
						++dst;
						++src;
					}

					// The frame indices must shift by the same amount as the samples, or
					// findNextFrame would read from the old offsets.
					curFrame.index -= frameStart;
					curFrame.startIndex -= frameStart;
					curFrame.endIndex -= frameStart;

					endIndex -= frameStart;
					frameStart = 0;


					try {
						if (!queue.isEmpty()) {
							short[] poll = (short[]) queue.poll();
							FrameUtils.smoothSamples(poll, 0, poll.length);

							//采样点二值化
							binarize(poll);
							System.arraycopy(poll, 0, samples, endIndex, poll.length);

							endIndex += poll.length;

						}
					} catch (Exception e) {
						e.printStackTrace();
						// A failed chunk is dropped, and decoding is skipped for that round.
						continue;
					}

					Profiler.markReadEnd();

				}

				//解码
				switch (state) {
					case MODE_RESET:
						Logger.debug(getName(), "解码开始,重置index");
						frameStart = 0;
						endIndex = 0;
						owner.counter = 0;
						//重置为idle状态
						setState(MODE_IDLE);
						break;
					case MODE_IDLE:
						//寻找同步帧
						if (searchSyncPattern()) {
							setState(MODE_DECODE);
						}
						break;
					case MODE_DECODE:
						switchFrame();
						break;
					default:
						//do nothing
						break;
				}


			}

		}

		Logger.error("findThread", "findThread exit!");
	}

	protected synchronized void setState(int state) {
		this.state = state;
	}

	/**
	 * 数据分割
	 * 根据symbol的长度去找到下一个窗口，再对该窗口解码
	 */
	protected int switchFrame() {
		Profiler.markAnalyseStart();

		//先找到下一个可用的窗口
		if (nextFrame == null) {
			setState(MODE_IDLE);
			return 0;
		}
		if (findNextFrame() == -1) {
			Logger.debug("FindThread", "nextPeekIndex is -1!");
			setState(MODE_IDLE);
			return 0;
		}

		// A return of 0 means the frame length fits no symbol count, so decoding drops back to
		// sync search.
		if (decodeFrame(nextFrame) == 0) {
			setState(MODE_IDLE);
			return 0;
		}

		nextFrame.decoded = true;
		FrameState tmpFrame = curFrame;
		curFrame = nextFrame;
		nextFrame = tmpFrame;

		// The swap leaves the previous frame in nextFrame, so frameStart stops at that frame's
		// end. The current frame stays behind frameStart, and compaction shifts its indices
		// without making them negative.
		frameStart = nextFrame.endIndex;

		Profiler.markAnalyseEnd();

		return 0;
	}

	/**
	 * 根据窗口长度解码位数
	 * 返回 1 = 一位
	 * 返回 2 = 两位
	 * 返回 3 = 三位
	 * 返回 0 = 无
	 *
	 * @param frame
	 */
	protected int decodeFrame(FrameState frame) {
		// Length is endIndex - startIndex, one less than the sample count. Under 9 gives no
		// symbol, 9..17 one, 18..30 two, 31..40 three, and over 40 none. Each symbol is pushed as
		// +1 or -1 by sign.
		int len = frame.endIndex - frame.startIndex;
		if (len < 9) {
			int symbolCount = 0;//没有位
			pushSymbol(symbolCount);
			return 0;
		}


		if (len <= 17) {
			int symbolCount = 1;//有1位
			pushSymbol(frame.positive ? 1 : -1);
			frame.bitCount = symbolCount;
			return 1;
		}

		if (len < 18) {
			int symbolCount = 0;
			pushSymbol(symbolCount);
			frame.bitCount = symbolCount;
			return 0;
		}

		if (len <= 30) {
			int symbolCount = 2;//有两位
			pushSymbol(frame.positive ? 1 : -1);
			pushSymbol(frame.positive ? 1 : -1);
			frame.bitCount = symbolCount;
			return 2;
		}

		if (len <= 40) {
			int symbolCount = 3;//有三位
			pushSymbol(frame.positive ? 1 : -1);
			pushSymbol(frame.positive ? 1 : -1);
			pushSymbol(frame.positive ? 1 : -1);
			frame.bitCount = symbolCount;
			return 3;
		}

		int symbolCount = 0;
		pushSymbol(symbolCount);
		frame.bitCount = symbolCount;
		return 0;
	}

	/**
	 * 从curFrame.endIndex开始寻找下一个窗口
	 * 超出搜索范围时返回-1
	 */
	protected int findNextFrame() {
		if (curFrame == null) {
			return -1;
		}
		if (!curFrame.decoded) {
			return -1;
		}

		boolean isBoundaryFound = true;
		int lastPolarity = 0;
		int nextPeekIndex = curFrame.endIndex;

		// The search covers (12 + 3) * 3 = 45 samples past the current frame when searchWidth is
		// 12.
		int boundEnd = curFrame.endIndex + ((searchWidth + 3) * 3);

		int peekIndex = curFrame.endIndex + 1;
		int sliceStart = curFrame.endIndex;
		int sliceEnd = curFrame.endIndex;

		// Zero samples are skipped, so quiet samples inside a run do not end it. A run starts on
		// the current frame's sign and ends on the first sample of the other sign.
		for (; peekIndex < boundEnd; peekIndex++) {
			int val = samples[peekIndex];
			if (Math.abs(val) == 1.0) {
				if (isBoundaryFound && val > 0 == curFrame.positive) {
					isBoundaryFound = false;
					lastPolarity = val > 0 ? 1 : 0;//0表示负，1表示正
					sliceStart = peekIndex;
				} else if ((!isBoundaryFound) && ((val > 0 ? 1 : 0) != lastPolarity)) {
					sliceEnd = peekIndex - 1;
					break;
				}
			}
		}

		// No run end was found within the search range, so the frame is rejected.
		if (peekIndex >= boundEnd) {
			return -1;
		}

		nextFrame.startIndex = sliceStart;
		nextFrame.endIndex = sliceEnd;
		nextFrame.index = nextPeekIndex;
		nextFrame.value = samples[nextPeekIndex];
		//当前positive是curFrame.positive的反向
		nextFrame.positive = !curFrame.positive;
		return nextPeekIndex;
	}

	/**
	 * 寻找同步帧：两个相同的采样点之后，在i+3到i+5之间出现相反的采样点
	 */
	protected boolean searchSyncPattern() {
		Profiler.markFindStart();

		int bSync = 0;
		for (int i = frameStart; i < frameStart + ((searchWidth + 3) * 3); i++) {
			// Stopping 5 short of endIndex keeps i + 5 inside the data already received.
			if (i >= endIndex - 5) {
				break;
			}

			if (1 == samples[i] && 1 == samples[i + 1]) {
				if ((-1 == samples[i + 3]) || (-1 == samples[i + 4]) || (-1 == samples[i + 5])) {
					//为窗口i+3到i+5的位1
					curFrame.index = i + 4;
					curFrame.value = samples[i + 4];
					curFrame.startIndex = i + 3;
					curFrame.endIndex = i + 5;
					curFrame.bitCount = 1;
					curFrame.decoded = true;
					curFrame.positive = false;
					// The two pushed bits seed the bit stream with the edge just found, before any
					// frame is decoded.
					pushSymbol(1);
					pushSymbol(-1);
					frameStart = i + 5;
					bSync = 1;
					break;
				}
				continue;
			}

			if (-1 == samples[i] && -1 == samples[i + 1]) {
				if ((1 == samples[i + 3]) || (1 == samples[i + 4]) || (1 == samples[i + 5])) {
					//为窗口i+3到i+5的位0
					curFrame.index = i + 4;
					curFrame.value = samples[i + 4];
					curFrame.startIndex = i + 3;
					curFrame.endIndex = i + 5;
					curFrame.bitCount = 1;
					curFrame.decoded = true;
					curFrame.positive = true;
					pushSymbol(-1);
					pushSymbol(1);
					frameStart = i + 5;
					bSync = 1;
					break;
				}
			}
		}

		// A 0 bit is pushed as a gap, so FIND_SYNC in processBits skips it rather than joining
		// bits across the skipped samples.
		if (bSync == 0) {
			//没有找到同步帧，跳过一个symbol长度
			pushSymbol(0);
			frameStart += searchWidth;
		}

		Profiler.markFindEnd();
		return bSync == 1;
	}

	//二值化处理
	//如果大于阈值就二值化，否则就为0
	public static void binarize(short[] buf) {
		for (int i = 0; i < buf.length; i++) {
			try {
				if (Math.abs(buf[i]) > Constants.readTimeoutMs) {
					buf[i] = (short) (buf[i] > 0 ? 1 : -1);
				} else {
					buf[i] = 0;
				}
			} catch (Exception e) {
				System.err.println("mCurrentIndex->" + i);
			}
		}
	}

	/**
	 * 细分窗口的位压入位缓冲区
	 *
	 * @param bit 窗口的一位
	 */
	protected void pushSymbol(int bit) {
		// Every push runs the phase machine and then compacts, so the bit buffer holds only the
		// bits not yet matched.
		bitBuffer[symbolCount++] = bit;
		shiftBitBuffer();
	}

	protected void reportPushError(String reason) {
		Logger.error(getName(), reason);
		Logger.error(getName(), LogHistory.dump());
		Logger.debug("tag", "onPushDataError->>>>>" + (owner.counter + frameStart) + "--------->");
		Logger.debug("tag", "has receive " + byteCount + " byte, " + bitIndex + " bit");
		Logger.debug("tag", "buff " + FrameUtils.toHex(byteBuffer, byteCount));
		Logger.debug("tag", "CRC " + FrameUtils.verifyCrc(byteBuffer, byteCount));
		Logger.debug("tag", "------------------------------------------------------------->");

		// Any framing error discards the partial frame and returns both the sample and bit state
		// machines to sync search.
		setState(MODE_IDLE);
		lastEtu = byteCount = bitIndex = 0;
		phase = STATE_FIND_SYNC;
	}

	private void shiftBitBuffer() {
		processBits();

		int dst = 0;
		for (int src = symbolStart; src < symbolCount; ) {
			bitBuffer[dst] = bitBuffer[src];
			++dst;
			++src;
		}
		symbolCount -= symbolStart;
		symbolStart = 0;
	}

	private void processBits() {
		switch (phase) {
			case STATE_FIND_SYNC:
				if (symbolCount < symbolStart + 4) break;

				int scanPos = symbolStart;
				// The sync pattern is four bits a, a, -a, a, for example 1, 1, -1, 1. The last bit
				// becomes lastEtu, the level that the first data pair is compared with.
				for (; scanPos <= symbolCount - 4; ++scanPos) {
					if (bitBuffer[scanPos] == 0) continue;
					if (bitBuffer[scanPos] != bitBuffer[scanPos + 1]) continue;
					if (bitBuffer[scanPos + 2] == 0) continue;
					if (bitBuffer[scanPos + 2] + bitBuffer[scanPos + 3] != 0) continue;
					if (bitBuffer[scanPos + 1] == bitBuffer[scanPos + 2]) continue;

					symbolStart = scanPos + 4;
					lastEtu = bitBuffer[scanPos + 3];
					Logger.debug("tag", "发现同步帧 dm.decodeIndex:" + (owner.counter + frameStart) + " current->" + frameStart);
					phase = STATE_WAIT_STOP;
					break;
				}

				// On a miss, reading resumes at symbolCount - 3 and skips zeros. This keeps the last
				// three bits so a pattern split across pushes can still match.
				if (phase == STATE_FIND_SYNC) {
					symbolStart = scanPos;
					while (symbolStart < symbolCount && bitBuffer[symbolStart] == 0) {
						++symbolStart;
					}
				}
				break;

			case STATE_WAIT_STOP:
				if (lastEtu == 0) {
					reportPushError("lastETUEndWith == NONE");
					break;
				}

				if (symbolCount - symbolStart < 2) break;

				// A data bit is a pair x, -x. It reads as 1 when x equals lastEtu and as 0
				// otherwise, and -x becomes the new lastEtu. For example, lastEtu 1 and pair 1, -1
				// give bit 1 and lastEtu -1.
				if (bitBuffer[symbolStart] != 0
						&& (bitBuffer[symbolStart + 1] + bitBuffer[symbolStart]) == 0) {

					if (bitBuffer[symbolStart] == lastEtu) {
						pushByteBit(1);
					} else {
						pushByteBit(0);
					}

					lastEtu = bitBuffer[symbolStart + 1];
					symbolStart += 2;
					break;
				}

				if (bitBuffer[symbolStart] == 0) {
					reportPushError("buff none");
					break;
				}

				if (symbolCount < symbolStart + 4) {
					break;
				}

				if (bitBuffer[symbolStart + 2] == 0
						|| (bitBuffer[symbolStart + 2] + bitBuffer[symbolStart + 3]) != 0) {
					reportPushError("等待停止帧出错 3和4不相反");
					break;
				}

				// A stop is x, x, y, -y with y equal to x, for example 1, 1, 1, -1. Any other four
				// bits here reset to FIND_SYNC.
				if (bitBuffer[symbolStart + 2] == bitBuffer[symbolStart + 1]) {
					finishFrame();
					Logger.debug("tag", "发现停止帧 dm.decodeIndex:" + (owner.counter + frameStart) + " current->" + frameStart);
					symbolStart += 4;
					phase = STATE_FIND_SYNC;
					break;
				}

				reportPushError("等待停止帧出错 2和3不相等");
				break;

			case STATE_WAIT_HALT:
				if (symbolCount - symbolStart < 4) {
					break;
				}

				// After every fourth byte, the stream must continue with -lastEtu twice and then
				// an opposite pair. If the middle two bits are equal, it is a stop. Otherwise it
				// is a sync, and data reading resumes.
				if (bitBuffer[symbolStart] != 0
						&& (bitBuffer[symbolStart] + lastEtu) == 0
						&& bitBuffer[symbolStart + 1] == bitBuffer[symbolStart]
						&& bitBuffer[symbolStart + 2] != 0
						&& (bitBuffer[symbolStart + 2] + bitBuffer[symbolStart + 3]) == 0
						) {

					if (bitBuffer[symbolStart + 1] == bitBuffer[symbolStart + 2]) {
						Logger.debug("tag", "发现停止帧 dm.decodeIndex:" + (owner.counter + frameStart) + " current->" + frameStart);
						finishFrame();
					} else {
						phase = STATE_WAIT_STOP;
						Logger.debug("tag", "发现同步帧 dm.decodeIndex:" + (owner.counter + frameStart) + " current->" + frameStart);
					}

					lastEtu = bitBuffer[symbolStart + 3];

					symbolStart += 4;
					break;
				}

				Logger.debug("tag", "等待下一个同步帧出错 dm.decodeIndex:" + (owner.counter + frameStart));
				reportPushError("等待同步帧/停止帧 出错 12相等 34相反 不成立"
								+ " , " + String.valueOf(lastEtu)
								+ " " + String.valueOf(bitBuffer[symbolStart])
								+ " " + String.valueOf(bitBuffer[symbolStart + 1])
								+ " " + String.valueOf(bitBuffer[symbolStart + 2])
								+ " " + String.valueOf(bitBuffer[symbolStart + 3])
				);
				break;
			default:
				break;

		}
	}

	private void finishFrame() {
		// A frame with no bytes and a single 0 bit means waiting, not data.
		if (byteCount == 0) {
			if (bitIndex == 1) {
				if (byteBits[0] == 0) {
					handleTimeout();
				} else if (byteBits[0] == 1) {
				}
			}
			setState(MODE_IDLE);
		} else {

			Logger.debug("tag", "onPushDataFinish->>>buff:" + FrameUtils.toHex(byteBuffer, byteCount));
			owner.receiveData(byteBuffer, byteCount);
			Logger.error(getName(), LogHistory.dump());

			// Pending chunks belong to the finished frame. RESET then clears the indices on the
			// next loop.
			queue.clear();
			//一帧结束，重置状态
			setState(MODE_RESET);


		}
		byteCount = 0;
		bitIndex = 0;
		lastEtu = 0;
		phase = STATE_FIND_SYNC;
	}

	private void handleTimeout() {
		Logger.debug(getName(), "等待帧");
		AudioUtils.markTime();
	}

	private void pushByteBit(int bit) {
		byteBits[bitIndex++] = bit;

		if (bitIndex >= BYTE_BITS) {
			int value = 0;
			for (int i = 0; i < BYTE_BITS; ++i) {
				// Bits are received least significant first. Bits 1,0,0,0,0,0,0,0 give 0x01.
				value = (value << 1) | byteBits[BYTE_BITS - 1 - i];
			}
			byteBuffer[byteCount++] = (byte) value;
			bitIndex = 0;
		}
		// Every 4 completed bytes, processBits switches to WAIT_HALT to check the separator
		// between blocks.
		if (byteCount != 0 && byteCount % 4 == 0 && bitIndex == 0) {
			phase = STATE_WAIT_HALT;
		}
	}

}

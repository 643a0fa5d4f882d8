/*
 * Decodes a message from a buffer of audio samples. call() first thresholds the samples to 1, -1
 * or 0, then alternates between detectFrame, which looks for a clock pattern, and decodeNextFrame,
 * which measures each following run of same-sign samples. Each run length becomes zero to three ±1
 * symbols in a six-slot history, and every push drives a phase machine (search, sync, align) that
 * finds a sync pattern, turns symbol pairs into bits and packs bits into bytes. A stop pattern
 * hands the bytes to the DecodeManager and ends the loop through status, while malformed history
 * resets the accumulators and returns to detection.
 */
package com.cylalix.audio.driver.core.adjust;

import android.util.Log;

import com.cylalix.audio.driver.core.audio.AudioDevice;
import com.cylalix.audio.driver.core.util.AudioFrame;
import com.cylalix.audio.driver.core.util.AudioUtils;
import com.cylalix.audio.driver.core.util.Constants;
import com.cylalix.audio.driver.core.util.LogBuffer;
import com.cylalix.audio.driver.core.util.Logger;
import com.cylalix.audio.driver.core.util.Profiler;

import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

public class DecodeCallable implements Observer, Callable {

	/**
	 * Replaced wholesale by update(); call() decodes dataBuff, not this queue.
	 */
	public LinkedList dataQueue = new LinkedList();

	/**
	 * Sets the search window to (3 + 3) * 3 = 18 samples in detectFrame and findNextPeek, and the
	 * 3-sample skip after a failed detection.
	 */
	protected int peekWindow = 3;

	private int result = -1;

	public static final int RESULT_NONE = -1;

	public static final int RESULT_OK = 1;

	public static final int RESULT_EMPTY = 0;

	public int getResult() {
		return this.result;
	}
	/**
	 * Zeroes the manager's errorCount, which is only added to decodeIndex in log lines here.
	 */
	public DecodeCallable(DecodeManager dm) {
		this.dm = dm;
		this.dm.errorCount = 0;
	}

	/**
	 * binarize overwrites this buffer in place at the start of every call, so the raw sample
	 * values are lost.
	 */
	protected short[] dataBuff = new short[8 * 1024];

	protected int decodeIndex = 0;

	/**
	 * Grows by dataBuff.length on each call and is zeroed by STEP_RESET; detectFrame stops 5
	 * samples short of it so that i + 5 stays readable.
	 */
	protected int bufferCount = 0;

	protected static final int STEP_DECODE = 1;

	protected static final int STEP_DETECT = 0;

	protected static final int STEP_RESET = -1;

	protected int step = STEP_DETECT;

	/**
	 * currentFrame is the last accepted run and peekFrame the candidate; after acceptance the two
	 * objects are swapped rather than copied.
	 */
	protected AudioFrame currentFrame = new AudioFrame();

	protected AudioFrame peekFrame = new AudioFrame();

	protected DecodeManager dm;

	private String TAG = "DecodeCallable";

	public static int STATE_RUNNING = 0x0;

	public static int STATE_FINISHED = 0x1;

	public static int STATE_STOPPED = 0x2;

	/**
	 * call() keeps looping while this is STATE_RUNNING; finishPushData, onPushDataError (past 8
	 * bytes) or an exhausted buffer change it, and call() returns it.
	 */
	private int status = STATE_RUNNING;

	private int countRecoverData = 0;

	@Override
	public synchronized Object call() {
		
		binarize(dataBuff);
		int currentBufferCount = dataBuff.length;
		bufferCount += currentBufferCount;
		Logger.debug(TAG, "DecodeCallable calling :" + status + " " + bufferCount);
		while (status == STATE_RUNNING) {
			// Marking STOPPED here does not skip the switch below; one more step runs before the
			// loop test ends the call.
			if (bufferCount - decodeIndex <= 0) {
				Logger.debug(TAG, "DecodeCallable BUFFER EMPTY EXIT! ");
				status = STATE_STOPPED;
			}

			switch (step) {
			case STEP_RESET:
				// Reached after finishPushData delivers bytes, so the next call starts again from
				// sample 0.
				Logger.debug(TAG, "解码开始,重置index");
				decodeIndex = 0;
				bufferCount = 0;
				dm.errorCount = 0;
				setStep(STEP_DETECT);
				break;
			case STEP_DETECT:
				if (detectFrame()) {
					setStep(STEP_DECODE);
				}
				break;
			case STEP_DECODE:
				decodeNextFrame();
				break;
			}
		}
		return status;
	}

	private void dumpBuffer(short[] buf) {
		Logger.debug(TAG, "*********buf************");
		if (buf.length == 0) {
			Logger.debug(TAG, "*********buf is empty*********");
		}
		for (int i = 0; i < buf.length; i++) {
			System.out.print(buf[i]);
		}
		Logger.debug(TAG, "*********end************");
		Logger.debug(TAG, "");

	}

	protected synchronized void setStep(int step) {
		this.step = step;
	}

	public synchronized int getStep() {
		return step;
	}

	/**
	 * Returns 0 on every path; progress is carried in step and decodeIndex instead. Any failure
	 * (no peek frame, no closed run within the window, run length out of range) drops back to
	 * detection.
	 */
	protected int decodeNextFrame() {
		Profiler.enterSegmentCheck();

		int count = 0;

		if (peekFrame == null) {
			setStep(STEP_DETECT);
			return 0;
		}

		if (findNextPeek() == -1) {
			Logger.debug("DecodeCallable", "nextPeekIndex is -1!");
			setStep(STEP_DETECT);
			return 0;
		}

		count = emitFrameBits(peekFrame);
		if (count == 0)
		{
			setStep(STEP_DETECT);
			return 0;
		}

		peekFrame.valid = true;
		AudioFrame tmpFrame = currentFrame;
		currentFrame = peekFrame;
		peekFrame = tmpFrame;
		// Detection after a later failure resumes from the end of the last accepted run.
		decodeIndex = currentFrame.endIndex;

		Profiler.exitSegmentCheck();
		return 0;
	}

	/**
	 *
	 * 提取帧内的点
	 */
	protected int emitFrameBits(AudioFrame peek) {
		// Start and end are the first and last samples of the run, so a 26-sample run from 100 to
		// 125 gives 25 and pushes two symbols. Bands: under 9 none, 9–17 one, 18–30 two, 31–40
		// three, over 40 none; a rejected run pushes a 0 that SEARCH skips and SYNC treats as an
		// error.
		int length = peek.endIndex - peek.startIndex;
		if(length < 9) {
			pushHistory(0);
			return 0;
		}
		if(length <= 17) {
			pushHistory(peek.polarity ? 1 : -1);
			peek.bitCount = 1;
			return 1;
		}
		if(length < 18) {
			pushHistory(0);
			peek.bitCount = 0;
			return 0;
		}
		if(length <= 30) {
			pushHistory(peek.polarity ? 1 : -1);
			pushHistory(peek.polarity ? 1 : -1);
			peek.bitCount = 2;
			return 2;
		}
		if(length <= 40) {
			pushHistory(peek.polarity ? 1 : -1);
			pushHistory(peek.polarity ? 1 : -1);
			pushHistory(peek.polarity ? 1 : -1);
			peek.bitCount = 3;
			return 3;
		}

		pushHistory(0);
		peek.bitCount = 0;
		return 0;
	}

	/**
	 * 查找下一个峰点，返回下一个峰点索引。
	 *
	 * 若无峰点，则返回-1。 若有，则返回时，peekValue和peekIndex都已被设置。
	 */
	protected int findNextPeek() {

		// Without a valid current frame there is nothing to continue from, and decodeNextFrame
		// returns to detection.
		if (currentFrame == null)
			return -1;

		if (!currentFrame.valid)
			return -1;

		/* 二值化信号，从下标最小的点查起 */
		int i = -1, j = -1;
		int startIndex = currentFrame.endIndex;
		int endIndex = currentFrame.endIndex;
		boolean searching = true;
		boolean currentPolarity = false;
		int nextPeekIndex = currentFrame.endIndex;

		// The window is clipped to the array length, not to bufferCount.
		int maxIndex = currentFrame.endIndex + (peekWindow + 3) * 3;
		if (maxIndex > dataBuff.length) {
			maxIndex = dataBuff.length;
		}
		// Zeros are skipped, so they neither open nor close a run. The first nonzero sample whose
		// sign matches currentFrame.polarity (true means positive) opens the run; the first
		// opposite-sign sample after it closes the run at i - 1. Example: endIndex 200, polarity
		// false, 201–203 zero, 204–215 negative, 216 positive gives a run 204..215.
		for (i = currentFrame.endIndex + 1; i < maxIndex; i++) {
			if (i >= dataBuff.length) {
				break;
			}

			j = Math.abs(dataBuff[i]);

			// 忽略零信号
			if (j != 1)
				continue;

			// 搜索起始点
			if (searching
					&& ((dataBuff[i] > 0) == currentFrame.polarity == true)) {
				searching = false;
				currentPolarity = (dataBuff[i] > 0) ? true : false;
				startIndex = i;
			}

			// 搜索终止点
			else if (!searching
					&& (currentPolarity != ((dataBuff[i] > 0) ? true : false))) {
				endIndex = i - 1;
				break;
			}
		}

		// A run that opens but does not close before maxIndex is rejected like no run at all.
		if (i >= maxIndex)
			return -1;

		// 设置验证信号
		peekFrame.startIndex = startIndex;
		peekFrame.endIndex = endIndex;
		// peekIndex and the return value are the previous frame's endIndex; callers only test the
		// return against -1.
		peekFrame.peekIndex = nextPeekIndex;
		peekFrame.peekValue = (short) dataBuff[nextPeekIndex];
		// Polarity alternates, so the next search looks for a run of the opposite sign.
		peekFrame.polarity = !currentFrame.polarity;

		return nextPeekIndex;
	}

	/**
	 * 帧检测，发现帧就设置currentFrame。
	 */
	protected boolean detectFrame() {

		int i;
		boolean found = false;

		/*
		 * 检查二值化点：第1、2个点同为1（或同为-1），第6个点为相反值，则认为是时钟出现
		 */

		int maxIndex = decodeIndex + (peekWindow + 3) * 3;
		// Only samples i, i+1 and i+5 are tested; i+2 to i+4 may hold anything. Example: i = 40
		// with 1, 1 at 40–41 and -1 at 45 gives a frame 43..45 with polarity false, pushes 1 then
		// -1, and moves decodeIndex to 45.
		for (i = decodeIndex; i < maxIndex; i++) {
			if (i >= bufferCount - 5)
				break;

			// 第一种帧（周期起始点是正极性）
			if (dataBuff[i] == 1 && dataBuff[i + 1] == 1
					&& dataBuff[i + 5] == -1) {

				currentFrame.peekIndex = i + 4;
				currentFrame.peekValue = dataBuff[i + 4];
				currentFrame.startIndex = i + 3;
				currentFrame.endIndex = i + 5;
				currentFrame.valid = true;
				currentFrame.polarity = false;

				currentFrame.bitCount = 1;
				pushHistory(1);
				pushHistory(-1);

				decodeIndex = i + 5;
				found = true;
				break;
			}

			// 第二种帧（周期起始点是负极性）
			else if (dataBuff[i] == -1 && dataBuff[i + 1] == -1
					&& dataBuff[i + 5] == 1) {

				currentFrame.peekIndex = i + 4;
				currentFrame.peekValue = dataBuff[i + 4];
				currentFrame.startIndex = i + 3;
				currentFrame.endIndex = i + 5;
				currentFrame.valid = true;
				currentFrame.polarity = true;

				currentFrame.bitCount = 1;
				pushHistory(-1);
				pushHistory(1);

				decodeIndex = i + 5;
				found = true;
				break;
			}

			// 继续查找
		}

		// With no match, the 0 and the 3-sample advance make the next 18-sample window overlap
		// this one by 15; SEARCH discards the accumulated zeros.
		if (!found) {
			pushHistory(0);
			decodeIndex += peekWindow;
		}

		return found;
	}

	public static void binarize(short[] data) {
		// 信号二值化

		int i;
		for (i = 0; i < data.length; i++) {
			try {
				// Samples are replaced in place by 1, -1 or 0 depending on whether their magnitude
				// exceeds Constants.RECEIVE_TIMEOUT_MS.
				if (Math.abs(data[i]) > Constants.RECEIVE_TIMEOUT_MS) {
					data[i] = (short) (data[i] > 0 ? 1 : -1);
				} else {
					data[i] = 0;
				}
			} catch (Exception e) {
				System.err.println("mCurrentIndex->" + i);
			}
		}
	}

	/**
	 * Unconsumed symbols lie between historyPos and historyCount.
	 */
	private static final int HISTORY_SIZE = 6;

	private int[] history = new int[HISTORY_SIZE];

	protected int historyCount = 0;

	protected int historyPos = 0;

	/**
	 * 添加历史记录
	 */
	protected void pushHistory(int x) {
		// Each push runs processPhase once, which consumes 0, 2 or 4 entries, then shifts the rest
		// to the front.
		history[historyCount++] = x;
		compactHistory();
	}

	/**
	 * Abandons the partial message. The whole call stops only when more than 8 bytes were already
	 * received; otherwise detection continues. historyPos is not advanced, so the offending
	 * entries are rescanned in SEARCH.
	 */
	protected void onPushDataError(String msg) {
		Logger.error(TAG, msg);
		Logger.error(TAG, LogBuffer.dump());
		Logger.debug("tag", "onPushDataError->>>>>"
				+ (dm.errorCount + decodeIndex) + "--------->");
		Logger.debug("tag", "has receive " + byteCount + " byte, " + bitCount
				+ " bit");
		Logger.debug("tag", "buff " + AudioUtils.toHexString(buff, byteCount));
		Logger.debug("tag", "CRC " + AudioUtils.checkCrc(buff, byteCount));
		Logger.debug("tag",
				"------------------------------------------------------------->");

		if (byteCount > 8) {
			status = STATE_STOPPED;
		}
		setStep(STEP_DETECT);
		byteCount = 0;
		bitCount = 0;
		lastETUEndWith = 0;
		phase = PHASE_SEARCH;
	}

	/**
	 * 对历史记录进行处理，尽可能产生更多的数据
	 */
	private void compactHistory() {
		// 先解析
		processPhase();

		// 再压缩
		int dst = 0;
		// Example: historyPos 4, historyCount 5 moves entry 4 to slot 0 and leaves a count of 1.
		int src;
		for (src = historyPos; src < historyCount; src++) {
			history[dst] = history[src];
			dst++;
		}
		historyCount -= historyPos;
		historyPos = 0;
	}

	private void processPhase() {
		int symbol;
		switch (phase) {

		// 寻找同步帧（需要回溯）
			case PHASE_SEARCH:
				// A sync pattern needs four unconsumed entries.
				if (historyCount < historyPos + 4)
					/* 历史记录不足 */
					break;

				int i;
				for (i = historyPos; i <= historyCount - 4; i++) {

					// 检查是否是同步帧: ( 1, 1, -1) or (-1, -1, 1)
					if (history[i] != 0 && history[i] == history[i + 1]) {
						if (history[i + 2] != 0
								&& history[i + 2] + history[i + 3] == 0) {
							if (history[i + 1] != history[i + 2]) {
								// 发现同步帧
								historyPos = i + 4; // 注意：这个同步点要消耗掉4个historyUnit
								lastETUEndWith = history[i + 3];
								Logger.debug("tag", "发现同步帧 dm.decodeIndex:" + (dm.errorCount + decodeIndex) + " current->"
										+ decodeIndex);
								phase = PHASE_SYNC;
								break;
							}
						}
					}
				}

				// Keeps the last three entries, which may begin a sync pattern once the fourth
				// arrives, and drops leading zeros.
				if (phase == PHASE_SEARCH) {
					/* 未发现同步帧 */
					historyPos = i;

					// 当积压了无意义数据的时候，可以忽略
					for (; historyPos < historyCount; historyPos++)
						if (history[historyPos] != 0)
							break;
				}

				break;

			// 读取（同步点各持续1个相同采样的数据点）
			case PHASE_SYNC:
				if (lastETUEndWith == 0) {
					onPushDataError("lastETUEndWith == NONE");
					break;
				}

				symbol = lastETUEndWith;

				// 防范溢出
				int dist = historyCount - historyPos;
				if (dist < 2)
					break;

				// 1( 1, -1)
				if (history[historyPos] != 0
						&& history[historyPos] + history[historyPos + 1] == 0) {
					if (history[historyPos] == symbol)
						pushBit(1);
					else
						pushBit(0);
					lastETUEndWith = history[historyPos + 1];
					historyPos += 2;
				}

				// -1(-1, 1)
				else if (history[historyPos] != 0) {
					// 防范溢出
					dist = historyCount - historyPos;
					if (dist < 4)
						break;

					// 停止帧
					if (history[historyPos + 2] != 0
							&& history[historyPos + 2] + history[historyPos + 3] == 0) {
						if (history[historyPos + 2] == history[historyPos + 1]) {
							finishPushData();
							Logger.debug("tag", "发现停止帧 dm.decodeIndex:" + (dm.errorCount + decodeIndex) + " current->"
									+ decodeIndex);
							historyPos += 4;
							phase = PHASE_SEARCH;
						} else {
							onPushDataError("等待停止帧出错 2和3不相等");
						}
					} else {
						onPushDataError("等待停止帧出错 3和4不相反");
					}
				}

				else {
					onPushDataError("buff none");
				}

				break;
			// 每收满4个字节后，检查同步帧或停止帧
			case PHASE_ALIGN:

				// Reached after every fourth byte: the next four entries must be -last, -last, c,
				// -c. With last 1, (-1, -1, -1, 1) is a stop pattern and (-1, -1, 1, -1) is a sync
				// pattern that resumes data reading.
				dist = historyCount - historyPos;
				if (dist < 4) {
					break;
				}
				if (history[historyPos] != 0
						&& history[historyPos] + lastETUEndWith == 0
						&& history[historyPos + 1] == history[historyPos]
						&& history[historyPos + 2] != 0
						&& history[historyPos + 2] + history[historyPos + 3] == 0) {
					if (history[historyPos + 1] == history[historyPos + 2]) {
						Logger.debug("tag", "发现停止帧 dm.decodeIndex:" + (dm.errorCount + decodeIndex) + " current->"
								+ decodeIndex);
						finishPushData();
					}
					// 发现同步帧
					else {
						phase = PHASE_SYNC;
						Logger.debug("tag", "发现同步帧 dm.decodeIndex:" + (dm.errorCount + decodeIndex) + " current->"
								+ decodeIndex);
					}
					lastETUEndWith = history[historyPos + 3];
					historyPos += 4;
					break;
				}
				// Any other four entries end the message with an error.
				Logger.debug("tag", "等待下一个同步帧出错 dm.decodeIndex:" + (dm.errorCount + decodeIndex));
				onPushDataError("等待同步帧/停止帧 出错 12相等 34相反 不成立 , "
						+ String.valueOf(lastETUEndWith) + " "
						+ String.valueOf(history[historyPos]) + " "
						+ String.valueOf(history[historyPos + 1]) + " "
						+ String.valueOf(history[historyPos + 2]) + " "
						+ String.valueOf(history[historyPos + 3]));

				break;
		}
	}

	/**
	 * 处理接受的数据
	 */
	private void finishPushData() {
		Log.d(TAG, "onPushDataFinish");
		// Zero bytes means nothing to deliver, and the call stops without a result.
		if (byteCount == 0) {
			if (bitCount == 1) {
				if (bitBuffer[0] != 0) {
					if (bitBuffer[0] == 1) {
						/* 正常结束 */
					}
				}
			}
			setStep(STEP_DETECT);
			status = STATE_STOPPED;
		} else {
			Logger.debug("tag", "decodeCallable onPushDataFinish->>>buff:" + AudioUtils.toHexString(buff, byteCount));
			// A positive onReceive result marks the call FINISHED; either way the loop ends after
			// the current step, and RESET rewinds the indexes first on a later call.
			setStep(STEP_RESET);
			if (dm.onReceive(buff, byteCount) > 0) {
				status = STATE_FINISHED;
			} else {
				status = STATE_STOPPED;
			}
		}
		// Clears the accumulators so a later sync starts a new message.
		byteCount = 0;
		bitCount = 0;
		lastETUEndWith = 0;
		phase = PHASE_SEARCH;
	}

	protected static final int PHASE_SEARCH = 0;

	protected static final int PHASE_SYNC = 1;

	protected static final int PHASE_ALIGN = 2;

	protected int phase = PHASE_SEARCH;

	protected int lastETUEndWith = 0; // 上一个周期结尾

	private static final int BUFFER_MAX_IN_BYTE = 2 * 1024;

	/**
	 * Holds up to 2048 decoded bytes; byteCount is the fill level.
	 */
	protected byte[] buff = new byte[BUFFER_MAX_IN_BYTE];

	private static final int SAMPLE_BUFFER_MAX = 4096;

	protected int byteCount = 0; // 已收到的字节数

	protected int bitCount = 0; // 当前尚不足1个字节而积累的Bit数

	private static final int BITCOUNT = 8; // 1个字节所包含Bit数

	private int[] bitBuffer = new int[BITCOUNT]; // 积压的Bit缓存数组（用于拼凑成1个字节）

	private void waitForFrame() {
		Logger.debug(TAG, "等待帧");
		AudioDevice.markTimestamp();
	}

	/**
	 * 添加Bit 检查是否收集满一个字节
	 */
	private void pushBit(int x) {

		bitBuffer[bitCount++] = x;

		if (bitCount >= BITCOUNT) {

			// 组装Byte
			int y = 0;
			for (int i = 0; i < BITCOUNT; i++) {
				// Bits are packed least significant first: received bits 1, 0, 1, 0, 0, 0, 0, 0
				// give 0x05.
				y = (int) ((y << 1) | bitBuffer[BITCOUNT - 1 - i]);
			}
			buff[byteCount++] = (byte) y;

			bitCount = 0;
		}

		// After 4, 8, 12… complete bytes, the next four symbols must be a sync or stop pattern
		// instead of data.
		if (byteCount != 0 && byteCount % 4 == 0 && bitCount == 0) {
			phase = PHASE_ALIGN;
		}
	}

	@Override
	public synchronized void update(Observable observable, Object obj) {
		dataQueue = (LinkedList) obj;

		Logger.debug(TAG, "update data:" + dataQueue.size());
	}

}

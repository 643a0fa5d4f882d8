/*
 * Turns blocks of audio samples taken from a shared queue into data bytes and hands each finished
 * message to the DecodeManager. The run loop refills a sliding sample buffer, reduces samples to
 * -1, 0 or 1, and then either searches for a sync edge (findSyncFrame) or measures the next
 * same-sign run of samples (advanceFrame, findNextFrame, classifyFrame). Each measured run is
 * pushed as one to three half-slot signs into a small bit buffer. There processBits finds sync and
 * stop patterns and pairs half slots into data bits, which pushDataBit packs into bytes. The state
 * and syncState fields, decodeIndex and the two reused FrameInfo objects carry progress from one
 * loop pass to the next.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.device.AudioControllerFactory;
import com.cylalix.audio.driver.core.util2.AudioConfig;
import com.cylalix.audio.driver.core.util2.DebugInfo;
import com.cylalix.audio.driver.core.util2.FrameCodec;
import com.cylalix.audio.driver.core.util2.FrameInfo;
import com.cylalix.audio.driver.core.util2.Log2;
import com.cylalix.audio.driver.core.util2.TimingProfiler;

import java.util.LinkedList;

/**
 * 解码线程(解模拟信号)
 */
public class FrameDecodeThread extends Thread {
	/**
	 * Shared with the producer of sample blocks; run waits on it and holds its lock for each whole
	 * decoding pass, and finishFrame clears it after a message.
	 */
	public LinkedList queue = null;
	/** 寻找同步信号时，一次读取的有效采样序列长度 */
	protected static int syncWindow = 12;

	private int lastIndex = -1;

	public static final int NO_RESULT = -1;
	public static final int RESULT_POSITIVE = 1;
	public static final int RESULT_NONE = 0;

	/** 采样缓冲 */
	protected short[] sampleBuffer = new short[8192];
	/** 当前查找(或处理)的采样位置序号 */
	protected int decodeIndex = 0;
	/** 当前已经采样的采样点数量 */
	protected int bufferLength = 0;

	/**
	 * STATE_SEARCH runs findSyncFrame, STATE_FOUND runs advanceFrame, and STATE_ERROR discards the
	 * buffered samples before searching again.
	 */
	protected static final int STATE_SEARCH = 0;
	protected static final int STATE_FOUND = 1;
	protected static final int STATE_ERROR = -1;
	/** 采样状态，参考本类 STATE_XXX 系列常量 */
	protected int state = STATE_SEARCH;
	/** 当前正在处理的帧信息 */
	protected FrameInfo currentFrame = new FrameInfo();
	/** 本次寻找出来的帧信息 */
	protected FrameInfo nextFrame = new FrameInfo();
	/** 数据管理器 */
	protected DecodeManager source;
	private String logTag = "FindThread";

	// 解码缓存
	private static final int BIT_BUFFER_SIZE = 6;
	/**
	 * Holds half-slot signs (1 or -1, or 0 as a pattern breaker) between pushBit and processBits;
	 * compactBits shifts unread values to the front after each push so the six slots are reused.
	 */
	private int[] bitBuffer = new int[BIT_BUFFER_SIZE];
	/** 位缓存数据长度 */
	protected int bitCount = 0;
	/** 当前读取的位缓存序号 */
	protected int bitReadIndex = 0;

	// 位解码
	/** 搜索同步码状态 */
	protected final static int MODE_SEARCH = 0;
	/** 同步状态等待下一个数据到来*/
	protected static final int MODE_SYNC_WAIT = 1;
	/** 停止状态，当前byte已经获取完成*/
	protected static final int MODE_STOP = 2;
	/** 位解码状态，参考本类 MODE_XXX 系列常量 */
	protected int syncState = MODE_SEARCH;
	/** 同步模式时最近一个时隙的值 */
	protected int lastEndBit = 0;

	// 数据解码
	/** 最大数据帧长度 */
	private static final int DATA_CAPACITY = 2048;
	/** 保存本次解码的数据 */
	protected byte[] dataBytes = new byte[DATA_CAPACITY];
	/** 采样接收缓存容量 */
	private static final int BUFFER_SIZE = 4096;
	/** 当前已经接收的数据字节数 */
	protected int byteCount = 0;
	/** 当前已经接收的比特数 */
	protected int bitsInByte = 0;
	/** 单个字节中比特（位）系数（8） */
	private static final int BYTE_BITS = 8;
	/** 单个字节中比特（位）的缓存 */
	private int[] byteBits = new int[BYTE_BITS];
	private int frameCount = 0;

	/**
	 * Resetting transferCount makes transferCount + decodeIndex, used in the log lines, count
	 * samples from the start of this thread's stream.
	 */
	public FrameDecodeThread(LinkedList l,DecodeManager s) {
		queue = l;
		source = s;
		//清除上次传输信息定位情况
		this.source.transferCount = 0;
	}

	/**
	 * Get current sample buffer index.
	 * 
	 * @return
	 */
	public int getIndex() {
		return lastIndex;
	}

	/**
	 * 解码线程
	 */
	@Override
	public void run(){
		// Each pass handles at most one queued block and one state step while holding the queue
		// lock.
		while (source.running){
			synchronized(queue){
				try {
					while(queue.isEmpty()){
						queue.wait();
					}
				} catch (InterruptedException e) {
					// An interrupt is only printed and the pass goes on; if the queue is still
					// empty, no block is read in this pass.
					e.printStackTrace();
				}
				//获取 sampleBuffer
				if(bufferLength - decodeIndex < 100){
					TimingProfiler.markReadStart();
					//将未处理的采样移到前面
					int i = 0;
					source.transferCount += decodeIndex;
					for (int j = decodeIndex; j < bufferLength; j++) {
						sampleBuffer[i++] = sampleBuffer[j];
					}
					// Frame positions are shifted by the same amount so currentFrame still points
					// at the same samples after the move.
					currentFrame.startIndex -= decodeIndex;
					currentFrame.firstEdge -= decodeIndex;
					currentFrame.lastEdge -= decodeIndex;
					bufferLength = bufferLength - decodeIndex;
					decodeIndex = 0;
					try {
						if(!queue.isEmpty()){
							// Smoothing has to run before binarize, which overwrites the block
							// with -1, 0 and 1.
							short[] b = (short[]) queue.poll();
			    			//平滑数据
			    			FrameCodec.smoothSamples(b, 0, b.length);
							//二值化处理
							binarize(b);
							System.arraycopy(b,0,sampleBuffer,bufferLength,b.length);
							bufferLength += b.length;
						}
					} catch (Exception e) {
						e.printStackTrace();
						// A failed block skips the state step for this pass.
						continue;
					}
					TimingProfiler.markReadEnd();
				}
				switch (state) {
					case STATE_FOUND:
						advanceFrame();
						break;
					case STATE_SEARCH:
						if (findSyncFrame()) {
							setState(STATE_FOUND);
						}
						break;
					// Reached after finishFrame delivers a message: all buffered samples are
					// dropped and position counting restarts.
					case STATE_ERROR:
						Log2.debug(getName(),"解码开始,重置index");
						decodeIndex = 0;
						bufferLength = 0;
						//重置dm中的转码数量
						source.transferCount = 0;
						setState(STATE_SEARCH);
						break;
				}
			}
		}

		Log2.info("findThread","findThread exit!");
	}

	private void printBuffer(short[] buf){
		Log2.debug(logTag,"*********buf************");
		for (int i = 0; i < buf.length; i++) {
			System.out.print(buf[i]);
		}
		Log2.debug(logTag,"*********end************");
		Log2.debug(logTag,"");
	}

	/**
	 * This and getDecodeState both lock the thread object, so a reader sees the latest state
	 * value.
	 */
	protected synchronized void setState(int s) {
		state = s;
	}

	public synchronized int getDecodeState(){
		return state;
	}

	/**
	 * 定位并处理下一帧数据
	 * 
	 * @return 始终返回 RESULT_NONE
	 */
	protected int advanceFrame() {
		TimingProfiler.markAnalyseStart();
		if (nextFrame == null) {
			setState(STATE_SEARCH);
			return RESULT_NONE;
		}

		// 找到有效数据停止位置
		int nextPeekIndex = findNextFrame();
		if (nextPeekIndex == -1) {
			Log2.debug("FindThread", "nextPeekIndex is -1!");
			setState(STATE_SEARCH);
			return RESULT_NONE;
		}
		// 分类
		if (classifyFrame(nextFrame) == 0) {
			setState(STATE_SEARCH);
			return RESULT_NONE;
		}
		// 标记找到的帧有效
		nextFrame.valid = true;

		// 缓存获取的数据
		FrameInfo ft = currentFrame;
		currentFrame = nextFrame;
		nextFrame = ft;

		decodeIndex = nextFrame.lastEdge;
		TimingProfiler.markAnalyseEnd();

		return RESULT_NONE;
	}

	/**
	 * 判断当前帧为几时隙信号及其编码方式
	 * 
	 * @param frame
	 * @return 返回当前解码有效数据所用的时隙数量（解码近期的位数据）
	 */
	protected int classifyFrame(FrameInfo frame) {
		// The run length in samples decides how many equal half slots the run held: 9 to 17 gives
		// one, 18 to 30 two and 31 to 40 three; shorter or longer runs push a 0 and return 0.
		// Example: firstEdge 100 and lastEdge 124 give 24, so two copies of the frame's sign are
		// pushed and kind becomes 2.
		int length = frame.lastEdge - frame.firstEdge;
		// 少于9个点，数据有误，停止寻找包头
		if (length < 9) {
			pushBit(0); // 填充数据一个0，避免同步码当做数据
			return 0;
		}
		// 小于等于 17个点，数据为 10 编码 -1 1
		if (length <= 17) {
			pushBit(frame.positive ? 1 : -1);
			frame.kind = 1;
			return 1;
		}
		// 小于18个点，数据有误，停止寻找包头
		if (length < 18) {
			pushBit(0);
			frame.kind = 0;
			return 0;
		}
		// 小于等于 30 个点，数据为 11 00 编码 1 1 或者 -1 -1
		if (length <= 30) {
			pushBit(frame.positive ? 1 : -1);
			pushBit(frame.positive ? 1 : -1);
			frame.kind = 2;
			return 2;
		}
		// 小于等于 40 个点，数据为 111 000 -1 -1 或者 1 1 1 编码
		if (length <= 40) {
			pushBit(frame.positive ? 1 : -1);
			pushBit(frame.positive ? 1 : -1);
			pushBit(frame.positive ? 1 : -1);

			frame.kind = 3;
			return 3;
		}
		// 大于40个点，数据有误，停止寻找包头
		pushBit(0);
		frame.kind = 0;
		return 0;
	}

	/**
	 * Pushes kind half slots of the frame's sign, or a 0 that breaks any pattern when kind is 0,
	 * as classifyFrame does; for the decoders whose run lengths differ.
	 */
	protected int pushSlots(FrameInfo frame, int kind) {
		// The caller chooses kind, so the length limits of classifyFrame do not apply here; kind 0
		// pushes a single 0.
		for (int i = 0; i < kind; i++) {
			pushBit(frame.positive ? 1 : -1);
		}
		if (kind == 0) {
			pushBit(0);
		}
		frame.kind = kind;
		return kind;
	}

	/**
	 * 从当前数据帧开始，去定位下一个数据帧位置
	 * 
	 * @return 返回下一个数据帧的初始定位位置， -1：没有找到下一个数据帧位置
	 */
	protected int findNextFrame() {
		if (currentFrame == null) {
			return -1;
		}
		if (!currentFrame.valid) {
			return -1;
		}

		// Scans at most 45 samples, (12 + 3) * 3, past the current last edge. The run starts at
		// the first nonzero sample whose sign equals currentFrame.positive and ends just before
		// the first nonzero sample of the other sign, with zeros inside it skipped; without such a
		// change in the window the result is -1.
		int fStart = currentFrame.lastEdge;
		int syncLength = 3;
		int end = currentFrame.lastEdge + (syncWindow + syncLength) * 3;
		int offset;

		boolean lookingForPositive = true;
		boolean lookingForLastPositive = false;
		int start = currentFrame.lastEdge;
		int last = currentFrame.lastEdge;
		for (offset = currentFrame.lastEdge + 1; offset < end; offset++) {
			int sampleValue = sampleBuffer[offset];
			int absSample = Math.abs(sampleValue);
			// 忽略非波形点（0）
			if (absSample == 1) {
				if (lookingForPositive && sampleValue > 0 == currentFrame.positive) {
					lookingForPositive = false;
					lookingForLastPositive = sampleValue > 0;
					start = offset;
				} else if (!lookingForPositive && (sampleValue > 0 ? 1 : 0) != (lookingForLastPositive ? 1 : 0)) {
					last = offset - 1;
					break;
				}

			}

		}

		if (offset >= end) {
			return -1;
		}

		nextFrame.firstEdge = start;
		nextFrame.lastEdge = last;

		nextFrame.startIndex = fStart;
		nextFrame.startValue = sampleBuffer[fStart];

		// The opposite sign is the one this method looks for on its next call, once the swap in
		// advanceFrame has made this frame current.
		nextFrame.positive = !currentFrame.positive;
		return fStart;
	}

	/**
	 * 判断同步信号，持续判断有效数据，并记录同步信号的位置
	 * 
	 * @return 是否找到同步信号
	 */
	protected boolean findSyncFrame() {
		TimingProfiler.markFindStart();
		boolean found = false;

		// Looks within 45 samples of decodeIndex for two equal nonzero samples with the opposite
		// sign three, four or five places after the first. Example: 1 at offsets 10 and 11 and -1
		// at 13 match; firstEdge becomes 13, lastEdge and decodeIndex 15, positive false, and 1
		// then -1 are pushed as the two sync half slots.
		int offset = decodeIndex;
		int syncLength = 3;
		int end = decodeIndex + (syncWindow + syncLength) * 3;

		while (offset < end) {
			// 保证后面还有足够的采样点用于判断
			if (offset >= bufferLength - syncLength - 2) {
				break;
			}
			//0 为无效点，1 和 -1 为波形点
			if (sampleBuffer[offset] == 1 && sampleBuffer[offset + 1] == 1 && ((sampleBuffer[offset + syncLength] == -1) || (sampleBuffer[offset + syncLength + 1] == -1) || (sampleBuffer[offset + syncLength + 2] == -1))) {
				currentFrame.startIndex = offset + syncLength + 1;
				currentFrame.startValue = sampleBuffer[offset + syncLength + 1];
				currentFrame.firstEdge = offset + syncLength;
				currentFrame.lastEdge = offset + syncLength + 2;
				currentFrame.kind = 1;
				currentFrame.valid = true;
				currentFrame.positive = false;
				//压入同步码对应的两个时隙值
				pushBit(1);
				pushBit(-1);

				decodeIndex = offset + syncLength + 2;
				found = true;
				break;
			} else if (sampleBuffer[offset] == -1 && sampleBuffer[offset + 1] == -1 && ((sampleBuffer[offset + syncLength] == 1) || (sampleBuffer[offset + syncLength + 1] == 1) || (sampleBuffer[offset + syncLength + 2] == 1))) {
				currentFrame.startIndex = offset + syncLength + 1;
				currentFrame.startValue = sampleBuffer[offset + syncLength + 1];
				currentFrame.firstEdge = offset + syncLength;
				currentFrame.lastEdge = offset + syncLength + 2;
				currentFrame.kind = 1;
				currentFrame.valid = true;
				currentFrame.positive = true;
				//压入同步码对应的两个时隙值
				pushBit(-1);
				pushBit(1);
				decodeIndex = offset + syncLength + 2;
				found = true;
				break;
			}
			offset++;
		}
		//如果没有找到同步信号，压入一个0并后移查找位置
		if(!found){
			// The 0 breaks any partial sync pattern in the bit buffer; decodeIndex moves only 12
			// samples, so the next window overlaps this one.
			pushBit(0);
			decodeIndex += syncWindow;
		}
		TimingProfiler.markFindEnd();
		return found;
	}

	/**
	 * 对波形点进行二值化。 对于波形中的点，这里的二值化则是根据设置的波形幅度高低值进行二值化的结果
	 * 
	 * @param data
	 *            采样数据
	 */
	public static void binarize(short[] data) {
		//幅度高于阈值的点记为 1 或 -1，其余记为 0
		int length = data.length;
		// Samples with magnitude greater than AudioConfig.sendTimeoutMs become 1 or -1 by sign;
		// samples equal to it or smaller become 0.
		for (int i = 0; i < length; i++) {
			try {
				if (Math.abs(data[i]) > AudioConfig.sendTimeoutMs) {
					data[i] = data[i] > 0 ? (short) 1 : (short) -1;
				} else {
					data[i] = 0;
				}
			} catch (Exception e) {
				System.err.println("mCurrentIndex->" + i);
			}
		}
	}

	/**
	 * 向位缓存添加解码数据
	 * 
	 * @param value
	 *            要添加的位数据
	 */
	protected void pushBit(int value) {
		// Each value is processed as soon as it is added, and compactBits then moves the unread
		// part to index 0.
		bitBuffer[bitCount++] = value;
		compactBits();
	}

	/**
	 * Logs the partial message and discards it: byte and bit counters reset, the bit decoder
	 * returns to MODE_SEARCH and sample decoding to STATE_SEARCH. bitReadIndex is not moved, so
	 * the values that caused the error stay in the buffer.
	 */
	protected void onPushDataError(String msg) {
		Log2.info(getName(),msg);
		Log2.info(getName(),DebugInfo.getInfo());
		Log2.debug("tag","onPushDataError->>>>>"+(source.transferCount+decodeIndex)+"--------->");
		Log2.debug("tag","has receive " + byteCount + " byte, " + bitsInByte + " bit");
		Log2.debug("tag","buff " + FrameCodec.bytesToHex(dataBytes,byteCount));
		Log2.debug("tag","CRC " + FrameCodec.checkCrc16(dataBytes,byteCount));
		Log2.debug("tag","------------------------------------------------------------->");
		setState(STATE_SEARCH);
		byteCount = 0;
		bitsInByte = 0;
		lastEndBit = 0;
		syncState = MODE_SEARCH;
	}

	/**
	 * 压缩位缓存
	 */
	private void compactBits() {
		//解码后的数据整理每次同步点后,读到dataBytes
		processBits();

		// Values before bitReadIndex are dropped. Example: bitCount 5 and bitReadIndex 4 leave one
		// value at index 0 with bitCount 1.
		int i = 0;
		for (int j = bitReadIndex; j < bitCount; j++) {
			bitBuffer[i++] = bitBuffer[j];
		}
		bitCount -= bitReadIndex;
		bitReadIndex = 0;
	}

	/**
	 * 解码数据（添加时已经解码）
	 */
	private void processBits() {
		switch (syncState) {
		//搜索同步帧
		case MODE_SEARCH:
			//未读位数不足4个时等待更多数据
			if (bitCount < bitReadIndex + 4) {
				return;
			}
			// A sync is a, a, -a, a with a nonzero, for example 1, 1, -1, 1; its last value
			// becomes lastEndBit, the level the first data bit is compared with.
			int bi;
			//寻找同步帧编码
			for (bi = bitReadIndex; bi <= bitCount - 4; bi++) {
				//前两个值相同且非0，后两个值相反，且第二、三个值不同
				if (bitBuffer[bi] != 0 && bitBuffer[bi] == bitBuffer[bi + 1] && bitBuffer[bi + 2] != 0 && bitBuffer[bi + 2] + bitBuffer[bi + 3] == 0 && bitBuffer[bi + 1] != bitBuffer[bi + 2]) {
					//重置位缓存地址
					bitReadIndex = bi + 4;
					lastEndBit = bitBuffer[bi + 3];
					Log2.debug("tag","发现同步帧 dm.decodeIndex:"+(source.transferCount+decodeIndex)+" current->"+decodeIndex);
					//找到同步帧 修改decode状态
					syncState = MODE_SYNC_WAIT;
					break;
				}
			}
			//当前字节没有发现同步帧
			if (syncState == MODE_SEARCH) {
				// With no match the loop leaves bi at bitCount - 3, so the last three values,
				// minus any leading zeros, are kept for the next push.
				bitReadIndex = bi;
				while (bitReadIndex < bitCount && bitBuffer[bitReadIndex] == 0) {
					bitReadIndex++;
				}
			}
			break;
		//等待下一个时隙
		case MODE_SYNC_WAIT:
			//上一个时隙值为空则出错
			if(lastEndBit == 0){
				onPushDataError("lastETUEndWith == NONE");
				break;
			}
			// A data bit needs two half slots.
			if(bitCount - bitReadIndex < 2){
				break;
			}
			//buff[0]不为空 buff[0] + buff[1] == 0
			if(bitBuffer[bitReadIndex] != 0 && bitBuffer[bitReadIndex]+bitBuffer[bitReadIndex+1] == 0){
				// 位解码 10 -> 1 ,01 -> 0
				if(bitBuffer[bitReadIndex] == lastEndBit){
					// A data bit is 1 when its first half slot repeats the previous level, meaning
					// no change at the bit boundary, and 0 when it changes. Example: lastEndBit -1
					// and pair -1, 1 give 1 and lastEndBit 1; a following pair -1, 1 then gives 0.
					pushDataBit(1);
				}else{
					pushDataBit(0);
				}
				//重置最后一个位的状态值为当前 buff[1] 值
				lastEndBit = bitBuffer[bitReadIndex+1];
				//buff 地址加2 （数据为两个值组合而成）
				bitReadIndex +=2;
				break;
			}
			//buff[0]不为空但与buff[1]不相反，判断是否为停止帧
			if(bitBuffer[bitReadIndex] != 0){
				// A value that is not part of a pair can start the stop mark x, x, x, -x, which is
				// only checked once four values are present.
				if(bitCount >= bitReadIndex+4){
					if(bitBuffer[bitReadIndex+2] != 0 && bitBuffer[bitReadIndex+2]+bitBuffer[bitReadIndex+3] == 0){
						if(bitBuffer[bitReadIndex+2] == bitBuffer[bitReadIndex+1]){
							finishFrame();
							Log2.debug("tag","发现停止帧 dm.decodeIndex:"+(source.transferCount+decodeIndex)+" current->"+decodeIndex);
							bitReadIndex += 4;
							syncState = MODE_SEARCH;
						}else{
							onPushDataError("等待停止帧出错 2和3不相等");
						}
					}else{
						onPushDataError("等待停止帧出错 3和4不相反");
					}
				}
				break;
			}
			// A 0 where a data pair should start aborts the message.
			onPushDataError("buff none");
			break;
		//停止状态，等待下一帧开始
		case MODE_STOP:
			// Entered after every fourth byte. The next four values must start with two copies of
			// the opposite of lastEndBit: a, a, a, -a ends the message, and a, a, -a, a starts
			// another group of up to four bytes.
			if(bitCount - bitReadIndex < 4){
				break;
			}
			if (bitBuffer[bitReadIndex] != 0 && bitBuffer[bitReadIndex] + lastEndBit == 0 && bitBuffer[bitReadIndex + 1] == bitBuffer[bitReadIndex] && bitBuffer[bitReadIndex + 2] != 0 && bitBuffer[bitReadIndex + 2] + bitBuffer[bitReadIndex + 3] == 0) {
				if (bitBuffer[bitReadIndex + 1] == bitBuffer[bitReadIndex + 2]) {
					Log2.debug("tag","发现停止帧 dm.decodeIndex:"+(source.transferCount+decodeIndex)+" current->"+decodeIndex);
					finishFrame();
				} else {
					//发现同步帧
					syncState = MODE_SYNC_WAIT;
					Log2.debug("tag","发现同步帧 dm.decodeIndex:"+(source.transferCount+decodeIndex)+" current->"+decodeIndex);
				}
				
				lastEndBit = bitBuffer[bitReadIndex + 3];
				bitReadIndex += 4;
			} else {
				Log2.debug("tag","等待下一个同步帧出错 dm.decodeIndex:"+(source.transferCount+decodeIndex));
				onPushDataError("等待同步帧/停止帧 出错 12相等 34相反 不成立 , " +String.valueOf(lastEndBit)+" "+String.valueOf(bitBuffer[bitReadIndex])+" "+String.valueOf(bitBuffer[bitReadIndex+1])+" "+String.valueOf(bitBuffer[bitReadIndex+2])+" "+String.valueOf(bitBuffer[bitReadIndex+3]));
			}
			break;
		}
	}


	/**
	 * With no complete byte, a message of exactly one 0 bit is reported through waitForFrame and
	 * other partial content is dropped. With at least one byte, the bytes go to
	 * source.onDataReceived, queued samples are cleared, and STATE_ERROR makes run discard the
	 * buffered samples. Bits after the last full byte are dropped in both cases.
	 */
	private void finishFrame() {
		// 没有收到完整字节
		if (byteCount == 0) {
			if (bitsInByte == 1) {
				//结束0
				if (byteBits[0] == 0) {
					//有同步头,等待数据帧到来
					waitForFrame();
				} else if (byteBits[0] == 1) {
					
				}
			}
			setState(STATE_SEARCH);
		// 其他情况
		} else {
			Log2.debug("tag","onPushDataFinish->>>buff:"+FrameCodec.bytesToHex(dataBytes,byteCount));
			source.onDataReceived(dataBytes, byteCount);
			Log2.info(getName(),DebugInfo.getInfo());
			frameCount++;
			//处理完数据直接清除采样队列
			queue.clear();
			//刷新buff
			setState(STATE_ERROR);
		}
		byteCount = 0;
		bitsInByte = 0;
		lastEndBit = 0;
		syncState = MODE_SEARCH;
	}

	/**
	 * 通知等待数据帧
	 */
	private void waitForFrame() {
		Log2.debug(getName(),"等待帧");
		AudioControllerFactory.onWaitFrame();
	}

	/**
	 * 添加一位数据
	 * 
	 * @param bit
	 *            要添加的位数据
	 */
	private void pushDataBit(int bit) {
		// Bits arrive least significant first, so byteBits[0] becomes bit 0. Example: 1, 0, 1, 0,
		// 0, 0, 0, 0 gives 0x05.
		byteBits[bitsInByte++] = bit;
		if (bitsInByte >= BYTE_BITS) {
			int value = 0;
			for (int i = 0; i < BYTE_BITS; i++) {
				value = (value << 1) | byteBits[7 - i];
			}
			dataBytes[byteCount++] = (byte) value;
			bitsInByte = 0;
		}
		// After every fourth full byte (4, 8, 12, ...), the decoder expects a stop mark or the
		// sync of a new group.
		if (byteCount != 0 && byteCount % 4 == 0 && bitsInByte == 0) {
			syncState = MODE_STOP;
		}
	}
}

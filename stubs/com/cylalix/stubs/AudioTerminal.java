package com.cylalix.stubs;

import android.media.AudioRecord;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Stand-in for the reader's audio-jack modem: the other end of the headset cable, under
 * Robolectric. It takes what the phone plays, demodulates it, hands the APDU to a {@link Terminal}
 * and plays the answer back into the phone's microphone. Any audio chain (D, I, ..., VI) can use
 * it, as all of them share this line format.
 *
 * <p>Use: put {@code @Config(shadows = AudioTerminal.Track.class)} on the test class, call
 * {@link #install(Terminal)} before the library opens audio and {@link #uninstall()} after the
 * test. Every AudioRecord then reads the terminal's answers (silence while it has none), paced in
 * real time and moving Robolectric's clock by the samples' duration, so the library's timeouts
 * run; {@link #speedUp} shortens the real wait.
 *
 * <p>Phone to terminal: differential biphase (a mid-cell change in every bit, a 0 also changes at
 * the cell start), least significant bit first; a preamble of 0-bits; before every group of up to
 * 4 bytes a marker (one whole cell without a mid change) and a 0-bit; three whole cells end the
 * frame. The frame is {@code [FF sendId]} (only with the command prefix) + APDU + CRC-16/MCRF4XX
 * low byte first. A frame holding a single 1-bit asks for the last answer again. The cell length
 * is read from the preamble, so 14700 and 3675 at any sample rate work.
 *
 * <p>Terminal to phone: the same coding, but the end is the decoder's stop mark (three half-cells
 * of one level, then the other), the answer is {@code [FF sendId]} (echoing the command's) +
 * response + CRC. A repeated sendId with the same APDU gets the cached answer without running the
 * APDU again. A response longer than {@link #partSize} goes in parts, each ending
 * {@code remainingHi remainingLo 88 81}; the phone fetches the next part with
 * {@code F0 80 00 00 n}. A wait frame (no byte, a single 0-bit) restarts the phone's timeout.
 *
 * <p>The modem answers its own commands: {@code F0 C3} echoes its data, {@code F0 C6} and
 * {@code F0 C7} set {@link #responseDelay} and {@link #responsePreLength}, {@code F0 BF} (cancel)
 * and each of them end in {@code 90 00}. Every other APDU goes to {@link Terminal#process}.
 */
public final class AudioTerminal {

	/** Wait frames sent before each answer. */
	public static volatile int waitFrames;
	/** Commands still to take without answering (the answer is kept for a repeat). */
	public static volatile int loseAnswers;
	/** Answers still to send with a broken CRC. */
	public static volatile int breakCrc;
	/** Takes commands and answers nothing while set. */
	public static volatile boolean mute;
	/** Real time runs this many times faster than the clock the library sees. */
	public static volatile int speedUp = 1;
	/** Peak level of the answers. */
	public static volatile int amplitude = 16000;
	/** Largest response part per frame. */
	public static volatile int partSize = 240;
	/** Last values the phone set with {@code F0 C6} (response delay) and {@code F0 C7} (response pre-length). */
	public static volatile int responseDelay = -1;
	public static volatile int responsePreLength = -1;
	/** Every frame taken, with header and CRC; a repeat request is an empty array. */
	public static final List<byte[]> frames = new ArrayList<byte[]>();

	private static Terminal terminal;
	private static final ByteArrayOutputStream played = new ByteArrayOutputStream();
	private static short[] answer = new short[0];
	private static int answerPos;
	private static byte[] lastCommand;
	private static byte[] lastFrame;
	private static byte[] rest = new byte[0];

	private AudioTerminal() {
	}

	public static synchronized void install(Terminal t) {
		terminal = t;
		frames.clear();
		answer = new short[0];
		lastCommand = null;
		lastFrame = null;
		rest = new byte[0];
		waitFrames = 0;
		loseAnswers = 0;
		breakCrc = 0;
		mute = false;
		speedUp = 1;
		responseDelay = -1;
		responsePreLength = -1;
		ShadowAudioRecord.setSourceProvider(record -> new Microphone(record.getSampleRate()));
	}

	public static synchronized void uninstall() {
		terminal = null;
		ShadowAudioRecord.clearSource();
	}

	/** The phone's AudioTrack: keeps what is played and hands it over when playing stops. */
	@Implements(AudioTrack.class)
	public static class Track extends ShadowAudioTrack {
		@RealObject
		private AudioTrack track;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			synchronized (AudioTerminal.class) {
				for (int i = offset; i < offset + size; i++) {
					played.write(data[i] >> 8);
					played.write(data[i]);
				}
			}
			return size;
		}

		@Implementation
		protected void native_stop() {
			byte[] raw;
			synchronized (AudioTerminal.class) {
				raw = played.toByteArray();
				played.reset();
			}
			short[] samples = new short[raw.length / 2];
			for (int i = 0; i < samples.length; i++) {
				samples[i] = (short) ((raw[2 * i] << 8) | (raw[2 * i + 1] & 0xFF));
			}
			if (samples.length > 0) {
				take(samples);
			}
		}
	}

	private static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		private final int rate;

		Microphone(int rate) {
			this.rate = rate;
		}

		@Override
		public int readInShortArray(short[] buf, int off, int len, boolean blocking) {
			synchronized (AudioTerminal.class) {
				for (int i = 0; i < len; i++) {
					buf[off + i] = answerPos < answer.length ? answer[answerPos++] : 0;
				}
			}
			long nanos = len * 1000000000L / rate;
			ShadowSystemClock.advanceBy(Duration.ofNanos(nanos));
			try {
				Thread.sleep(nanos / 1000000L / Math.max(1, speedUp));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return len;
		}
	}

	/** One transmission of the phone: decode it and queue the answer. */
	private static synchronized void take(short[] samples) {
		int half = Integer.MAX_VALUE;
		List<Integer> levels = new ArrayList<Integer>();
		List<Integer> lengths = new ArrayList<Integer>();
		for (int i = 0; i < samples.length;) {
			int s = Integer.signum(samples[i]);
			int j = i;
			while (j < samples.length && Integer.signum(samples[j]) == s) {
				j++;
			}
			if (s != 0) {
				levels.add(s);
				lengths.add(j - i);
				if (levels.size() < 20) {
					half = Math.min(half, j - i);
				}
			} else if (!levels.isEmpty()) {
				break;
			}
			i = j;
		}
		List<Integer> slots = new ArrayList<Integer>();
		for (int i = 0; i < levels.size(); i++) {
			for (int k = Math.round((float) lengths.get(i) / half); k > 0; k--) {
				slots.add(levels.get(i));
			}
		}
		byte[] frame = demodulate(slots);
		if (frame == null || terminal == null) {
			return;
		}
		frames.add(frame);
		if (mute) {
			return;
		}
		byte[] reply;
		if (frame.length == 0) {
			reply = lastFrame;
		} else if (!crcOk(frame)) {
			return;
		} else if ((frame[0] & 0xFF) == 0xFF && Arrays.equals(frame, lastCommand)) {
			reply = lastFrame;
		} else {
			reply = answerFor(frame);
			lastCommand = frame;
		}
		if (reply == null) {
			return;
		}
		lastFrame = reply;
		if (loseAnswers > 0) {
			loseAnswers--;
			return;
		}
		byte[] sent = reply.clone();
		if (breakCrc > 0) {
			breakCrc--;
			sent[sent.length - 1] ^= 0x55;
		}
		ShortList out = new ShortList(half);
		for (int i = 0; i < waitFrames; i++) {
			out.frame(new byte[0], true);
		}
		out.frame(sent, false);
		answer = out.toArray();
		answerPos = 0;
	}

	/** The answer frame to a command frame whose CRC holds. */
	private static byte[] answerFor(byte[] frame) {
		boolean prefix = (frame[0] & 0xFF) == 0xFF && frame.length > 4;
		int head = prefix ? 2 : 0;
		byte[] apdu = Arrays.copyOfRange(frame, head, frame.length - 2);
		byte[] response;
		int ins = (apdu[0] & 0xFF) == 0xF0 ? apdu[1] & 0xFF : -1;
		byte[] data = Terminal.data(apdu);
		if (ins == 0x80 && rest.length > 0) {
			response = rest;
		} else if (ins == 0xC3) {
			response = Terminal.reply(data, Terminal.SW_OK);
		} else if ((ins == 0xC6 || ins == 0xC7) && data.length == 2) {
			int value = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
			if (ins == 0xC6) {
				responseDelay = value;
			} else {
				responsePreLength = value;
			}
			response = Terminal.sw(Terminal.SW_OK);
		} else if (ins == 0xBF) {
			response = Terminal.sw(Terminal.SW_OK);
		} else {
			response = terminal.process(apdu);
		}
		rest = new byte[0];
		if (response.length > partSize) {
			rest = Arrays.copyOfRange(response, partSize, response.length);
			response = Arrays.copyOf(response, partSize);
		}
		if (rest.length > 0 || (apdu[0] & 0xFF) == 0xF0 && (apdu[1] & 0xFF) == 0x80) {
			byte[] part = Arrays.copyOf(response, response.length + 4);
			part[response.length] = (byte) (rest.length >> 8);
			part[response.length + 1] = (byte) rest.length;
			part[response.length + 2] = (byte) 0x88;
			part[response.length + 3] = (byte) 0x81;
			response = part;
		}
		byte[] out = new byte[head + response.length];
		System.arraycopy(frame, 0, out, 0, head);
		System.arraycopy(response, 0, out, head, response.length);
		return withCrc(out);
	}

	/** Cells from half-cell levels: whole cells are marks, the rest bits; null if no frame. */
	private static byte[] demodulate(List<Integer> slots) {
		List<Integer> bits = new ArrayList<Integer>();
		int i = 0;
		while (i + 1 < slots.size() && !slots.get(i).equals(slots.get(i + 1))) {
			i += 2;
		}
		if (i + 3 >= slots.size()) {
			return null;
		}
		i += 4;
		while (i + 1 < slots.size()) {
			if (slots.get(i).equals(slots.get(i + 1))) {
				if (i + 3 < slots.size() && slots.get(i + 2).equals(slots.get(i + 3))) {
					break;
				}
				i += 4;
				continue;
			}
			bits.add(slots.get(i).equals(slots.get(i - 1)) ? 1 : 0);
			i += 2;
		}
		if (bits.size() == 1 && bits.get(0) == 1) {
			return new byte[0];
		}
		byte[] frame = new byte[bits.size() / 8];
		for (int b = 0; b < frame.length * 8; b++) {
			frame[b / 8] |= bits.get(b) << (b % 8);
		}
		return frame.length > 2 ? frame : null;
	}

	/** CRC-16/MCRF4XX: reflected 0x8408, start FFFF, no final XOR. */
	static int crc(byte[] data, int len) {
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= data[i] & 0xFF;
			for (int k = 0; k < 8; k++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
			}
		}
		return crc;
	}

	private static boolean crcOk(byte[] frame) {
		int c = crc(frame, frame.length - 2);
		return (frame[frame.length - 2] & 0xFF) == (c & 0xFF) && (frame[frame.length - 1] & 0xFF) == c >> 8;
	}

	private static byte[] withCrc(byte[] data) {
		int c = crc(data, data.length);
		byte[] out = Arrays.copyOf(data, data.length + 2);
		out[data.length] = (byte) c;
		out[data.length + 1] = (byte) (c >> 8);
		return out;
	}

	/** Builds the answer waveform half-cell by half-cell. */
	private static class ShortList {
		private final int half;
		private final ArrayList<Integer> slots = new ArrayList<Integer>();
		private int last = 1;

		ShortList(int half) {
			this.half = half;
		}

		private void slot(int level) {
			slots.add(level);
			if (level != 0) {
				last = level;
			}
		}

		private void bit(int value) {
			int first = value == 1 ? last : -last;
			slot(first);
			slot(-first);
		}

		private void mark() {
			int y = -last;
			slot(y);
			slot(y);
			bit(0);
		}

		/** Preamble, bytes in groups of 4, stop mark, a closing run and silence. */
		void frame(byte[] data, boolean wait) {
			for (int i = 0; i < 40; i++) {
				bit(0);
			}
			mark();
			if (wait) {
				bit(0);
			}
			for (int n = 0; n < data.length; n++) {
				if (n > 0 && n % 4 == 0) {
					mark();
				}
				for (int b = 0; b < 8; b++) {
					bit((data[n] >> b) & 1);
				}
			}
			int y = -last;
			slot(y);
			slot(y);
			slot(y);
			slot(-y);
			for (int i = 0; i < 8; i++) {
				bit(0);
			}
			for (int i = 0; i < 40; i++) {
				slot(0);
			}
		}

		short[] toArray() {
			short[] out = new short[slots.size() * half];
			for (int i = 0; i < out.length; i++) {
				out[i] = (short) (slots.get(i / half) * amplitude);
			}
			return out;
		}
	}
}

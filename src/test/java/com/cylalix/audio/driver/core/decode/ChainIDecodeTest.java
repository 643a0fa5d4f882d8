package com.cylalix.audio.driver.core.decode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.device.AudioControllerFactory;
import com.cylalix.audio.driver.core.util2.AudioConfig;
import com.cylalix.audio.driver.core.util2.FrameCodec;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Chain I's receive rules: the decoders per rate, the group and stop marks, the wait frame, the
 * CRC and sendId checks and the reply copy into the caller's buffer.
 */
@RunWith(RobolectricTestRunner.class)
public class ChainIDecodeTest {
	private DecodeManager manager;

	@After
	public void stopDecoder() {
		if (manager != null) {
			manager.running = false;
			feed(new short[300]);
		}
		AudioConfig.playbackEnabled = true;
	}

	@Test
	public void eachRateDecodesFramesOfSeveralGroups() throws Exception {
		int[][] rates = { { 44100, 0 }, { 22050, 0 }, { 44100, 3 } };
		for (int[] rate : rates) {
			byte[] frame = FrameCodec.appendCrc16(new byte[] { (byte) 0xFF, sendId(), 0x11, 0x22, 0x33,
					0x44, (byte) 0x90, 0x00 }, 8);
			start(rate[0], rate[1]);
			feed(wave(frame, rate[0] / (rate[1] == 3 ? 14700 : 3675), false));
			assertEquals("rate " + rate[0] + "/" + rate[1], DecodeManager.STATUS_OK, awaitPending());
			stopDecoder();
		}
	}

	@Test
	public void badCrcOrSendIdAsksForTheReplyAgain() throws Exception {
		byte[] badCrc = FrameCodec.appendCrc16(new byte[] { (byte) 0xFF, sendId(), 0x6D, 0x00 }, 4);
		badCrc[5] ^= 1;
		byte[] otherId = FrameCodec.appendCrc16(new byte[] { (byte) 0xFF, (byte) (sendId() + 1), 0x6D, 0x00 }, 4);
		for (byte[] frame : new byte[][] { badCrc, otherId }) {
			start(44100, 3);
			manager.retryCount = 5;
			feed(wave(frame, 3, false));
			assertEquals(DecodeManager.STATUS_RETRY, awaitPending());
			assertEquals(4, manager.retryCount);
			stopDecoder();
		}
	}

	@Test
	public void waitFrameRestartsTheReplyTimeout() throws Exception {
		start(44100, 0);
		AudioControllerFactory.lastSendTime = -1;
		feed(wave(new byte[0], 12, true));
		for (int i = 0; i < 200 && AudioControllerFactory.lastSendTime == -1; i++) {
			Thread.sleep(10);
		}
		assertEquals(SystemClock.elapsedRealtime(), AudioControllerFactory.lastSendTime);
	}

	/**
	 * sendCommand copies the reply without CRC (and header) into the caller's buffer, no more
	 * than it holds. The receive thread's part (resultStatus) is played by the test.
	 */
	@Test
	public void replyIsClampedToTheCallersBuffer() throws Exception {
		AudioConfig.playbackEnabled = false;
		start(44100, 3);
		final byte[] out = new byte[3];
		final int[] result = { 0 };
		Thread sender = new Thread() {
			@Override
			public void run() {
				result[0] = manager.sendCommand(new byte[] { (byte) 0xF0, (byte) 0xC3, 0, 0, 0 }, 5, out, 3, 3000);
			}
		};
		sender.start();
		while (sender.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(1);
		}
		feed(wave(FrameCodec.appendCrc16(new byte[] { 1, 2, 3, 4, (byte) 0x90, 0 }, 6), 3, false));
		assertEquals(DecodeManager.STATUS_OK, awaitPending());
		manager.setResultStatus(DecodeManager.STATUS_OK);
		sender.join(2000);
		assertEquals(3, result[0]);
		assertArrayEquals(new byte[] { 1, 2, 3 }, out);
	}

	private void start(int sampleRate, int baud) {
		manager = new DecodeManager(sampleRate);
		DecodeFactory.createDecodeThread(sampleRate, baud, manager.commandQueue, manager).start();
	}

	private void feed(short[] samples) {
		synchronized (manager.commandQueue) {
			for (int i = 0; i < samples.length; i += 44) {
				short[] chunk = new short[Math.min(44, samples.length - i)];
				System.arraycopy(samples, i, chunk, 0, chunk.length);
				manager.commandQueue.add(chunk);
			}
			manager.commandQueue.notify();
		}
	}

	private int awaitPending() throws InterruptedException {
		for (int i = 0; i < 200 && manager.getPendingStatus() == 0; i++) {
			Thread.sleep(10);
		}
		return manager.getPendingStatus();
	}

	private static byte sendId() throws Exception {
		Field f = DecodeManager.class.getDeclaredField("sendId");
		f.setAccessible(true);
		return f.getByte(null);
	}

	/**
	 * The terminal's side of the link: differential biphase, LSB first, a lead of 0-bits, a
	 * marker and a 0-bit before each group of 4 bytes, the stop y y y -y, then 0-bits and silence
	 * (the microphone goes on giving samples, and the decoder needs them to finish).
	 * waitFrame sends a single 0-bit instead of bytes.
	 */
	private static short[] wave(byte[] frame, int halfSlot, boolean waitFrame) {
		List<Integer> slots = new ArrayList<Integer>();
		slots.add(1);
		for (int i = 0; i < 40; i++) {
			bit(slots, 0);
		}
		for (int i = 0; i < frame.length || (waitFrame && i == 0); i++) {
			if (i % 4 == 0) {
				int y = -last(slots);
				slots.add(y);
				slots.add(y);
				bit(slots, 0);
			}
			for (int b = 0; b < 8 && !waitFrame; b++) {
				bit(slots, (frame[i] >> b) & 1);
			}
		}
		if (waitFrame) {
			bit(slots, 0);
		}
		int y = -last(slots);
		slots.add(y);
		slots.add(y);
		slots.add(y);
		slots.add(-y);
		for (int i = 0; i < 8; i++) {
			bit(slots, 0);
		}
		short[] samples = new short[slots.size() * halfSlot + 400];
		for (int i = 0; i < slots.size(); i++) {
			for (int j = 0; j < halfSlot; j++) {
				samples[i * halfSlot + j] = (short) (slots.get(i) * 16000);
			}
		}
		return samples;
	}

	private static int last(List<Integer> slots) {
		return slots.get(slots.size() - 1);
	}

	private static void bit(List<Integer> slots, int value) {
		int p = last(slots);
		slots.add(value == 1 ? p : -p);
		slots.add(value == 1 ? -p : p);
	}
}

/*
 * Checks the rules behind audio decode chains II and III. Wave builds a synthetic terminal reply
 * as samples. feed passes the samples to a decoder thread in 44-sample reads, and the tests then
 * read the transmit state and retry count that the decoder sets. A wait frame must only restart
 * the reply timers. A separate SAX run checks that both config handlers take a value outside
 * another model's mobile element. Static fields (the prefix flags, timeouts and startTime) are set
 * directly, so the tests depend on that shared state.
 */
package com.cylalix.audio.driver.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.cylalix.audio.driver.core.II.audio.AudioUtils;
import com.cylalix.audio.driver.core.II.util.Constants;
import com.cylalix.audio.driver.core.III.audio.AudioDevice;
import com.cylalix.audio.driver.core.decode2.Decode14700;
import com.cylalix.audio.driver.core.decode2.Decode3675;
import com.cylalix.audio.driver.core.decode2.DecodeManager;
import com.cylalix.audio.driver.core.thread.Decoder14700;
import com.cylalix.audio.driver.core.thread.Decoder3675;
import com.cylalix.audio.driver.core.thread.SampleSink;
import com.cylalix.audio.driver.core.util3.AudioConfig;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The rules chains II (core/thread + core/II) and III (core/decode2 + core/III) rest on: the
 * decoders' pulse widths at 14700 and 3675, the stop and wait marks, the CRC and sendId checks of
 * a reply, and the parse of a pushed configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class ChainsIIAndIIIRulesTest {

	/** A terminal reply as the phone's decoder takes it: h samples a half-symbol. */
	public static final class Wave {
		/**
		 * Each half-symbol is +1 or -1. last starts at 1 and holds the most recent half.
		 */
		final List<Integer> halves = new ArrayList<>();
		int last = 1;

		void half(int v) {
			halves.add(v);
			last = v;
		}

		/**
		 * A zero flips at both edges: from last = 1 it gives -1, +1.
		 */
		void zero() {
			half(-last);
			half(-last);
		}

		/**
		 * A one keeps the level at its start and flips in the middle: from last = 1 it gives +1,
		 * -1.
		 */
		void one() {
			half(last);
			half(-last);
		}

		/**
		 * A flat flips at its start and holds through the middle: from last = 1 it gives -1, -1.
		 * Frame uses it as a mark before start, group and stop.
		 */
		void flat() {
			half(-last);
			half(last);
		}

		/** Preamble, start, bytes LSB first in groups of 4, stop; bytes == null: the wait frame. */
		public static short[] frame(int h, byte[] bytes) {
			// The frame is 16 zeros of preamble, then flat plus zero as the start, then the
			// payload, then flat plus one and 8 zeros as the stop.
			Wave w = new Wave();
			for (int i = 0; i < 16; i++) {
				w.zero();
			}
			w.flat();
			w.zero();
			if (bytes == null) {
				// A wait frame carries a single zero in place of the bytes.
				w.zero();
			} else {
				for (int i = 0; i < bytes.length; i++) {
					for (int b = 0; b < 8; b++) {
						if ((bytes[i] >> b & 1) == 1) {
							w.one();
						} else {
							w.zero();
						}
					}
					// A flat-plus-zero mark goes after every fourth byte unless it is the last.
					// For the 9 bytes of a 7-byte reply plus CRC, marks come after bytes 4 and 8.
					if ((i + 1) % 4 == 0 && i + 1 < bytes.length) {
						w.flat();
						w.zero();
					}
				}
			}
			w.flat();
			w.one();
			for (int i = 0; i < 8; i++) {
				w.zero();
			}
			// The decoder keeps up to 100 samples until more arrive, as the microphone goes on.
			short[] out = new short[(w.halves.size() + 10) * h + 300];
			for (int i = 0; i < w.halves.size(); i++) {
				for (int k = 0; k < h; k++) {
					// h samples per half at ±16000 stays within short range. h is 3 at 14700
					// (44100 / 3) and 12 at 3675 (44100 / 12).
					out[(i + 10) * h + k] = (short) (w.halves.get(i) * 16000);
				}
			}
			return out;
		}
	}

	/** Bytes with the CRC-16/MCRF4XX of the chains appended, low byte first. */
	public static byte[] withCrc(int... v) {
		byte[] b = new byte[v.length + 2];
		// CRC starts at 0xFFFF, uses the reflected polynomial 0x8408, bit by bit with no final
		// XOR, and is appended low byte first.
		int crc = 0xFFFF;
		for (int i = 0; i < v.length; i++) {
			b[i] = (byte) v[i];
			crc ^= v[i] & 0xFF;
			for (int k = 0; k < 8; k++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
			}
		}
		b[v.length] = (byte) crc;
		b[v.length + 1] = (byte) (crc >> 8);
		return b;
	}

	private static int sendId(Class<?> session) throws Exception {
		Field f = session.getDeclaredField("sendId");
		f.setAccessible(true);
		// Masking with 0xFF turns the byte into 0–255, so id + 1 in the tests is passed to withCrc
		// as a plain int.
		return (Byte) f.get(null) & 0xFF;
	}

	/** Feeds the samples to a decoder thread in 44-sample reads, as the receive thread does. */
	private static void feed(LinkedList<short[]> queue, short[] samples) {
		// The last chunk is shorter when the length is not a multiple of 44. Each add is followed
		// by notify to wake the decoder waiting on the queue.
		for (int i = 0; i < samples.length; i += 44) {
			short[] chunk = new short[Math.min(44, samples.length - i)];
			System.arraycopy(samples, i, chunk, 0, chunk.length);
			synchronized (queue) {
				queue.add(chunk);
				queue.notify();
			}
		}
	}

	private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Waits for up to 500 × 5 ms = 2.5 s and returns either way; the assertions then decide.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(5);
		}
	}

	/** Chain II: the reply's transmit state (1 accepted, 2 send again) and retries left. */
	private static int[] chainII(int h, byte[] reply, boolean prefix) throws Exception {
		Constants.enableFilter = prefix;
		Constants.readTimeoutMs = 3000;
		SampleSink sink = new SampleSink(44100);
		// Retries start at 5, so a rejected reply shows as 4.
		sink.status = 5;
		Thread decoder = h == 3 ? new Decoder14700(sink.sampleQueue, sink) : new Decoder3675(sink.sampleQueue, sink);
		decoder.start();
		feed(sink.sampleQueue, Wave.frame(h, reply));
		await(() -> sink.txState != 0);
		// Clearing ready and feeding one silent chunk wakes the decoder so it can end. join then
		// waits up to 2 s.
		sink.ready = false;
		feed(sink.sampleQueue, new short[44]);
		decoder.join(2000);
		return new int[] { sink.txState, sink.status };
	}

	private static int[] chainIII(int h, byte[] reply, boolean prefix) throws Exception {
		AudioConfig.crcEnabled = prefix;
		AudioConfig.SEND_TIMEOUT = 3000;
		DecodeManager manager = new DecodeManager(44100);
		manager.retriesLeft = 5;
		Thread decoder = h == 3 ? new Decode14700(manager.sampleQueue, manager) : new Decode3675(manager.sampleQueue, manager);
		decoder.start();
		feed(manager.sampleQueue, Wave.frame(h, reply));
		await(() -> manager.txState != 0);
		manager.ready = false;
		feed(manager.sampleQueue, new short[44]);
		decoder.join(2000);
		return new int[] { manager.txState, manager.retriesLeft };
	}

	@Test
	public void chainIIDecodesRepliesAndChecksCrcAndSendId() throws Exception {
		int id = sendId(SampleSink.class);
		// 14700: 7 bytes plus CRC, across the 4-byte group mark; then 3675 without the prefix.
		assertEquals(1, chainII(3, withCrc(0xFF, id, 0x90, 0x00, 0x11, 0x22, 0x33), true)[0]);
		// Without the prefix, 90 00 plus its CRC is accepted with no sendId byte.
		assertEquals(1, chainII(12, withCrc(0x90, 0x00), false)[0]);
		byte[] bad = withCrc(0xFF, id, 0x90, 0x00);
		// The CRC was computed before this data bit was flipped, so it no longer holds and the
		// state is 2, send again.
		bad[2] ^= 1;
		assertEquals(2, chainII(3, bad, true)[0]);
		// The CRC is right but the sendId is one off. The reply is rejected and one retry is
		// spent, 5 down to 4.
		int[] wrongId = chainII(12, withCrc(0xFF, id + 1, 0x90, 0x00), true);
		assertEquals(2, wrongId[0]);
		assertEquals(4, wrongId[1]);
	}

	@Test
	public void chainIIIDecodesRepliesAndChecksCrcAndSendId() throws Exception {
		int id = sendId(DecodeManager.class);
		assertEquals(1, chainIII(3, withCrc(0xFF, id, 0x90, 0x00, 0x11, 0x22, 0x33), true)[0]);
		assertEquals(1, chainIII(12, withCrc(0x90, 0x00), false)[0]);
		byte[] bad = withCrc(0xFF, id, 0x90, 0x00);
		bad[2] ^= 1;
		assertEquals(2, chainIII(3, bad, true)[0]);
		int[] wrongId = chainIII(12, withCrc(0xFF, id + 1, 0x90, 0x00), true);
		assertEquals(2, wrongId[0]);
		assertEquals(4, wrongId[1]);
	}

	@Test
	public void theWaitFrameRestartsTheReplyTimeout() throws Exception {
		// Starting both timers at -1 makes any change proof that the wait frame set them.
		AudioUtils.startTime = -1;
		AudioDevice.startTime = -1;
		SampleSink sink = new SampleSink(44100);
		Decoder14700 two = new Decoder14700(sink.sampleQueue, sink);
		DecodeManager manager = new DecodeManager(44100);
		Decode3675 three = new Decode3675(manager.sampleQueue, manager);
		two.start();
		three.start();
		feed(sink.sampleQueue, Wave.frame(3, null));
		feed(manager.sampleQueue, Wave.frame(12, null));
		await(() -> AudioUtils.startTime != -1 && AudioDevice.startTime != -1);
		assertNotEquals(-1, AudioUtils.startTime);
		assertNotEquals(-1, AudioDevice.startTime);
		// The wait frame leaves txState at 0: no reply is taken from it.
		assertEquals(0, sink.txState);
		sink.ready = false;
		manager.ready = false;
		feed(sink.sampleQueue, new short[44]);
		feed(manager.sampleQueue, new short[44]);
	}

	private static String immediate(DefaultHandler handler, java.util.function.Supplier<String> value) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// With namespace awareness on, SAX fills localName for the handlers.
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		// The other model's immediate=true appears both before and after. The robolectric entry
		// has no immediate, so the expected "false" can only come from the element outside any
		// mobile.
		String other = "<mobile model=\"other\"><immediate>true</immediate></mobile>";
		reader.parse(new InputSource(new StringReader("<mobiles>" + other
				+ "<mobile model=\"robolectric\"><Timeout>500</Timeout></mobile>"
				+ "<immediate>false</immediate>" + other + "</mobiles>")));
		return value.get();
	}

	@Test
	public void anImmediateOfAnotherModelIsSkipped() throws Exception {
		com.cylalix.audio.config.II.MobileConfigHandler two = new com.cylalix.audio.config.II.MobileConfigHandler();
		assertEquals("false", immediate(two, () -> two.getConfig().getImmediate()));
		com.cylalix.audio.config.III.MobileConfigHandler three = new com.cylalix.audio.config.III.MobileConfigHandler();
		assertEquals("false", immediate(three, () -> three.getConfig().getImmediate()));
	}
}

/*
 * Runs the jobs of chain II or III through AndroidDeviceApi; a subclass picks the chain by passing
 * its name, PN and config method names. The constructor derives the driver class name from the
 * chain. setUp sets the stub's PN, caches this phone's config, inits and connects. Each test then
 * sends commands through trans or the driver's statics through callMethod. Settings a test changes
 * go back in finally blocks, and tearDown closes the link.
 */
package com.cylalix.audio.manage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cylalix.audio.driver.core.ChainsIIAndIIIRulesTest.Wave;
import com.cylalix.stubs.AudioTerminal;
import com.cylalix.stubs.Clock;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of one of the audio chains II and III, as the library reaches them: AndroidDeviceApi
 * with the reader's PN, the audio manager loading the chain by class name, and callMethod for the
 * chain's own statics.
 */
abstract class AudioChainJobs {
	private final AudioLink link = new AudioLink();
	/**
	 * 600 bytes, enough for the 402-byte reply to readRecord(400).
	 */
	private final byte[] res = new byte[600];
	private final String chain;
	private final String pn;
	private final String driver;
	private final String readConfig;
	private final String writeConfig;

	AudioChainJobs(String chain, String pn, String readConfig, String writeConfig) {
		this.chain = chain;
		this.pn = pn;
		// For chain "II" this yields com.cylalix.audio.driver.II.DovilaSDKInterface.
		this.driver = "com.cylalix.audio.driver." + chain + ".DovilaSDKInterface";
		this.readConfig = readConfig;
		this.writeConfig = writeConfig;
	}

	/** Connects with a configuration for this phone and the reader's PN, as downloadNetParams stores one. */
	@Before
	public void connect() {
		link.terminal.pn = pn;
		AudioTerminal.speedUp = 4;
		// Cached before init and connect, so connecting already finds this phone's tuning.
		link.cacheConfigFor(pn, chain);
		link.api.init(link.ctx, "AudioDevice");
		assertTrue(link.api.connect(null));
	}

	@After
	public void tearDown() {
		link.close();
	}

	private Object driver(String method, Object[] args, Class<?>... types) {
		return link.api.callMethod(method, driver, args, types);
	}

	/**
	 * Sends the whole command with a 3000 ms timeout into the shared res.
	 */
	private int trans(byte[] apdu) {
		return link.api.transCommand(apdu, apdu.length, res, 3000);
	}

	@Test
	public void connectFindsThePnLoadsTheChainAndPushesItsTuning() throws Exception {
		// Reads AudioAgent's private target field to check that the agent loaded this chain's
		// driver class.
		Field target = AudioAgent.class.getDeclaredField("target");
		target.setAccessible(true);
		assertEquals(driver, ((Class<?>) target.get(AudioManager.agent)).getName());
		// Connect sends the PN query and the auto-check frame and pushes ResponseDelay 200 from
		// the cached config.
		assertTrue(link.took(0xFE, 1, 1, 3, 0));
		assertTrue(link.took(0xF0, 0xC3, 0, 0, 0));
		assertEquals(200, AudioTerminal.responseDelay);
	}

	@Test
	public void transCommandAt14700And3675WithAndWithoutThePrefixAndInParts() {
		// 400 record bytes plus two status bytes make 402.
		assertEquals(402, trans(AudioLink.readRecord(400)));
		assertArrayEquals(AudioLink.record(400), Arrays.copyOf(res, 402));
		// The test also expects a frame with these bytes among those sent while the long reply was
		// gathered.
		assertTrue(link.took(0xF0, 0x80, 0, 0, 162));
		AudioManager.setCmdPrefix(false);
		assertEquals(6, trans(AudioLink.readRecord(4)));
		try {
			// Switches to baud code 0, then sends without and with the prefix; finally restores
			// the prefix and code 3.
			assertEquals(true, driver("changeBaudrate", new Object[] { 0 }, int.class));
			assertEquals(6, trans(AudioLink.readRecord(4)));
			AudioManager.setCmdPrefix(true);
			assertEquals(6, trans(AudioLink.readRecord(4)));
			assertArrayEquals(AudioLink.record(4), Arrays.copyOf(res, 6));
		} finally {
			AudioManager.setCmdPrefix(true);
			driver("changeBaudrate", new Object[] { 3 }, int.class);
		}
	}

	/** A 258-byte reply in one part, without the 88 81 marker, into a 250-byte buffer. */
	@Test
	public void aWholeReplyLongerThanTheBufferIsCutToIt() {
		int partSize = AudioTerminal.partSize;
		byte[] small = new byte[250];
		AudioTerminal.partSize = 300;
		try {
			// The reply is cut to the buffer, returning 250 with the status bytes dropped.
			assertEquals(250, link.api.transCommand(AudioLink.readRecord(256), 5, small, 3000));
		} finally {
			AudioTerminal.partSize = partSize;
		}
		assertArrayEquals(Arrays.copyOf(AudioLink.record(256), 250), small);
	}

	@Test
	public void aOneByteReplyComesBackAsItIs() {
		assertEquals(1, trans(AudioLink.ONE_BYTE));
		assertEquals(0x6F, res[0]);
	}

	@Test
	public void talksAt3675AfterASampleRateChange() {
		try {
			assertEquals(true, driver("changeBaudrate", new Object[] { 0 }, int.class));
			assertEquals(true, driver("changeSampleRate", new Object[] { 22050 }, int.class));
			// Baud code 0 and sample rate 22050 together must still carry the 6-byte reply.
			assertEquals(6, trans(AudioLink.readRecord(4)));
		} finally {
			driver("changeSampleRate", new Object[] { 44100 }, int.class);
			driver("changeBaudrate", new Object[] { 3 }, int.class);
		}
	}

	@Test
	public void readsTheConfigVersionAndAppliesAPushedConfigAtOnce() {
		// The read method's name varies by chain, so it comes from the subclass.
		assertEquals("1.0", driver(readConfig, new Object[] { link.ctx }, Context.class));
		String xml = "<m><mobile model=\"robolectric\"><MinAmplitude>n</MinAmplitude><PCMBuffer>n</PCMBuffer>"
				+ "<SampleRate>n</SampleRate><ResponseDelayFir>150</ResponseDelayFir><Timeout>n</Timeout>"
				+ "<PlayDelay>n</PlayDelay><InitTrackArgs>n</InitTrackArgs><MaxAmplitude>n</MaxAmplitude>"
				+ "<ResponseDelay>n</ResponseDelay><ResponsePreLength>80</ResponsePreLength><PreLength>n</PreLength>"
				+ "<EndLength>n</EndLength></mobile><immediate>true</immediate></m>";

		// The entry is immediate, so the tunings 150 and 80 reach the reader without reconnecting.
		driver(writeConfig, new Object[] { xml, 3, link.ctx }, String.class, int.class, Context.class);

		assertEquals(150, AudioTerminal.responseDelay);
		assertEquals(80, AudioTerminal.responsePreLength);
		if (chain.equals("II")) {
			// the applied values are reported (chain III's config has no such call)
			assertEquals("150", ((String[]) link.api.callMethod("getConfigValues", "com.cylalix.audio.config.II.DovilaConfig",
					new Object[] { link.ctx }, new Class[] { Context.class }))[3]);
		}
	}

	@Test
	public void disconnectsAndTheHeadsetPlugRunsTheAutoCheck() {
		assertTrue(link.api.disConnect());
		// After disConnect, trans fails with -11.
		assertEquals(-11, trans(AudioLink.readRecord(4)));
		AudioTerminal.frames.clear();
		// Clearing the frames first lets took see only what the plug event sent.
		assertEquals(true, driver("handleHeadSet", new Object[] { link.ctx, true }, Context.class, boolean.class));
		assertTrue(link.took(0xF0, 0xC3, 0, 0, 0));
		assertEquals(true, driver("handleHeadSet", new Object[] { link.ctx, false }, Context.class, boolean.class));
	}

	@Test
	public void decodesARecordedReply() throws Exception {
		// The reply 12 90 00 with its CRC, drawn as a wave, is written as 16-bit little-endian
		// PCM: low byte first, then high byte.
		short[] wave = Wave.frame(3, com.cylalix.audio.driver.core.ChainsIIAndIIIRulesTest.withCrc(0x12, 0x90, 0x00));
		byte[] pcm = new byte[wave.length * 2];
		for (int i = 0; i < wave.length; i++) {
			pcm[2 * i] = (byte) wave[i];
			pcm[2 * i + 1] = (byte) (wave[i] >> 8);
		}
		File file = new File(link.ctx.getCacheDir(), "reply.pcm");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(pcm);
		}
		// The muted stub leaves the file as the only source; the stub Clock is started so time
		// passes while decoding.
		AudioTerminal.mute = true;
		Clock.start();
		try {
			// DecodeFromFile on the chain's core DovilaApi returns the 3 decoded bytes into res.
			assertEquals(3, link.api.callMethod("decodeFromFile", "com.cylalix.audio.driver.core." + chain + ".DovilaApi",
					new Object[] { file.getPath(), res }, new Class<?>[] { String.class, byte[].class }));
		} finally {
			Clock.stop();
			AudioTerminal.mute = false;
		}
		assertArrayEquals(new byte[] { 0x12, (byte) 0x90, 0 }, Arrays.copyOf(res, 3));
	}

	@Test
	public void aBadCrcIsAskedAgainAndSilenceTimesOut() {
		AudioTerminal.frames.clear();
		AudioTerminal.breakCrc = 1;
		assertEquals(6, trans(AudioLink.readRecord(4)));
		// After a broken CRC, the second recorded frame is empty, yet the 6-byte reply still
		// arrives.
		assertEquals(0, AudioTerminal.frames.get(1).length);
		// With the reader muted, a 300 ms timeout gives -3.
		AudioTerminal.mute = true;
		assertEquals(-3, link.api.transCommand(AudioLink.readRecord(4), 5, res, 300));
	}
}

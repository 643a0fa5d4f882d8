/*
 * Drives chain D's driver as the library does, by class name through link.api.callMethod, and
 * sends commands through link.api.transCommand. Each test gets a connected AudioLink in setUp, and
 * tearDown closes it. Tests that change the baud code, sample rate, command prefix or minimum
 * amplitude put the defaults back in a finally block, because AudioManager.setCmdPrefix and the
 * driver calls are static and outlive the test.
 */
package com.cylalix.audio.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cylalix.stubs.AudioTerminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Chain D's own jobs, reached as the library reaches them: through the agent and callMethod. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTerminal.Track.class)
public class AudioChainDTest {
	private final AudioLink link = new AudioLink();
	/**
	 * A 300-byte reply buffer, far larger than the 1- to 6-byte replies these tests expect.
	 */
	private final byte[] res = new byte[300];

	@Before
	public void connect() {
		link.connect();
	}

	@After
	public void tearDown() {
		link.close();
	}

	/**
	 * The types must match the driver method's parameters so callMethod can find it by name; a
	 * boxed int is passed with int.class.
	 */
	private Object driver(String method, Object[] args, Class<?>... types) {
		return link.api.callMethod(method, AudioLink.DRIVER, args, types);
	}

	@Test
	public void refusesAnUnknownBaudAndTalksAt3675AfterABaudAndSampleRateChange() {
		try {
			// Baud code 5 is refused with false; code 0 is accepted.
			assertEquals(false, driver("changeBaudrate", new Object[] { 5 }, int.class));
			assertEquals(true, driver("changeBaudrate", new Object[] { 0 }, int.class));
			assertEquals(true, driver("changeSampleRate", new Object[] { 22050 }, int.class));
			// readRecord(n) is answered by n bytes plus two status bytes, so 4 gives 6.
			assertEquals(6, link.api.transCommand(AudioLink.readRecord(4), 5, res, 3000));
		} finally {
			// Puts back 44100 and baud code 3 even when an assertion fails.
			driver("changeSampleRate", new Object[] { 44100 }, int.class);
			driver("changeBaudrate", new Object[] { 3 }, int.class);
		}
	}

	@Test
	public void aOneByteReplyComesBackAsItIs() {
		assertEquals(1, link.api.transCommand(AudioLink.ONE_BYTE, 5, res, 3000));
		assertEquals(0x6F, res[0]);
	}

	@Test
	public void appliesTheTuningOfItsConfigAndSendsItToTheReader() {
		// Before any push, readConfig returns the assets' version.
		assertEquals("1.0", driver("readConfig", new Object[] { link.ctx }, Context.class));
		// Every value is "n" except ResponseDelayFir 150 and ResponsePreLength 80. The later
		// model's immediate false must not cancel this phone's immediate true.
		String xml = "<m><mobile model=\"robolectric\"><MinAmplitude>n</MinAmplitude><PCMBuffer>n</PCMBuffer>"
				+ "<SampleRate>n</SampleRate><ResponseDelayFir>150</ResponseDelayFir><Timeout>n</Timeout>"
				+ "<PlayDelay>n</PlayDelay><InitTrackArgs>n</InitTrackArgs><MaxAmplitude>n</MaxAmplitude>"
				+ "<ResponseDelay>n</ResponseDelay><ResponsePreLength>80</ResponsePreLength><PreLength>n</PreLength>"
				+ "<EndLength>n</EndLength></mobile><immediate>true</immediate>"
				+ "<mobile model=\"other\"><immediate>false</immediate></mobile></m>";

		driver("writeConfig", new Object[] { xml, 3, link.ctx }, String.class, int.class, Context.class);

		// The terminal stub records what reached the reader; here responseDelay takes the
		// ResponseDelayFir value 150.
		assertEquals(150, AudioTerminal.responseDelay);
		assertEquals(80, AudioTerminal.responsePreLength);
		// the applied values are reported
		assertEquals("150", ((String[]) link.api.callMethod("getConfigValues", "com.cylalix.audio.config.D.DovilaConfig",
				new Object[] { link.ctx }, new Class[] { Context.class }))[3]);
	}

	@Test
	public void amplitudeScanDecodesWhatTheLiveThresholdMissed() {
		AudioManager.setCmdPrefix(false);
		driver("setEnableAmpDecode", new Object[] { true }, boolean.class);
		// At 20000 the live threshold misses the reply, so the 6-byte answer can only come from
		// the amplitude scan enabled above.
		driver("setMinAvailableAmplitude", new Object[] { 20000 }, int.class);
		try {
			assertEquals(6, link.api.transCommand(AudioLink.readRecord(4), 5, res, 500));
			// After the scan, the minimum amplitude the driver reports has dropped below the
			// stub's signal amplitude.
			assertTrue((Integer) driver("getMinAmplitude", new Object[0]) < AudioTerminal.amplitude);
		} finally {
			driver("setMinAvailableAmplitude", new Object[] { 3000 }, int.class);
			AudioManager.setCmdPrefix(true);
		}
	}

	@Test
	public void headsetPlugRunsTheAutoCheckOnceDisconnected() {
		// Disconnects first, since the test expects the auto-check to run only when no session is
		// open.
		assertTrue(link.api.disConnect());
		// Clearing the frames leaves took to see only what the plug event sent.
		AudioTerminal.frames.clear();
		assertEquals(true, driver("handleHeadSet", new Object[] { link.ctx, true }, Context.class, boolean.class));
		assertTrue(link.took(0xF0, 0xC3, 0, 0, 4, 0, 0, 0, 0));
		assertEquals(true, driver("handleHeadSet", new Object[] { link.ctx, false }, Context.class, boolean.class));
	}
}

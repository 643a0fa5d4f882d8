/*
 * Exercises the AudioManager jobs reached through AndroidDeviceApi: init and its cached SDK list,
 * the ICBC variant, connect with its PN lookup and tuning, downloaded parameters, segmented
 * transCommand, cancel, callMethod and disconnect. Each test uses a fresh AudioLink, whose
 * constructor installs the stub terminal, and tearDown disconnects and uninstalls it. Tests that
 * do not call AudioLink.connect call init themselves, and some first store a configuration with
 * cacheConfigFor.
 */
package com.cylalix.audio.manage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cylalix.audio.manage.model.MobileConfig;
import com.cylalix.bluetooth.util.ConfigUtils;
import com.cylalix.stubs.AudioTerminal;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTerminal.Track.class)
public class AudioManagerJobsTest {
	private final AudioLink link = new AudioLink();

	@After
	public void tearDown() {
		link.close();
	}

	@Test
	public void initListsTheSdksOfTheAssetsAndCachesThem() {
		assertTrue(link.api.init(link.ctx, "AudioDevice"));

		List<MobileConfig> cached = (List<MobileConfig>) ConfigUtils.readConfig(link.ctx, "audioMobileConfigs");
		// The test expects the default SDK entry, with the chain D driver, at the end of the
		// cached list.
		MobileConfig standard = cached.get(cached.size() - 1);
		assertTrue(standard.isDefaultSDK());
		assertEquals(AudioLink.DRIVER, standard.getTargetClass());
		assertEquals("com.cylalix.audio.config.D.MobileConfig", standard.getMobileConfigClass());
	}

	@Test
	public void icbcVariantConnectsThroughTheStandardDriver() {
		assertTrue(link.api.init(link.ctx, "AudioDevice", "ICBC_DRIVER"));
		assertTrue(link.api.getDelegate() instanceof AudioManager_ICBC);

		assertTrue(link.api.connect(null));
		byte[] res = new byte[300];
		// The PN query's reply is the PN plus four bytes, so the 9 characters of D30000001 give
		// 13.
		assertEquals(AudioLink.PN.length() + 4, link.api.transCommand(new byte[] { (byte) 0xFE, 1, 1, 3, 0 }, 5, res, 3000));
	}

	@Test
	public void connectFindsThePnLoadsItsChainTestsItAndPushesTheTuning() {
		link.cacheConfigFor(AudioLink.PN);
		link.api.init(link.ctx, "AudioDevice");

		// With a null PN, connect must ask the reader for it first. The response delay of 200
		// matches the ResponseDelay that cacheConfigFor stored.
		assertTrue(link.api.connect(null));
		assertTrue(link.took(0xFE, 1, 1, 3, 0));
		assertTrue(link.took(0xF0, 0xC3, 0, 0, 0));
		assertEquals(200, AudioTerminal.responseDelay);

		AudioTerminal.frames.clear();
		assertTrue(link.api.connect(AudioLink.PN));
		// Given the PN, the second connect skips the query but still sends the F0 C3 frame.
		assertFalse(link.took(0xFE, 1, 1, 3, 0));
		assertTrue(link.took(0xF0, 0xC3, 0, 0, 0));
	}

	@Test
	public void aDownloadedEntryForAChainDReaderConnectsWithItsTuning() {
		link.api.init(link.ctx, "AudioDevice");
		// The entry built by AudioChainsTest carries the PN, 200 and 40; the 200 reappears as the
		// reader's response delay after connecting.
		assertTrue(link.manager().downloadNetParams(AudioChainsTest.entry(AudioLink.PN, 200, 40)));

		assertTrue(link.api.connect(null));
		assertEquals(200, AudioTerminal.responseDelay);
		assertTrue(link.api.connect(AudioLink.PN));
		byte[] res = new byte[300];
		assertEquals(6, link.api.transCommand(AudioLink.readRecord(4), 5, res, 3000));
	}

	@Test
	public void transCommandGathersPartsThenCancelCallMethodAndDisconnect() {
		link.connect();

		byte[] res = new byte[600];
		// res has room for 600 bytes, so the whole 402-byte reply of readRecord(400) comes back.
		// It is gathered over several frames, one of which is F0 80 00 00 with 162 in its last
		// byte.
		assertEquals(402, link.api.transCommand(AudioLink.readRecord(400), 5, res, 3000));
		assertArrayEquals(AudioLink.record(400), Arrays.copyOf(res, 402));
		assertTrue(link.took(0xF0, 0x80, 0, 0, 162));

		assertTrue(link.api.cancel());
		assertTrue(link.took(0xF0, 0xBF, 0, 0, 0));
		// callMethod reaches the driver by its class name; 3 is the baudrate that cacheConfigFor
		// set.
		assertEquals(3, link.api.callMethod("getBaudrate", AudioLink.DRIVER, new Object[0], new Class[0]));

		assertTrue(link.api.disConnect());
		// After disConnect the test expects transCommand to return -11.
		assertEquals(-11, link.api.transCommand(AudioLink.readRecord(4), 5, res, 3000));
	}

	@Test
	public void parametersAreCheckedDownloadedResetAndFitted() {
		link.api.init(link.ctx, "AudioDevice");
		AudioManager manager = link.manager();
		assertFalse(manager.checkAudioParamsExistingState(AudioLink.PN));
		// An entry holding only a Timeout is refused, while the next one, which has a deviceType,
		// is accepted.
		assertFalse(manager.downloadNetParams("<mobile model=\"robolectric\"><Timeout>1</Timeout></mobile>"));

		String entry = "<mobile model=\"robolectric\"><deviceType>D20063240</deviceType><MinAmplitude>n</MinAmplitude></mobile>";
		assertTrue(manager.downloadNetParams(entry));
		// The lookup finds the stored D20063240 under its lower-case form.
		assertTrue(manager.checkAudioParamsExistingState("d20063240"));
		assertTrue(manager.initAudioResource());

		// audioAutoFit leaves PN with parameters, although none were cached for it, and an
		// exchange then works.
		assertTrue(manager.audioAutoFit());
		assertTrue(manager.checkAudioParamsExistingState(AudioLink.PN));
		byte[] res = new byte[300];
		assertEquals(6, link.api.transCommand(AudioLink.readRecord(4), 5, res, 3000));
	}
}

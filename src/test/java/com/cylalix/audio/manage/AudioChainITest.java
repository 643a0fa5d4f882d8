package com.cylalix.audio.manage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cylalix.audio.config.I.DovilaConfig;
import com.cylalix.audio.driver.I.DovilaSDKInterface;
import com.cylalix.audio.driver.core.decode.DecodeManager;
import com.cylalix.audio.driver.core.device.AudioControllerFactory;
import com.cylalix.audio.driver.core.util2.FrameCodec;
import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.stubs.AudioTerminal;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Chain I's jobs through AndroidDeviceApi against a reader with PN A10071623 at the other end of
 * the jack: the manager picks chain I by PN, loads it by name and drives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTerminal.Track.class)
public class AudioChainITest {
	private static final String PN = "A10071623";
	private final AudioLink link = new AudioLink();
	private final AndroidDeviceApi<Object, Object, Object> api = link.api;
	private final Context ctx = link.ctx;
	/**
	 * Captured at construction so tearDown can restore the value two tests change.
	 */
	private final int partSize = AudioTerminal.partSize;

	@Before
	public void setUp() {
		link.terminal.pn = PN;
		AudioTerminal.speedUp = 4;
	}

	@After
	public void tearDown() {
		AudioTerminal.partSize = partSize;
		link.close();
	}

	@Test
	public void connectLoadsChainIByPnAndTalksAtBothRatesWithAndWithoutPrefix() {
		// No audio record exists before connect; one is created by connect and released again by
		// disConnect.
		assertNull(AudioControllerFactory.getAudioRecord());
		connect("AudioDevice");
		assertNotNull(AudioControllerFactory.getAudioRecord());
		// 200 is the ResponseDelay that connect downloads through entry(200, -1).
		assertEquals(200, AudioTerminal.responseDelay);
		assertEchoes();
		AudioManager.setCmdPrefix(false);
		assertEchoes();
		AudioManager.setCmdPrefix(true);
		// Baud code 3 is the second rate, so the echo is checked at both rates.
		assertEquals(Boolean.TRUE, call("changeBaudrate", 3));
		assertEchoes();

		byte[] res = new byte[300];
		// With 100-byte parts, the 252-byte reply to readRecord(250) arrives in three parts that
		// must be gathered in order.
		AudioTerminal.partSize = 100;
		assertEquals(252, api.transCommand(AudioLink.readRecord(250), 5, res, 3000));
		assertArrayEquals(AudioLink.record(250), Arrays.copyOf(res, 252));

		assertTrue(api.disConnect());
		assertNull(AudioControllerFactory.getAudioRecord());
		// After disConnect, commands fail with -11 instead of reaching the reader.
		assertEquals(-11, api.transCommand(new byte[] { (byte) 0xF0, (byte) 0xC3, 0, 0, 0 }, 5, res, 3000));
	}

	@Test
	public void icbcVariantConnectsChainIFromItsConfig() {
		connect("AudioDevice", "ICBC_DRIVER");
		assertEchoes();
	}

	@Test
	public void sampleRateChangeKeepsTheLinkAt3675() {
		connect("AudioDevice");
		assertEquals(Boolean.TRUE, call("changeSampleRate", 22050));
		assertEchoes();
		// Puts back 44100 so the link leaves this test at its default rate.
		assertEquals(Boolean.TRUE, call("changeSampleRate", 44100));
	}

	@Test
	public void tuningFromTheChainsConfigIsAppliedAndSentToTheReader() {
		connect("AudioDevice");
		assertEquals("1.0", DovilaConfig.loadAssetVersion(ctx));
		// The entry carries ResponseDelay 300 and ResponsePreLength 120, and immediate true
		// applies it at once.
		DovilaConfig.loadConfigFromString("<mobiles>" + entry(300, 120) + "<immediate>true</immediate></mobiles>", 0, ctx);
		assertEquals(300, AudioTerminal.responseDelay);
		assertEquals(120, AudioTerminal.responsePreLength);
		// the applied values are reported
		assertEquals("n", DovilaConfig.getConfigArgs(ctx)[3]);
	}

	@Test
	public void headsetPlugRunsTheAutoCheck() {
		connect("AudioDevice");
		// The auto-check is expected only once disconnected.
		api.disConnect();
		assertEquals(Boolean.TRUE, api.callMethod("handleHeadSet", DovilaSDKInterface.class,
				new Object[] { ctx, true }, new Class[] { Context.class, boolean.class }));
		assertTrue(link.took(0xF0, 0xC3, 0, 0, 0));
	}

	@Test
	public void waitFramesLostAndBrokenRepliesAndTheReplyBuffer() {
		connect("AudioDevice");
		// The reader answers with the four data bytes and 90 00, six bytes in all.
		byte[] echo = { (byte) 0xF0, (byte) 0xC3, 0, 0, 4, 1, 2, 3, 4 };
		byte[] res = new byte[300];
		AudioManager.setCmdPrefix(false);
		// 24 wait frames last longer than the timeout, which each of them restarts
		AudioTerminal.waitFrames = 24;
		assertEquals(6, api.transCommand(echo, 9, res, 300));
		AudioTerminal.waitFrames = 0;
		// Without the prefix, a lost answer is not asked for again, so the exchange times out with
		// -3.
		AudioTerminal.loseAnswers = 1;
		assertEquals(-3, api.transCommand(echo, 9, res, 300));
		AudioManager.setCmdPrefix(true);

		// With the prefix, a lost answer is asked for again: the first two recorded frames are the
		// same resent command.
		AudioTerminal.loseAnswers = 1;
		AudioTerminal.frames.clear();
		assertEquals(6, api.transCommand(echo, 9, res, 300));
		assertArrayEquals(AudioTerminal.frames.get(0), AudioTerminal.frames.get(1));
		// After a broken CRC, the second recorded frame is empty, yet the exchange still ends with
		// the 6-byte reply.
		AudioTerminal.breakCrc = 1;
		AudioTerminal.frames.clear();
		assertEquals(6, api.transCommand(echo, 9, res, 300));
		assertEquals(0, AudioTerminal.frames.get(1).length);

		// With a 3-byte buffer, only the first three of the six reply bytes are copied, and 3 is
		// returned.
		byte[] small = new byte[3];
		assertEquals(3, com.cylalix.audio.driver.core.I.DovilaApi.transCommand(echo, 9, small));
		assertArrayEquals(new byte[] { 1, 2, 3 }, small);
	}

	/** A reply whose CRC holds but which answers another sendId is asked for again. */
	@Test
	public void replyToAnotherSendIdIsAskedForAgain() throws Exception {
		// sendId is static, so it is read with getByte(null).
		Field id = DecodeManager.class.getDeclaredField("sendId");
		id.setAccessible(true);
		for (int offset = 1; offset >= 0; offset--) {
			DecodeManager manager = new DecodeManager(44100);
			manager.retryCount = 5;
			// The frame FF, id+offset, 90, 00 gets a CRC-16 over its 4 bytes, so only the id can
			// differ between the two rounds.
			byte[] frame = FrameCodec.appendCrc16(new byte[] { (byte) 0xFF, (byte) (id.getByte(null) + offset), (byte) 0x90, 0 }, 4);
			manager.onDataReceived(frame, frame.length);
			// Offset 1 names another sendId and yields STATUS_RETRY; offset 0 matches and yields
			// STATUS_OK.
			assertEquals(offset == 1 ? DecodeManager.STATUS_RETRY : DecodeManager.STATUS_OK, manager.getPendingStatus());
		}
	}

	/** init, the reader's entry for this phone as a download, connect with PN detection. */
	private void connect(String... args) {
		assertTrue(api.init(ctx, args));
		// The delegate exists only after init; -1 leaves ResponsePreLength as "n".
		assertTrue(((AudioManager) api.getDelegate()).downloadNetParams(entry(200, -1)));
		assertTrue(api.connect(null));
		// Connect has to have sent the PN query frame FE 01 01 03 00.
		assertTrue(link.took(0xFE, 1, 1, 3, 0));
	}

	private void assertEchoes() {
		byte[] res = new byte[300];
		assertEquals(6, api.transCommand(new byte[] { (byte) 0xF0, (byte) 0xC3, 0, 0, 4, 1, 2, 3, 4 }, 9, res, 3000));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, (byte) 0x90, 0 }, Arrays.copyOf(res, 6));
	}

	private Object call(String method, int value) {
		return api.callMethod(method, DovilaSDKInterface.class, new Object[] { value }, new Class[] { int.class });
	}

	/** This phone's entry for the reader, every setting left as it is but the response tuning. */
	private static String entry(int responseDelay, int responsePreLength) {
		StringBuilder sb = new StringBuilder("<mobile model=\"robolectric\"><deviceType>" + PN + "</deviceType>");
		String[] names = { "factory", "MinAmplitude", "PCMBuffer", "SampleRate", "ResponseDelayFir", "Timeout",
				"PlayDelay", "InitTrackArgs", "_support_3675_only", "MaxAmplitude", "PreLength", "EndLength" };
		for (String name : names) {
			sb.append('<').append(name).append(">n</").append(name).append('>');
		}
		// A negative responsePreLength is written as "n", like the untouched settings.
		sb.append("<ResponseDelay>").append(responseDelay).append("</ResponseDelay><ResponsePreLength>")
				.append(responsePreLength < 0 ? "n" : String.valueOf(responsePreLength)).append("</ResponsePreLength>");
		return sb.append("</mobile>").toString();
	}
}

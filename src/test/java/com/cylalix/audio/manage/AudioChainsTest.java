package com.cylalix.audio.manage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.stubs.AudioTerminal;
import com.cylalix.stubs.Clock;
import com.cylalix.stubs.Terminal;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The jobs of audio chains IV, V and VI, each reached as the audio manager reaches it: the
 * reader's PN picks the chain, whose driver is loaded by name and driven through AudioAgent.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = AudioTerminal.Track.class)
public class AudioChainsTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> chains() {
		return Arrays.asList(new Object[][] {
				{ "IV", "D60063314", "getConfigInfo" },
				{ "V", "D100", "getConfig" },
				{ "VI", "D20063240", "readConfig" } });
	}

	private final String chain;
	private final String pn;
	private final String readConfig;
	private final String driver;
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final AndroidDeviceApi<Object, Object, Object> api = new AndroidDeviceApi<Object, Object, Object>();
	private final Terminal terminal = new Terminal() {
		@Override
		protected byte[] handle(int cla, int ins, int p1, int p2, byte[] data) {
			if (cla == 0x80 && ins == 0xCA) {
				byte[] record = new byte[(p1 << 8) | p2];
				Arrays.fill(record, (byte) 0x5A);
				return reply(record, SW_OK);
			}
			if (cla == 0x80 && ins == 0xCB) {
				return new byte[] { 0x6F };
			}
			return super.handle(cla, ins, p1, p2, data);
		}
	};

	public AudioChainsTest(String chain, String pn, String readConfig) {
		this.chain = chain;
		this.pn = pn;
		this.readConfig = readConfig;
		this.driver = "com.cylalix.audio.driver." + chain + ".DovilaSDKInterface";
	}

	@Before
	public void setUp() {
		terminal.pn = pn;
		AudioTerminal.install(terminal);
		// Time passes while no recorder reads too, so a stalled exchange ends in its timeout.
		Clock.start();
		api.init(ctx, "AudioDevice");
		AudioManager manager = (AudioManager) api.getDelegate();
		assertTrue(manager.downloadNetParams(entry(pn, 300, 40)));
	}

	@After
	public void tearDown() {
		api.disConnect();
		Clock.stop();
		AudioTerminal.uninstall();
	}

	/** One phone entry as the tuning server sends it: every value "n" but the two response ones. */
	static String entry(String pn, Object responseDelay, int responsePreLength) {
		StringBuilder s = new StringBuilder("<mobile model=\"robolectric\"><deviceType>" + pn + "</deviceType>");
		for (String n : new String[] { "factory", "MinAmplitude", "PCMBuffer", "SampleRate", "ResponseDelayFir",
				"Timeout", "PlayDelay", "InitTrackArgs", "_support_3675_only", "MaxAmplitude", "PreLength",
				"EndLength" }) {
			s.append('<').append(n).append(">n</").append(n).append('>');
		}
		s.append("<ResponseDelay>" + responseDelay + "</ResponseDelay>");
		s.append("<ResponsePreLength>" + responsePreLength + "</ResponsePreLength></mobile>");
		return s.toString();
	}

	private Object call(String method, Object[] args, Class<?>... types) {
		return api.callMethod(method, driver, args, types);
	}

	private int pnQuery(byte[] res) {
		return api.transCommand(new byte[] { (byte) 0xFE, 1, 1, 3, 0 }, 5, res, 3000);
	}

	private byte[] lastFrame() {
		return AudioTerminal.frames.get(AudioTerminal.frames.size() - 1);
	}

	@Test
	public void connectLoadsTheChainOfThePnTestsAndTunesItThenDisconnects() throws Exception {
		assertTrue(api.connect(null));
		Field target = AudioAgent.class.getDeclaredField("target");
		target.setAccessible(true);
		assertEquals(driver, ((Class<?>) target.get(AudioManager.agent)).getName());
		byte[] res = new byte[300];
		assertEquals(pn.length() + 4, pnQuery(res));
		assertEquals(300, AudioTerminal.responseDelay);
		assertEquals(40, AudioTerminal.responsePreLength);

		assertTrue(api.disConnect());
		assertEquals(-11, pnQuery(res));
	}

	@Test
	public void transCommandRunsAtBothRatesWithAndWithoutPrefix() {
		assertTrue(api.connect(pn));
		byte[] res = new byte[300];
		byte[] answer = Terminal.reply(("\u0001" + (char) pn.length() + pn).getBytes(), Terminal.SW_OK);
		assertEquals(0, call("getBaudrate", new Object[0]));
		assertEquals(answer.length, pnQuery(res));
		assertArrayEquals(answer, Arrays.copyOf(res, answer.length));
		assertEquals((byte) 0xFF, lastFrame()[0]);

		AudioManager.setCmdPrefix(false);
		assertEquals(answer.length, pnQuery(res));
		assertEquals((byte) 0xFE, lastFrame()[0]);
		AudioManager.setCmdPrefix(true);

		assertEquals(true, call("changeSampleRate", new Object[] { 22050 }, int.class));
		assertEquals(answer.length, pnQuery(res));
		assertEquals(true, call("changeSampleRate", new Object[] { 44100 }, int.class));
		assertEquals(true, call("changeBaudrate", new Object[] { 3 }, int.class));
		assertEquals(3, call("getBaudrate", new Object[0]));
		assertEquals(answer.length, pnQuery(res));
	}

	@Test
	public void aMultiPartReplyIsGatheredAndCutToTheCallersBuffer() {
		assertTrue(api.connect(pn));
		call("changeBaudrate", new Object[] { 3 }, int.class);
		byte[] res = new byte[600];
		assertEquals(302, api.transCommand(new byte[] { (byte) 0x80, (byte) 0xCA, 1, 44, 0 }, 5, res, 3000));
		assertEquals((byte) 0x90, res[300]);
		assertEquals((byte) 0xF0, lastFrame()[2]);
		assertEquals((byte) 0x80, lastFrame()[3]);

		res = new byte[260];
		assertEquals(260, api.transCommand(new byte[] { (byte) 0x80, (byte) 0xCA, 1, 44, 0 }, 5, res, 3000));
		assertEquals((byte) 0x5A, res[259]);

		// sent whole, with no trailer
		AudioTerminal.partSize = 300;
		try {
			res = new byte[250];
			assertEquals(250, api.transCommand(new byte[] { (byte) 0x80, (byte) 0xCA, 1, 0, 0 }, 5, res, 3000));
			assertEquals((byte) 0x5A, res[249]);
		} finally {
			AudioTerminal.partSize = 240;
		}
	}

	private void push(String xml) {
		call(readConfig.equals("readConfig") ? "writeConfig" : "saveConfig", new Object[] { xml, 3, ctx },
				String.class, int.class, Context.class);
	}

	@Test
	public void aOneByteReplyComesBackAsItIs() {
		assertTrue(api.connect(pn));
		byte[] res = new byte[300];
		assertEquals(1, api.transCommand(AudioLink.ONE_BYTE, 5, res, 3000));
		assertEquals(0x6F, res[0]);
	}

	@Test
	public void theDriverReadsTheAssetsVersionAndAppliesAnEntryAtOnce() {
		assertTrue(api.connect(pn));
		assertEquals("1.0", call(readConfig, new Object[] { ctx }, Context.class));

		// Another model's immediate after the entry is not this phone's.
		push("<mobiles>" + entry(pn, 120, 30) + "<immediate>true</immediate>"
				+ "<mobile model=\"other\"><immediate>false</immediate></mobile></mobiles>");
		assertEquals(120, AudioTerminal.responseDelay);
		assertEquals(30, AudioTerminal.responsePreLength);
		// the applied values are reported
		assertEquals("n", ((String[]) api.callMethod("getConfigValues", "com.cylalix.audio.config." + chain + ".DovilaConfig",
				new Object[] { ctx }, new Class[] { Context.class }))[3]);
	}

	@Test
	public void aValueSplitAroundACharacterReferenceIsReadWhole() {
		assertTrue(api.connect(pn));
		push("<mobiles>" + entry(pn, "3&#49;0", 30) + "<immediate>true</immediate></mobiles>");
		assertEquals(310, AudioTerminal.responseDelay);
	}

	@Test
	public void aPluggedHeadsetIsCheckedAtTheRateThatAnswers() {
		assertTrue(api.connect(pn));
		AudioTerminal.frames.clear();
		// The manager turns the check off while it drives the chain, and back on as it lets go.
		AudioManager.agent.setAutoCheck(true);
		assertTrue(AudioManager.agent.handleHeadSet(ctx, true));
		assertEquals((byte) 0xF0, lastFrame()[0]);
		assertEquals((byte) 0xC3, lastFrame()[1]);
		assertEquals(3, call("getBaudrate", new Object[0]));
		assertTrue(AudioManager.agent.handleHeadSet(ctx, false));
	}
}

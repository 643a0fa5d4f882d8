/*
 * Robolectric tests that drive DeviceApi through a BluetoothTerminal reader joined to an
 * in-process Terminal. They check both what the API returns and the bytes the Terminal received or
 * stored. setUp clears the static singleton fields by reflection, builds a new reader, gets a
 * fresh DeviceApi and installs a delegate. The delegate logs callbacks into events, card and
 * keyFlags, so tests check callback order as well as results. Every test connects through
 * connect(). tearDown disconnects, closes the reader, stops the Clock and resets the static
 * TYDeviceParams lengths and DeviceTotalAbility.isCancel flag, which would otherwise carry into
 * the next test.
 */
package com.cylalix.tymposapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cylalix.device.delegate.UpgradeListener;
import com.cylalix.device.facade.DeviceTotalAbility;
import com.cylalix.device.facade.SalesSlip;
import com.cylalix.device.facade.TYDeviceParams;
import com.cylalix.device.utils.LogManager;
import com.cylalix.stubs.BluetoothTerminal;
import com.cylalix.stubs.Clock;
import com.cylalix.stubs.Terminal;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceApiTest {

	/**
	 * The same address goes to the reader in setUp and to connectDevice in connect().
	 */
	static final String MAC = "00:11:22:33:44:88";
	/**
	 * 32 hex digits, so Terminal.unhex gives 16 bytes; tests load it as the Terminal's PIN key.
	 */
	static final String KEY = "0123456789ABCDEFFEDCBA9876543210";
	/**
	 * KEY followed by eight zero digits, 40 hex digits in all; updateWorkingKey gets it for each
	 * of its three keys.
	 */
	static final String KEY20 = KEY + "00000000";
	/**
	 * The time argument of every readCard and swipeCard call, twelve digits.
	 */
	static final String TIME = "251216120000";
	/**
	 * Chip data of icCard(); readsCardsWithAndWithoutPin expects tags 8E, DF28 and 9F21 from it to
	 * reappear in the card map.
	 */
	static final String IC_DATA = "8E0A00000000000000004203DF2801019F2103120000";

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final Terminal terminal = new Terminal();
	/**
	 * Callback names in arrival order; tests compare the whole list, so any extra or missing
	 * callback fails them.
	 */
	private final List<String> events = new ArrayList<String>();
	/**
	 * The last map given to onReadCard or onDownGradeTransaction.
	 */
	private HashMap card;
	/**
	 * The array last given to onUpdateWorkingKey.
	 */
	private boolean[] keyFlags;
	/**
	 * Volatile because onReadCardData writes reader.answer on the thread running readCard while
	 * the test thread polls it.
	 */
	private volatile BluetoothTerminal reader;
	/**
	 * When true, onReadCardData clears reader.answer, so readCard stays at the PIN step; set on
	 * the test thread and read on the worker.
	 */
	private volatile boolean holdPin;
	private DeviceApi api;

	@Before
	public void setUp() throws Exception {
		// Started for each test and stopped in tearDown.
		Clock.start();
		// the singletons keep the first context; each test starts with its own
		for (String name : new String[] { "instance", "abilityCommand" }) {
			set(PosDeviceAbility.class, name, null);
		}
		set(DeviceApi.class, "instance", null);
		// A new reader for each test, bound to this test's Terminal and closed in tearDown.
		reader = new BluetoothTerminal(terminal, MAC, "TY reader");
		// Builds a new instance, because its static instance field was just set to null.
		api = DeviceApi.getInstance(ctx);
		api.setDelegate(new IDeviceDelegate() {
			public void onConnectedDevice(boolean result) {
				events.add("connected " + result);
			}

			public void onDisconnectedDevice(boolean result) {
				events.add("disconnected " + result);
			}

			public void onUpdateWorkingKey(boolean[] result) {
				keyFlags = result;
			}

			public void onGetMacWithMKIndex(HashMap data) {
				events.add("mac " + data.get("resultMac"));
			}

			public void onReadCard(HashMap data) {
				events.add("readCard");
				card = data;
			}

			public void onWaitingcard() {
				events.add("waiting");
			}

			public void onReadCardData(HashMap data) {
				events.add("readCardData");
				// the terminal then waits for the PIN that is never typed
				reader.answer = !holdPin;
			}

			public void onDownGradeTransaction(HashMap paras) {
				events.add("downGrade");
				card = paras;
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		// Disconnects the same way the tests do, inside whileLooping, before the reader is closed.
		BluetoothTerminal.whileLooping(() -> api.disconnectDevice());
		reader.close();
		Clock.stop();
		// These statics keep their values across tests; readCardMapsPinFailures changes both
		// lengths, and cancel() sets isCancel.
		TYDeviceParams.setInputPinTimeoutLen((byte) 0);
		TYDeviceParams.setInputPinRandomLen((byte) 0);
		DeviceTotalAbility.isCancel = false;
	}

	/**
	 * Writes a static field by name, private or not; the null receiver means only static fields
	 * can be set.
	 */
	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	private void connect() throws Exception {
		// initDevice comes before connectDevice, and both must return true.
		assertTrue(api.initDevice("BlueToothDevice"));
		assertTrue(BluetoothTerminal.whileLooping(() -> api.connectDevice(MAC)));
	}

	/**
	 * The newest APDU the Terminal received; an empty list throws an index error.
	 */
	private byte[] lastApdu() {
		return terminal.received.get(terminal.received.size() - 1);
	}

	static Terminal.Card icCard() {
		// Card type 1 with chip data; the magstripe card used later is type 0 with no chip data.
		return new Terminal.Card(1, "6228480012345678", "2512", "220", "6228480012345678D2512201", IC_DATA);
	}

	@Test
	public void connectsWithTheTerminalsFormatAndDisconnects() throws Exception {
		// Both an empty name and SerialDevice give false.
		assertFalse(api.initDevice(""));
		assertFalse(api.initDevice("SerialDevice"));
		// PIN INS E9 in the sub-application parameters; the key byte (9) matches none of 11-26
		byte[] params = new byte[32];
		System.arraycopy(Terminal.unhex("F0E9A6EB"), 0, params, 4, 4);
		// Byte 9 comes back as the fourth byte, ff, of the PIN APDU checked below.
		params[9] = (byte) 0xFF;
		terminal.subAppParams = params;
		connect();
		assertEquals(Arrays.asList("connected true"), events);
		assertTrue(api.isConnected());
		assertEquals("V1.00.05.R6396", api.getVersion());
		terminal.pinKey = Terminal.unhex(KEY);
		assertEquals("71c8068df09efae0", api.getEncPinblock("12345678901234"));
		// f0 e9 00 ff, then the data length 08, then 0e (14, the digit count), then the 14 digits
		// packed into 7 bytes: 1 + 7 = 8.
		assertEquals("f0e900ff080e12345678901234", Terminal.hex(lastApdu()));
		api.cancel();
		// cancel leaves the shared flag set; tearDown resets it for the next test.
		assertTrue(DeviceTotalAbility.isCancel);
		assertTrue(BluetoothTerminal.whileLooping(() -> api.disconnectDevice()));
		// Index 1: the disconnect event follows the connect event with nothing in between.
		assertEquals("disconnected true", events.get(1));
		assertFalse(api.isConnected());
	}

	@Test
	public void readsCardsWithAndWithoutPin() throws Exception {
		connect();
		terminal.pinKey = Terminal.unhex(KEY);
		terminal.card = icCard();
		HashMap map = api.readCard("100", TIME, (byte) 0, (byte) 100);
		// With a chip card and a PIN key, readCard reports waiting, then card data, then the card.
		assertEquals(Arrays.asList("connected true", "waiting", "readCardData", "readCard"), events);
		assertEquals("61b1658f7272c375", map.get("pin"));
		// IC_DATA reads as 8E with length 0A and ten bytes, DF28 with one byte 01, and 9F21 with
		// three bytes 120000; the map holds each value without its tag or length.
		assertEquals("00000000000000004203", map.get("8E"));
		assertEquals("01", map.get("DF28"));
		assertEquals("120000", map.get("9F21"));
		// a magstripe chip card (service code 2xx) goes to the downgrade callback
		terminal.card = new Terminal.Card(0, "6228480012345678901", "2512", "201", "6228480012345678901D2512201", null);
		api.readCard("100", TIME, (byte) 0, (byte) 100);
		assertEquals("downGrade", events.get(events.size() - 1));
		// Cleared so that the swipe's callbacks are checked on their own.
		events.clear();
		terminal.card = icCard();
		assertEquals("6228480012345678", api.swipeCard("100", TIME, (byte) 0, (byte) 100).get("cardNumber"));
		assertEquals(Arrays.asList("readCard"), events);
		// Unlike readCard, swipeCard raises only onReadCard, and its map carries no pin.
		assertNull(card.get("pin"));
		assertEquals("6228480012345678", api.getDeviceMode());
		assertEquals(0, Terminal.data(lastApdu())[5]);
	}

	@Test
	public void confirmsAndAnswersTheCard() throws Exception {
		connect();
		assertTrue(api.confirmTransaction());
		assertTrue(api.confirmTransaction("OK"));
		// The overload that takes a string shows that text on the Terminal screen.
		assertEquals("OK", terminal.screen);
		assertEquals("9000", api.getTradeInfo("3030910a00000000000000000000").get("errorCode"));
		// An answer code of 01 gives null instead of a map.
		assertNull(api.ICTradeResponse("01", "910a00"));
		// Three TLVs: 91 with ten bytes, 71 with five and 72 with three.
		String script = "910a112233445566778899AA" + "71059F18020001" + "7203860100";
		assertEquals("9000", api.ICTradeResponse("00", script).get("errorCode"));
		// The Terminal gets the answer code 00 as the ASCII bytes 30 30, followed by the script
		// bytes unchanged.
		assertEquals("3030910a112233445566778899aa71059f180200017203860100", Terminal.hex(terminal.tradeResponse));
	}

	@Test
	public void loadsKeysAndCalculatesMacs() throws Exception {
		connect();
		// No key is loaded yet, so all four status flags are false.
		assertArrayEquals(new boolean[4], api.getKeyStatus());
		// a 12-byte main key K1 K2 goes out as K1 K1 K2
		assertTrue(api.updateMainKey(Terminal.unhex("0123456789ABCDEF00000000")));
		assertEquals("0123456789abcdef0123456789abcdef", Terminal.hex(terminal.mainKey));
		api.updateWorkingKey(KEY20, KEY20, KEY20);
		// The callback and getKeyStatus both report four loaded keys.
		assertArrayEquals(new boolean[] { true, true, true, true }, keyFlags);
		assertArrayEquals(new boolean[] { true, true, true, true }, api.getKeyStatus());
		assertEquals("1d3491952db4f8f6", api.getMacWithMKIndex(1, Terminal.unhex("0102030405060708090A")).get("resultMac"));
		// The same MAC also reaches onGetMacWithMKIndex, which logs it last.
		assertEquals("mac 1d3491952db4f8f6", events.get(events.size() - 1));
		// The same key was loaded three times, so all three check values are the same.
		assertEquals(Arrays.asList("08d7b4fb629d0885", "08d7b4fb629d0885", "08d7b4fb629d0885"), api.getTWKCheckValues());
	}

	@Test
	public void readsIdentityAndNumbers() throws Exception {
		connect();
		assertEquals("TY00000001", api.getDeviceSN());
		assertEquals("CSN0000000000001", api.getDeviceCSN());
		HashMap pos = api.getPosInfo();
		assertEquals("TY00000001", pos.get("sn"));
		assertEquals("1", pos.get("isKeyboard"));
		// The details start with a newline before the version text.
		assertEquals("\nV1.0.3", api.getDeviceDetails());
		assertTrue(api.setDeviceAlias("abcdef"));
		// The alias comes back as the model, padded on the left with zeros to twelve characters:
		// abcdef gives 000000abcdef.
		assertEquals("000000abcdef", api.getDeviceModel());
		assertEquals("abcdef", api.getHardwareVersion());
		assertTrue(api.verifyPin("000001000002"));
		// verifyPin's twelve digits are stored on the Terminal as six bytes.
		assertEquals("000001000002", Terminal.hex(terminal.batchFlowNum));
		// 23 characters: fifteen 1s, then eight 2s; the last eight, 22222222, come back as terNum.
		assertTrue(api.checkKeyValue("11111111111111122222222"));
		assertEquals("22222222", api.getTerminalStatus().get("terNum"));
		assertEquals(80, api.queryPower());
	}

	@Test
	public void keepsEmvParameterLists() throws Exception {
		connect();
		// Each table is name=value lines, each ending in a newline; one entry per table makes each
		// index 1.
		assertTrue(api.updateAID("9F06=A0000003330101\nDF01=00\n".getBytes()));
		assertTrue(api.updateCA("9F06=A000000333\n9F22=01\n".getBytes()));
		assertTrue(api.updateRID("9F06=A000000004\nDF01=01\n".getBytes()));
		assertEquals(1, api.getAIDIndex());
		assertEquals(1, api.getCAIndex());
		assertEquals(1, api.getRIDIndex());
		assertTrue(api.clearAID());
		assertTrue(api.clearCA());
		assertTrue(api.clearRID());
		// After clearing all three tables, the indexes add up to 0.
		assertEquals(0, api.getAIDIndex() + api.getCAIndex() + api.getRIDIndex());
		assertFalse(api.isTerminalLocked());
		terminal.locked = true;
		// isTerminalLocked follows the Terminal's flag after it changes.
		assertTrue(api.isTerminalLocked());
		assertTrue(api.isPinpadReady());
	}

	@Test
	public void convertsTagValueTextToTlvAndBack() throws Exception {
		connect();
		// renamed tags, DFDF06 dropped, the leading AID name becomes 9F06
		String text = "AID=A0000003330101\nFF0D=0000000000\nDFDF06=01\nDFDF10=02\n";
		assertTrue(api.updateAID(text.getBytes()));
		// 9f06 07 plus the AID; df11 05 plus five zero bytes; df15 01 02. FF0D became DF11 and
		// DFDF10 became DF15.
		assertEquals("9f0607a0000003330101df11050000000000df150102", Terminal.hex(terminal.aids.get(0)));
		assertTrue(api.updateRID("RID=A000000333\nDFDF11=01\n".getBytes()));
		// RID became 9F06 and DFDF11 became DF17.
		assertEquals("9f0605a000000333df170101", Terminal.hex(terminal.rids.get(0)));
		// a single line is no table
		assertFalse(api.updateAID("9F06=A0000003330101".getBytes()));
		assertTrue(api.uploadEmvConfig("9F33=E0C9C0\n9F1A=0156\n".getBytes()));
		assertEquals("9f3303e0c9c09f1a020156", Terminal.hex(terminal.emvConfig));
		// The lines come back joined by CRLF, with no line end after the last one, though the
		// upload ended each line with LF.
		assertEquals("9F33=E0C9C0\r\n9F1A=0156", new String(api.getEmvConfig()));
	}

	@Test
	public void uploadsAndReadsTheEmvConfig() throws Exception {
		connect();
		assertTrue(api.setTerminalDateTime(20261216120000L));
		assertEquals("20261216120000", terminal.clock);
		assertTrue(api.uploadEmvConfig("9F33=E0C9C0\n9F35=22\n".getBytes()));
		// The upload time read back equals the clock set just before.
		assertEquals(20261216120000L, api.emvConfigLastUploadDateTime());
		assertEquals("9F33=E0C9C0\r\n9F35=22", new String(api.getEmvConfig()));
	}

	@Test
	public void pagesAnEmvConfigOver240Bytes() throws Exception {
		connect();
		char[] a = new char[300];
		Arrays.fill(a, 'A');
		char[] b = new char[300];
		Arrays.fill(b, 'B');
		// two values of 150 bytes: 308 bytes of TLV, two pages each way
		String text = "DF01=" + new String(a) + "\nDF02=" + new String(b) + "\n";
		assertTrue(api.uploadEmvConfig(text.getBytes()));
		// Each TLV is a two-byte tag, the length 81 96 (150) and 150 bytes, so 154 bytes; two of
		// them make 308.
		assertEquals(308, terminal.emvConfig.length);
		// The second-to-last APDU of the upload starts f0 7f 04 00, and its fifth byte f4 is 244.
		assertEquals("f07f0400f4", Terminal.hex(terminal.received.get(terminal.received.size() - 2)).substring(0, 10));
		assertEquals("DF01=" + new String(a) + "\r\nDF02=" + new String(b), new String(api.getEmvConfig()));
		// The read's last page uses P1 03 where the upload used 04.
		assertEquals("f07f030004", Terminal.hex(lastApdu()).substring(0, 10));
	}

	@Test
	public void drivesTheTerminalScreenClockChannelsAndKeyboard() throws Exception {
		connect();
		assertTrue(api.openICChannel());
		assertTrue(api.openChannel((byte) 3));
		// The IC channel is number 2, next to the explicitly opened 3.
		assertEquals("[2, 3]", terminal.openChannels.toString());
		assertTrue(api.closeICChannel());
		assertTrue(api.closeChannel((byte) 3));
		assertTrue(terminal.openChannels.isEmpty());
		assertTrue(api.displayTextOnScreen("Hello", 0));
		assertEquals("Hello", terminal.screen);
		String longText = "0123456789012345678901234567890123456789012345678901234567890123456789";
		assertTrue(api.displayTextOnScreen(longText, 0));
		// 70 characters are sent and only the first 60 are shown.
		assertEquals(longText.substring(0, 60), terminal.screen);
		assertTrue(api.clearScreen());
		assertEquals("", terminal.screen);
		HashMap input = api.deviceCustomInput("Amount", "PIN", (byte) 1, 0);
		assertEquals("9000", input.get("errorCode"));
		// The amount typed on the Terminal comes back as twelve digits.
		assertEquals("000000000100", input.get("amount"));
		terminal.keyInput = null;
		// With no key input on the Terminal, the call reports 8005.
		assertEquals("8005", api.deviceCustomInput("Amount", null, (byte) 1, 0).get("errorCode"));
		byte[] reply = new byte[300];
		byte[] getPn = Terminal.unhex("FE01010300");
		// transCommand copies the raw answer into reply and returns its length; the check compares
		// that answer with what the Terminal gives for the same APDU.
		int n = api.transCommand(getPn, getPn.length, reply, 3000);
		assertArrayEquals(terminal.process(getPn), Arrays.copyOf(reply, n));
		api.setDebugMode(true);
		assertTrue(LogManager.isAllowLogPrint());
		// The log switch is static on LogManager, so it is turned off again.
		api.setDebugMode(false);
	}

	@Test
	public void printsSlipsAndUpgradesFirmware() throws Exception {
		connect();
		SalesSlip slip = new SalesSlip();
		slip.setMerchantName("Shop");
		slip.setTradeAmount("1.00");
		HashMap<String, String> settlement = new HashMap<String, String>();
		settlement.put("total", "1");
		assertTrue(api.printSalesSlip(slip, settlement, (byte) 0));
		// The slip's fields that were set, then the settlement entries, print as name=value lines,
		// each ending in CRLF.
		assertEquals("merchantName=Shop\r\ntradeAmount=1.00\r\ntotal=1\r\n", terminal.printed.get(0));
		assertTrue(api.setTerminalParam((byte) 3, "Thank you"));
		// setTerminalParam prints as index:text.
		assertEquals("3:Thank you", terminal.printed.get(1));
		final List<String> progress = new ArrayList<String>();
		UpgradeListener listener = new UpgradeListener() {
			public void showProgress(int position) {
				progress.add(String.valueOf(position));
			}

			public void upgradeFail(int errorCode) {
				progress.add("fail " + errorCode);
			}

			public void upgradeDeviceSuccess() {
				progress.add("done");
			}
		};
		byte[] image = new byte[500];
		Arrays.fill(image, (byte) 7);
		assertTrue(api.upgradeFirmware(image, listener));
		// The steps fit pieces of 240 bytes: 240 of 500 is 48 percent, 480 is 96 percent, then 100
		// percent.
		assertEquals(Arrays.asList("48", "96", "100", "done"), progress);
		assertArrayEquals(image, terminal.firmware);
		assertFalse(api.upgradeFirmware(new byte[0], listener));
		// An empty image fails and reports error 41, the fifth entry after the four from the first
		// upgrade.
		assertEquals("fail 41", progress.get(4));
		assertTrue(api.updateTerminalSoftware(new byte[] { 1, 2, 3 }));
		assertArrayEquals(new byte[] { 1, 2, 3 }, terminal.firmware);
	}

	@Test
	public void readCardMapsPinFailures() throws Exception {
		connect();
		terminal.card = icCard();
		// cancelled on the pad
		terminal.pin = null;
		assertEquals("0015", api.readCard("100", TIME, (byte) 0, (byte) 100).get("errorCode"));
		// no PIN key
		terminal.pin = "1234";
		assertEquals("0014", api.readCard("100", TIME, (byte) 0, (byte) 100).get("errorCode"));
		// a PIN timeout byte is required and readCard passes none
		TYDeviceParams.setInputPinTimeoutLen((byte) 1);
		assertEquals("0013", api.readCard("100", TIME, (byte) 0, (byte) 100).get("errorCode"));
		// a random number is required and only the timeout byte is passed
		TYDeviceParams.setInputPinRandomLen((byte) 8);
		int sent = terminal.received.size();
		assertNull(api.getEncPinblock("12345678901234", (byte) 0x30));
		// Nothing was sent: the Terminal's received count is unchanged.
		assertEquals(sent, terminal.received.size());
		// Both lengths go back to 0 so the last case uses the default PIN request.
		TYDeviceParams.setInputPinRandomLen((byte) 0);
		TYDeviceParams.setInputPinTimeoutLen((byte) 0);
		// cancelled while the terminal waits for the PIN
		terminal.pinKey = Terminal.unhex(KEY);
		holdPin = true;
		ExecutorService worker = Executors.newSingleThreadExecutor();
		// readCard blocks, so it runs on a worker while this thread cancels it.
		Future<HashMap> read = worker.submit(() -> api.readCard("100", TIME, (byte) 0, (byte) 100));
		worker.shutdown();
		// Waits for onReadCardData to clear reader.answer, that is, for the read to reach the PIN
		// step.
		while (reader.answer) {
			Thread.sleep(5);
		}
		Thread.sleep(100);
		reader.answer = true;
		// Answers are turned back on, then cancel is sent; the pending read returns 0016.
		api.cancel();
		assertEquals("0016", read.get().get("errorCode"));
	}
}

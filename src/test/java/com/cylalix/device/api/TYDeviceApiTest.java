/*
 * Tests the TYDeviceApi facade and DeviceTotalAbility over the Bluetooth stub: scan, connect,
 * swipe for magstripe, IC and contactless cards, PIN, confirmation, key loading, MAC, device data
 * and the configurable command format. Each test builds a TYDeviceApi beside a fresh
 * BluetoothTerminal. Terminal fields such as card, pinKey, mainKey and limitAmount set what the
 * reader holds, and lastApdu shows what the terminal last received. tearDown disconnects both the
 * api and any ability, then resets TYDeviceParams, because setDeviceComParams changes a
 * process-wide command format that would otherwise carry into later tests.
 */
package com.cylalix.device.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cylalix.device.command.AbilityCommandFactory;
import com.cylalix.device.command.DeviceType;
import com.cylalix.device.command.IAbilityCommand;
import com.cylalix.device.facade.DeviceTotalAbility;
import com.cylalix.device.facade.TYDeviceParams;
import com.cylalix.device.facade.TYDeviceType;
import com.cylalix.stubs.BluetoothTerminal;
import com.cylalix.stubs.Clock;
import com.cylalix.stubs.Terminal;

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
public class TYDeviceApiTest {

	static final String MAC = "00:11:22:33:44:66";
	/**
	 * 32 hex digits, a 16-byte key.
	 */
	static final String KEY = "0123456789ABCDEFFEDCBA9876543210";
	/**
	 * Passed as the swipe's time argument; it reappears unchanged inside the swipe APDU.
	 */
	static final String TIME = "251216120000";
	/** A key as the load commands carry it: 16 key bytes and a 4-byte check value. */
	static final String KEY20 = KEY + "00000000";

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final Terminal terminal = new Terminal();
	private BluetoothTerminal reader;
	private TYDeviceApi api;
	private DeviceTotalAbility ability;

	@Before
	public void setUp() {
		Clock.start();
		reader = new BluetoothTerminal(terminal, MAC, "TY reader");
		api = new TYDeviceApi(ctx);
	}

	@After
	public void tearDown() throws Exception {
		// The non-short-circuit | runs the ability's disconnect even when the api's disconnect
		// returns true.
		BluetoothTerminal.whileLooping(() -> api.disconnect() | (ability != null && ability.disconnectDevice()));
		reader.close();
		Clock.stop();
		// the command format is process-wide; put back its defaults
		TYDeviceParams.setSwipeCardP2((byte) 0);
		TYDeviceParams.setSwipeCardRandomLen((byte) 0);
		TYDeviceParams.setInputPinTimeoutLen((byte) 0);
		TYDeviceParams.setInputPinRandomLen((byte) 0);
	}

	private void connect() throws Exception {
		assertTrue(api.initDevice(TYDeviceType.BT_DEVICE));
		// connectDevice waits for the system's link broadcast, so it runs inside whileLooping.
		assertTrue(BluetoothTerminal.whileLooping(() -> api.connectDevice(MAC)));
	}

	static Terminal.Card magCard() {
		return new Terminal.Card(0, "6228480012345678901", "2512", "101", "6228480012345678901D25121010000", null);
	}

	static Terminal.Card icCard(int type) {
		return new Terminal.Card(type, "6228480012345678", "2512", "220", "6228480012345678D2512201",
				"9F2608A1B2C3D4E5F6070882027C00");
	}

	private byte[] lastApdu() {
		// The most recent APDU; it throws if the terminal has received none.
		return terminal.received.get(terminal.received.size() - 1);
	}

	@Test
	public void choosesBluetoothScansConnectsAndDisconnects() throws Exception {
		// A null device type is refused before a real one is accepted.
		assertFalse(api.initDevice(null));
		assertTrue(api.initDevice(TYDeviceType.BT_DEVICE));
		// scanDevice also waits on broadcasts; the stub reader is the only device found within 300
		// ms.
		List<?> found = BluetoothTerminal.whileLooping(() -> api.scanDevice(300));
		assertEquals(1, found.size());
		assertEquals(reader.device, found.get(0));
		assertFalse(api.isDevicePresent());
		assertTrue(BluetoothTerminal.whileLooping(() -> api.connectDevice(MAC)));
		assertTrue(api.isDevicePresent());
		assertEquals("V1.00.00.R6292", api.getAPIVersion());
		assertTrue(BluetoothTerminal.whileLooping(() -> api.disconnect()));
		assertFalse(api.isDevicePresent());
		// Disconnecting sends f0cd000000 as the last APDU.
		assertEquals("f0cd000000", Terminal.hex(lastApdu()));
	}

	@Test
	public void swipeReadsMagstripeIcAndContactlessCards() throws Exception {
		connect();
		terminal.card = magCard();
		HashMap<String, String> mag = api.swipeCard("100", TIME, (byte) 0);
		assertEquals("9000", mag.get("errorCode"));
		assertEquals("00", mag.get("cardType"));
		assertEquals("6228480012345678901", mag.get("cardNumber"));
		// encTrack2Ex is the card's track-2 text in lower case.
		assertEquals("6228480012345678901d25121010000", mag.get("encTrack2Ex"));
		assertEquals("2512", mag.get("expiryDate"));
		// The three-digit service code 101 comes back padded with f to four digits.
		assertEquals("101f", mag.get("serviceCode"));
		assertEquals("000001000001", mag.get("batchFlowNum"));
		assertEquals("unOffline", mag.get("offlineState"));
		// Header f0f00000 with length 0e, and then 14 data bytes: the amount 100 as 000000000100,
		// TIME, and 0064.
		assertEquals("f0f000000e000000000100251216120000" + "0064", Terminal.hex(lastApdu()));
		for (int type = 1; type <= 2; type++) {
			terminal.card = icCard(type);
			HashMap<String, String> ic = api.swipeCard("100", TIME, (byte) 0);
			assertEquals("0" + type, ic.get("cardType"));
			assertEquals("6228480012345678", ic.get("cardNumber"));
			// Both IC types report sequence number 01.
			assertEquals("01", ic.get("cardSeqNum"));
			assertEquals("9F2608A1B2C3D4E5F6070882027C00", ic.get("icData"));
			assertEquals("6228480012345678d2512201", ic.get("encTrack2Ex"));
		}
		terminal.card = null;
		// With no card at the reader, only the errorCode 8a01 is checked.
		assertEquals("8a01", api.swipeCard("100", TIME, (byte) 0).get("errorCode"));
	}

	@Test
	public void requestsPinConfirmsAndAnswersTheCard() throws Exception {
		connect();
		terminal.pinKey = Terminal.unhex(KEY);
		terminal.card = icCard(1);
		api.swipeCard("100", TIME, (byte) 0);
		// The PIN block expected under the stub's key; requestPin sends f0f1000000.
		assertEquals("61b1658f7272c375", api.requestPin());
		assertEquals("f0f1000000", Terminal.hex(lastApdu()));
		assertTrue(api.confirmTransaction());
		String reply = "3030910a11223344556677880000";
		assertTrue(api.tradeResponse(reply));
		// tradeResponse hands the reply's bytes to the reader unchanged.
		assertEquals(reply, Terminal.hex(terminal.tradeResponse));
	}

	@Test
	public void loadsWorkKeysAndCalculatesMac() throws Exception {
		connect();
		// Before mainKey is set, every status flag is false.
		assertFalse(api.getMainKeyUpdatedStatus());
		assertArrayEquals(new boolean[] { false, false, false }, api.getWorkKeyUpdatedStatus());
		terminal.mainKey = Terminal.unhex(KEY);
		assertTrue(api.getMainKeyUpdatedStatus());
		// Three keys give four true flags.
		assertArrayEquals(new boolean[] { true, true, true, true }, api.updateWorkKeys(KEY20, KEY20, KEY20));
		assertArrayEquals(new boolean[] { true, true, true }, api.getWorkKeyUpdatedStatus());
		// The MAC of the 10 bytes, computed with the keys just loaded.
		assertEquals("1d3491952db4f8f6", api.calculateMac("0102030405060708090A", (byte) 0));
	}

	@Test
	public void readsDeviceDataAndTakesTheCommandFormat() throws Exception {
		connect();
		assertEquals("TY00000001", api.getDeviceSN());
		assertEquals("CSN0000000000001", api.getDeviceCSN());
		HashMap<String, String> num = api.getMerTerNum();
		assertEquals("123456789012345", num.get("merNum"));
		assertEquals("87654321", num.get("terNum"));
		assertEquals("80", api.queryPower());
		// A 12-byte format whose second byte, E8, becomes the INS of the PIN request.
		assertTrue(api.setDeviceComParams("F0E8A6EB0000000000000701"));
		terminal.pinKey = Terminal.unhex(KEY);
		api.requestPin();
		assertEquals(0xE8, lastApdu()[1] & 0xFF);
	}

	@Test
	public void swipeReplyBranches() throws Exception {
		connect();
		// a card the reader failed to read comes back as its type alone, and sets the next P2
		terminal.card = icCard(1);
		terminal.card.unreadable = 1;
		// An unreadable type-1 card gives 9001 and a type-2 card gives 9002, each followed by a
		// swipe with a new P2.
		assertEquals("9001", api.swipeCard("100", TIME, (byte) 0).get("errorCode"));
		assertEquals("9000", api.swipeCard("100", TIME, (byte) 0).get("errorCode"));
		assertEquals(0x42, lastApdu()[3]);
		terminal.card = icCard(2);
		terminal.card.unreadable = 1;
		assertEquals("9002", api.swipeCard("100", TIME, (byte) 0).get("errorCode"));
		api.swipeCard("100", TIME, (byte) 0);
		assertEquals(0x44, lastApdu()[3]);
		// after that one swipe, P2 stays at 80, which goes out as 87
		api.swipeCard("100", TIME, (byte) 0);
		assertEquals((byte) 0x87, lastApdu()[3]);
		// over the limit: the status, and the limit amount before it
		terminal.limitAmount = "000000000050";
		HashMap<String, String> over = api.swipeCard("100", TIME, (byte) 0);
		// Over the limit, the errorCode is 8510 and limitAmt holds the terminal's limit.
		assertEquals("8510", over.get("errorCode"));
		assertEquals("000000000050", over.get("limitAmt"));
	}

	private DeviceTotalAbility ability(IAbilityCommand table) throws Exception {
		// Kept in the field so that tearDown can disconnect it.
		ability = new DeviceTotalAbility(table, ctx);
		ability.initDevice(TYDeviceType.BT_DEVICE);
		assertTrue(BluetoothTerminal.whileLooping(() -> ability.connectDevice(MAC, true)));
		return ability;
	}

	@Test
	public void commandFormatRewritesTheTable() throws Exception {
		// A 2-byte hex string, a 3-byte array and an int are all refused; the formats accepted in
		// this class are 12 bytes.
		assertFalse(api.setDeviceComParams("F0E8"));
		assertFalse(api.setDeviceComParams(new byte[3]));
		assertFalse(api.setDeviceComParams(5));
		IAbilityCommand table = AbilityCommandFactory.getAbilityInstance(DeviceType.TY_71142);
		DeviceTotalAbility ability = ability(table);
		// swipe INS F2 with a 4-byte random, then PIN, MAC and main key INS
		assertTrue(table.setCommandFormat(Terminal.unhex("F2E9A7EC0004000000000701")));
		// Every command keeps CLA F0. GETPIN_WITHPINBLOCK adds P1 FF, and UPDATE_MAINKEY's length
		// byte 14 is 20 bytes, the size of KEY20.
		assertEquals("F0E9000000", table.getCommand(IAbilityCommand.INPUT_PIN));
		assertEquals("F0E900FF00", table.getCommand(IAbilityCommand.GETPIN_WITHPINBLOCK));
		assertEquals("F0A7000000", table.getCommand(IAbilityCommand.CALCULATEMAC));
		assertEquals("F0EC000014", table.getCommand(IAbilityCommand.UPDATE_MAINKEY));
		// the random is now required
		assertNull(ability.swipeCard("100", TIME, (byte) 0, (byte) 100));
		// With the 4-byte random the length grows from 0e to 12 (14 + 4 = 18), and the random ends
		// the APDU: hex offset 38 is 19 bytes in.
		ability.swipeCard("100", TIME, (byte) 0, (byte) 100, "01020304");
		assertEquals("f0f2000012", Terminal.hex(lastApdu()).substring(0, 10));
		assertEquals("01020304", Terminal.hex(lastApdu()).substring(38));
	}

	@Test
	public void cancelEndsAWaitingSwipe() throws Exception {
		DeviceTotalAbility ability = ability(AbilityCommandFactory.getAbilityInstance(DeviceType.TY_71142));
		// The reader stays silent, so the swipe blocks on the worker. After 200 ms the reader
		// answers again and cancel ends the swipe with errorCode 0011.
		reader.answer = false;
		ExecutorService worker = Executors.newSingleThreadExecutor();
		Future<HashMap<String, String>> swipe = worker.submit(() -> ability.swipeCard("100", TIME, (byte) 0, (byte) 100));
		Thread.sleep(200);
		reader.answer = true;
		ability.cancel();
		assertEquals("0011", swipe.get().get("errorCode"));
		worker.shutdown();
	}
}

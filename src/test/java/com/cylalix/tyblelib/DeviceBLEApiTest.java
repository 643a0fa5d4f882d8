/*
 * Tests the BLE delegate reached through AndroidDeviceApi "BleDevice" against BleTerminal, a stub
 * GATT peer that passes CCID frames to a CcidTerminal and records them in frames. Tests cover
 * scanning, connect retry and notification subscription, APDU wrapping, cancel and disconnect, a
 * link dropped with an error, chained replies and bad chain flags, wait frames, and refused or
 * failed writes. setUp starts Clock, builds a new reader and runs init before each test, and
 * tearDown stops Clock.
 */
package com.cylalix.tyblelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothStatusCodes;

import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.stubs.BleTerminal;
import com.cylalix.stubs.CcidTerminal;
import com.cylalix.stubs.Clock;
import com.cylalix.stubs.Terminal;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The BLE jobs, from AndroidDeviceApi, against the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class DeviceBLEApiTest {

	private static final String MAC = "00:15:83:0A:1B:2C";
	/** FE 01 01 03 00 asks for the part number; the reply is 01 09 "D20063240" 90 00. */
	private static final byte[] PN_QUERY = { (byte) 0xFE, 0x01, 0x01, 0x03, 0x00 };
	/**
	 * Terminal.reply appends the SW_OK status word to the data bytes.
	 */
	private static final byte[] PN_REPLY = Terminal.reply(
			new byte[] { 0x01, 0x09, 'D', '2', '0', '0', '6', '3', '2', '4', '0' }, Terminal.SW_OK);

	private BleTerminal reader;
	private AndroidDeviceApi<Object, Object, Object> api;

	@Before
	public void setUp() {
		Clock.start();
		reader = new BleTerminal(new CcidTerminal(new Terminal()), MAC);
		api = new AndroidDeviceApi<>();
		assertTrue(api.init(RuntimeEnvironment.getApplication(), "BleDevice"));
	}

	@After
	public void tearDown() {
		Clock.stop();
	}

	@Test
	public void scanReturnsTheAdvertisingReaderAndNullWhenNoneAnswers() {
		// With nothing advertising, scan returns null rather than an empty array.
		assertNull(scan(300));

		reader.advertise();
		BluetoothDevice[] found = scan(600);
		assertEquals(1, found.length);
		assertEquals(MAC, found[0].getAddress());
	}

	@Test
	public void connectRetriesAfterTheFirstAttemptTimesOutAndSubscribes() throws Exception {
		// The stub ignores the first connect attempt. The helper waits for that attempt, then
		// moves the clock 6000 ms ahead so the attempt times out and connect tries again; the stub
		// still reports one attempt.
		reader.missConnects = 1;
		Thread firstAttemptTimesOut = new Thread(() -> {
			while (reader.connectAttempts == 0) {
				Thread.yield();
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return;
			}
			ShadowSystemClock.advanceBy(Duration.ofMillis(6000));
		});
		firstAttemptTimesOut.start();

		assertTrue(api.connect(MAC));
		assertTrue(((DeviceBLEApi) api.getDelegate()).isConnected());
		assertTrue(reader.subscribed);
		assertEquals(1, reader.connectAttempts);
	}

	@Test
	public void transCommandWrapsTheApduAndReturnsTheReply() {
		assertTrue(api.connect(MAC));
		byte[] recv = new byte[300];
		int n = api.transCommand(PN_QUERY, PN_QUERY.length, recv, 3000);

		assertArrayEquals(PN_REPLY, Arrays.copyOf(recv, n));
		// The first frame the reader took is the APDU behind the 10-byte header 6F, length 5, then
		// 0x10 in byte 5.
		assertArrayEquals(new byte[] { 0x6F, 5, 0, 0, 0, 0x10, 0, 0, 0, 0, (byte) 0xFE, 0x01, 0x01, 0x03, 0x00 },
				reader.frames.get(0));
	}

	@Test
	public void cancelGetsTheAbortReplyAndDisconnectDropsTheLink() {
		assertTrue(api.connect(MAC));

		assertTrue(api.cancel());
		// cancel sends a bare 10-byte header beginning 0x72.
		assertArrayEquals(new byte[] { 0x72, 0, 0, 0, 0, 0x10, 0, 0, 0, 0 }, reader.frames.get(0));

		assertTrue(api.disConnect());
		assertFalse(((DeviceBLEApi) api.getDelegate()).isConnected());
	}

	@Test
	public void aLinkLostWithAnErrorStatusIsNotUsedAndConnectsAgain() {
		assertTrue(api.connect(MAC));
		// The stub ends the link with status 8. The delegate then reports being disconnected,
		// transCommand fails with -3 without writing a frame, and a new connect succeeds.
		reader.dropLink(8);

		assertFalse(((DeviceBLEApi) api.getDelegate()).isConnected());
		assertEquals(-3, api.transCommand(PN_QUERY, PN_QUERY.length, new byte[300], 3000));
		assertTrue(reader.frames.isEmpty());
		assertTrue(api.connect(MAC));
	}

	@Test
	public void aChainedReplyComesBackWhole() {
		assertTrue(api.connect(MAC));
		// With maxBlock 4 the reply comes back chained, and the stub records 4 frames for this one
		// exchange.
		reader.maxBlock = 4;
		byte[] recv = new byte[300];
		int n = api.transCommand(PN_QUERY, PN_QUERY.length, recv, 3000);

		assertArrayEquals(PN_REPLY, Arrays.copyOf(recv, n));
		assertEquals(4, reader.frames.size());
	}

	@Test
	public void chainFlagsOutsideAReplyFail() {
		assertTrue(api.connect(MAC));
		byte[] recv = new byte[300];

		// A reply carrying chain flag 0x10 fails with -6, and one carrying 0x05 fails with -7.
		reader.chainFlag = 0x10;
		assertEquals(-6, api.transCommand(PN_QUERY, PN_QUERY.length, recv, 3000));
		reader.chainFlag = 0x05;
		assertEquals(-7, api.transCommand(PN_QUERY, PN_QUERY.length, recv, 3000));
	}

	@Test
	public void waitFramesRestartTheDeadlineAndALateReplyTimesOut() {
		assertTrue(api.connect(MAC));
		byte[] recv = new byte[300];
		// Three wait frames 700 ms apart take 2100 ms, more than the 1000 ms timeout, yet the
		// reply arrives because each wait frame restarts the deadline; a single 1200 ms delay with
		// no wait frame overruns it.
		reader.waitFrames = 3;
		reader.waitMillis = 700;
		int n = api.transCommand(PN_QUERY, PN_QUERY.length, recv, 1000);
		assertArrayEquals(PN_REPLY, Arrays.copyOf(recv, n));

		reader.waitFrames = 0;
		reader.waitMillis = 1200;
		assertEquals(-3, api.transCommand(PN_QUERY, PN_QUERY.length, recv, 1000));
	}

	@Test
	public void aRefusedOrFailedWriteGivesMinus3InsteadOfHanging() throws Exception {
		assertTrue(api.connect(MAC));
		// A watchdog: if a write is never taken as done, the call spins and get gives up.
		ExecutorService caller = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "BLE caller");
			t.setDaemon(true);
			return t;
		});
		try {
			// The shadow of the delegate's gatt refuses every write as busy.
			shadowOf(((DeviceBLEApi) api.getDelegate()).gatt)
					.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
			assertEquals(-3, (int) caller.submit(() -> api.transCommand(PN_QUERY, PN_QUERY.length, new byte[300], 1000))
					.get(10, TimeUnit.SECONDS));
			shadowOf(((DeviceBLEApi) api.getDelegate()).gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
			// Writes are now accepted, but the reader reports GATT_FAILURE for them.
			reader.writeStatus = BluetoothGatt.GATT_FAILURE;
			assertEquals(-3, (int) caller.submit(() -> api.transCommand(PN_QUERY, PN_QUERY.length, new byte[300], 1000))
					.get(10, TimeUnit.SECONDS));
		} finally {
			caller.shutdownNow();
		}
		// Neither failed write left a frame at the reader.
		assertTrue(reader.frames.isEmpty());
	}

	private BluetoothDevice[] scan(long ms) {
		// scan is reached reflectively with one long argument and returns the found devices or
		// null.
		return (BluetoothDevice[]) api.callMethod("scan", api.getDelegate(), new Object[] { ms },
				new Class<?>[] { long.class });
	}
}

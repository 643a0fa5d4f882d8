/*
 * Drives the classic Bluetooth manager through AndroidDeviceApi against BluetoothTerminal, a stub
 * reader on the shadowed adapter that passes APDUs to a Terminal and records the frames it takes.
 * init passes its mode strings after "BlueToothDevice". connect and disconnect run through
 * whileLooping, so the main looper keeps running while the call waits. Tests cover discovery and
 * the chooser dialog, the four connect ways and the fallback between them, statistics, power and
 * parameters, stored parameters, CCID frames in pieces, wait frames, card events and timeouts.
 * setUp starts Clock before building the reader, and tearDown closes the reader before stopping
 * Clock.
 */
package com.cylalix.bluetooth.manage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;

import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.bluetooth.manage.util.BlueToothUtil;
import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.stubs.BluetoothTerminal;
import com.cylalix.stubs.Clock;
import com.cylalix.stubs.Terminal;

import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class BluetoothClassicTest {

	private static final String MAC = "00:11:22:33:44:55";
	private static final byte[] GET_PN = { (byte) 0xFE, 0x01, 0x01, 0x03, 0x00 };

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final Terminal terminal = new Terminal();
	private BluetoothTerminal reader;
	private final AndroidDeviceApi<Boolean, Context, Object> api = new AndroidDeviceApi<Boolean, Context, Object>();
	private BlueToothManage<?, ?, ?> bt;

	@Before
	public void setUp() {
		Clock.start();
		reader = new BluetoothTerminal(terminal, MAC, "TY reader");
	}

	@After
	public void tearDown() throws Exception {
		reader.close();
		Clock.stop();
	}

	/**
	 * Puts the device kind in front of the caller's params, then reads bt back from the delegate
	 * after every init.
	 */
	private boolean init(Object... params) {
		Object[] args = new Object[params.length + 1];
		args[0] = "BlueToothDevice";
		System.arraycopy(params, 0, args, 1, params.length);
		boolean done = api.init(ctx, args);
		bt = (BlueToothManage<?, ?, ?>) api.getDelegate();
		return done;
	}

	private boolean connect() throws Exception {
		return BluetoothTerminal.whileLooping(() -> api.connect(reader.device));
	}

	private boolean disconnect() throws Exception {
		return BluetoothTerminal.whileLooping(() -> api.disConnect());
	}

	private void connected() throws Exception {
		// Way 2, no target device type, dialog and toast off, no discovery.
		init("2", null, "0", "0", false);
		assertTrue(connect());
	}

	private byte[] trans(byte[] apdu, long timeout) {
		byte[] r = new byte[300];
		int n = api.transCommand(apdu, apdu.length, r, timeout);
		// A negative count means failure and becomes null, so an assertArrayEquals on the result
		// fails instead of comparing partial bytes.
		return n < 0 ? null : Arrays.copyOf(r, n);
	}

	private byte[] pnReply() {
		return terminal.process(GET_PN);
	}

	private void loopUntil(Callable<Boolean> done) throws Exception {
		// Up to 2000 rounds of idling the main looper and sleeping 2 ms, so at least about 4
		// seconds, before the final assert decides.
		for (int i = 0; i < 2000 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(2);
		}
		assertTrue(done.call());
	}

	@Test
	public void initTurnsBluetoothOnAndTakesTheParams() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		assertFalse(adapter.isEnabled());
		// Way 82, target type D20063240, dialog on, toast off, no discovery; the asserts read each
		// one back from BlueToothConfig.
		assertTrue(init("82", "D20063240", "1", "0", false));
		assertTrue(adapter.isEnabled());
		assertEquals(82, BlueToothConfig.getBtConnType());
		assertEquals("D20063240", BlueToothConfig.getTargetDeviceType());
		assertTrue(BlueToothConfig.isDialogVisible());
		assertFalse(BlueToothConfig.isToastVisible());
	}

	@Test
	public void discoveryListsTheReaderAndTheChooserConnectsIt() throws Exception {
		assertTrue(init("2", null, "1", "0", true));
		loopUntil(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		// items is the static list behind the chooser, and the stub reader is its only entry.
		assertEquals(1, BlueToothUtil.items.size());
		assertEquals("TY reader", BlueToothUtil.items.get(0).getName());
		// The test picks the reader and presses the negative button, then waits for isConnected,
		// since the connection completes asynchronously.
		chooser.getListView().performItemClick(null, 0, 0);
		chooser.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		loopUntil(() -> bt.isConnected());
		assertArrayEquals(pnReply(), trans(GET_PN, 3000));
	}

	@Test
	public void connectsByEachWayAndFallsBackUnlessForbidden() throws Exception {
		// Each of the four ways must connect, carry one exchange and disconnect.
		for (int way = 1; way <= 4; way++) {
			init(String.valueOf(way), null, "1", "0", false);
			assertTrue(connect());
			// the connecting message brings up the progress dialog
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			assertArrayEquals(pnReply(), trans(GET_PN, 3000));
			assertTrue(disconnect());
		}
		// way 2's socket is refused: way 1 takes over, unless other ways are forbidden
		reader.device.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
		bt.forbidMultiConnectTypes(true);
		init("2", null, "0", "0", false);
		// With forbidding on, the refused way 2 fails outright; once it is off, the same init
		// connects by falling back.
		assertFalse(connect());
		bt.forbidMultiConnectTypes(false);
		assertTrue(connect());
		assertArrayEquals(pnReply(), trans(GET_PN, 3000));
	}

	@Test
	public void transCommandReturnsTheReplyAndKeepsStatistics() throws Exception {
		connected();
		for (int i = 0; i < 5; i++) {
			assertArrayEquals(pnReply(), trans(GET_PN, 3000));
		}
		// Statistics are stored per MAC and way, so the preferences name is the prefix, then the
		// MAC, then 2.
		SharedPreferences stats = ctx.getSharedPreferences("TRANSCOMMAND_STATISTICS" + MAC + 2,
				Context.MODE_PRIVATE);
		assertEquals(5, stats.getInt("total", 0));
		assertEquals(5, stats.getInt("success", 0));
	}

	@Test
	public void cancelPowerAndParameters() throws Exception {
		connected();
		assertTrue(api.cancel());
		// powerOn returns the terminal's ATR bytes, and the powered flag follows powerOn and
		// powerOff.
		assertArrayEquals(terminal.atr, bt.powerOn());
		assertTrue(terminal.powered);
		assertTrue(bt.powerOff());
		assertFalse(terminal.powered);
		assertTrue(bt.setDeviceParam());
		// setDeviceParam's frame is the last one the reader took, and the test expects it to begin
		// with 0x61.
		assertEquals(0x61, reader.frames.get(reader.frames.size() - 1)[0]);
	}

	@Test
	public void downloadedParamsServeTheNextInit() throws Exception {
		init("3", null, "0", "0", false);
		assertFalse(bt.checkBTParamsExistingState("*"));
		// This first entry lacks factory, connType and the closing tag, and it is refused; the
		// complete one after it is stored.
		assertFalse(bt.downloadNetParams("<mobile model=\"" + Build.MODEL + "\"><deviceType>*</deviceType>"));
		assertTrue(bt.downloadNetParams("<mobile model=\"" + Build.MODEL + "\"><deviceType>*</deviceType>"
				+ "<factory>any</factory><connType>21</connType></mobile>"));
		assertTrue(bt.checkBTParamsExistingState("*"));
		init("3", "D20063240", "0", "0", false);
		// channel 2 from the config, way 3 from the caller
		assertEquals(0x23, BlueToothConfig.getBtConnType());
	}

	@Test
	public void disconnectAndReflectiveCall() throws Exception {
		connected();
		// The single-array form of callMethod: method name, target, arguments, argument types.
		Object[] isConnected = { "isConnected", bt, new Object[0], new Class<?>[0] };
		assertEquals(Boolean.TRUE, api.callMethod(isConnected));
		assertTrue(disconnect());
		assertFalse(bt.isConnected());
		assertEquals(Boolean.FALSE, api.callMethod(isConnected));
	}

	@Test
	public void ccidFramesGoOutInPiecesAndRepliesAreReassembled() throws Exception {
		connected();
		// A 250-byte APDU whose fifth byte, 245, is its length minus the 5-byte header. Setting
		// piece makes the stub split the traffic, so the manager has to reassemble the frames.
		byte[] apdu = new byte[250];
		apdu[0] = (byte) 0xF0;
		apdu[4] = (byte) 245;
		reader.piece = 3;
		assertArrayEquals(new byte[] { 0x6D, 0x00 }, trans(apdu, 3000));
		byte[] frame = reader.frames.get(reader.frames.size() - 1);
		// As in CCIDTest: a 10-byte header with the length 250 in byte 1 and 0x10 in byte 5,
		// followed by the APDU whole.
		assertArrayEquals(new byte[] { 0x6F, (byte) 250, 0, 0, 0, 0x10, 0, 0, 0, 0 }, Arrays.copyOf(frame, 10));
		assertArrayEquals(apdu, Arrays.copyOfRange(frame, 10, frame.length));
		// A later exchange still matches, so no leftover piece was taken as its reply.
		assertArrayEquals(pnReply(), trans(GET_PN, 3000));
	}

	@Test
	public void waitFramesExtendTheDeadline() throws Exception {
		connected();
		// Four wait frames 400 ms apart span 1600 ms, beyond the 1000 ms timeout, so the reply
		// arrives only if each wait frame extends the deadline.
		reader.waits = 4;
		reader.waitGap = 400;
		assertArrayEquals(pnReply(), trans(GET_PN, 1000));
	}

	@Test
	public void aReplyInPiecesLongAfterTheSendIsKept() throws Exception {
		connected();
		reader.waits = 1;
		reader.waitGap = 500;
		reader.piece = 3;
		final int sent = reader.frames.size();
		// The helper waits until the request frame is recorded, pauses 200 ms and then moves the
		// system clock 3500 ms ahead. The reply, which is held behind a 500 ms wait frame and sent
		// in pieces, must still be kept within the 5000 ms timeout.
		new Thread(new Runnable() {
			public void run() {
				while (reader.frames.size() == sent) Thread.yield();
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
				ShadowSystemClock.advanceBy(Duration.ofMillis(3500));
			}
		}).start();
		assertArrayEquals(pnReply(), trans(GET_PN, 5000));
	}

	@Test
	public void cardEventsAreSkipped() throws Exception {
		connected();
		// A card event pending before the exchange must not be taken as its reply, whether the
		// card is inserted or removed.
		reader.cardEvent(true);
		assertArrayEquals(pnReply(), trans(GET_PN, 3000));
		reader.cardEvent(false);
		assertArrayEquals(pnReply(), trans(GET_PN, 3000));
	}

	@Test
	public void noReplyTimesOut() throws Exception {
		connected();
		// With answer off the stub stays silent, and after 200 ms transCommand is expected to
		// return -3.
		reader.answer = false;
		byte[] r = new byte[300];
		assertEquals(-3, api.transCommand(GET_PN, GET_PN.length, r, 200));
	}
}

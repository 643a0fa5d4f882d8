/*
 * Robolectric tests of AndroidDeviceApi's USB path. init is given two id arrays and finds the
 * UsbTerminal reader; the library asks for permission, opens the device and reports events through
 * the shared listener. Tests then exchange APDUs and raw frames and check both the results and the
 * frames the reader saw. setUp empties events, plugs in a new reader and calls init. Each test
 * then answers the permission request, usually through open(). await runs pending main-looper work
 * between checks, so posted callbacks arrive while the test waits.
 */
package com.cylalix.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.stubs.Clock;
import com.cylalix.stubs.Terminal;
import com.cylalix.stubs.UsbTerminal;
import com.cylalix.usb.manage.USBManage;
import com.cylalix.usb.util.OnOpenListenerNothing;
import com.cylalix.usb.util.USBUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The USB jobs, from AndroidDeviceApi.init(ctx, "USBDevice", ...), against the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbTerminal.Manager.class)
public class UsbJobsTest {

	/** Listener events; shared, since the library's poller threads outlive each test's init. */
	static final List<String> events = new CopyOnWriteArrayList<String>();

	/**
	 * The one listener that init in setUp passes for every test; each callback only appends its
	 * name.
	 */
	static final OnOpenListenerNothing listener = new OnOpenListenerNothing() {
		public void onOpened() { events.add("opened"); }
		public void onDenied() { events.add("denied"); }
		public void onDetached() { events.add("detached"); }
		public void onClosed() { events.add("closed"); }
		public void onCardOn() { events.add("cardOn"); }
		public void onCardOff() { events.add("cardOff"); }
	};

	Terminal terminal = new Terminal();
	UsbTerminal reader;
	AndroidDeviceApi<Boolean, Context, Object> api = new AndroidDeviceApi<>();

	@Before
	public void setUp() {
		// Emptied before init, so checks see only this test's callbacks.
		events.clear();
		reader = new UsbTerminal(terminal);
		// Plugged in before init, so init can find it by the ids it is given.
		reader.plugIn();
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(api.init(app, "USBDevice", new int[] { 0x0483 }, new int[] { 0x5750 }, listener));
	}

	@After
	public void tearDown() {
		Clock.stop();
		synchronized (USBUtil.lock) { // no card-state poll is then under way on the connection
			api.disConnect();
		}
		reader.close();
	}

	/** Waits (idling the main looper) until the condition holds, for up to 5 s. */
	static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			// A timeout fails the test here rather than returning to the caller.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	USBManage<?, ?, ?> usb() {
		// After init with USBDevice, the delegate is a USBManage; the cast would throw otherwise.
		return (USBManage<?, ?, ?>) api.getDelegate();
	}

	void open() throws Exception {
		// Permission is answered only once the reader has seen the request.
		await(reader::permissionRequested);
		reader.answerPermission(true);
		await(() -> events.contains("opened"));
	}

	@Test
	public void findsTheReaderAndOpensItOnceAllowed() throws Exception {
		open();
		assertEquals("opened", events.get(0));
	}

	@Test
	public void reportsADeniedPermission() throws Exception {
		await(reader::permissionRequested);
		// A refusal gives denied and never opened.
		reader.answerPermission(false);
		await(() -> events.contains("denied"));
		assertFalse(events.contains("opened"));
	}

	@Test
	public void reportsADetachAndStopsPolling() throws Exception {
		open();
		reader.unplug();
		await(() -> events.contains("detached"));
		assertTrue(events.contains("closed"));
		// After an unplug, USBUtil.usbConnected reads false.
		assertFalse(USBUtil.usbConnected);
	}

	@Test
	public void reportsTheCardGoingInAndOut() throws Exception {
		open();
		reader.setCard(true);
		await(() -> events.contains("cardOn"));
		// Inserting the card leaves it powered on in the Terminal.
		assertTrue(terminal.powered);
		reader.setCard(false);
		await(() -> events.contains("cardOff"));
	}

	@Test
	public void exchangesAnApdu() throws Exception {
		open();
		byte[] recv = new byte[300];
		int n = api.transCommand(new byte[] { (byte) 0xFE, 0x01, 0x01, 0x03, 0x00 }, 5, recv, 3000);
		// A 13-byte answer: ASCII text at bytes 2 to 10, then 0x90 at byte 11.
		assertEquals(13, n);
		assertEquals("D20063240", new String(recv, 2, 9, "US-ASCII"));
		assertEquals((byte) 0x90, recv[11]);
		// The APDU goes out as a 0x6F frame: a ten-byte header whose second byte is the length 5,
		// then the APDU.
		assertArrayEquals(new byte[] { 0x6F, 5, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xFE, 0x01, 0x01, 0x03, 0x00 },
				lastFrame(0x6F));
	}

	byte[] lastFrame(int type) {
		// Searches from the newest frame back, so the latest frame of that type is returned; null
		// if there is none.
		for (int i = reader.frames.size() - 1; i >= 0; i--) {
			if ((reader.frames.get(i)[0] & 0xFF) == type) {
				return reader.frames.get(i);
			}
		}
		return null;
	}

	@Test
	public void cancelsWithAnAbortFrame() throws Exception {
		open();
		Clock.start();
		assertTrue(api.cancel());
		// Only byte 5, 0x10, of the ten-byte 0x72 frame is nonzero.
		assertArrayEquals(new byte[] { 0x72, 0, 0, 0, 0, 0x10, 0, 0, 0, 0 }, lastFrame(0x72));
	}

	@Test
	public void resetPowersTheCardOnThenOff() throws Exception {
		open();
		assertTrue(usb().reset());
		// After reset, the card is powered off; the last 0x63 frame holds 0x25 at byte 6.
		assertFalse(terminal.powered);
		assertEquals(0x25, lastFrame(0x63)[6]);
	}

	@Test
	public void disconnectsAndStopsListening() throws Exception {
		open();
		assertTrue(api.disConnect());
		assertTrue(events.contains("closed"));
		// After disConnect, transCommand returns -7.
		assertEquals(-7, api.transCommand(new byte[] { 0, (byte) 0xA4, 4, 0 }, 4, new byte[300], 3000));
		assertTrue(usb().unListenUSBDevice());
		reader.unplug();
		shadowOf(Looper.getMainLooper()).idle();
		// After unListenUSBDevice, an unplug no longer reaches the listener.
		assertFalse(events.contains("detached"));
	}

	@Test
	public void callsAMethodByName() throws Exception {
		open();
		// a raw frame of a type the reader does not support: it answers with a 10-byte 81 frame
		byte[] frame = { 0x6B, 5, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5 };
		byte[] recv = new byte[300];
		// callMethod takes the method name, its class, the arguments and their parameter types;
		// 3000L and long.class select the overload with a long timeout.
		Object n = api.callMethod(new Object[] { "transCommandRedirect", USBUtil.class,
				new Object[] { frame, frame.length, recv, 3000L },
				new Class[] { byte[].class, int.class, byte[].class, long.class } });
		assertEquals(10, n);
		assertEquals((byte) 0x81, recv[0]);
	}

	@Test
	public void sendsLongFramesIn128BytePackets() throws Exception {
		open();
		byte[] apdu = new byte[246]; // a 256-byte frame: two full packets
		// Byte 4 is 241, the count of data bytes from index 5 to 245.
		apdu[1] = (byte) 0xD6;
		apdu[4] = (byte) 241;
		for (int i = 5; i < apdu.length; i++) {
			apdu[i] = (byte) i;
		}
		byte[] recv = new byte[300];
		assertEquals(2, api.transCommand(apdu, apdu.length, recv, 3000));
		// The packets arrive at the Terminal as one whole APDU.
		assertArrayEquals(apdu, terminal.received.get(terminal.received.size() - 1));
	}

	@Test
	public void readsAgainAfterWaitFrames() throws Exception {
		open();
		reader.waitFrames = 2;
		byte[] recv = new byte[300];
		// Even after two wait frames, the three-byte answer 80 90 00 still arrives.
		assertEquals(3, api.transCommand(new byte[] { (byte) 0xF0, (byte) 0xA0, 0, 0 }, 4, recv, 3000));
		assertArrayEquals(new byte[] { 80, (byte) 0x90, 0 }, java.util.Arrays.copyOf(recv, 3));
	}

	@Test
	public void timesOutWhenTheCardStaysMute() throws Exception {
		open();
		Clock.start();
		reader.waitFrames = 1;
		reader.mute = true;
		// A wait frame and then silence: with a 200 ms timeout the call gives -3.
		assertEquals(-3, api.transCommand(new byte[] { (byte) 0xF0, (byte) 0xA0, 0, 0 }, 4, new byte[300], 200));
	}
}

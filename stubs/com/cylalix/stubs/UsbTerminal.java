package com.cylalix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the card reader's USB side (a device that can't be had here): a CCID-class
 * (interface class 11) UsbDevice with one bulk IN and one bulk OUT endpoint, put into Robolectric's
 * UsbManager. As the system would, it answers a permission request with the request's broadcast
 * (EXTRA_DEVICE, EXTRA_PERMISSION_GRANTED) and sends ACTION_USB_DEVICE_DETACHED when unplugged.
 * A thread serves the connection the app opens: it reads each command frame from the connection's
 * outgoing bytes, answers it through {@link CcidTerminal}, and writes each reply frame as incoming
 * data padded to 1024 bytes, the size of the host's read. The card-state query (a 6F frame with
 * no data) is answered with the slot state in bits 0-1 of byte 7: 0 card powered, 1 card present
 * and not powered, 2 no card. Tests using it run with {@code @Config(shadows = UsbTerminal.Manager.class)}.
 */
public class UsbTerminal {

	public static final int READ_SIZE = 1024;

	/** The reader now plugged in. */
	static volatile UsbTerminal plugged;

	public final CcidTerminal ccid;
	public final UsbDevice device;
	/** Whether a card sits in the slot. */
	public volatile boolean cardIn;
	/** Wait (time extension) frames sent before each reply. */
	public volatile int waitFrames;
	/** A mute card: after the wait frames, every read gets "command failed, card mute" (status 40, error FE). */
	public volatile boolean mute;
	/** Every command frame taken, oldest first. */
	public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());

	private volatile PendingIntent permissionRequest;
	private volatile UsbDeviceConnection connection;
	private volatile boolean closed;

	public UsbTerminal(Terminal terminal) {
		ccid = new CcidTerminal(terminal);
		UsbInterface intf = new UsbInterface(0, 0, "CCID", 11, 0, 0);
		intf.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration config = new UsbConfiguration(1, "CCID", 0x80, 50);
		config.setInterfaces(new UsbInterface[] { intf });
		device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5750, 0, 0, 0, "Cylalix",
				"Card reader", "1.00", new UsbConfiguration[] { config }, "0001", false, false, false,
				false, false).build(new IUsbSerialReader.Default());
		Thread server = new Thread(this::serve, "stand-in USB reader");
		server.setDaemon(true);
		server.start();
	}

	/** Plugs the reader in, without permission for the app yet. */
	public void plugIn() {
		plugged = this;
		manager().addOrUpdateUsbDevice(device, false);
	}

	/** Pulls the reader out: it leaves the device list and the detach broadcast goes out. */
	public void unplug() {
		manager().removeUsbDevice(device);
		plugged = null;
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
	}

	public boolean permissionRequested() {
		return permissionRequest != null;
	}

	/** The user's answer to the permission dialog; the system then sends the request's broadcast. */
	public void answerPermission(boolean granted) throws PendingIntent.CanceledException {
		PendingIntent request = permissionRequest;
		permissionRequest = null;
		manager().addOrUpdateUsbDevice(device, granted);
		request.send(RuntimeEnvironment.getApplication(), 0, new Intent()
				.putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
	}

	/** Takes the card out, or puts an unpowered one in. */
	public void setCard(boolean in) {
		cardIn = in;
		ccid.terminal.powered = false;
	}

	/** Stops serving. */
	public void close() {
		closed = true;
	}

	private ShadowUsbManager manager() {
		return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
	}

	/** The reply frames to one command frame; the card takes its time (wait frames) on APDUs only. */
	private List<byte[]> answer(byte[] frame) {
		List<byte[]> replies = new ArrayList<byte[]>();
		if (frame[0] != 0x6F) {
			replies.add(ccid.handle(frame));
		} else if (CcidTerminal.frameLength(frame) == CcidTerminal.HEADER) {
			replies.add(CcidTerminal.dataBlock(new byte[0], !cardIn ? 2 : ccid.terminal.powered ? 0 : 1));
		} else {
			for (int i = 0; i < waitFrames; i++) {
				replies.add(CcidTerminal.waitFrame());
			}
			if (mute) {
				byte[] failed = CcidTerminal.dataBlock(new byte[0], 0x40);
				failed[8] = (byte) 0xFE;
				replies.add(failed);
			} else {
				replies.add(ccid.handle(frame));
			}
		}
		return replies;
	}

	/*
	 * Robolectric's connection makes a new outgoing pipe on each claimInterface (the host claims once
	 * per command) and each new UsbRequest registers a new data listener; a reply goes to the listener
	 * of the request made after the command, one frame per read.
	 */
	private void serve() {
		UsbDeviceConnection served = null;
		PipedInputStream pipe = null;
		Object lastListener = null;
		boolean answering = false;
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		List<byte[]> replies = new ArrayList<byte[]>();
		try {
			while (!closed) {
				if (connection != served) {
					served = connection;
					pipe = null;
					lastListener = null;
					replies.clear();
					answering = false;
				}
				if (served == null) {
					Thread.sleep(1);
					continue;
				}
				ShadowUsbDeviceConnection conn = shadowOf(served);
				PipedInputStream current = ReflectionHelpers.getField(conn, "outgoingDataPipedInputStream");
				if (current != pipe) {
					// a new command: drop what is left of the last one
					pipe = current;
					frame.reset();
					replies.clear();
					answering = false;
				}
				if (pipe != null && replies.isEmpty() && pipe.available() > 0) {
					byte[] buf = new byte[pipe.available()];
					frame.write(buf, 0, pipe.read(buf));
					byte[] got = frame.toByteArray();
					if (got.length >= CcidTerminal.HEADER && got.length >= CcidTerminal.frameLength(got)) {
						frames.add(got);
						frame.reset();
						replies.addAll(answer(got));
					}
					continue;
				}
				Object listener = ReflectionHelpers.getField(conn, "dataListener");
				// the first reply goes to the command's new request, each next one once that request has read
				if (!replies.isEmpty() && listener != null
						&& (answering ? listener == lastListener && readAll(listener) : listener != lastListener)) {
					answering = true;
					byte[] reply = replies.get(0);
					if (replies.size() > 1 || reply[7] != 0x40) { // a mute card's status repeats on every read
						replies.remove(0);
					}
					byte[] padded = new byte[READ_SIZE];
					System.arraycopy(reply, 0, padded, 0, reply.length);
					lastListener = listener;
					conn.writeIncomingData(padded);
					incoming(listener).flush(); // wakes the host's read at once
					continue;
				}
				Thread.sleep(1);
			}
		} catch (Exception e) {
			throw new IllegalStateException("stand-in USB reader stopped", e);
		}
	}

	/** Whether the host has read all that was written to this request, so that it reads again. */
	private static boolean readAll(Object listener) throws java.io.IOException {
		PipedInputStream in = ReflectionHelpers.getField(ReflectionHelpers.getField(listener, "this$0"),
				"incomingDataPipedInputStream");
		return in.available() == 0;
	}

	private static java.io.PipedOutputStream incoming(Object listener) {
		return ReflectionHelpers.getField(ReflectionHelpers.getField(listener, "this$0"), "incomingDataPipedOutputStream");
	}

	/** Robolectric's UsbManager, with the permission request and openDevice as the system does them. */
	@Implements(UsbManager.class)
	public static class Manager extends ShadowUsbManager {

		@Implementation
		protected void requestPermission(UsbDevice device, PendingIntent pi) {
			UsbTerminal t = plugged;
			if (t != null && t.device.equals(device)) {
				t.permissionRequest = pi;
			}
		}

		@Implementation
		@Override
		protected UsbDeviceConnection openDevice(UsbDevice device) {
			UsbDeviceConnection c = super.openDevice(device);
			UsbTerminal t = plugged;
			if (t != null && t.device.equals(device)) {
				t.connection = c;
			}
			return c;
		}
	}
}

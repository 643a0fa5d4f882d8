package com.cylalix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Stand-in for the card reader's BLE side (a device that can't be had here), played through
 * Robolectric's Bluetooth shadows. It advertises to LE scans and serves one GATT service
 * (49535343-FE7D-..) with a write characteristic (..-1E4D-..) and a notify characteristic
 * (..-8841-..) whose CCCD (00002902-..) the host writes to subscribe. The frames the host writes
 * in parts are joined and answered by the CCID layer; replies go back as 20-byte notifications.
 * A reply longer than {@link #maxBlock} goes out chained (byte 9: 01 first, 03 middle, 02 last),
 * and the host fetches each further block with a 72 frame; a 72 frame with nothing pending is an
 * abort, answered 81.
 */
public class BleTerminal {

	public static final UUID SERVICE = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
	public static final UUID WRITE = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
	public static final UUID NOTIFY = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final int MTU_PAYLOAD = 20;

	public final CcidTerminal ccid;
	public final BluetoothDevice device;
	private final BluetoothAdapter adapter;
	private final BluetoothGattService service;
	private final BluetoothGattCharacteristic notify;

	/** Payloads longer than this go out chained. */
	public int maxBlock = 1024;
	/** Wait frames sent before each reply; the terminal takes waitMillis before each frame. */
	public int waitFrames;
	public long waitMillis;
	/** When not -1, the next data block carries this chain byte (10: "send more", or a bad one). */
	public int chainFlag = -1;
	/** Connection attempts left unanswered, as by a reader still out of range. */
	public int missConnects;
	public volatile int connectAttempts;
	/** The status the host's writes are acknowledged with; a part that fails is not taken. */
	public volatile int writeStatus = BluetoothGatt.GATT_SUCCESS;
	/** Set once the host has written ENABLE_NOTIFICATION to the CCCD. */
	public volatile boolean subscribed;
	/** Every frame the host wrote, joined from its parts. */
	public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());

	private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
	private byte[] rest;
	private volatile BluetoothGatt gatt;
	private volatile BluetoothGattCallback host;

	public BleTerminal(CcidTerminal ccid, String mac) {
		this.ccid = ccid;
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(mac);
		service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(write);
		service.addCharacteristic(notify);
		shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
	}

	/** Answers the running LE scans with this reader until a scan that saw it stops. */
	public void advertise() {
		Thread t = new Thread(() -> {
			boolean seen = false;
			for (int i = 0; i < 1000; i++) {
				List<BluetoothAdapter.LeScanCallback> scans;
				try {
					scans = new ArrayList<>(shadowOf(adapter).getLeScanCallbacks());
				} catch (java.util.ConcurrentModificationException e) {
					continue;
				}
				if (seen && scans.isEmpty()) {
					return;
				}
				for (BluetoothAdapter.LeScanCallback scan : scans) {
					scan.onLeScan(device, -60, new byte[] { 2, 1, 6 });
					seen = true;
				}
				sleep(20);
			}
		}, "BLE advertiser");
		t.setDaemon(true);
		t.start();
	}

	/** The link drops with the given GATT status, as when the reader moves out of range. */
	public void dropLink(int status) {
		host.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
	}

	/** connectGatt: the link comes up once the host waits for it, unless this attempt is missed. */
	private void onConnectGatt(BluetoothGatt g) {
		connectAttempts++;
		ShadowBluetoothGatt shadow = shadowOf(g);
		host = shadow.getGattCallback();
		gatt = g;
		shadow.setGattCallback(new Link());
		if (missConnects > 0) {
			missConnects--;
			return;
		}
		Thread caller = Thread.currentThread();
		Thread t = new Thread(() -> {
			for (int i = 0; i < 2000 && caller.getState() != Thread.State.TIMED_WAITING; i++) {
				sleep(1);
			}
			shadow.notifyConnection(device.getAddress());
		}, "BLE link");
		t.setDaemon(true);
		t.start();
	}

	/** The reader's end of the GATT link: it sees what the host's callback is told, then acts. */
	private class Link extends BluetoothGattCallback {

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
			host.onConnectionStateChange(g, status, state);
			if (state == BluetoothProfile.STATE_CONNECTED) {
				shadowOf(g).addDiscoverableService(service);
				g.discoverServices();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			host.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			subscribed = d.getUuid().equals(CCCD)
					&& Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			host.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			if (writeStatus != BluetoothGatt.GATT_SUCCESS) {
				host.onCharacteristicWrite(g, c, writeStatus);
				return;
			}
			byte[] part = c.getValue();
			host.onCharacteristicWrite(g, c, status);
			take(part);
		}
	}

	private synchronized void take(byte[] part) {
		incoming.write(part, 0, part.length);
		byte[] frame = incoming.toByteArray();
		if (frame.length < CcidTerminal.HEADER || frame.length < CcidTerminal.frameLength(frame)) {
			return;
		}
		incoming.reset();
		frames.add(frame);
		byte[] reply = answer(frame);
		Thread t = new Thread(() -> send(reply), "BLE reply");
		t.setDaemon(true);
		t.start();
	}

	private byte[] answer(byte[] frame) {
		boolean first = rest == null || frame[0] != 0x72;
		byte[] payload = rest;
		if (first) {
			byte[] reply = ccid.handle(frame);
			rest = null;
			if (reply[0] != (byte) 0x80 || reply.length - CcidTerminal.HEADER <= maxBlock) {
				return marked(reply);
			}
			payload = Arrays.copyOfRange(reply, CcidTerminal.HEADER, reply.length);
		}
		int n = Math.min(maxBlock, payload.length);
		rest = n < payload.length ? Arrays.copyOfRange(payload, n, payload.length) : null;
		byte[] block = CcidTerminal.dataBlock(Arrays.copyOf(payload, n), 0);
		block[9] = (byte) (first ? 0x01 : rest != null ? 0x03 : 0x02);
		return marked(block);
	}

	private byte[] marked(byte[] reply) {
		if (chainFlag != -1 && reply[0] == (byte) 0x80) {
			reply[9] = (byte) chainFlag;
			chainFlag = -1;
		}
		return reply;
	}

	/**
	 * Sends the reply after its wait frames. The terminal's time passes on Robolectric's clock at
	 * once, and the frame follows a little later, as the host would see it.
	 */
	private void send(byte[] reply) {
		for (int i = 0; i <= waitFrames; i++) {
			if (waitMillis > 0) {
				ShadowSystemClock.advanceBy(Duration.ofMillis(waitMillis));
				sleep(100);
			}
			byte[] frame = i < waitFrames ? CcidTerminal.waitFrame() : reply;
			for (int off = 0; off < frame.length; off += MTU_PAYLOAD) {
				byte[] chunk = Arrays.copyOfRange(frame, off, Math.min(frame.length, off + MTU_PAYLOAD));
				notify.setValue(chunk);
				host.onCharacteristicChanged(gatt, notify, chunk);
			}
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}

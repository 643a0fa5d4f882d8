package com.cylalix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.bluetoothsdk.BlueToothApi;
import com.cylalix.bluetoothsdk.connect.CommThread;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the card reader's Bluetooth classic side (an RFCOMM device that can't be had here).
 * It is a remote device of Robolectric's shadow adapter; while discovery runs it is found
 * (ACTION_FOUND), and whatever socket the library connects (any of the four ways) is served by one
 * long-lived thread: the library's CCID frames are taken off the socket's output sink and handed to
 * {@link CcidTerminal}, the replies go into its input feeder (Robolectric's sockets are pipes, which
 * die with the thread that last used them). A connected socket raises ACTION_ACL_CONNECTED, a closed
 * one ACTION_ACL_DISCONNECTED, as the system does for a real link.
 */
public class BluetoothTerminal {

	public final CcidTerminal ccid;
	public final BluetoothDevice device;
	/** Every host frame taken, oldest first. */
	public final List<byte[]> frames = new ArrayList<byte[]>();
	/** When false, host frames are taken but not answered. */
	public volatile boolean answer = true;
	/** Wait frames sent before each reply, {@link #waitGap} ms apart. */
	public volatile int waits;
	public volatile long waitGap = 100;
	/** When above 0, replies go out in pieces of this many bytes, a few ms apart. */
	public volatile int piece;

	private final LinkedBlockingQueue<byte[]> unsolicited = new LinkedBlockingQueue<byte[]>();
	private final Thread server;
	private volatile boolean running = true;
	private BluetoothSocket socket;
	private BluetoothSocket ignored;
	private OutputStream feeder;

	public BluetoothTerminal(Terminal terminal, String mac, String name) {
		ccid = new CcidTerminal(terminal);
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		shadowOf(device).setName(name);
		ignored = hostSocket();
		server = new Thread(new Runnable() {
			@Override
			public void run() {
				serve();
			}
		}, "bluetooth terminal");
		server.setDaemon(true);
		server.start();
	}

	/** Sends a card-in (true) or card-out event before the next reply. */
	public void cardEvent(boolean in) {
		unsolicited.add(CcidTerminal.cardEvent(in));
	}

	/**
	 * Switches the reader off: a link still up is lost, and the library ends it as it does on a read
	 * error, so none of its threads is left reading.
	 */
	public void close() throws Exception {
		running = false;
		server.interrupt();
		server.join();
		if (socket != null && socket == hostSocket()) {
			((CommThread) field(BlueToothApi.class, "comm", null)).disconnect();
		}
		end();
	}

	/**
	 * Ends the link as a closed socket does: the library's read fails (Robolectric's pipe would go
	 * on waiting). Its threads of that link share static caches with the next link's, so they are
	 * given the time a real link takes to report the loss (a waiting one is woken to see the link
	 * is down).
	 */
	private void end() throws Exception {
		if (feeder == null) {
			return;
		}
		feeder = null;
		Object cache = field(CommThread.class, "receiveCache", null);
		for (int i = 0; i < 1500 && linkThreads(); i++) {
			synchronized (cache) {
				cache.notifyAll();
			}
			Thread.sleep(2);
		}
	}

	/** Interrupts the library's reading threads; true while any thread of its links lives. */
	private static boolean linkThreads() {
		boolean any = false;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("receiveThread")) {
				t.interrupt();
				any = true;
			}
			any |= t.getName().equals("CCIDThread");
		}
		return any;
	}

	private void serve() {
		boolean discovering = discovering();
		InputStream sink = null;
		ByteArrayOutputStream taken = new ByteArrayOutputStream();
		Object test = RuntimeEnvironment.getApplication();
		// A terminal left open stops with its test.
		while (running && RuntimeEnvironment.getApplication() == test) {
			try {
				boolean now = discovering();
				if (now && !discovering) {
					broadcast(BluetoothDevice.ACTION_FOUND);
				}
				discovering = now;
				if (socket != null && !socket.isConnected()) {
					ignored = socket;
					socket = null;
					end();
					broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
				}
				BluetoothSocket s = hostSocket();
				if (s != null && s != socket && s != ignored && s.isConnected()) {
					socket = s;
					sink = shadowOf(s).getOutputStreamSink();
					feeder = shadowOf(s).getInputStreamFeeder();
					taken.reset();
					broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
				}
				if (socket != null) {
					int n = sink.available();
					if (n > 0) {
						byte[] b = new byte[n];
						taken.write(b, 0, sink.read(b));
						byte[] all = taken.toByteArray();
						if (all.length >= CcidTerminal.HEADER && all.length >= CcidTerminal.frameLength(all)) {
							taken.reset();
							answer(all, feeder);
						}
					}
				}
				Thread.sleep(2);
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				if (running) {
					e.printStackTrace();
				}
			}
		}
	}

	private void answer(byte[] frame, OutputStream feeder) throws Exception {
		synchronized (frames) {
			frames.add(frame);
		}
		if (!answer) {
			return;
		}
		for (int i = 0; i < waits; i++) {
			write(feeder, CcidTerminal.waitFrame());
			Thread.sleep(waitGap);
		}
		byte[] event;
		while ((event = unsolicited.poll()) != null) {
			write(feeder, event);
			// Apart from the reply, so the library reads the event as a frame of its own.
			Thread.sleep(200);
		}
		write(feeder, ccid.handle(frame));
	}

	private void write(OutputStream feeder, byte[] frame) throws Exception {
		int step = piece > 0 ? piece : frame.length;
		for (int i = 0; i < frame.length; i += step) {
			feeder.write(frame, i, Math.min(step, frame.length - i));
			feeder.flush();
			if (piece > 0) {
				Thread.sleep(5);
			}
		}
	}

	private void broadcast(String action) {
		Intent intent = new Intent(action);
		intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	private static boolean discovering() {
		BluetoothAdapter used = BlueToothConfig.mBluetoothAdapter;
		return BluetoothAdapter.getDefaultAdapter().isDiscovering() || (used != null && used.isDiscovering());
	}

	/** The socket the library holds (BlueToothApi.comm's), or null. */
	private static BluetoothSocket hostSocket() {
		try {
			Object comm = field(BlueToothApi.class, "comm", null);
			return comm == null ? null : (BluetoothSocket) field(CommThread.class, "socket", comm);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object field(Class<?> type, String name, Object owner) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/**
	 * Runs a library call that waits for a broadcast (connect, disconnect) on another thread, while
	 * this thread runs the main looper, where the library's receivers and handlers run.
	 */
	public static <T> T whileLooping(Callable<T> call) throws Exception {
		ExecutorService worker = Executors.newSingleThreadExecutor();
		try {
			Future<T> result = worker.submit(call);
			while (!result.isDone()) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(2);
			}
			shadowOf(Looper.getMainLooper()).idle();
			return result.get(0, TimeUnit.MILLISECONDS);
		} finally {
			worker.shutdown();
		}
	}
}

package com.cylalix.stubs;

import java.time.Duration;

import org.robolectric.shadows.ShadowSystemClock;

/**
 * Stand-in for the passing of time on a device: Robolectric's clock does not move by itself
 * ({@code SystemClock.elapsedRealtime()} stays frozen, also across {@code Thread.sleep}), and every
 * timeout in the library reads it. While started, a daemon thread moves it on with real time.
 */
public final class Clock {

	private static volatile Thread ticker;

	private Clock() {
	}

	public static synchronized void start() {
		if (ticker != null) {
			return;
		}
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (ticker == Thread.currentThread()) {
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						return;
					}
					ShadowSystemClock.advanceBy(Duration.ofMillis(5));
				}
			}
		}, "stand-in clock");
		t.setDaemon(true);
		ticker = t;
		t.start();
	}

	public static synchronized void stop() {
		Thread t = ticker;
		ticker = null;
		if (t != null) {
			t.interrupt();
		}
	}
}

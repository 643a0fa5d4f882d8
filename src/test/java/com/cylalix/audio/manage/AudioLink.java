package com.cylalix.audio.manage;

import android.content.Context;

import com.cylalix.audio.manage.model.MobileConfig;
import com.cylalix.bluetooth.util.ConfigUtils;
import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.stubs.AudioTerminal;
import com.cylalix.stubs.Terminal;

import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;

/** Test setup: a chain D reader at the other end of the jack, and the library's entry point. */
class AudioLink {
	static final String PN = "D30000001";
	static final String DRIVER = "com.cylalix.audio.driver.D.DovilaSDKInterface";

	final Context ctx = RuntimeEnvironment.getApplication();
	final AndroidDeviceApi<Object, Object, Object> api = new AndroidDeviceApi<Object, Object, Object>();
	final Terminal terminal = new Terminal() {
		@Override
		protected byte[] handle(int cla, int ins, int p1, int p2, byte[] data) {
			if (cla == 0x80 && ins == 0xCA) {
				byte[] record = new byte[(p1 << 8) | p2];
				for (int i = 0; i < record.length; i++) {
					record[i] = (byte) i;
				}
				return reply(record, SW_OK);
			}
			if (cla == 0x80 && ins == 0xCB) {
				return new byte[] { 0x6F };
			}
			return super.handle(cla, ins, p1, p2, data);
		}
	};

	AudioLink() {
		terminal.pn = PN;
		AudioTerminal.install(terminal);
	}

	/** Stores a configuration for this phone and the reader's PN, as downloadNetParams would. */
	void cacheConfigFor(String pn) {
		cacheConfigFor(pn, "D");
	}

	/** The same for the reader of another chain (D, I, ..., VI). */
	void cacheConfigFor(String pn, String chain) {
		MobileConfig c = new MobileConfig();
		c.deviceType = pn;
		c.MinAmplitude = c.PCMBuffer = c.SampleRate = c.ResponseDelayFir = c.Timeout = "n";
		c.PlayDelay = c.InitTrackArgs = c._support_3675_only = c.MaxAmplitude = "n";
		c.ResponsePreLength = c.PreLength = c.EndLength = "n";
		c.ResponseDelay = "200";
		c.setBaudrate(3);
		c.setTargetClass("com.cylalix.audio.driver." + chain + ".DovilaSDKInterface");
		c.setConfigClass("com.cylalix.audio.config." + chain + ".DovilaConfig");
		c.setMobileConfigClass("com.cylalix.audio.config." + chain + ".MobileConfig");
		ArrayList<MobileConfig> list = new ArrayList<MobileConfig>();
		list.add(c);
		ConfigUtils.cacheConfig(ctx, list, "audioMobileConfigs");
	}

	/** Connects to the reader as a phone that has a configuration for it. */
	void connect() {
		cacheConfigFor(PN);
		api.init(ctx, "AudioDevice");
		if (!api.connect(PN)) {
			throw new AssertionError("no connection");
		}
		AudioTerminal.frames.clear();
	}

	void close() {
		api.disConnect();
		AudioTerminal.uninstall();
	}

	AudioManager manager() {
		return (AudioManager) api.getDelegate();
	}

	/** A record of n bytes read with {@code 80 CA}, as the reader answers it. */
	static byte[] record(int n) {
		byte[] r = new byte[n + 2];
		for (int i = 0; i < n; i++) {
			r[i] = (byte) i;
		}
		r[n] = (byte) 0x90;
		return r;
	}

	/** 80 CB: the reader answers it with the single byte 6F. */
	static final byte[] ONE_BYTE = { (byte) 0x80, (byte) 0xCB, 0, 0, 0 };

	static byte[] readRecord(int n) {
		return new byte[] { (byte) 0x80, (byte) 0xCA, (byte) (n >> 8), (byte) n, 0 };
	}

	/** Whether the reader took a frame holding these bytes. */
	boolean took(int... bytes) {
		byte[] apdu = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			apdu[i] = (byte) bytes[i];
		}
		for (byte[] frame : AudioTerminal.frames) {
			for (int i = 0; i + apdu.length <= frame.length; i++) {
				if (Arrays.equals(Arrays.copyOfRange(frame, i, i + apdu.length), apdu)) {
					return true;
				}
			}
		}
		return false;
	}
}

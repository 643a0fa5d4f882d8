package com.cylalix.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the POS card-reader terminal (a device that can't be had here). It holds the
 * terminal's state and answers APDUs ({@code CLA INS P1 P2 Lc data} -> {@code data SW1 SW2}) from
 * that state. Every transport's stand-in side (Bluetooth, BLE, USB, audio) hands the APDUs it
 * takes off its link to {@link #process(byte[])}. An APDU it does not know gets {@code 6D 00}.
 */
public class Terminal {

	public static final int SW_OK = 0x9000;
	public static final int SW_UNKNOWN = 0x6D00;
	public static final int SW_WRONG_LENGTH = 0x6700;

	/** Part number, sent as ASCII text. */
	public String pn = "D20063240";
	public String version = "V1.0.3";
	public String sn = "TY00000001";
	/** Answer to reset, sent on a CCID power-on. */
	public byte[] atr = { 0x3B, 0x02, 0x14, 0x50 };
	/** Battery level in percent. */
	public int battery = 80;
	public boolean powered;
	/** Every APDU taken, oldest first. */
	public final java.util.List<byte[]> received = new java.util.ArrayList<byte[]>();

	/** Answers one APDU from the terminal's state. */
	public synchronized byte[] process(byte[] apdu) {
		received.add(apdu.clone());
		if (apdu.length < 4) {
			return sw(SW_WRONG_LENGTH);
		}
		int cla = apdu[0] & 0xFF;
		int ins = apdu[1] & 0xFF;
		int p1 = apdu[2] & 0xFF;
		int p2 = apdu[3] & 0xFF;
		byte[] data = data(apdu);
		if (cla == 0xFE && ins == 0x01 && p1 == 0x01) {
			return identity(p2);
		}
		if (cla == 0xF0 && ins == 0xA0) {
			return reply(new byte[] { (byte) battery }, SW_OK);
		}
		return handle(cla, ins, p1, p2, data);
	}

	/** Commands beyond the identity queries; subclasses and later stand-ins add theirs here. */
	protected byte[] handle(int cla, int ins, int p1, int p2, byte[] data) {
		return sw(SW_UNKNOWN);
	}

	/** {@code FE 01 01 xx 00}: identity items, each as a one-byte-tag TLV with tag 01. */
	private byte[] identity(int item) {
		String value;
		switch (item) {
		case 0x03:
			value = pn;
			break;
		case 0x04:
			value = version;
			break;
		case 0x06:
			value = sn;
			break;
		default:
			return sw(SW_UNKNOWN);
		}
		byte[] text = value.getBytes(StandardCharsets.US_ASCII);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x01);
		out.write(text.length);
		out.write(text, 0, text.length);
		return reply(out.toByteArray(), SW_OK);
	}

	/** The data field of an APDU: the bytes after Lc, or none. */
	public static byte[] data(byte[] apdu) {
		if (apdu.length <= 5) {
			return new byte[0];
		}
		int lc = apdu[4] & 0xFF;
		int start = 5;
		if (lc == 0 && apdu.length > 7) {
			lc = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
			start = 7;
		}
		int n = Math.min(lc, apdu.length - start);
		byte[] d = new byte[n];
		System.arraycopy(apdu, start, d, 0, n);
		return d;
	}

	public static byte[] reply(byte[] data, int sw) {
		byte[] r = new byte[data.length + 2];
		System.arraycopy(data, 0, r, 0, data.length);
		r[data.length] = (byte) (sw >> 8);
		r[data.length + 1] = (byte) sw;
		return r;
	}

	public static byte[] sw(int sw) {
		return reply(new byte[0], sw);
	}
}

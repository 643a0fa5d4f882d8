package com.cylalix.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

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
	/** Whether the terminal has a PIN pad (device info item 0A). */
	public boolean keyboard = true;
	/** Card serial number and the 15-digit merchant plus 8-digit terminal number, as text. */
	public String csn = "CSN0000000000001";
	public String merTerNum = "12345678901234587654321";
	public byte[] batchFlowNum = { 0x00, 0x00, 0x01, 0x00, 0x00, 0x01 };
	/** Sub-application parameters; bytes 4-7 name the INS of swipe, PIN, MAC and main key. */
	public byte[] subAppParams = new byte[0];
	/** 16-byte keys; null until loaded. */
	public byte[] mainKey, pinKey, macKey, trackKey;
	/** The card at the reader, or null. */
	public Card card;
	/** The PIN the cardholder types, or null when the entry is cancelled on the pad. */
	public String pin = "123456";
	/** Largest amount (12 BCD digits) a swipe accepts. */
	public String limitAmount = "000099999999";
	/** Last host reply handed to the card (F0 D3) and what the screen shows. */
	public byte[] tradeResponse;
	public String screen = "";
	/** EMV parameter lists (F0 A3, one TLV block per entry) and their lock and PIN pad states. */
	public final java.util.List<byte[]> aids = new java.util.ArrayList<byte[]>();
	public final java.util.List<byte[]> cas = new java.util.ArrayList<byte[]>();
	public final java.util.List<byte[]> rids = new java.util.ArrayList<byte[]>();
	public boolean locked, pinpadReady = true;
	/** The EMV config (F0 7F) and the clock reading, yyyyMMddHHmmss, when it was uploaded. */
	public byte[] emvConfig = new byte[0];
	public String emvConfigTime = "0";
	/** The terminal clock, yyyyMMddHHmmss (F0 E4). */
	public String clock = "20260101000000";
	public final java.util.Set<Integer> openChannels = new java.util.TreeSet<Integer>();
	/** What the cardholder keys in on an input request (BCD digits), or null to cancel it. */
	public String keyInput = "000000000100";
	/** Printed slips and custom items (F0 32, F0 33) as text, oldest first. */
	public final java.util.List<String> printed = new java.util.ArrayList<String>();
	/** The installed firmware image (F0 F9). */
	public byte[] firmware = new byte[0];

	/** A card as the reader sees it: type 0 magstripe, 1 contact, 2 contactless. */
	public static class Card {
		public int type;
		public String pan, expiry, serviceCode, track2, icData;
		public String cardSeq = "01";
		/** Swipes that fail to read the card before it reads; each one answers with the type only. */
		public int unreadable;

		public Card(int type, String pan, String expiry, String serviceCode, String track2, String icData) {
			this.type = type;
			this.pan = pan;
			this.expiry = expiry;
			this.serviceCode = serviceCode;
			this.track2 = track2;
			this.icData = icData;
		}
	}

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
		if (cla != 0xF0) {
			return sw(SW_UNKNOWN);
		}
		// Swipe, PIN, MAC and main key also answer on the INS their sub-application parameters
		// name (default F0 E8 A6 EB), the format a library reads from them.
		byte[] own = subAppParams.length >= 8 ? Arrays.copyOfRange(subAppParams, 4, 8)
				: new byte[] { (byte) 0xF0, (byte) 0xE8, (byte) 0xA6, (byte) 0xEB };
		if (ins == 0xF0 || ins == (own[0] & 0xFF)) {
			return swipe(data);
		}
		if (ins == 0xF1 || ins == (own[1] & 0xFF)) {
			return pinBlock(p2 == 0xFF ? Arrays.copyOf(data, 8) : null);
		}
		// the audio reader's PIN command always carries the PAN block
		if (ins == 0xF5) {
			return pinBlock(Arrays.copyOf(data, 8));
		}
		if (ins == (own[2] & 0xFF)) {
			return macKey != null ? reply(mac(macKey, data), SW_OK) : sw(SW_NOT_SATISFIED);
		}
		if (ins == (own[3] & 0xFF)) {
			mainKey = Arrays.copyOf(data, 16);
			return sw(SW_OK);
		}
		switch (ins) {
		case 0xA5:
			if (data.length < 16) {
				return sw(SW_WRONG_LENGTH);
			}
			byte[] key = Arrays.copyOf(data, 16);
			if (p1 == 0x02) {
				trackKey = key;
			} else if (p1 == 0x03) {
				pinKey = key;
			} else {
				macKey = key;
			}
			return sw(SW_OK);
		case 0xFF:
			return reply(p2 == 0x01 ? new byte[] { flag(mainKey) }
					: new byte[] { flag(pinKey), flag(macKey), flag(trackKey) }, SW_OK);
		case 0xB0:
			return reply(ascii(p1 == 0x01 ? merTerNum : csn), SW_OK);
		case 0xF8:
			merTerNum = new String(data, StandardCharsets.US_ASCII);
			return sw(SW_OK);
		case 0xA4:
			if (p1 == 0x01) {
				batchFlowNum = data.clone();
			}
			return p1 == 0x01 ? sw(SW_OK) : reply(batchFlowNum, SW_OK);
		case 0x8A:
			return reply(subAppParams, SW_OK);
		case 0xD3:
			tradeResponse = data.clone();
			return sw(SW_OK);
		case 0xD4:
			screen = p2 == 0x01 ? new String(data, java.nio.charset.Charset.forName("GBK")) : "";
			return sw(SW_OK);
		case 0xCD:
			return sw(SW_OK);
		case 0xA3:
			return emvList(p1, p2, data);
		case 0x7F:
			return emvConfig(p1, data);
		case 0xB1:
		case 0xB2:
			if (ins == 0xB1) {
				openChannels.add(p2);
			} else {
				openChannels.remove(p2);
			}
			return sw(SW_OK);
		case 0x67:
			// style, line (2 bytes), then the text
			screen = p1 == 0x01 ? "" : new String(data, 3, data.length - 3, java.nio.charset.Charset.forName("GBK"));
			return sw(SW_OK);
		case 0xE4:
			clock = hex(data);
			return sw(SW_OK);
		case 0xA8:
			return keyInput == null ? sw(SW_PIN_CANCELLED) : reply(unhex(keyInput), SW_OK);
		case 0xAB:
			byte[] slot = p1 == 0x02 ? trackKey : p1 == 0x03 ? pinKey : macKey;
			return slot == null ? sw(SW_NOT_SATISFIED) : reply(des3(slot, new byte[8], false), SW_OK);
		case 0x32:
		case 0x33:
			printed.add((ins == 0x33 ? p1 + ":" : "") + new String(data, java.nio.charset.Charset.forName("GBK")));
			return sw(SW_OK);
		case 0xF9:
			return firmware(p1, data);
		default:
			return sw(SW_UNKNOWN);
		}
	}

	/** F0 A3: P1 00 AID, 01 CA, 04 RID; P2 01 adds, 00 clears, FF queries (P1 00 lock, 01 PIN pad, 02/03/05 count). */
	private byte[] emvList(int p1, int p2, byte[] data) {
		if (p2 == 0xFF) {
			if (p1 == 0x00 || p1 == 0x01) {
				return sw((p1 == 0x00 ? locked : pinpadReady) ? SW_OK : SW_NOT_SATISFIED);
			}
			java.util.List<byte[]> counted = p1 == 0x02 ? aids : p1 == 0x03 ? cas : rids;
			return reply(new byte[] { (byte) counted.size() }, SW_OK);
		}
		java.util.List<byte[]> list = p1 == 0x00 ? aids : p1 == 0x01 ? cas : rids;
		if (p2 == 0x00) {
			list.clear();
		} else {
			list.add(data.clone());
		}
		return sw(SW_OK);
	}

	private final ByteArrayOutputStream upload = new ByteArrayOutputStream();

	/** F0 7F: 00 upload, 04 paged upload, 05 upload time, 02 length, 01 whole, 03 page. */
	private byte[] emvConfig(int p1, byte[] data) {
		switch (p1) {
		case 0x00:
			emvConfig = data.clone();
			emvConfigTime = clock;
			return sw(SW_OK);
		case 0x04:
			int total = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
			int offset = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
			if (offset == 0) {
				upload.reset();
			}
			if (offset != upload.size()) {
				return sw(SW_WRONG_DATA);
			}
			upload.write(data, 4, data.length - 4);
			if (upload.size() >= total) {
				emvConfig = upload.toByteArray();
				emvConfigTime = clock;
			}
			return sw(SW_OK);
		case 0x05:
			return reply(unhex(emvConfigTime.length() % 2 == 0 ? emvConfigTime : "0" + emvConfigTime), SW_OK);
		case 0x02:
			return reply(new byte[] { (byte) (emvConfig.length >> 8), (byte) emvConfig.length }, SW_OK);
		case 0x01:
			return reply(emvConfig, SW_OK);
		case 0x03:
			int from = Math.min(((data[0] & 0xFF) << 8) | (data[1] & 0xFF), emvConfig.length);
			int size = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
			return reply(Arrays.copyOfRange(emvConfig, from, Math.min(from + size, emvConfig.length)), SW_OK);
		default:
			return sw(SW_UNKNOWN);
		}
	}

	private final ByteArrayOutputStream image = new ByteArrayOutputStream();

	/** F0 F9: 00 one part at its offset(4); 01 length(4) and CRC32(4), checked before installing. */
	private byte[] firmware(int p1, byte[] data) {
		java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(data);
		if (p1 == 0x00) {
			int offset = in.getInt();
			if (offset == 0) {
				image.reset();
			}
			if (offset != image.size()) {
				return sw(SW_WRONG_DATA);
			}
			image.write(data, 4, data.length - 4);
			return sw(SW_OK);
		}
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(image.toByteArray());
		if (in.getInt() != image.size() || in.getInt() != (int) crc.getValue()) {
			return sw(SW_WRONG_DATA);
		}
		firmware = image.toByteArray();
		return sw(SW_OK);
	}

	public static final int SW_WRONG_DATA = 0x6A80;
	public static final int SW_NOT_SATISFIED = 0x6985;
	public static final int SW_NO_CARD = 0x8A01;
	public static final int SW_OVER_LIMIT = 0x8510;
	public static final int SW_PIN_CANCELLED = 0x8005;

	/** Last PAN read, for a PIN block asked without one. */
	private String lastPan;

	/**
	 * {@code amount(6 BCD) time(6) cardTypes timeout [random] [downgrade flag]}: reads the card at
	 * the reader into {@code type, then one-byte-tag TLVs}.
	 */
	private byte[] swipe(byte[] data) {
		if (data.length < 14) {
			return sw(SW_WRONG_LENGTH);
		}
		String amount = hex(Arrays.copyOf(data, 6));
		if (amount.compareTo(limitAmount) > 0) {
			return reply(unhex(limitAmount), SW_OVER_LIMIT);
		}
		if (card == null) {
			return sw(SW_NO_CARD);
		}
		if (card.unreadable > 0) {
			card.unreadable--;
			return reply(new byte[] { (byte) card.type }, SW_OK);
		}
		lastPan = card.pan;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(card.type);
		byte[] random = new byte[4];
		new java.security.SecureRandom().nextBytes(random);
		byte[] track2 = trackKey == null ? unhex(pad(card.track2, 2))
				: des3(trackKey, unhex(pad(card.track2, 16)), false);
		if (card.type == 0) {
			tlv(out, 1, unhex(pad(card.pan, 2)));
			tlv(out, 2, track2);
			tlv(out, 4, unhex(card.expiry));
			tlv(out, 5, unhex(pad(card.serviceCode, 2)));
		} else {
			tlv(out, 1, unhex(card.cardSeq));
			tlv(out, 2, unhex(pad(card.pan, 2)));
			tlv(out, 3, unhex(card.icData));
			tlv(out, 4, track2);
			tlv(out, 5, unhex(card.expiry));
		}
		tlv(out, 6, random);
		tlv(out, 7, batchFlowNum);
		return reply(out.toByteArray(), SW_OK);
	}

	/**
	 * ISO 9564 format 0 PIN block of the typed PIN, XORed with the given PAN block (or the PAN
	 * field of the last card read) and encrypted under the PIN key.
	 */
	private byte[] pinBlock(byte[] panBlock) {
		if (pin == null) {
			return sw(SW_PIN_CANCELLED);
		}
		if (pinKey == null) {
			return sw(SW_NOT_SATISFIED);
		}
		if (panBlock == null) {
			String digits = lastPan == null ? "" : lastPan.substring(0, lastPan.length() - 1);
			digits = "0000000000000000" + digits;
			panBlock = unhex("0000" + digits.substring(digits.length() - 12));
		}
		byte[] block = unhex(pad(String.format("%02d", pin.length()) + pin, 16));
		for (int i = 0; i < 8; i++) {
			block[i] ^= panBlock[i];
		}
		return reply(des3(pinKey, block, false), SW_OK);
	}

	/** 3DES CBC MAC: zero IV, data padded with zeros to whole blocks, the last block. */
	public static byte[] mac(byte[] key, byte[] data) {
		byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
		byte[] enc = des3(key, padded.length == 0 ? new byte[8] : padded, true);
		return Arrays.copyOfRange(enc, enc.length - 8, enc.length);
	}

	/** 3DES (two-key, K1 K2 K1) encryption, ECB or CBC with a zero IV. */
	public static byte[] des3(byte[] key, byte[] data, boolean cbc) {
		try {
			byte[] k = Arrays.copyOf(key, 24);
			System.arraycopy(key, 0, k, 16, 8);
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(cbc ? "DESede/CBC/NoPadding" : "DESede/ECB/NoPadding");
			javax.crypto.spec.SecretKeySpec spec = new javax.crypto.spec.SecretKeySpec(k, "DESede");
			if (cbc) {
				c.init(javax.crypto.Cipher.ENCRYPT_MODE, spec, new javax.crypto.spec.IvParameterSpec(new byte[8]));
			} else {
				c.init(javax.crypto.Cipher.ENCRYPT_MODE, spec);
			}
			return c.doFinal(data);
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte flag(byte[] key) {
		return (byte) (key == null ? 0 : 1);
	}

	private static void tlv(ByteArrayOutputStream out, int tag, byte[] value) {
		out.write(tag);
		out.write(value.length);
		out.write(value, 0, value.length);
	}

	/** Pads hex digits with F to a multiple of n. */
	private static String pad(String digits, int n) {
		StringBuilder b = new StringBuilder(digits);
		while (b.length() % n != 0) {
			b.append('F');
		}
		return b.toString();
	}

	private static byte[] ascii(String text) {
		return text.getBytes(StandardCharsets.US_ASCII);
	}

	public static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x & 0xFF));
		}
		return s.toString();
	}

	public static byte[] unhex(String h) {
		byte[] b = new byte[h.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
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
		case 0x0A:
			value = keyboard ? "1" : "0";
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

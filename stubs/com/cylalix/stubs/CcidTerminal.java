package com.cylalix.stubs;

/**
 * Stand-in for the card reader's CCID layer, shared by the Bluetooth, BLE and USB stand-ins. Host
 * frames are a 10-byte header (type, little-endian length in bytes 1-4, then 5 bytes) and data;
 * types: 6F XfrBlock (an APDU), 62 power on, 63 power off, 61 set parameters, 72 abort. Replies
 * are 80 data blocks (length in bytes 1-4, status in byte 7, payload) or 81 slot-status frames.
 */
public class CcidTerminal {

	public static final int HEADER = 10;

	public final Terminal terminal;

	public CcidTerminal(Terminal terminal) {
		this.terminal = terminal;
	}

	/** Total length of the host frame whose header is given. */
	public static int frameLength(byte[] header) {
		return HEADER + ((header[1] & 0xFF) | ((header[2] & 0xFF) << 8) | ((header[3] & 0xFF) << 16));
	}

	/** Answers one complete host frame. */
	public byte[] handle(byte[] frame) {
		int type = frame[0] & 0xFF;
		int len = frameLength(frame) - HEADER;
		byte[] data = new byte[Math.min(len, frame.length - HEADER)];
		System.arraycopy(frame, HEADER, data, 0, data.length);
		switch (type) {
		case 0x6F:
			return dataBlock(terminal.process(data), 0);
		case 0x62:
			terminal.powered = true;
			return dataBlock(terminal.atr, 0);
		case 0x63:
			terminal.powered = false;
			return slotStatus();
		case 0x61:
			return dataBlock(data, 0);
		case 0x72:
			return slotStatus();
		default:
			return slotStatus();
		}
	}

	/** An 80 data block carrying the payload, with the status byte given. */
	public static byte[] dataBlock(byte[] payload, int status) {
		byte[] r = new byte[HEADER + payload.length];
		r[0] = (byte) 0x80;
		r[1] = (byte) payload.length;
		r[2] = (byte) (payload.length >> 8);
		r[3] = (byte) (payload.length >> 16);
		r[7] = (byte) status;
		System.arraycopy(payload, 0, r, HEADER, payload.length);
		return r;
	}

	/** A "wait" (time extension) frame: an empty data block with status 80. */
	public static byte[] waitFrame() {
		return dataBlock(new byte[0], 0x80);
	}

	/** The unsolicited card-in (50 02) or card-out (50 03) event. */
	public static byte[] cardEvent(boolean in) {
		return dataBlock(new byte[] { 0x50, (byte) (in ? 0x02 : 0x03) }, 0);
	}

	/** An 81 slot-status frame, the answer to abort and power off. */
	public static byte[] slotStatus() {
		byte[] r = new byte[HEADER];
		r[0] = (byte) 0x81;
		return r;
	}
}

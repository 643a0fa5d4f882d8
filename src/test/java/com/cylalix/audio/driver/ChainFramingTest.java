package com.cylalix.audio.driver;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reply check of chains IV, V and VI: a decoded reply is taken only when its CRC-16 (low byte
 * first) holds and, with the command prefix on, its second byte is the sendId of the command.
 */
@RunWith(RobolectricTestRunner.class)
public class ChainFramingTest {

	@Test
	public void aReplyIsTakenOnlyWithItsCrcAndSendId() throws Exception {
		com.cylalix.audio.driver.core.IV.decode.DecodeManager iv =
				new com.cylalix.audio.driver.core.IV.decode.DecodeManager(44100);
		byte id = sendId(iv.getClass(), "sequenceId");
		iv.onDataReceived(reply(id, false), 6);
		assertEquals(1, iv.getState());
		iv = new com.cylalix.audio.driver.core.IV.decode.DecodeManager(44100);
		iv.onDataReceived(reply(id, true), 6);
		assertEquals(0, iv.getState());
		iv.onDataReceived(reply((byte) (id + 1), false), 6);
		assertEquals(0, iv.getState());

		com.cylalix.audio.driver.core.decode3.DecodeManager v =
				new com.cylalix.audio.driver.core.decode3.DecodeManager(44100);
		id = sendId(v.getClass(), "sendId");
		v.onReceive(reply(id, false), 6);
		assertEquals(1, v.getState());
		v = new com.cylalix.audio.driver.core.decode3.DecodeManager(44100);
		v.onReceive(reply(id, true), 6);
		assertEquals(0, v.getState());
		v.onReceive(reply((byte) (id + 1), false), 6);
		assertEquals(0, v.getState());

		com.cylalix.audio.driver.core.VI.decode.DecodeManager vi =
				new com.cylalix.audio.driver.core.VI.decode.DecodeManager(44100);
		id = sendId(vi.getClass(), "sendId");
		vi.onDataReceived(reply(id, false), 6);
		assertEquals(1, vi.getState());
		vi = new com.cylalix.audio.driver.core.VI.decode.DecodeManager(44100);
		vi.onDataReceived(reply(id, true), 6);
		assertEquals(0, vi.getState());
		vi.onDataReceived(reply((byte) (id + 1), false), 6);
		assertEquals(0, vi.getState());
	}

	private static byte sendId(Class<?> manager, String name) throws Exception {
		Field f = manager.getDeclaredField(name);
		f.setAccessible(true);
		return f.getByte(null);
	}

	/** {@code FF id 90 00} and its CRC-16/MCRF4XX, low byte first; spoilt flips a CRC bit. */
	private static byte[] reply(byte id, boolean spoilt) {
		byte[] r = { (byte) 0xFF, id, (byte) 0x90, 0x00, 0, 0 };
		int crc = 0xFFFF;
		for (int i = 0; i < 4; i++) {
			crc ^= r[i] & 0xFF;
			for (int k = 0; k < 8; k++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
			}
		}
		r[4] = (byte) (spoilt ? crc ^ 1 : crc);
		r[5] = (byte) (crc >> 8);
		return r;
	}
}

package com.cylalix.bluetoothsdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CCIDTest {

	@Test
	public void framesAnApduAndReadsTheReplyLength() {
		byte[] apdu = { (byte) 0xFE, 0x01, 0x01, 0x03, 0x00 };
		byte[] frame = CCID.fillCmd(apdu, apdu.length);
		byte[] head = new byte[15];
		System.arraycopy(frame, 0, head, 0, 15);
		assertArrayEquals(new byte[] { 0x6f, 5, 0, 0, 0, 0x10, 0, 0, 0, 0,
				(byte) 0xFE, 0x01, 0x01, 0x03, 0x00 }, head);

		assertEquals(261, CCID.calDataLen(0, null, new byte[] { (byte) 0x80, 0x05, 0x01, 0, 0 }));
		assertEquals(-1, CCID.calDataLen(0, null, new byte[] { (byte) 0x81, 0x05, 0x01, 0, 0 }));
	}
}

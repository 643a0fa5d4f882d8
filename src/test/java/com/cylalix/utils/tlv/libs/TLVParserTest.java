/*
 * Checks TLVParser on input with tags of one and two bytes, all three BER length forms and a
 * truncated value; unhex and repeat build that input from hex text.
 */
package com.cylalix.utils.tlv.libs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TLVParserTest {

	private static byte[] unhex(String h) {
		byte[] b = new byte[h.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private static String repeat(String s, int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) {
			b.append(s);
		}
		return b.toString();
	}

	@Test
	public void hexTagsTakeBerLengths() {
		TLVParser parser = new TLVParser(new String[] { "9f26", "91", "71", "72" });
		// unlisted bytes are skipped; lengths of one byte, 81 n and 82 hi lo
		String data = "00" + "9f2602abcd" + "9102" + "0102" + "7181c8" + repeat("11", 200) + "72820101"
				+ repeat("22", 257);
		TLV[] tlvs = parser.getTLVs(unhex(data));
		assertEquals(4, tlvs.length);
		assertEquals("9f26", tlvs[0].getTag());
		assertEquals(2, tlvs[0].getData().length);
		assertEquals("91", tlvs[1].getTag());
		// 81 c8: one length byte follows, and c8 is 200.
		assertEquals(200, tlvs[2].getLen());
		assertEquals(0x11, tlvs[2].getData()[199]);
		assertEquals("72", tlvs[3].getTag());
		// 82 01 01: two length bytes follow, 0x0101 = 257.
		assertEquals(257, tlvs[3].getLen());
		// a value cut short ends the list
		assertEquals(1, parser.getTLVs(unhex("9102aabb" + "7105aa")).length);
	}
}

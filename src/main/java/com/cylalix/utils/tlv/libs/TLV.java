/*
 * Holds one parsed tag-length-value item: the tag as text, a declared length and the value bytes.
 * Nothing ties len to the size of data.
 */
package com.cylalix.utils.tlv.libs;

/**
 * One tag-length-value item as TLVParser reads it.
 */
public class TLV {
	private String tag;
	private int len;
	private byte[] data;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getLen() {
		return len;
	}

	public void setLen(int len) {
		this.len = len;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}

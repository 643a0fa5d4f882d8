/*
 * Splits a byte buffer into TLV records in one of two modes, chosen by whether the hex-tag
 * constructor supplied tags. Byte mode matches single bytes with one-byte lengths, and hex mode
 * matches multi-byte tags with BER lengths. Unmatched bytes are skipped one at a time, and a
 * truncated record ends parsing with the records already found.
 */
package com.cylalix.utils.tlv.libs;

import java.util.ArrayList;
import java.util.List;

public class TLVParser {
	private byte[] tags;
	
	private String[] hexTags;
	
	public TLVParser(final byte[] tags){
		this.tags=tags;
	}

	/**
	 * Tags given as hex of one or more bytes ("9f26", "91"). Values take BER lengths (one byte,
	 * 81 n or 82 hi lo) and keep the listed hex string as their tag.
	 */
	public TLVParser(final String[] hexTags){
		this.hexTags=hexTags;
	}
	
	public TLV[] getTLVs(byte[] tlvstr){
		if (hexTags != null){
			return getHexTagTLVs(tlvstr);
		}
		List<TLV> list=new ArrayList<TLV>();
		int index=0;
		while(index< tlvstr.length){
			byte tag= tlvstr[index];
			boolean matched=false;
			for (int i = 0; i < tags.length; i++) {
				if (tag== tags[i]){
					matched=true;
					index++;
					if (index >= tlvstr.length){
						return list.toArray(new TLV[0]);
					}
					int len= tlvstr[index] & 0xFF;
					index ++;
					if (len > tlvstr.length - index){
						return list.toArray(new TLV[0]);
					}
					byte[] data= new byte[len];
					System.arraycopy(tlvstr, index, data, 0, len);
					TLV tlv=new TLV();
					tlv.setData(data);
					// String.valueOf on a byte gives signed decimal, so tag byte 0x9F is stored as
					// "-97".
					tlv.setTag(String.valueOf(tag));
					tlv.setLen(len);
					list.add(tlv);
					index +=len;
				}
			}
			// skip a byte that is not one of the known tags
			if (!matched){
				index++;
			}
		}
		return list.toArray(new TLV[0]);
	}

	private TLV[] getHexTagTLVs(byte[] tlvstr){
		List<TLV> list=new ArrayList<TLV>();
		int index=0;
		while(index< tlvstr.length){
			String matched=null;
			// The first listed tag whose bytes match wins, so list order matters: "9f" listed
			// before "9f26" would always take the shorter tag.
			for (String hexTag : hexTags) {
				int n = hexTag.length() / 2;
				// A tag longer than the bytes left cannot match here.
				if (index + n > tlvstr.length) {
					continue;
				}
				int k = 0;
				while (k < n && (tlvstr[index + k] & 0xFF) == Integer.parseInt(hexTag.substring(2 * k, 2 * k + 2), 16)) {
					k++;
				}
				if (k == n) {
					matched = hexTag;
					break;
				}
			}
			if (matched == null){
				index++;
				continue;
			}
			index += matched.length() / 2;
			if (index >= tlvstr.length){
				break;
			}
			int len = tlvstr[index++] & 0xFF;
			// 0x81 means one length byte follows and 0x82 means two, so 82 01 00 gives len 256.
			if (len == 0x81 || len == 0x82){
				int count = len - 0x80;
				if (index + count > tlvstr.length){
					break;
				}
				len = 0;
				for (int k = 0; k < count; k++){
					len = (len << 8) | (tlvstr[index++] & 0xFF);
				}
			}
			// The value must fit in the remaining bytes, or parsing stops.
			if (len > tlvstr.length - index){
				break;
			}
			byte[] data= new byte[len];
			System.arraycopy(tlvstr, index, data, 0, len);
			TLV tlv=new TLV();
			tlv.setTag(matched);
			tlv.setLen(len);
			tlv.setData(data);
			list.add(tlv);
			index += len;
		}
		return list.toArray(new TLV[0]);
	}
}

package com.cylalix.utils.tlv.libs;

import java.util.ArrayList;
import java.util.List;

public class TLVParser {
	private byte[] tags;
	
	public TLVParser(final byte[] tags){
		this.tags=tags;
	}
	
	public TLV[] getTLVs(byte[] tlvstr){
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
					// Single-byte length, read unsigned: 0x81 means 129, so values hold 0–255
					// bytes.
					int len= tlvstr[index] & 0xFF;
					index ++;
					// A truncated value ends parsing; earlier TLVs are still returned.
					if (len > tlvstr.length - index){
						return list.toArray(new TLV[0]);
					}
					byte[] data= new byte[len];
					System.arraycopy(tlvstr, index, data, 0, len);
					TLV tlv=new TLV();
					tlv.setData(data);
					// Signed decimal string, so tag 0x9F becomes "-97".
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
}

/*
 * Converts between bytes and hex text, appends and verifies a two-byte checksum, and builds or
 * reads small frame fields. addCRC and checkCRC run the same 16-bit loop from 0xffff and store the
 * result low byte first, so the output of addCRC(data, n) passes checkCRC(out, n + 2). Audio
 * samples can also be smoothed in place.
 */
package com.cylalix.usbsdk.util;

public class Utils {
	public static String HVERSION = "2.0";
	public static String GVERSION = "2.0R1018";
	public static String PCM_FILE_NAME;
	private static final byte[] hex = "0123456789ABCDEF".getBytes();

	/**
	 * Writes two lowercase digits per byte, so {0x0A, 0xFF} with length 2 gives "0aff". Returns
	 * null for a null or empty array or a non-positive length.
	 */
	public static String bytesToHexString(byte[] src, int length) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0 || length <= 0) {
			return null;
		}
		for (int i = 0; i < length; i++) {
			String hv = Integer.toHexString(src[i] & 0xFF);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}
	
	   /**
	    * Reads the array as ASCII hex digits, two per output byte; an odd count throws.
	    */
	   public static byte[] hex2byte(byte[] b){  
	        if((b.length%2)!=0){
	            throw new IllegalArgumentException("长度不是偶数");
	        }
	        byte[] b2 = new byte[b.length/2];     
	        for (int n = 0; n < b.length; n+=2) { 
	            String item = new String(b,n,2);
	            b2[n/2] = (byte)Integer.parseInt(item, 16); 
	        } 
	        b=null;  
	        return b2;
	    }  
	   
	   /**
	    * An odd-length string drops its last character, because the output size is rounded down.
	    */
	   public static byte[] hexString2Bytes(String hexStr) { 
		     byte[] b = new byte[hexStr.length() / 2]; 
		     int j = 0; 
		     for (int i = 0; i < b.length; i++) { 
		     char c0 = hexStr.charAt(j++); 
		     char c1 = hexStr.charAt(j++); 
		     b[i] = (byte) ((parse(c0) << 4) | parse(c1)); 
		     } 
		     return b; 
	}
	
	   
	/**
	 * Chooses the digit range by comparing the character with 'a', 'A' and '0'. Characters outside
	 * 0-9 and A-F are not rejected; they still give some 4-bit value.
	 */
	private static int parse(char c) {
		if (c >= 'a')
			return (c - 'a' + 10) & 0x0f;
		if (c >= 'A')
			return (c - 'A' + 10) & 0x0f;
		return (c - '0') & 0x0f;
	}
	public static boolean checkCRC(byte[] data, int len) {
		if (data == null || data.length < 2 || len < 2 || len > data.length) {
			return false;
		}
		// A char holds 16 unsigned bits, so right shifts of the checksum bring in zeros rather
		// than sign bits.
		char check = 0xffff;
		for (int i = 0; i < len - 2; i++) {
			byte p = (byte) (((byte) (check & 0xff)) ^ data[i]);
			// The shift binds tighter than the xor, so this is p ^ (p << 4), cut back to 8 bits.
			p = (byte) (p ^ p << 4);
			char a = (char) (check >> 8);
			char b = (char) (((char) (p & 0xff)) << 8);
			char c = (char) (((char) (p & 0xff)) << 3);
			char s = (char) (((char) (p & 0xff)) >> 4);
			check = (char) (a ^ b ^ c ^ s);
		}
		// The last two bytes are left out of the loop and must match the checksum, low byte first.
		return (byte) (check & 0xff) == data[len - 2] && (byte) (check >> 8) == data[len - 1];
	}
	
	/**
	 * 检查命令ID是否相同
	 * @param cmd	当前欲发送的命令ID
	 * @param data 	返回的数据
	 */
	public static boolean checkCmdId(byte cmd, byte[] data){
		if(data != null&&data.length > 2){
			if(cmd == data[1]){
				return true;
			}
		}
		return false;
	}
	
	public static short getShort(byte a, byte b) {
		// a is the low byte and b the high byte: a = 0x34, b = 0x12 gives 0x1234.
		return (short) ((b << 8) | (0xff & a));
	}
	
	public static byte[] addCRC(byte[] data, int len){
		if(data==null||len > data.length||len<1){
			return null;
		}
		
		char check = 0xffff;
		for (int i = 0; i < len; i++) {
			byte p = (byte)( ((byte)(check & 0xff)) ^ data[i]);
			p = (byte) (p ^ p << 4);
			char a = (char) (check >> 8);
			char b = (char) (((char) (p & 0xff))<< 8);
			char c = (char) (((char) (p & 0xff))<< 3);
			char s = (char) (((char) (p & 0xff))>> 4);
			check = (char) (a^b^c^s);
		}
		// Returns a new array that is two bytes longer; null on bad arguments.
		byte[] crcData = new byte[len+2];
		System.arraycopy(data, 0, crcData, 0, len);
		crcData[len] = (byte) (check & 0xff);
		crcData[len+1] = (byte) ((check >> 8) & 0xff);
		return crcData;
	}
	
	
	 private static boolean fixWave = true;//true 启用
	 public static void fixWave( short[] data, int offset, int len ) {
		    if(fixWave) {
		        // len is the end index, not a count. Going left to right, each sample is averaged
		        // with its still-unchanged neighbour, so {2, 4, 6} becomes {3, 5, 6}, with the
		        // last sample kept.
		        for(int i = offset; i < len - 1; i++) {
		            data[i] = (short) ((data[i] + data[i+1])>>1);
		        }
		    }
		}
	
	public static void main(String[] args) {
	}
	
	public static byte[] addId(byte[] data, int len, byte id) {
		// Output is 0xFF, then id, then the first len bytes of data.
		byte[] newData = new byte[len+1+1];
		newData[0] = (byte) 0xFF;
		newData[1] = id;
		System.arraycopy(data, 0, newData, 2, len);
		return newData;
	}
	
	public static int getPackageNum(int len, int packLen) {
		// Rounds the quotient up: 1000 bytes in 256-byte packets gives 4.
		return (int) Math.ceil(Double.parseDouble(String.valueOf(len)) / Double.parseDouble(String.valueOf(packLen)));
	}
	
	public static int getRealDataLength(byte[] data) {
		String hexString = "";
		int length = 0;
		if (data==null || data.length <= 4) {
			return length;
		}
		// Bytes 3, 2 and 1 are joined in that order and parsed as hex, giving an unsigned
		// little-endian value. Bytes 0x10, 0x01, 0x00 give "000110", which is 272.
		hexString += bytesToHexStringByIndex(data, 3, 1);
		hexString += bytesToHexStringByIndex(data, 2, 1);
		hexString += bytesToHexStringByIndex(data, 1, 1);
		length = Integer.parseInt(hexString, 16);
		return length;
	}
	

	public static String bytesToHexStringByIndex(byte[] src, int index, int length) {
		StringBuilder stringBuilder = new StringBuilder("");
		// Unlike bytesToHexString, bad input gives an empty string, not null.
		if (src == null || src.length <= 0 || length <= 0 || index<0) {
			return "";
		}
		for (int i = index; i < index+length; i++) {
			String hv = Integer.toHexString(src[i] & 0xFF);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}
}

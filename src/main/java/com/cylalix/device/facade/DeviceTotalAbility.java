/*
 * Drives card reading, encrypted PIN-block entry and transaction confirmation on a connected
 * device by sending byte commands and turning the replies into string maps or a boolean. Each
 * public method logs and hands off to a private worker. The worker checks the connection, takes a
 * command template from cmdProvider, patches header bytes and appends parameters, then exchanges
 * the command through transcommand with a 3000 ms timeout and a 300-byte reply buffer. It tests
 * the last two reply bytes for 90 00 and broadcasts failures as an INTENT_ERROR intent. The static
 * isCancel flag and the swipe P2 byte in TYDeviceParams persist across calls, so one swipe's
 * outcome changes what the next swipe or confirm sends.
 */
package com.cylalix.device.facade;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cylalix.bluetoothsdk.util.Utils;
import com.cylalix.device.command.IAbilityCommand;
import com.cylalix.device.utils.DeviceLogger;
import com.cylalix.device.utils.GPMethods;
import com.cylalix.device.utils.LogManager;
import com.cylalix.utils.tlv.libs.TLV;
import com.cylalix.utils.tlv.libs.TLVParser;

import java.util.HashMap;
import java.util.Locale;

/**
 * Swipe results report status under errorCode: 9000 card data returned, 9001 or 9002 only a kind
 * byte returned, 0010 or 0011 failed exchange without or with cancel, 0012 exception, otherwise
 * the device's two status bytes in hex. PIN results use pinErrorCode with 0020, 0021 and 0022 in
 * the same roles, though the audio path uses 0021 for every failed exchange.
 */
public class DeviceTotalAbility extends AbsDeviceTotalAbility {

	private String tag = DeviceTotalAbility.class.getSimpleName();
	/**
	 * sendBroadCast posts every error intent through this context, so it must not be null.
	 */
	private Context mContext;

	public DeviceTotalAbility(IAbilityCommand cmdProvider, Context context) {
		super(cmdProvider, context);
		mContext = context;
	}

	/**
	 * Both the swipe and PIN workers reset this to false on entry and again after reading it on a
	 * failed exchange. Nothing in this class sets it to true; because it is public and volatile,
	 * another thread can raise it while an exchange is pending, which switches the failure code to
	 * the cancel variant.
	 */
	public static volatile boolean isCancel = false;
	/**
	 * Milliseconds to wait after a failed exchange before isCancel is read, so a cancel raised
	 * while the exchange was ending is still counted.
	 */
	public static final int SLEEP_TIME = 300;
	
	@Override
	public HashMap<String, String> swipeCard(String amt, String time,
			byte cardTypes, byte timeout, Object... objs) {
		DeviceLogger.trace(tag, "swipeCard invoked");
		// May return null, either when no connection exists or when the optional arguments are
		// rejected. The debug line logs only the key set, so card fields stay out of that log.
		HashMap<String, String> result = doSwipeCard(amt, time, cardTypes,timeout,
				objs);
		DeviceLogger.debug(tag, "result:" + (result == null ? null : result.keySet()));
		DeviceLogger.trace(tag, "swipeCard invoked over");
		return result;
	}

	private HashMap<String, String> doSwipeCard(String amt, String time,
			byte cardTypes, byte timeout, Object... objs) {
		// The amount is left-padded with zeros to a multiple of 12 digits and then decoded to
		// bytes; only the first 6 bytes are copied later. Example: "100" becomes "000000000100",
		// which decodes to 6 bytes.
		byte[] amount = GPMethods.str2bytes(paddingLeft(String.valueOf(amt)));
		// The time string must decode to at least 6 bytes, such as a 12-digit value. A shorter
		// array makes the copy into fixParams throw, and the call ends with errorCode 0012.
		byte[] tradeTime = GPMethods.str2bytes(time);
		// Clears any cancel left over from an earlier call, so that only a cancel during this
		// exchange is reported.
		isCancel = false;
		HashMap<String, String> result = new HashMap<String, String>();
		try {
			LogManager.printLog("d", tag, "prepare to swipe card");
			LogManager.printLog("d", tag, "swipe card amount is " + amt);
			LogManager.printLog("d", tag, "swipe card time is " + time);
			LogManager.printLog("d", tag, "swipe card trade type is " + GPMethods.bytesToHexString(new byte[]{cardTypes}));
			LogManager.printLog("d", tag, "swipe card timeout  is " + GPMethods.bytesToHexString(new byte[]{timeout}));
			// With no connection the caller gets null rather than a map holding an errorCode.
			if (!isDeviceConnected()) {
				DeviceLogger.error(tag, "no connection avaliable");
				LogManager.printLog("d", tag,"swipe card no connection avaliable");
				return null;
			}
			int interaction_timeout = 3000;
			byte[] cmd_swipe = GPMethods.str2bytes(cmdProvider.getCommand("SWIPE_CARD"));
			// Byte 3 of the header is P2, taken from TYDeviceParams. It can still hold 0x42 or
			// 0x44 from an earlier 9001 or 9002 result, in which case that value is what this
			// swipe sends.
			cmd_swipe[3] = TYDeviceParams.getSwipeCardP2();
			// Fixed body layout: bytes 0-5 hold the amount, 6-11 the time, 12 the card-type mask
			// and 13 the timeout byte.
			byte[] fixParams = new byte[14];
			System.arraycopy(amount, 0, fixParams, 0, 6);
			System.arraycopy(tradeTime, 0, fixParams, 6, 6);
			fixParams[12] = cardTypes;
			fixParams[13] = timeout;
			StringBuffer params = new StringBuffer();
			// Optional arguments are consumed in order through the index k. First comes the random
			// number (when a random length is configured), then the downgrade flag (when a
			// downgrade length is configured), then an extra Byte that adjusts P2.
			if(objs!=null&&objs.length>0){
				int k = 0;
				byte[] randomNumberBytes;
				// When a random length is configured, the first optional argument must be the
				// random number as either a hex String or a byte[]; any other type returns null.
				if(TYDeviceParams.getSwipeCardRandomLen()>0){
					if(objs[k] instanceof String){
						String randomNumberStr = (String)objs[k];
						LogManager.printLog("d", tag, "swipe card random is " + randomNumberStr);
						// The check uses the trimmed length. For example, a configured length of 8
						// bytes needs exactly 16 hex characters; 15 fails the odd test and 14
						// fails the length test.
						if(randomNumberStr.trim().length()%2!=0){
							DeviceLogger.debug(tag, "input invalid:input random number length error.");
							LogManager.printLog("d", tag,"input invalid:input random number length error.");
							return null;
						}else if(randomNumberStr.trim().length()!=TYDeviceParams.getSwipeCardRandomLen()*2){
							DeviceLogger.debug(tag, "input invalid:input random number length not consistent with cmd format");
							LogManager.printLog("d", tag,"input invalid:input random number length not consistent with cmd format");
							return null;
						}else{
							params.append(randomNumberStr);
						}
					}else if(objs[k] instanceof byte[]){
						randomNumberBytes = (byte[])objs[k];
						LogManager.printLog("d", tag, "swipe card random is " + GPMethods.bytesToHexString(randomNumberBytes));
						if(randomNumberBytes.length!=TYDeviceParams.getSwipeCardRandomLen()){
							DeviceLogger.debug(tag, "input invalid:input random number length not consistent with cmd format");
							LogManager.printLog("d", tag,"input invalid:input random number length not consistent with cmd format");
							return null;
						}else{
							params.append(GPMethods.bytesToHexString(randomNumberBytes));
						}
					}else{
						DeviceLogger.debug(tag, "input random number formate error,only " +
								"String and byte[] is permitted.");
						return null;
					}
					DeviceLogger.debug(tag, "detect valid random number input.");
					LogManager.printLog("d", tag, "detect valid random number input.");
					k++;
				}
				// The downgrade flag may be left out: if no argument remains, it is only logged
				// and nothing is appended. If an argument is present, it must be a Byte, otherwise
				// null is returned.
				if(TYDeviceParams.getSwipeCardDownGradeTransactionLen()>0){
					if((k+1)>objs.length){
						DeviceLogger.debug(tag, "user didn't input downgrade transaction flag");
						LogManager.printLog("d", tag, "user didn't input downgrade transaction flag");
					}else{
						if(objs[k] instanceof Byte){
							params.append(GPMethods.bytesToHexString(new byte[]{((Byte)objs[k]).byteValue()}));
							DeviceLogger.debug(tag, "detect valid downgrade flag input.");
							LogManager.printLog("d", tag, "detect valid downgrade flag input.");
							k++;
						}else{
							DeviceLogger.debug(tag, "input downgrade transaction flag formate error," +
							"only byte is permitted.");
							return null;
						}
					}
				}
				// Any argument left after the fields above must be a Byte and is added to P2. A
				// non-Byte value returns null.
				if(objs.length>k){
					if(objs[k] instanceof Byte){
						byte p2 = TYDeviceParams.getSwipeCardP2();
						// The addition applies only when the configured P2 is 0x00 or 0x80, so a
						// pending 0x42 or 0x44 is sent unchanged. Example: base 0x00 plus 0x05
						// gives 0x05.
						if(p2==0||p2==(byte)0x80){
							byte p2_tmp = (byte)((byte)p2+((Byte)objs[k]).byteValue());
							// Base 0x80 plus 0x01 wraps to 0x81 as a byte, and that value is sent
							// as 0x01 instead.
							if(p2_tmp==(byte)0x81)
								p2_tmp= 0x01;
							cmd_swipe[3] = p2_tmp;
						}
					}else{
						DeviceLogger.debug(tag, "input swipe card P2 flag formate error,only byte is permitted.");
						return null;
					}
				}
			}else{
				// With no optional arguments, any configured random or downgrade length makes the
				// call fail with null.
				if((TYDeviceParams.getSwipeCardRandomLen()+TYDeviceParams
						.getSwipeCardDownGradeTransactionLen())>0){
					DeviceLogger.debug(tag, "no random number or downgrade transaction flag input detected.");
					return null;
				}
			}
			// A P2 still at 0x80 at this point is sent as 0x87. This covers the plain 0x80 base
			// and also 0x80 plus a zero extra byte.
			if(cmd_swipe[3] ==(byte)0x80){
				cmd_swipe[3] = (byte)0x87;
			}
			// Command size is 5 header bytes plus 14 fixed bytes plus one byte per two hex
			// characters of params. Example: an 8-byte random and a downgrade flag give 19 + 9 =
			// 28 bytes.
			byte[] cmd = new byte[19+params.length()/2];
			System.arraycopy(cmd_swipe, 0, cmd, 0, 5);
			System.arraycopy(fixParams, 0, cmd, 5, 14);
			// The length byte (byte 4) is rewritten to 14 plus the parameter count only when
			// params exist. Otherwise the template's own byte 4 is sent as is.
			if(params.length()!=0&&params.length()%2==0){
				byte[] param_bytes = GPMethods.str2bytes(params.toString());
				cmd[4] = (byte)(14+param_bytes.length);
				System.arraycopy(param_bytes, 0, cmd, 5+14, param_bytes.length);
			}
			byte[] recvData = new byte[300];
			int ret = transcommand(cmd, cmd.length, recvData, interaction_timeout);
			// The 0x42 or 0x44 marker set by a 9001 or 9002 result is used for one swipe only.
			// After this exchange the stored P2 goes back to 0x80.
			if(TYDeviceParams.getSwipeCardP2()==0x42||
					TYDeviceParams.getSwipeCardP2()==0x44){
				TYDeviceParams.setSwipeCardP2((byte)0x80);
			}
			// A return value below 2 cannot hold the two status bytes, so it counts as a failed
			// exchange. The value -3 is treated as a timeout and broadcast.
			if (ret < 2) {
				DeviceLogger.error(tag, "error occurs,ret=" + ret);
				LogManager.printLog("d", tag, "error occurs,ret=" + ret);
				Log.e(tag, "error occurs,ret=" + ret);				
				if(ret==-3){
					DeviceLogger.debug(tag, "command interaction timeout!");
					LogManager.printLog("d", tag, "command interaction timeout!");
					sendBroadCast("ERROR_SWIPECARD", "interaction timeout");	
				}
				Thread.currentThread();
				// Waits before reading isCancel, then reports 0011 if a cancel was raised and 0010
				// if not, clearing the flag in both cases.
				Thread.sleep(SLEEP_TIME);
				Log.e(tag, "isCancel = "+isCancel);
				if(isCancel){
					result.put("errorCode", "0011");
					isCancel = false;
				}else{
					result.put("errorCode", "0010");
					isCancel = false;
				}
				return result;
			}
			// Trims the 300-byte buffer to the ret bytes actually received, so that the status
			// bytes sit at the end of retData.
			byte[] retData = new byte[ret];
			System.arraycopy(recvData, 0, retData, 0, retData.length);
			// Reply layout: one kind byte, then TLV data, then status 90 00. Any other status goes
			// to the error branch below.
			if (retData[retData.length-2] == (byte) 0x90 && retData[retData.length - 1] == (byte) 0x00) {
				// Holds only the TLV part, which is everything between the kind byte and the two
				// status bytes, so its length is ret minus 3.
				byte[] dataBytes = new byte[retData.length - 3];
				// A reply of only a kind byte and 90 00 returns without card data. Kind 0x01 gives
				// 9001 and stores P2 0x42; any other kind gives 9002 and stores P2 0x44, and the
				// next swipe sends that value.
				if(dataBytes.length==0){
					if(retData[0]==(byte)0x01){
						result.put("errorCode", "9001");
						TYDeviceParams.setSwipeCardP2((byte)0x42);
					}else{
						result.put("errorCode", "9002");
						TYDeviceParams.setSwipeCardP2((byte)0x44);
					}
					return result;
				}
				System.arraycopy(retData, 1, dataBytes, 0, retData.length - 3);
				LogManager.printLog("d", tag, "check card type is " + retData[0]);
				// Fields a reply does not carry stay empty strings, except offlineState, which
				// stays "unOffline" unless tag 9 is present.
				String offlineState = "unOffline";
				String mseCardNumber = "", cardholderName = "", batchFlowNum = "", serviceCode = "", encTrack1Ex = "", encTrack2Ex = "", encTrack3Ex = "", randomNum = "", cardSeqNum = "", cardNumber = "", icData = "", signTicketInfo = "", expiryDate = "", dukptKsn = "", isSignAndPin = "";
				// Kind 0x00 is reported as cardType "00" with track-style fields.
				if (retData[0] == 0x00) {
					// The parser is given the tag values it recognises, here 1 to 10.
					TLVParser tlvParser = new TLVParser(new byte[] {
							1, 2, 3, 4, 5, 6, 7, 8, 9, 10 });
					TLV[] tlvs = tlvParser.getTLVs(dataBytes);
					// Fewer than 4 TLVs is only logged. The branch still reports 9000, with every
					// field left at its default.
					if (tlvs == null || tlvs.length < 4) {
						DeviceLogger.debug(tag, "track data back is not enough！");
						LogManager.printLog("d", tag, "track data back is not enough,tlv len is " + (tlvs == null ? 0 : tlvs.length));
					} else {
						for (int i = 0; i < tlvs.length; i++) {
							byte[] dataTmp = null;
							String hexStrTmp = null;
							// A TLV with null or empty data is skipped, so it cannot overwrite a
							// field set by an earlier TLV.
							if (tlvs[i].getData() != null
									&& tlvs[i].getData().length != 0) {
								hexStrTmp = Utils.bytesToHexString(
										tlvs[i].getData(),
										tlvs[i].getData().length);
								// The configured batch-flow tag is tested before the switch, and
								// continue skips the switch. If it equals a numbered tag, it takes
								// that tag's place.
								if (Integer.valueOf(tlvs[i].getTag()) ==
										TYDeviceParams.getBatchflowTag()){
									batchFlowNum = hexStrTmp;
									DeviceLogger.debug(tag, "checkCard batchFlowNum:" + batchFlowNum);
									LogManager.printLog("d", tag, "checkCard batchFlowNum:" + batchFlowNum);
									continue;
								}
								switch (Integer.valueOf(tlvs[i].getTag())) {
								case 1:
									// Drops the last character when an "f" appears after the first
									// position. Example: "1234567f" becomes "1234567".
									if (hexStrTmp.indexOf("f") > 0) {
										hexStrTmp = hexStrTmp.substring(0,
												hexStrTmp.length() - 1);
									}
									mseCardNumber = hexStrTmp;
									DeviceLogger.debug(tag, "checkCard cardNumber:"
											+ mask(mseCardNumber));
									LogManager.printLog("d", tag, "checkCard cardNumber:" + mask(mseCardNumber));
									break;
								case 2:
									String tmp_trackdata2 = hexStrTmp;
									// Only when the encrypted track type is 1 is a final "f"
									// removed from track 2. With any other type the hex is kept
									// whole.
									if (TYDeviceParams.getEncTrackType() == 1
											&& tmp_trackdata2.endsWith("f")) {
										tmp_trackdata2 = tmp_trackdata2
												.substring(
														0,
														tmp_trackdata2.length() - 1);
									}
									encTrack2Ex = tmp_trackdata2;
									DeviceLogger.debug(tag, "checkCard encTrack2Ex:"
											+ mask(encTrack2Ex));
									LogManager.printLog("d", tag, "checkCard encTrack2Ex:" + mask(encTrack2Ex));
									break;
								case 3:
									String tmp_trackdata3 = hexStrTmp;
									if (TYDeviceParams.getEncTrackType() == 1
											&& tmp_trackdata3.endsWith("f")) {
										tmp_trackdata3 = tmp_trackdata3
												.substring(
														0,
														tmp_trackdata3.length() - 1);
									}
									encTrack3Ex = tmp_trackdata3;
									DeviceLogger.debug(tag, "checkCard encTrack3Ex:"
											+ mask(encTrack3Ex));
									LogManager.printLog("d", tag, "checkCard encTrack3Ex:" + mask(encTrack3Ex));
									break;
								case 4:
									expiryDate = hexStrTmp;
									DeviceLogger.debug(tag, "checkCard expiryDate:"
											+ mask(expiryDate));
									LogManager.printLog("d", tag, "checkCard expiryDate:" + mask(expiryDate));
									break;
								case 5:
									serviceCode = hexStrTmp;
									DeviceLogger.debug(tag, "checkCard serviceCode:"
											+ serviceCode);
									LogManager.printLog("d", tag, "checkCard serviceCode:" + serviceCode);
									break;
								case 6:
									randomNum = hexStrTmp;
									DeviceLogger.debug(tag, "checkCard randomNum:"
											+ randomNum);
									LogManager.printLog("d", tag, "checkCard randomNum:" + randomNum);
									break;
								case 7:
									batchFlowNum = hexStrTmp;
									DeviceLogger.debug(tag, "checkCard batchFlowNum:"
											+ batchFlowNum);
									LogManager.printLog("d", tag, "checkCard batchFlowNum:" + batchFlowNum);
									break;
								case 8:
									String tmp_trackdata = hexStrTmp;
									// With track type 1, the hex is decoded and each byte becomes
									// one character. Example: "4142" becomes "AB". Other types
									// keep the hex text.
									if (TYDeviceParams.getEncTrackType() == 1
											&& tmp_trackdata != null) {
										byte[] track_bytes = GPMethods
												.str2bytes(tmp_trackdata);
										StringBuffer track_buffer = new StringBuffer();
										for (int j = 0; j < track_bytes.length; j++) {
											track_buffer
													.append((char) track_bytes[j]);
										}
										tmp_trackdata = track_buffer.toString();
									}
									encTrack1Ex = tmp_trackdata;
									DeviceLogger.debug(tag, "checkCard encTrack1Ex:"
											+ mask(encTrack1Ex));
									LogManager.printLog("d", tag, "checkCard encTrack1Ex:" + mask(encTrack1Ex));
									break;
								case 9:
									offlineState = hexStrTmp;
									DeviceLogger.debug(tag, "checkCard offlineState:"
											+ offlineState);
									LogManager.printLog("d", tag, "checkCard offlineState:" + offlineState);
									break;
								case 10:
									dukptKsn = hexStrTmp;
									DeviceLogger.debug(tag, "checkCard dukptKsn:"
											+ dukptKsn);
									LogManager.printLog("d", tag, "checkCard dukptKsn:" + dukptKsn);
									break;
								}
							}
						}
					}
					// cardholderName is never filled by the parsing above, so this branch always
					// returns it empty.
					result.put("errorCode", "9000");

					result.put("cardType", "00");
					result.put("cardNumber", mseCardNumber);
					result.put("cardholderName", cardholderName);
					result.put("expiryDate", expiryDate);
					result.put("serviceCode", serviceCode);
					result.put("encTrack1Ex", encTrack1Ex);
					result.put("encTrack2Ex", encTrack2Ex);
					result.put("encTrack3Ex", encTrack3Ex);
					result.put("randomNum", randomNum);
					result.put("batchFlowNum", batchFlowNum);
					result.put("offlineState", offlineState);
					result.put("dukptKsn", dukptKsn);
					return result;
				} else if (retData[0] == 0x01) {
					TLVParser tlvParser = new TLVParser(new byte[] {
							1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, -103 });
					TLV[] tlvs = tlvParser.getTLVs(dataBytes);
					if (tlvs == null || tlvs.length < 4) {
						DeviceLogger.debug(tag, "IC card data back is not enough！");
						LogManager.printLog("d", tag, "IC card data back is not enough,tlv len is " + (tlvs == null ? 0 : tlvs.length));
					} else {
						for (int i = 0; i < tlvs.length; i++) {
							byte[] dataTmp = null;
							String hexStrTmp = null;
							if (tlvs[i].getData() != null
									&& tlvs[i].getData().length != 0) {
								hexStrTmp = Utils.bytesToHexString(
										tlvs[i].getData(),
										tlvs[i].getData().length);
								if (Integer.valueOf(tlvs[i].getTag()) == TYDeviceParams
										.getBatchflowTag()) {
									batchFlowNum = hexStrTmp;
									DeviceLogger.debug(tag, "checkCard batchFlowNum:"
											+ batchFlowNum);
									LogManager.printLog("d", tag, "checkCard batchFlowNum:" + batchFlowNum);
									continue;
								}
								switch (Integer.valueOf(tlvs[i].getTag())) {
								case 1:
									cardSeqNum = hexStrTmp;
									DeviceLogger.debug(tag,
											"checkCard cardSeqNum:" + cardSeqNum);
									LogManager.printLog("d", tag, "checkCard cardSeqNum:" + cardSeqNum);
									break;
								case 2:
									// The same "f" rule as the card-number tag in the 0x00 branch:
									// the last character is dropped if an "f" appears past index
									// 0.
									if (hexStrTmp.indexOf("f") > 0) {
										hexStrTmp = hexStrTmp.substring(0,
												hexStrTmp.length() - 1);
									}
									cardNumber = hexStrTmp;
									DeviceLogger.debug(tag, "checkCard cardNumber:"
											+ mask(cardNumber));
									LogManager.printLog("d", tag, "checkCard cardNumber:" + mask(cardNumber));
									break;
								case 3:
									// Upper-cases icData using the default locale, so its hex
									// letters come back as A-F while the other fields keep the
									// converter's casing.
									icData = hexStrTmp.toUpperCase(Locale
											.getDefault());
									DeviceLogger.debug(tag, "checkCard icData:"
											+ mask(icData));
									LogManager.printLog("d", tag, "checkCard icData:" + mask(icData));
									break;
								case 4:
									encTrack2Ex = hexStrTmp;
									DeviceLogger.debug(tag, "checkCard encTrack2Ex:"
											+ mask(encTrack2Ex));
									LogManager.printLog("d", tag, "checkCard encTrack2Ex:" + mask(encTrack2Ex));
									break;
								case 5:
									expiryDate = hexStrTmp;
									DeviceLogger.debug(tag, "checkCard expiryDate:"
											+ mask(expiryDate));
									LogManager.printLog("d", tag, "checkCard expiryDate:" + mask(expiryDate));
									break;
								case 6:
									randomNum = hexStrTmp;
									DeviceLogger.debug(tag, "checkCard randomNum:"
											+ randomNum);
									LogManager.printLog("d", tag, "checkCard randomNum:" + randomNum);
									break;
								case 7:
									batchFlowNum = hexStrTmp;
									DeviceLogger.debug(tag, "checkCard batchFlowNum:"
											+ batchFlowNum);
									LogManager.printLog("d", tag, "checkCard batchFlowNum:" + batchFlowNum);
									break;
								case 9:
									offlineState = hexStrTmp;
									DeviceLogger.debug(tag, "checkCard offlineState:"
											+ offlineState);
									LogManager.printLog("d", tag, "checkCard offlineState:" + offlineState);
									break;
								case 10:
									dukptKsn = hexStrTmp;
									DeviceLogger.debug(tag, "checkCard dukptKsn:"
											+ dukptKsn);
									LogManager.printLog("d", tag, "checkCard dukptKsn:" + dukptKsn);
									break;
								case -103:
									signTicketInfo = hexStrTmp;
									DeviceLogger.debug(tag,
											"checkCard signTicketInfo:"
													+ signTicketInfo);
									LogManager.printLog("d", tag, "checkCard signTicketInfo:" + signTicketInfo);
									break;
								}
							}
						}
					}
					result.put("errorCode", "9000");
					result.put("cardType", "01");
					result.put("cardSeqNum", cardSeqNum);
					result.put("cardNumber", cardNumber);
					result.put("icData", icData);
					result.put("encTrack2Ex", encTrack2Ex);
					result.put("expiryDate", expiryDate);
					result.put("randomNum", randomNum);
					result.put("batchFlowNum", batchFlowNum);
					result.put("signTicketInfo", signTicketInfo);
					result.put("offlineState", offlineState);
					result.put("dukptKsn", dukptKsn);
					return result;
				} else if (retData[0] == 0x02) {
					TLVParser tlvParser = new TLVParser(new byte[] {
							1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, -103 });
					TLV[] tlvs = tlvParser.getTLVs(dataBytes);
					if (tlvs == null || tlvs.length < 4) {
						DeviceLogger.debug(tag, "IC card data back is not enough！");
						LogManager.printLog("d", tag, "IC card data back is not enough,tlv len is " + (tlvs == null ? 0 : tlvs.length));
					} else {
						for (int i = 0; i < tlvs.length; i++) {
							byte[] dataTmp = null;
							String hexStrTmp = null;
							if (tlvs[i].getData() != null
									&& tlvs[i].getData().length != 0) {
								hexStrTmp = Utils.bytesToHexString(tlvs[i].getData(), tlvs[i].getData().length);
								if (Integer.valueOf(tlvs[i].getTag()) == TYDeviceParams.getBatchflowTag()) {
									batchFlowNum = hexStrTmp;
									DeviceLogger.debug(tag, "checkCard batchFlowNum:" + batchFlowNum);
									LogManager.printLog("d", tag, "checkCard batchFlowNum:" + batchFlowNum);
									continue;
								}
								switch (Integer.valueOf(tlvs[i].getTag())) {
								case 1:
									cardSeqNum = hexStrTmp;
									DeviceLogger.debug(tag, "checkCard cardSeqNum:"+ cardSeqNum);
									LogManager.printLog("d", tag, "checkCard cardSeqNum:" + cardSeqNum);
									break;
								case 2:
									if (hexStrTmp.indexOf("f") > 0) {
										hexStrTmp = hexStrTmp.substring(0, hexStrTmp.length() - 1);
									}
									cardNumber = hexStrTmp;
									DeviceLogger.debug(tag, "checkCard cardNumber:"+ mask(cardNumber));
									LogManager.printLog("d", tag, "checkCard cardNumber:" + mask(cardNumber));
									break;
								case 3:
									icData = hexStrTmp.toUpperCase(Locale.getDefault());
									DeviceLogger.debug(tag, "checkCard icData:"+ mask(icData));
									LogManager.printLog("d", tag, "checkCard icData:" + mask(icData));
									break;
								case 4:
									encTrack2Ex = hexStrTmp;
									DeviceLogger.debug(tag, "checkCard encTrack2Ex:"+ mask(encTrack2Ex));
									LogManager.printLog("d", tag, "checkCard encTrack2Ex:" + mask(encTrack2Ex));
									break;
								case 5:
									expiryDate = hexStrTmp;
									DeviceLogger.debug(tag, "checkCard expiryDate:"+ mask(expiryDate));
									LogManager.printLog("d", tag, "checkCard expiryDate:" + mask(expiryDate));
									break;
								case 6:
									randomNum = hexStrTmp;
									DeviceLogger.debug(tag, "checkCard randomNum:"+ randomNum);
									LogManager.printLog("d", tag, "checkCard randomNum:" + randomNum);
									break;
								case 7:
									batchFlowNum = hexStrTmp;
									DeviceLogger.debug(tag, "checkCard batchFlowNum:"+ batchFlowNum);
									LogManager.printLog("d", tag, "checkCard batchFlowNum:" + batchFlowNum);
									break;
								case 9:
									offlineState = hexStrTmp;
									DeviceLogger.debug(tag, "checkCard offlineState:"+ offlineState);
									LogManager.printLog("d", tag, "checkCard offlineState:" + offlineState);
									break;
								case 8:
									isSignAndPin = hexStrTmp;
									DeviceLogger.debug(tag, "checkCard isSignAndPin:"+ isSignAndPin);
									LogManager.printLog("d", tag, "checkCard isSignAndPin:" + isSignAndPin);
									break;
								case 10:
									dukptKsn = hexStrTmp;
									DeviceLogger.debug(tag, "checkCard dukptKsn:"+ dukptKsn);
									LogManager.printLog("d", tag, "checkCard dukptKsn:" + dukptKsn);
									break;
								case -103:
									signTicketInfo = hexStrTmp;
									DeviceLogger.debug(tag,"checkCard signTicketInfo:"+ signTicketInfo);
									LogManager.printLog("d", tag, "checkCard signTicketInfo:" + signTicketInfo);
									break;
								}
							}
						}
					}
					result.put("errorCode", "9000");
					result.put("cardType", "02");
					result.put("cardSeqNum", cardSeqNum);
					result.put("cardNumber", cardNumber);
					result.put("icData", icData);
					result.put("encTrack2Ex", encTrack2Ex);
					result.put("expiryDate", expiryDate);
					result.put("randomNum", randomNum);
					result.put("batchFlowNum", batchFlowNum);
					result.put("signTicketInfo", signTicketInfo);
					result.put("offlineState", offlineState);
					result.put("dukptKsn", dukptKsn);
					return result;
				}
			} else {
				// On a non-9000 status the map holds only the status bytes in hex under errorCode,
				// and the same code is broadcast.
				DeviceLogger.debug(tag, "failed fetching card information");
				String errorCode = GPMethods.bytesToHexString(new byte[]{retData[retData.length-2],retData[retData.length-1]});
				result.put("errorCode",errorCode);
				// For status 8510 every byte before the status is also returned as hex under
				// limitAmt.
				if("8510".equals(errorCode)){
					result.put("limitAmt", Utils.bytesToHexString(retData, retData.length-2));
				}
				LogManager.printLog("d", tag, "failed fetching card information error code is " + errorCode);
				sendBroadCast("ERROR_SWIPECARD", errorCode);
			}
		} catch (Exception e) {
			DeviceLogger.error(tag, "error occurs trying to get swipe card Information.");
			LogManager.printLog("d", tag, "error occurs trying to get swipe card Information.");
			e.printStackTrace();
			// Any exception inside the try, such as a short time or amount array, replaces the
			// outcome with 0012 and broadcasts it.
			result.put("errorCode", "0012");
			sendBroadCast("ERROR_SWIPECARD", "execute error");
		}
		// Reached after the non-9000 branch and after an exception. It is also reached when a 9000
		// reply carries a kind byte other than 0x00, 0x01 or 0x02, which returns a map with no
		// entries.
		return result;
	}

	@Override
	public HashMap<String, String> getEncPinblock(String cardNo, byte mode,
			Object... objs) {
		DeviceLogger.trace(tag, "getEncPinblock invoked");
		// Returns the worker's result unchanged, including null for no connection or rejected
		// input.
		HashMap<String, String> result = doGetEncPinblock(cardNo, mode, objs);
		DeviceLogger.debug(tag, "result:" + (result == null ? null : result.keySet()));
		DeviceLogger.trace(tag, "getEncPinblock invoked over");
		return result;
	}

	private HashMap<String, String> doGetEncPinblock(String cardNo,
			byte mode, Object... objs) {
		HashMap<String, String> result = new HashMap<String, String>();
		// Clears any stale cancel, just as the swipe worker does.
		isCancel=false;
		try {
			LogManager.printLog("d", tag, "prepare to get enc pinblock");
			// cardNo is logged only by its length, never by its content.
			LogManager.printLog("d", tag, "get enc pinblock pin length is " + (cardNo == null ? 0 : cardNo.length()));
			LogManager.printLog("d", tag, "get enc pinblock mode is " + GPMethods.bytesToHexString(new byte[]{mode}));
			if (!isDeviceConnected()) {
				DeviceLogger.error(tag, "failed:no connection avaliable");
				LogManager.printLog("d", tag, "failed:no connection avaliable");
				return null;
			}
			// These defaults mean success with empty values. A device type other than audio or
			// Bluetooth skips both branches and returns them as they are.
			result.put("encPinblock", "");
			result.put("generalRandom","");
			result.put("pinErrorCode", "9000");
			TYDeviceType dtype = getDeviceType();
			if (dtype == TYDeviceType.AUDIO_DEVICE) {
				// The audio path needs a non-blank cardNo; a missing or blank value returns null.
				if (cardNo == null|| cardNo.trim().length() == 0) {
					DeviceLogger.error(tag, "failed:no pin input detected");
					return null;
				}
				// Only a 16-character value is accepted. It is decoded from hex into 8 bytes and
				// appended after the header; any other length returns null.
				if (cardNo.trim().length() == 16) {
					String pincounds = "encryption with pin";
					// A mode other than 0x00 or 0x01 is only logged, and it is still written into
					// the command.
					if(mode==(byte)0x00){
						DeviceLogger.info(tag, "style:" + pincounds);
					}else if(mode==(byte)0x01){
						DeviceLogger.info(tag, "style:" + "encryption without pin");
					}else{
						DeviceLogger.error(tag, "unknown encryption mode,currently only support 0x00 and 0x01");
					}
					byte[] paramBytes = GPMethods.str2bytes(cardNo);
					byte[] cmd_header = GPMethods
							.str2bytes(cmdProvider.getCommand("INPUT_AUDIOPIN"));
					// Byte 2 of the audio header carries the mode.
					cmd_header[2] = mode;
					byte[] cmd = new byte[cmd_header.length + paramBytes.length];
					System.arraycopy(cmd_header, 0, cmd, 0, cmd_header.length);
					System.arraycopy(paramBytes, 0, cmd, cmd_header.length,
							paramBytes.length);
					byte[] recvData = new byte[300];
					DeviceLogger.info(tag, "prepare to get audio pin");
					int ret = transcommand(cmd, cmd.length, recvData, 3000);
					// The audio path does not wait or read isCancel: every failed exchange here
					// reports 0021.
					if (ret < 2) {
						DeviceLogger.error(tag, "failed fetching pinblock");
						if(ret==-3){
							DeviceLogger.debug(tag, "command interaction timeout!");
							sendBroadCast("ERROR_GETENCPINBLOCK", "interaction timeout");
						}
						result.put("pinErrorCode", "0021");
						return result;
					}

					// On 90 00, every byte before the status is returned as the encrypted PIN
					// block in hex.
					if (recvData[ret-2] == (byte) 0x90
							&& recvData[ret - 1] == (byte) 0x00) {
						String encPinblock = Utils.bytesToHexString(recvData,
								ret - 2);
						if (encPinblock == null
								|| encPinblock.trim().length() == 0) {
							encPinblock = "";
						}
						DeviceLogger.info(tag, "encPinblock:" + mask(encPinblock));
						result.put("encPinblock", encPinblock);
						return result;
					}
					// Any other status is returned under pinErrorCode and broadcast, with
					// encPinblock left empty.
					result.put("pinErrorCode", GPMethods.bytesToHexString(new byte[] { recvData[ret - 2],recvData[ret - 1]}));
					sendBroadCast("ERROR_GETENCPINBLOCK",GPMethods.bytesToHexString(new byte[] { recvData[ret - 2],recvData[ret - 1]}));
					return result;
				}
				DeviceLogger.error(tag, "failed:length error");
				return null;
			} else if (dtype == TYDeviceType.BT_DEVICE) {
				byte[] cmd_header =null;
				if (cardNo != null&& cardNo.trim().length() == 16) {
					cmd_header = GPMethods.str2bytes(cmdProvider.getCommand("GETPIN_WITHPINBLOCK"));
				}else{
					cmd_header = GPMethods.str2bytes(cmdProvider.getCommand("INPUT_PIN"));
				}
				// Byte 2 carries the mode here as well. Unknown modes are again only logged and
				// are still sent.
				cmd_header[2] = mode;
				String pincounds = "encryption with pin";
				if (mode == (byte)0x00) {
					DeviceLogger.info(tag, "style:" + pincounds);
				} else if (mode == (byte)0x01) {
					DeviceLogger.info(tag, "style:" + "encryption without pin");
				} else {
					DeviceLogger.error(tag,"unknown encryption mode,currently only support 0x00 and 0x01");
				}
				StringBuffer params = new StringBuffer();
				// A 16-character cardNo comes first in the parameters, as 8 bytes once decoded;
				// any other value adds nothing.
				if (cardNo != null && cardNo.trim().length() == 16){
					params.append(cardNo);
				}
				byte[] randomNumberBytes;
				// Optional arguments are taken in order: first a timeout Byte (when a timeout
				// length is configured), then the random number (when a random length is
				// configured).
				if (objs != null && objs.length > 0) {
					int k = 0;
					if(TYDeviceParams.getInputPinTimeoutLen()>0){
						// A missing timeout is only logged. Any value given in that position must
						// be a Byte, otherwise null is returned.
						if((k+1)>objs.length){
							DeviceLogger.debug(tag, "user didn't set input pin timeout");
							LogManager.printLog("d", tag, "user didn't set input pin timeout");
						}else{
							if(objs[k] instanceof Byte){
								LogManager.printLog("d", tag, "input pin other param is "+GPMethods.bytesToHexString(new byte[]{((Byte)objs[k]).byteValue()}));
								params.append(GPMethods.bytesToHexString(new byte[]{((Byte)objs[k]).byteValue()}));
								LogManager.printLog("d", tag, "detect input pin timeout input.");
								DeviceLogger.debug(tag, "detect input pin timeout input.");
								k++;
							}else{
								DeviceLogger.debug(tag, "input pin timeout formate error," +
								"only byte is permitted.");
								return null;
							}
						}
					}
					// Unlike the timeout, the random number is required once a random length is
					// configured: if no argument remains, null is returned.
					if (TYDeviceParams.getInputPinRandomLen() > 0) {
						if (k >= objs.length) {
							DeviceLogger.debug(tag, "no random number input detected.");
							LogManager.printLog("d", tag, "no random number input detected.");
							return null;
						}
						if (objs[k] instanceof String) {
							String randomNumberStr = (String) objs[k];
							LogManager.printLog("d", tag, "input pin string random is " + randomNumberStr);
							// Same rules as the swipe random. The trimmed String must have exactly
							// twice the configured length in hex characters; for example, 4 bytes
							// need 8 characters.
							if (randomNumberStr.trim().length() % 2 != 0) {
								DeviceLogger.debug(tag,"input invalid:input random number length error.");
								LogManager.printLog("d", tag, "input invalid:input random number length error.");
								return null;
							} else if (randomNumberStr.trim().length() != (TYDeviceParams
									.getInputPinRandomLen()) * 2) {
								DeviceLogger.debug(
										tag,
										"input invalid:input random number length not consistent with cmd format");
								LogManager.printLog("d", tag, "input invalid:input random number length not consistent with cmd format");
								return null;
							} else {
								params.append(randomNumberStr);
							}
						} else if (objs[k] instanceof byte[]) {
							randomNumberBytes = (byte[]) objs[k];
							LogManager.printLog("d", tag, "input pin byte random is " + GPMethods.bytesToHexString(randomNumberBytes));
							if (randomNumberBytes.length != TYDeviceParams
									.getInputPinRandomLen()) {
								DeviceLogger.debug(
										tag,
										"input invalid:input random number length not consistent with cmd format");
								LogManager.printLog("d", tag, "input invalid:input random number length not consistent with cmd format");
								return null;
							} else {
								params.append(GPMethods.bytesToHexString(randomNumberBytes));
							}
						} else {
							DeviceLogger
									.debug(tag,
											"input random number formate error,only String and byte[] is permitted.");
							LogManager.printLog("d", tag, "input random number formate error,only String and byte[] is permitted.");
							return null;
						}
						LogManager.printLog("d", tag, "detect valid random number input.");
						DeviceLogger.debug(tag, "detect valid random number input.");
						k++;
					}
				} else {
					// With no optional arguments, any configured timeout or random length returns
					// null.
					if ((TYDeviceParams.getInputPinTimeoutLen()+TYDeviceParams.getInputPinRandomLen()) > 0) {
						DeviceLogger
								.debug(tag,
										"no random number or input pin timeout input detected.");
						LogManager.printLog("d", tag, "no random number or input pin timeout input detected.");
						return null;
					}
				}
				// Size is the 5 header bytes plus the parameter bytes. Example: cardNo (8),
				// timeout (1) and a 4-byte random give 18 bytes. Byte 4 is set to that parameter
				// count only when parameters exist.
				byte[] cmd = new byte[5 + params.length() / 2];
				System.arraycopy(cmd_header, 0, cmd, 0, 5);
				if(params.length()!=0&&params.length()%2==0){
					byte[] param_bytes = GPMethods.str2bytes(params.toString());
					cmd[4] = (byte)param_bytes.length;
					System.arraycopy(param_bytes, 0, cmd, 5, param_bytes.length);
				}
				byte[] recvData = new byte[300];
				int ret = transcommand(cmd, cmd.length, recvData, 3000);
				// After a failed exchange the worker waits SLEEP_TIME and reports 0021 if isCancel
				// was raised, otherwise 0020, clearing the flag either way.
				if (ret < 2) {
					LogManager.printLog("d", tag, "failed fetching pinblock ret is " + ret);
					DeviceLogger.error(tag, "failed fetching pinblock");
					if(ret==-3){
						DeviceLogger.debug(tag, "command interaction timeout!");
						sendBroadCast("ERROR_GETENCPINBLOCK", "interaction timeout");
					}
					Thread.currentThread();
					Thread.sleep(SLEEP_TIME);
					if(isCancel){
						result.put("pinErrorCode", "0021");
						isCancel = false;
					}else{
						result.put("pinErrorCode", "0020");
						isCancel = false;
					}
					return result;
				}
				// A non-9000 status is stored and broadcast, and the pre-filled empty encPinblock
				// and generalRandom stay in the map.
				if (recvData[ret - 2] != (byte) 0x90
						|| recvData[ret - 1] != (byte) 0x00) {
					result.put(
							"pinErrorCode",
							GPMethods.bytesToHexString(new byte[] {recvData[ret - 2],recvData[ret - 1]}));
					LogManager.printLog("d", tag, "get enc pinblock error code is " + GPMethods.bytesToHexString(new byte[] { recvData[ret - 2],recvData[ret - 1] }));
					sendBroadCast("ERROR_GETENCPINBLOCK",GPMethods.bytesToHexString(new byte[] { recvData[ret - 2],recvData[ret - 1]}));
				} else {
					LogManager.printLog("d", tag, "get enc pinblock error code is 9000");
					String respHex = Utils.bytesToHexString(recvData, ret - 2);
					String encPinblock = "";
					String generalRandom = "";
					// first 16 hex chars are the pinblock, any rest is the general random
					if (respHex != null
							&& respHex.trim().length() != 0
							&& respHex.length()>=16){
						encPinblock = respHex.substring(0, 16);
						DeviceLogger.info(tag, "encPinblock:" + mask(encPinblock));
						LogManager.printLog("d", tag, "get enc Pinblock is " + mask(encPinblock));
						// Example: 24 hex characters before the status give a 16-character PIN
						// block and an 8-character generalRandom. Fewer than 16 characters leave
						// both fields empty.
						if(respHex.length()>16){
							generalRandom = respHex.substring(16);
							DeviceLogger.info(tag,	"generalRandom:" + generalRandom);
							LogManager.printLog("d", tag, "get general random is " + generalRandom);
						}
					}
					result.put("encPinblock", encPinblock);
					result.put("generalRandom", generalRandom);
				}
			}
		} catch (Exception e) {
			DeviceLogger.error(tag,
					"error occurs trying to get pinblock");
			LogManager.printLog("d", tag, "error occurs trying to get pinblock");
			e.printStackTrace();
			// Any exception yields 0022 together with a broadcast.
			result.put("pinErrorCode", "0022");
			sendBroadCast("ERROR_GETENCPINBLOCK", "execute error");
			return result;
		}
		return result;
	}

	@Override
	public boolean confirmTransaction(String... messages) {
		DeviceLogger.trace(tag, "confirmTransaction invoked");
		// Logs the boolean and returns it; false covers no connection, invalid messages, failed
		// exchanges and non-9000 statuses alike.
		boolean result = doConfirmTransaction(messages);
		DeviceLogger.debug(tag, "result:" + result);
		DeviceLogger.trace(tag, "confirmTransaction invoked over");
		return result;
	}

	private boolean doConfirmTransaction(String... messages) {
		try {
			LogManager.printLog("d", tag, "prepare to confirm transaction");
			if (!isDeviceConnected()) {
				DeviceLogger.error(tag, "no connection avaliable");
				return false;
			}
			byte[] cmd_header = GPMethods
					.str2bytes(cmdProvider.getCommand("CONFIRM_TRANSACTION"));
			byte[] cmd = null;
			// Only messages[0] is used; any further strings are ignored.
			if(messages!=null&&messages.length>0){
				LogManager.printLog("d", tag, "confirm transaction message is " + messages[0]);
				StringBuffer msg = new StringBuffer();
				String message = messages[0];
				// The limit counts characters, not encoded bytes. A null first message returns
				// false before anything is sent.
				if(message==null||message.length()>21){
					DeviceLogger.error(tag, "message length is not consistent with format");
					LogManager.printLog("d", tag, "message length is not consistent with format");
					return false;
				}
				System.out.println(str2HexStr(message));
				// The message is encoded in GBK as uppercase hex. Example: "AB" becomes "4142",
				// which is two body bytes.
				msg.append(str2HexStr(message));
				// The buffer holds the header length plus one byte per two hex characters. Only
				// the first 5 header bytes are copied into it.
				cmd = new byte[cmd_header.length+msg.length()/2];
				DeviceLogger.error(tag, "message:"+msg.toString());
				System.arraycopy(cmd_header, 0, cmd, 0, 5);
				if(msg.length()>0&&(msg.length()%2==0)){
					byte[] msg_bytes = GPMethods.str2bytes(msg.toString());
					System.arraycopy(msg_bytes, 0, cmd, 5, msg_bytes.length);
					// A non-empty message sets byte 3 to 0x01 and byte 4 to the body length.
					// Example: "AB" gives P2 0x01 and length 0x02.
					cmd[3] = (byte)0x01;
					cmd[4] = (byte)msg_bytes.length;
				}else if(msg.length()==0){
					cmd[3] = (byte)0x02;
				}
			}else{
				// With no messages at all, the template header is sent unchanged.
				cmd = cmd_header;
			}
			byte[] recvData = new byte[300];
			int ret = transcommand(cmd, cmd.length, recvData, 3000);
			// A pending 0x42 or 0x44 swipe P2 is replaced with 0x87, which is sent as is by the
			// next swipe.
			if(TYDeviceParams.getSwipeCardP2()==0x42||
					TYDeviceParams.getSwipeCardP2()==0x44){
				TYDeviceParams.setSwipeCardP2((byte)0x87);
			}
			// A failed confirm neither waits nor reads isCancel; it broadcasts only on a -3
			// timeout.
			if (ret < 2) {
				LogManager.printLog("d", tag, "order interaction failed ret is " + ret);
				DeviceLogger.error(tag, "order interaction failed");
				if(ret==-3){
					DeviceLogger.debug(tag, "command interaction timeout!");
					sendBroadCast("ERROR_CONFIRMTRANSACTION", "interaction timeout");
				}
				return false;
			}
			// Only a 90 00 status returns true. Any other status is broadcast, and the method
			// falls through to false.
			if (recvData[ret - 2] == (byte) 0x90
					&& recvData[ret - 1] == (byte) 0x00) {
				DeviceLogger.info(tag, "operation executed success.");
				LogManager.printLog("d", tag, "operation executed success.");
				return true;
			}
			LogManager.printLog("d", tag, "confirm transaction error code is " + GPMethods.bytesToHexString(new byte[] { recvData[ret - 2],recvData[ret - 1] }));
			sendBroadCast("ERROR_CONFIRMTRANSACTION",GPMethods.bytesToHexString(new byte[] { recvData[ret - 2],recvData[ret - 1] }));
		} catch (Exception e) {
			LogManager.printLog("d", tag, "error occurs trying to confirm transaction");
			DeviceLogger.error(tag, "error occurs trying to confirm transaction");
			e.printStackTrace();
			sendBroadCast("ERROR_CONFIRMTRANSACTION", "execute error");
		}
		return false;
	}

	/**
	 * Left-pads with zeros to the next multiple of 12 characters. "100" becomes nine zeros
	 * followed by "100", 12 characters stay unchanged, 13 characters gain 11 zeros to reach 24,
	 * and "" stays "".
	 */
	private String paddingLeft(String amount) {
		int temp = 12;
		int bb = amount.length() % temp;
		// count equals 12 only when the length is already a multiple of 12, and that case is
		// skipped so a whole block of zeros is never added.
		int count = temp - bb;
		if (count != temp) {
			String num = "";
			for (int i = 0; i < count; i++) {
				num += "0";
			}
			amount = num + amount;
		}
		return amount;
	}

	/**
	 * Hides a value in logs behind its length only. Example: a 16-character value is logged as
	 * "****(16)". A null or empty value is returned as is.
	 */
	private String mask(String value) {
		if (value == null || value.length() == 0) {
			return value;
		}
		return "****(" + value.length() + ")";
	}
	
	/**
	 * Each error becomes one intent with action "INTENT_ERROR" and a single extra naming the
	 * failed operation, such as ERROR_SWIPECARD, with the code or message as its value.
	 */
	private void sendBroadCast(String key,String value){
		Intent intent = new Intent("INTENT_ERROR");
		intent.putExtra(key, value);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * Converts a string to its GBK bytes written as uppercase hex, two characters per byte. If
	 * encoding fails, for example on a null input, it returns null.
	 */
	private String str2HexStr(String str){
		char[] chars = "0123456789ABCDEF".toCharArray();
		StringBuilder sb = new StringBuilder("");
		byte[] bs;
		try {
			bs = str.getBytes("GBK");
			int bit;
			for (int i = 0; i < bs.length; i++) {
				// Masking before the shift keeps the sign bits of negative GBK bytes out of the
				// index. Example: byte 0xC4 gives (0xC4 & 0xF0) >> 4 = 12, which is "C", and 0xC4
				// & 0x0F = 4, which is "4".
				bit = (bs[i] & 0x0f0) >> 4;
				sb.append(chars[bit]);
				bit = bs[i] & 0x0f;
				sb.append(chars[bit]);
			} 
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// The output contains only hex digits, so the trim never removes anything.
		return sb.toString().trim();
	}
}

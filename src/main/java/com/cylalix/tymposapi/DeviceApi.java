/*
 * Wraps a PosDeviceAbility service behind the IDeviceApi methods and reports results to an
 * optional IDeviceDelegate. Many methods simply forward to the service. Others build raw command
 * frames as hex strings or byte arrays, send them through transcommand and count a call as
 * successful only when the reply ends with the status bytes 0x90 0x00. readCard runs a card swipe,
 * an optional PIN step, IC-data tag extraction and the delegate callbacks, in that order. EMV
 * configuration travels as "TAG=VALUE" text lines: convertTlvText turns them into hex TLV data,
 * and parseTlv turns TLV bytes back into tags. connectDevice sends the command format built by
 * buildDeviceParams, so it needs a device type set first through initDevice.
 */
package com.cylalix.tymposapi;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cylalix.bluetoothsdk.util.Utils;
import com.cylalix.device.delegate.UpgradeListener;
import com.cylalix.device.facade.SalesSlip;
import com.cylalix.device.facade.TYDeviceType;
import com.cylalix.device.utils.GPMethods;
import com.cylalix.device.utils.LogManager;
import com.cylalix.utils.tlv.libs.TLV;
import com.cylalix.utils.tlv.libs.TLVParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Holds one PosDeviceAbility and an optional delegate. Every result that is reported through the
 * delegate is also returned to the caller.
 */
public class DeviceApi implements IDeviceApi {

	private  Context context;


	/**
	 * Taken from PosDeviceAbility.getInstance in the constructor. Every device operation in this
	 * class goes through it.
	 */
	private PosDeviceAbility deviceService;
	/**
	 * Set through setDelegate and may be null. Each callback in this class first checks it for
	 * null.
	 */
	private IDeviceDelegate delegate;
	String logTag = DeviceApi.class.getSimpleName();
	/**
	 * Created on the first getInstance call. Later calls return the same object and ignore the
	 * Context they pass.
	 */
	private static DeviceApi instance = null;
	private String protocolVersion = "03";
	/**
	 * Holds the last string built by buildDeviceParams.
	 */
	private String deviceParams = "";

	public DeviceApi(Context contex) {
		context = contex;
		deviceService = PosDeviceAbility.getInstance(context);
		// Turns all three debug flags of the service off as soon as it is obtained.
		deviceService.setDebugLevel(false, false, false);

	}

	/**
	 * The Context from the first call is the one kept. Any Context passed later has no effect.
	 */
	public static DeviceApi getInstance(Context context) {
		if (instance == null)
			instance = new DeviceApi(context);
		return instance;
	}

	@Override
	public void setDelegate(IDeviceDelegate dele) {
		delegate = dele;
	}

	/**
	 * Maps the names "AudioDevice", "BlueToothDevice" and "USBDevice" to a TYDeviceType and asks
	 * the service to initialise that type.
	 */
	@Override
	public boolean initDevice(String className) {
		// A null or empty name returns false without calling the service.
		if (TextUtils.isEmpty(className)) {
			return false;
		}
		TYDeviceType type = null;
		if ("AudioDevice".equals(className)) {
			type = TYDeviceType.AUDIO_DEVICE;
		} else if ("BlueToothDevice".equals(className)) {
			type = TYDeviceType.BT_DEVICE;
		} else if ("USBDevice".equals(className)) {
			type = TYDeviceType.USB_DEVICE;
		}
		// Any name other than the three listed leaves type null, and that null is still passed to
		// the service.
		return deviceService.initDevice(type);
	}

	/**
	 * Connects to the address and, only when that succeeds, pushes the command format built from
	 * the device's sub-application parameters.
	 */
	@Override
	public boolean connectDevice(String deviceAddress) {
		boolean connectDevice = deviceService.connectDevice(deviceAddress, true);
		if(connectDevice){
			String commandString = buildDeviceParams(0);
			// buildDeviceParams(0) keeps aidAssistNum at "00", because only a resetTime above zero
			// changes it.
			deviceService.applyCommandFormat(commandString);
		}

		// The delegate is told the outcome whether the connection succeeded or failed.
		if (delegate != null)
			delegate.onConnectedDevice(connectDevice);
		return connectDevice;
	}

	@Override
	public boolean disconnectDevice() {
		boolean disconnectDevice = deviceService.disconnectDevice();
		if (delegate != null)
			delegate.onDisconnectedDevice(disconnectDevice);
		return disconnectDevice;
	}

	@Override
	public boolean isConnected() {
		return deviceService.isDeviceConnected();
	}

	@Override
	public String getVersion() {
		return "V1.00.05.R6396";
	}

	@Override
	public void cancel() {
		deviceService.cancel();
	}

	/**
	 * Sends the three working keys in one service call and passes the resulting flag array to the
	 * delegate unchanged.
	 */
	@Override
	public boolean[] updateWorkingKey(String PINKey, String MACKey,
			String TDKKey) {
		boolean[] updatewkeys = deviceService.updateWorkKeys(PINKey, MACKey,
				TDKKey);
		if (delegate != null)
			delegate.onUpdateWorkingKey(updatewkeys);
		return updatewkeys;

	}

	@Override
	public String getDeviceSN() {
		return deviceService.getDeviceSN();
	}

	@Override
	public String getDeviceCSN() {
		return deviceService.getDeviceCSN();
	}

	/**
	 * Asks the service for a MAC over src. The second argument is chosen from the length of src.
	 */
	@Override
	public HashMap getMacWithMKIndex(int mkNumber, byte[] src) {

		// Sources shorter than 256 bytes pass 0. Sources of 256 bytes or more pass -128, which is
		// the byte 0x80. For example, a 16-byte source sends 0 and a 300-byte source sends 0x80.
		byte mac = 0;
		if (src.length >= 256) {
			mac = -128;
		}
		// The delegate receives the same map that is returned, or null when the service gives
		// none.
		HashMap calculateMac = deviceService.calculateMac(src, mac);
		if (calculateMac != null) {
			if (delegate != null)
				delegate.onGetMacWithMKIndex(calculateMac);
			return calculateMac;
		}
		if (delegate != null)
			delegate.onGetMacWithMKIndex(null);
		return null;

	}

	/**
	 * Runs a full card read: it checks the amount, reads the PN and device info, swipes, collects
	 * a PIN when the device path and card state call for it, copies selected IC tags, and then
	 * notifies the delegate.
	 */
	@Override
	public HashMap readCard(String amount,String randomNumber, byte FlagICCardExist,
			byte FlagUseKeyboard, Object... timeout)
	 {

		// The amount must be non-null and at most 12 characters long. Otherwise the method returns
		// null before touching the device.
		if (amount != null && amount.length() <= 12) {
			// The PN comes back as decoded text. A null PN ends the call before any swipe is
			// started.
			String pnNum = getDevicePN();
			if (pnNum == null) {
				Log.d(logTag, "pn number is null");
				return null;
			}
			Log.d(logTag, "pnNum:"+pnNum);
			// Whether device info is null, and its "isKeyboard" value, decide which path the PIN
			// step takes.
			HashMap getDeviceInfo = deviceService.getDeviceInfo();		
		
			// onWaitingcard fires before the swipe call, which may block until a card is presented
			// or the timeout passes.
			if (delegate != null)
				delegate.onWaitingcard();
			HashMap map = deviceService.swipeCard(amount, randomNumber,
					FlagICCardExist, FlagUseKeyboard, timeout);
			// With no device info, the PN decides. A PN ending in "63250" skips the PIN step
			// entirely.
			if (getDeviceInfo == null) {
				if(!pnNum.endsWith("63250")){
					if (map != null&&"9000".equals(map.get("errorCode"))) {
						String offlineState = (String) map.get("offlineState");
						// The PIN step runs only after a swipe with errorCode "9000" and
						// offlineState "unOffline". Any other state returns the swiped map without
						// a PIN.
						if(offlineState.equals("unOffline")){
							if (delegate != null){
								Log.d(logTag, "onReadCardData");
								// The delegate gets the card map before PIN entry. The PIN result
								// is later written into this same map object.
								delegate.onReadCardData(map);
							}						
							// Passes a null PAN with flag 0x00, so the device produces the
							// pinblock without a formatted PAN from this class.
							HashMap encPinblock = deviceService.getEncPinblock(null, (byte) 0x00);
							if (encPinblock != null) {
								Log.d(logTag, "pinErrorCode:"+(String)encPinblock.get("pinErrorCode"));
								// The PIN status is mapped as follows: "9000" stores the pinblock
								// under "pin"; "8005" sets errorCode "0015"; "0021" sets "0016";
								// any other status sets "0014". A null reply sets "0013".
								if ("9000".equals(encPinblock.get("pinErrorCode"))) {
									map.put("pin",
											(String) encPinblock.get("encPinblock"));	
								}else if("8005".equals(encPinblock.get("pinErrorCode"))){
									map.put("errorCode", "0015");
								}else if("0021".equals(encPinblock.get("pinErrorCode"))){
									map.put("errorCode", "0016");
								}else {
									map.put("errorCode", "0014");
								}
							}else {
								Log.d(logTag, "get pin failed!");
								map.put("errorCode", "0013");
							}
						}					
					
					}else {
						Log.d(logTag, "get card infomation failed!");
					}
				}
				
			} else if ("1".equals(getDeviceInfo.get("isKeyboard"))) {
				// When device info exists, only an "isKeyboard" value of "1" runs the same PIN
				// step. Any other value skips it.
				if (map != null&&"9000".equals(map.get("errorCode"))) {
					String offlineState = (String) map.get("offlineState");
					if(offlineState.equals("unOffline")){
						if (delegate != null)
							delegate.onReadCardData(map);
						HashMap encPinblock = deviceService.getEncPinblock(null, (byte) 0x00);
						if (encPinblock != null) {
							Log.d(logTag, "pinErrorCode:"+(String)encPinblock.get("pinErrorCode"));
							if ("9000".equals(encPinblock.get("pinErrorCode"))) {
								map.put("pin",
										(String) encPinblock.get("encPinblock"));	
							}else if("8005".equals(encPinblock.get("pinErrorCode"))){
								map.put("errorCode", "0015");
							}else if("0021".equals(encPinblock.get("pinErrorCode"))){
								map.put("errorCode", "0016");
							}else {
								map.put("errorCode", "0014");
							}
						}else {
							Log.d(logTag, "get pin failed!");
							map.put("errorCode", "0013");
						}
					}					
				}else {
					Log.d(logTag, "get card infomation failed!");
				}
			}
		// Runs on every path that produced a map. It parses "icData" as hex TLV and copies tags
		// 8E, DF28 and 9F21 into the map under those upper-case keys, as hex data.
		if(map!=null&&map.get("icData")!=null){
			String icData=(String) map.get("icData");
			List<TLV> parseTlv=parseTlv(GPMethods.str2bytes(icData));
			// When a tag appears more than once, the last occurrence wins, because each match
			// overwrites the key.
			for (TLV tlv : parseTlv) {
				if("8e".equals(tlv.getTag().toLowerCase())){
					map.put("8E", GPMethods.bytesToHexString(tlv.getData()));
				}
				if("df28".equals(tlv.getTag().toLowerCase())){
					map.put("DF28", GPMethods.bytesToHexString(tlv.getData()));
				}
				if("9f21".equals(tlv.getTag().toLowerCase())){
					map.put("9F21", GPMethods.bytesToHexString(tlv.getData()));
				}
			}
		}
		// A service code starting with "2" or "6" goes to onDownGradeTransaction instead of
		// onReadCard. For example, "201" is reported as a downgrade and "101" as a normal read. A
		// null map or a missing service code falls through to onReadCard.
		if (delegate != null&&map!=null&& map.get("serviceCode")!=null&&(((String)map.get("serviceCode")).startsWith("2")||((String)map.get("serviceCode")).startsWith("6"))){
			delegate.onDownGradeTransaction(map);
		}else {
			if (delegate != null)
				delegate.onReadCard(map);
		}

			return map;

		} else
		{
			Log.d(logTag, "amount is not consistent with format");
			return null;

		}


	}


	/**
	 * Builds a 16-character PAN field and asks the device to encrypt the PIN against it.
	 */
	@Override
	public String getEncPinblock(String pan, Object... timeout){
		// A null PAN returns null, and an empty PAN returns sixteen F characters. Neither case
		// calls the device.
		if (pan == null){
			return null;
		}

		if( pan.length() == 0){
			return "FFFFFFFFFFFFFFFF";
		}

		String padding = null;

		// The PAN length is prefixed as hex with at least two digits. A PAN of 6 digits "123456"
		// becomes "06123456" and is then padded to "06123456FFFFFFFF".
		padding = Integer.toHexString(pan.length());

		if (padding.length() < 2)
		{
			pan = "0" + padding + pan;
		}
		else
		{
			pan = padding + pan;
		}

		// A PAN whose prefixed form already has 16 or more characters is sent as it is, without
		// truncation.
		while (pan.length() < 16){
			pan += "F";
		}

		// Returns null when the service gives no map or the map has no "encPinblock" entry.
		HashMap encPinMap = deviceService.getEncPinblock(pan, (byte) 0x00, timeout);
		String encPin = null;
		if (encPinMap != null){
			encPin = (String) encPinMap.get("encPinblock");
		}		

		return encPin;

	}

	@Override
	public boolean confirmTransaction() {
		return deviceService.confirmTransaction();
	}

	@Override
	public boolean confirmTransaction(String reject) {
		return deviceService.confirmTransaction(reject);
	}

	@Override
	public HashMap getTradeInfo(String commandSet) {

		return deviceService.tradeResponse(commandSet);

	}

	/**
	 * Builds the issuer-response command for an IC transaction: the status field followed by tags
	 * 91, 71 and 72 taken from the script.
	 */
	@Override
	public HashMap ICTradeResponse(String scriptot, String script) {

		// An input of exactly "00" is converted with str2HexStr before the check below. Any other
		// input is used as given.
		if ("00".equals(scriptot))
		{
			scriptot = GPMethods.str2HexStr(scriptot);
		}

		// Only a scriptot equal to "3030" at this point goes on. Anything else returns null
		// without a device call.
		if (!"3030".equals(scriptot))
		{
			return null;
		}

		// The parser recognises only this set of tags when splitting the script.
		TLVParser parser = new TLVParser(new String[] { "84", "9f26", "9f27", "9f10",
				"9f37", "9f36", "95", "9a", "9c", "9f02",
				"5f2a", "5f34", "82", "9f1a", "9f03",
				"9f33", "9f34", "9f35", "9f1e", "9f09",
				"9f41", "9b", "50", "91", "71", "72" });

		String paramSets = "";

		// The script must be non-empty hex with an even number of characters. Otherwise only the
		// default 91 block of ten zero bytes is sent.
		if (script != null && script.length() > 0 && script.length() % 2 == 0)
		{		
			TLV[] ts = parser.getTLVs(GPMethods.str2bytes(script));
			String script91 = "";
			String script71 = "";
			String script72 = "";
			for (int i = 0; i < ts.length; i++)
			{
				// The tag 91 data is forced to exactly 20 hex characters, which is 10 bytes.
				// Shorter data is padded with '0', and longer data is cut. For example, 8 bytes
				// "1122334455667788" become "11223344556677880000", sent as "910a" followed by
				// those characters.
				if ("91".equalsIgnoreCase(ts[i].getTag()))
				{
					String _val = GPMethods.bytesToHexString(ts[i].getData());
					while (_val.length() < 20)
					{
						_val += "0";
					}
					if (_val.length() > 20)
					{
						_val = _val.substring(0, 20);
					}
					script91 = "910a" + _val;
				}

				// Tags 71 and 72 are re-encoded as tag, one length byte and data. A later 71 or 72
				// replaces an earlier one with the same tag.
				if ("71".equalsIgnoreCase(ts[i].getTag()))
				{
					String _val = GPMethods.bytesToHexString(ts[i].getData());

					// The length comes from getLen cast to a single byte, so this encoding carries
					// only one-byte lengths.
					String _len = GPMethods.bytesToHexString(new byte[] { (byte) ts[i]
							.getLen() });

					script71 = "71" + _len + _val;
				}

				if ("72".equalsIgnoreCase(ts[i].getTag()))
				{
					String _val = GPMethods.bytesToHexString(ts[i].getData());

					String _len = GPMethods.bytesToHexString(new byte[] { (byte) ts[i]
							.getLen() });

					script72 = "72" + _len + _val;
				}
			}
			// If the script had no tag 91, the zero-filled 91 block is used, so the command always
			// carries a 91 field.
			if (script91.length() == 0)
			{
				script91 = "910a00000000000000000000";
			}
			paramSets = script91 + script71 + script72;
		}
		else
		{
			paramSets = "910a00000000000000000000";
		}

		// The command is the checked status field followed by the 91, 71 and 72 fields in that
		// order.
		String command = scriptot + paramSets;

		return deviceService.tradeResponse(command);
	}

	// Builds the parameter string sent to the device after connecting, based on its sub-application parameters.
	private String buildDeviceParams(int resetTime){
		// These defaults are used as they stand when the device returns no sub-application
		// parameters.
		String aid = "F0E8A6EB";
		String aidAssistNum = "00";
		String defaultKey = "00";
		String emvKey = "00";
		String defaultAidCount = "00";
		String defaultCapkCount = "01";
		String customPinLength = "07";
		
		// A resetTime above zero changes only the assist byte. connectDevice always passes 0.
		if(resetTime > 0){
			aidAssistNum = "80";
		}
		
		// Returns a hex string read at fixed character offsets below. A non-empty value needs at
		// least 64 characters, or substring throws.
		String subApplicationParams = deviceService.getDeviceSubApplicationParams();
		Log.d(logTag, "subApplicationInfo:"+subApplicationParams);
		if (subApplicationParams != null && subApplicationParams.length() > 0) {
			// index is the string length minus 4. It only guards the optional PIN-length field
			// read further down.
			int index = subApplicationParams.length() -4 ;
			// Characters 8 to 15 give aid, and characters 18 to 19 give the key byte that is
			// compared below.
			aid = subApplicationParams.substring(8,16);
			String key = subApplicationParams.substring(18,20);
			String sub = subApplicationParams.substring(22, 22+32);
			int count =0;
			// Counts how many of the 16 two-character entries at characters 22 to 53 equal key.
			// For example, key "03" matching five entries gives the count 5.
			for(int i = 0 ;i < 16 ; i++){
				String sub1 = sub.substring(i*2,i*2 + 2);
				if( key.equals(sub1) ){
					count++;
				}
			}
			// Renders the count as two hex digits: 5 becomes "05", 11 becomes "0b", and 16 becomes
			// "10".
			if(count < 16){
				defaultKey = "0"+ Integer.toHexString(count);
			}else{
				defaultKey = Integer.toHexString(count);
			}
			// Reads emvKey, the AID count and the CAPK count as the two characters ending at
			// offsets 56, 60 and 64.
			emvKey = subApplicationParams.substring(56-2,56);
			defaultAidCount = subApplicationParams.substring(60-2,60);
			defaultCapkCount = subApplicationParams.substring(64-2,64);	
			
			// The custom PIN length, at characters 220 to 221, is read only when the string has at
			// least 226 characters. Otherwise it stays "07".
			if(222 <= index ){
				customPinLength = subApplicationParams.substring(222-2,222);
			}
			
		}
		// Always 24 characters long, with defaultKey appearing three times. With every default in
		// place the result is "F0E8A6EB0000000000000701".
		String parseString = aid+aidAssistNum+defaultKey+emvKey+defaultAidCount+defaultKey+defaultKey+customPinLength+defaultCapkCount;
		Log.d(logTag, "deviceParams:"+parseString);
		deviceParams = parseString;
		return parseString;
	}
	
	/**
	 * Returns the sub-application parameters and the device version joined by a newline, with the
	 * version's hex bytes turned into characters one byte at a time.
	 */
	public String getDeviceDetails(){
		String version = deviceService.getDeviceVersion();
		Log.d(logTag, "deviceVersion："+version);
		String subAppParam = deviceService.getDeviceSubApplicationParams();
		Log.d(logTag, "subAppParam："+subAppParam);
		// Returns null only when both values are null. If just one is null, the joined text holds
		// the word "null" in its place.
		if (subAppParam != null || version != null) {
			byte[] hexStr2Bytes = version == null ? new byte[0] : GPMethods.str2bytes(version);
			StringBuffer bur = new StringBuffer();
			for (int i = 0; i < hexStr2Bytes.length; i++) {
				bur.append((char) hexStr2Bytes[i]);
			}
			if (version != null) version = bur.toString();
		}else {
			return null;
		}
			
		return  subAppParam+"\n"+version;
	}
	/**
	 * Reads the PN as hex and turns each byte from str2bytes into one char of the returned text. A
	 * null PN stays null.
	 */
	private String getDevicePN(){
		String pn = deviceService.getDevicePN();
		if (pn != null) {	
			Log.e("devicePN："   ,  pn) ; 
			byte[] hexStr2Bytes = GPMethods.str2bytes(pn);
			StringBuffer bur = new StringBuffer();
			for (int i = 0; i < hexStr2Bytes.length; i++) {
				bur.append((char) hexStr2Bytes[i]);
			}
			pn = bur.toString();
		}	
		return  pn;
	}
	

	/**
	 * A 12-byte key is expanded to 20 bytes before it is sent. Keys of any other length are sent
	 * as hex unchanged.
	 */
	@Override
	public boolean updateMainKey(byte[] mainKey) {
		String hexString = GPMethods.bytesToHexString(mainKey);
		// The first 8 bytes are repeated and the last 4 bytes follow. For bytes A (8 bytes) and C
		// (4 bytes), the hex sent is A, A, C, which is 40 characters long.
		if (mainKey != null && mainKey.length == 12 ) {
			String substring = hexString.substring(0, 16);
			hexString = substring + substring + hexString.substring(16, 24);
		}
		
		return deviceService.updateMainKey(hexString);
	}

	/**
	 * Returns the service's batch flow number string unchanged. getHardwareVersion reads the same
	 * value from its seventh character on.
	 */
	@Override
	public String getDeviceModel() {
		return deviceService.getBatchFlowNum();
	}

	/**
	 * Writes pin through updateBatchFlowNum and returns that call's result.
	 */
	@Override
	public boolean verifyPin(String pin) {
		return deviceService.updateBatchFlowNum(pin);
	}

	/**
	 * Forwards keyValue and keyBin to printCustomSalesSlip and returns its result.
	 */
	@Override
	public boolean setTerminalParam(byte keyValue, Object keyBin) {
		return deviceService.printCustomSalesSlip(keyValue, keyBin);
	}

	@Override
	public boolean printSalesSlip(SalesSlip salesSlip, HashMap map, byte flagEnableEx) {		
		return deviceService.printSalesSlip(salesSlip, map, flagEnableEx);
	}

	/**
	 * Converts AID text to TLV and sends it in a frame with the header F0 A3 00 01. The method
	 * returns true only on a 90 00 reply.
	 */
	@Override
	public boolean updateAID(byte[] aid) {
		try {
			String cmd = "F0A3000100";
			byte[] bytes = GPMethods.str2bytes(cmd);
			// Each input byte becomes one char, and every '*' is then removed before conversion.
			StringBuffer bur = new StringBuffer();
			for (int i = 0; i < aid.length; i++) {
				bur.append((char) aid[i]);
			}
			String aidString = bur.toString();
			aidString = aidString.replace("*", "");
			// convertTlvText returns null for text with no line breaks, and that case ends here
			// with false.
			String content = convertTlvText(aidString.getBytes("ascii"));
			if(content == null || content.length() == 0) {
				return false;
			}
			// A leading "AID" label is replaced by the tag 9F06, keeping the rest of the line.
			if (content.startsWith("AID")) {
				content = "9F06" + content.substring(3, content.length());
			}
			System.out.println(content);
			byte[] newBytes = GPMethods.str2bytes(content);
			byte[] sendBuffer = null;
			// Data under 256 bytes puts its length in header byte 4. For 40 bytes, that byte is
			// 0x28 and the frame is 45 bytes long.
			if (newBytes.length < 256) {
				sendBuffer = new byte[5 + newBytes.length];
				bytes[4] = (byte) ((byte) newBytes.length);
				System.arraycopy(bytes, 0, sendBuffer, 0, 5);
				System.arraycopy(newBytes, 0, sendBuffer, 5, newBytes.length);
			}
			else {
				// Longer data keeps header byte 4 at 00 and adds a two-byte big-endian length. For
				// 300 bytes, that gives 0x01 0x2C and a 307-byte frame.
				sendBuffer = new byte[7 + newBytes.length];
				System.arraycopy(bytes, 0, sendBuffer, 0, 5);
				sendBuffer[5] = (byte) (newBytes.length / 256);
				sendBuffer[6] = (byte) (newBytes.length % 256);
				System.arraycopy(newBytes, 0, sendBuffer, 7, newBytes.length);
			}
			// The reply is read into a 300-byte buffer with a 3000 timeout. Any exception ends in
			// false.
			byte[] response = new byte[300];
			int len = deviceService.transcommand(sendBuffer, sendBuffer.length, response, 3000);
			if (len <= 0) {
				return false;
			}
			else {
				byte[] result = new byte[len];
				System.arraycopy(response, 0, result, 0, len);

				if (result[len - 2] == (byte) 0x90 && result[len - 1] == 0x00) {
					return true;
				}
				else {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Uses the same framing as updateAID, but with the header F0 A3 01 01, and a leading "RID"
	 * label becomes 9F06.
	 */
	@Override
	public boolean updateCA(byte[] ca) {
		try {
			String cmd = "F0A3010100";
			byte[] bytes = GPMethods.str2bytes(cmd);
			StringBuffer bur = new StringBuffer();
			for (int i = 0; i < ca.length; i++) {
				bur.append((char) ca[i]);
			}
			String caString = bur.toString();
			caString = caString.replace("*", "");
			String content = convertTlvText(caString.getBytes("ascii"));
			
			if(content == null || content.length() == 0) {
				return false;
			}
			
			if (content.startsWith("RID")) {
				content = "9F06" + content.substring(3, content.length());
			}
			byte[] newBytes = GPMethods.str2bytes(content);
			byte[] sendBuffer = null;
			if (newBytes.length < 256) {
				sendBuffer = new byte[5 + newBytes.length];
				bytes[4] = (byte) ((byte) newBytes.length);
				System.arraycopy(bytes, 0, sendBuffer, 0, 5);
				System.arraycopy(newBytes, 0, sendBuffer, 5, newBytes.length);
			}
			else {
				sendBuffer = new byte[7 + newBytes.length];
				System.arraycopy(bytes, 0, sendBuffer, 0, 5);
				sendBuffer[5] = (byte) (newBytes.length / 256);
				sendBuffer[6] = (byte) (newBytes.length % 256);
				System.arraycopy(newBytes, 0, sendBuffer, 7, newBytes.length);
			}
			byte[] response = new byte[300];
			int len = deviceService.transcommand(sendBuffer, sendBuffer.length, response, 3000);
			if (len <= 0) {
				return false;
			}
			else {
				byte[] result = new byte[len];
				System.arraycopy(response, 0, result, 0, len);

				if (result[len - 2] == (byte) 0x90 && result[len - 1] == 0x00) {
					return true;
				}
				else {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Uses the same framing as updateAID, but with the header F0 A3 04 01, and a leading "RID"
	 * label becomes 9F06.
	 */
	@Override
	public boolean updateRID(byte[] rid) {
		try {
			String cmd = "F0A3040100";
			byte[] bytes = GPMethods.str2bytes(cmd);
			StringBuffer bur = new StringBuffer();
			for (int i = 0; i < rid.length; i++) {
				bur.append((char) rid[i]);
			}
			String ridString = bur.toString();
			ridString = ridString.replace("*", "");
			String content = convertTlvText(ridString.getBytes("ascii"));
			
			if(content == null || content.length() == 0) {
				return false;
			}
			
			if (content.startsWith("RID")) {
				content = "9F06" + content.substring(3, content.length());
			}
			byte[] newBytes = GPMethods.str2bytes(content);
			byte[] sendBuffer = null;
			if (newBytes.length < 256) {
				sendBuffer = new byte[5 + newBytes.length];
				bytes[4] = (byte) ((byte) newBytes.length);
				System.arraycopy(bytes, 0, sendBuffer, 0, 5);
				System.arraycopy(newBytes, 0, sendBuffer, 5, newBytes.length);
			}
			else {
				sendBuffer = new byte[7 + newBytes.length];
				System.arraycopy(bytes, 0, sendBuffer, 0, 5);
				sendBuffer[5] = (byte) (newBytes.length / 256);
				sendBuffer[6] = (byte) (newBytes.length % 256);
				System.arraycopy(newBytes, 0, sendBuffer, 7, newBytes.length);
			}
			byte[] response = new byte[300];
			int len = deviceService.transcommand(sendBuffer, sendBuffer.length, response, 3000);
			if (len <= 0) {
				return false;
			}
			else {
				byte[] result = new byte[len];
				System.arraycopy(response, 0, result, 0, len);
				if (result[len - 2] == (byte) 0x90 && result[len - 1] == 0x00) {
					return true;
				}
				else {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}



	/**
	 * Returns the service's getMerTerNum map unchanged.
	 */
	@Override
	public HashMap getTerminalStatus() {
		return deviceService.getMerTerNum();
	}

	/**
	 * Writes keyValue through updateMerTerNum.
	 */
	@Override
	public boolean checkKeyValue(String keyValue) {
		
		return deviceService.updateMerTerNum(keyValue);
	}

	/**
	 * Drops the first six characters of the batch flow number. A value shorter than six characters
	 * throws here.
	 */
	@Override
	public String getHardwareVersion() {
		String batchFlowNum = deviceService.getBatchFlowNum();
		if (batchFlowNum != null) 	batchFlowNum = batchFlowNum.substring(6);
		
		return batchFlowNum;
	}

	/**
	 * Stores the name behind six zeros, so getHardwareVersion gives the name back. For example,
	 * "ABC" is stored as "000000ABC" and read back as "ABC".
	 */
	@Override
	public boolean setDeviceAlias(String name) {
		return deviceService.updateBatchFlowNum("000000"+name);
	}

	@Override
	public boolean upgradeFirmware(byte[] mUPGFile, UpgradeListener listener) {
		
		return deviceService.upgradeDevice(mUPGFile, listener);
	}

	@Override
	public int queryPower() {
		
		return deviceService.queryPower();
	}


	/**
	 * Runs a swipe with amount "0" and returns only the card number from the result, or null on no
	 * map or an exception.
	 */
	@Override
	public String getDeviceMode() {
		try {
			// Dropping the first two digits of the 14-digit yyyyMMddHHmmss stamp leaves a 12-digit
			// yyMMddHHmmss value for the random-number argument.
			String format = new SimpleDateFormat("yyyyMMddHHmmss",Locale.getDefault()).format(new Date());
			HashMap map = deviceService.swipeCard("0", format.substring(2), (byte)0, (byte)100);
			if (map == null) return null;
			return (String) map.get("cardNumber");	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int transCommand(byte[] command, int commandLength,byte[] response,int timeout) {
		return deviceService.transcommand(command, commandLength, response, timeout);
	}

	/**
	 * Has the same amount rule as readCard but no PIN or tag step. onReadCard receives the map
	 * even when it is null.
	 */
	public HashMap swipeCard(String amount,String currencyCode, byte FlagICCardExist, byte FlagUseKeyboard,
			Object... parms) {
		if (amount != null && amount.length() <= 12) {
			HashMap map = deviceService
					.swipeCard(amount,currencyCode, FlagICCardExist, FlagUseKeyboard, parms);
			if (delegate != null)
				delegate.onReadCard(map);
			return map;
		} else {
			Log.d(logTag, "amount is not consistent with format");
			return null;
		}
	
	}

	@Override
	public void setDebugMode(boolean isDebug) {
		LogManager.setAllowLogPrint(isDebug);		
	}

	/**
	 * Index 0 holds the main-key flag. Indexes 1 to 3 take the work-key flags in the order the
	 * service returns them.
	 */
	@Override
	public boolean[] getKeyStatus() {
		boolean[] keyStatus = {false,false,false,false};
		try {
			boolean queryMain = deviceService.queryMainKeyUpdated();
			boolean[] queryWork = deviceService.queryWorkKeysUpdated();
			keyStatus[0] = queryMain;
			// More than three work-key flags make the copy throw. The array is then returned with
			// only index 0 set.
			System.arraycopy(queryWork, 0, keyStatus, 1, queryWork.length);		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return keyStatus;		
	}

	/**
	 * Sends the fixed frame F0 B1 00 02 00. This is the same as openChannel with channel 0x02.
	 */
	@Override
	public boolean openICChannel() {
		
		byte[] command = GPMethods.str2bytes("F0B1000200");
		byte[] pR = new byte[300];
		int len = deviceService.transcommand(command, command.length, pR, 3000);
		if (len > 0)
		{
			byte[] response = new byte[len];
			System.arraycopy(pR, 0, response, 0, len);
			if (response[len - 2] == (byte) 0x90 && response[len - 1] == 0x00)
			{				
				return true;		
			}
		}
		return false;
		
	}

	/**
	 * Sends the fixed frame F0 B2 00 02 00. This is the same as closeChannel with channel 0x02.
	 */
	@Override
	public boolean closeICChannel() {
		byte[] command = GPMethods.str2bytes("F0B2000200");
		byte[] pR = new byte[300];
		int len = deviceService.transcommand(command, command.length, pR, 3000);
		if (len > 0)
		{
			byte[] response = new byte[len];
			System.arraycopy(pR, 0, response, 0, len);
			if (response[len - 2] == (byte) 0x90 && response[len - 1] == 0x00)
			{				
				return true;		
			}
		}
		return false;
	}

	/**
	 * Matches the updateAID header, but with the fourth byte 00 and no data. The method returns
	 * true only on 90 00.
	 */
	@Override
	public boolean clearAID() {
		try {
			String cmd = "F0A3000000";
			byte[] bytes = GPMethods.str2bytes(cmd);
			byte[] response = new byte[300];
			int len = deviceService.transcommand(bytes, bytes.length, response, 3000);
			if (len <= 0) {
				return false;
			}
			else {
				byte[] result = new byte[len];
				System.arraycopy(response, 0, result, 0, len);

				if (result[len - 2] == (byte) 0x90 && result[len - 1] == 0x00) {
					return true;
				}
				else {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Matches the updateRID header, but with the fourth byte 00 and no data.
	 */
	@Override
	public boolean clearRID() {
		try {
			String cmd = "F0A3040000";
			byte[] bytes = GPMethods.str2bytes(cmd);
			byte[] response = new byte[300];
			int len = deviceService.transcommand(bytes, bytes.length, response, 3000);
			if (len <= 0) {
				return false;
			}
			else {
				byte[] result = new byte[len];
				System.arraycopy(response, 0, result, 0, len);
				if (result[len - 2] == (byte) 0x90 && result[len - 1] == 0x00) {
					return true;
				}
				else {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Matches the updateCA header, but with the fourth byte 00 and no data.
	 */
	@Override
	public boolean clearCA() {
		try {
			String cmd = "F0A3010000";
			byte[] bytes = GPMethods.str2bytes(cmd);
			byte[] response = new byte[300];
			int len = deviceService.transcommand(bytes, bytes.length, response, 3000);
			if (len <= 0) {
				return false;
			}
			else {
				byte[] result = new byte[len];
				System.arraycopy(response, 0, result, 0, len);

				if (result[len - 2] == (byte) 0x90 && result[len - 1] == 0x00) {
					return true;
				}
				else {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Always returns a non-null map. An exception leaves whichever of "sn" and "isKeyboard" were
	 * already stored.
	 */
	@Override
	public HashMap getPosInfo() {
		HashMap result = new HashMap();
		try {
			String sn = deviceService.getDeviceSN();
			HashMap allKey = deviceService.getDeviceInfo();
			String pi = null;
			if (allKey == null) {
				String pn = getDevicePN();
				// Without device info, a PN containing "6325" gives "0" for isKeyboard and
				// anything else gives "1". A null PN leaves isKeyboard null.
				if (pn == null) {
					pi = null;
				}
				else if (pn.contains("6325")) {
					pi = "0";
				}
				else {
					pi = "1";
				}
			}
			else {
				// With device info present, "isKeyboard" is copied as the device reports it,
				// including null.
				pi = (String) allKey.get("isKeyboard");
			}
			result.put("sn", sn);
			result.put("isKeyboard", pi);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Converts the configuration text to TLV and sends it either in one frame or in 240-byte
	 * chunks, each chunk carrying the total length and its offset.
	 */
	@Override
	public boolean uploadEmvConfig(byte[] config){
		System.out.println(GPMethods.bytesToHexString(config));
		try {
			// A 4-byte header. Byte 4 of each frame holds the length of what follows it.
			String cmd = "F07F0400";
			byte[] bytes = GPMethods.str2bytes(cmd);
			// Returns false when the converted data is null.
			byte[] newBytes = GPMethods.str2bytes(convertTlvText(config));
			if(newBytes == null) {
				return false;
			}
			byte[] response = null;
			int sendLen = 240;
			int dataLen = newBytes.length;
			// For up to 240 bytes, header byte 2 becomes 0x00 and the data follows byte 4
			// directly.
			if(dataLen <= sendLen) {
				bytes[2] = (byte) 0x00;
				byte[] sendBuffer = new byte[5 + newBytes.length];
				System.arraycopy(bytes, 0, sendBuffer, 0, bytes.length);
				sendBuffer[4] = (byte) ((byte) newBytes.length);
				System.arraycopy(newBytes, 0, sendBuffer, 5, newBytes.length);
				response = new byte[300];
				int len = deviceService.transcommand(sendBuffer, sendBuffer.length, response, 3000);
				if (len <= 0) {
					return false;
				}
				else {
					byte[] result = new byte[len];
					System.arraycopy(response, 0, result, 0, len);
					
					if (result[len - 2] == (byte) 0x90 && result[len - 1] == 0x00) {
						return true;
					}
					else {
						return false;
					}
				}
			}
			else {
				// In the chunked path, header byte 2 keeps its value 0x04. Each full frame is 249
				// bytes: the 4-byte header, a length byte of 244, the total length, the offset,
				// and 240 data bytes.
				int circule = dataLen / sendLen;
				int xh = 0;
				byte[] sendBuffer = new byte[bytes.length + 5 + sendLen];
				if(circule == 0) {
					return false;
				}
				else {
					for(int index = 0; index < circule; index++) {
						// The length byte counts the four length and offset bytes plus the data:
						// 240 + 4 = 244.
						sendBuffer[4] = (byte) (sendLen + 4);
						sendBuffer[5] = (byte) (dataLen / 256);
						sendBuffer[6] = (byte) (dataLen % 256);
						sendBuffer[7] = (byte) (xh / 256);
						sendBuffer[8] = (byte) (xh % 256);
						
						System.arraycopy(bytes, 0, sendBuffer, 0, bytes.length);
						System.arraycopy(newBytes, index * sendLen, sendBuffer, 9, sendLen);
						xh += sendLen;
						response = new byte[300];
						int len = deviceService.transcommand(sendBuffer, sendBuffer.length, response, 3000);
						// Only a reply not ending 90 00 stops the loop with false. A chunk with no
						// reply is passed over and sending goes on.
						if (len > 0) {
							byte[] result = new byte[len];
							System.arraycopy(response, 0, result, 0, len);
							if (result[len - 2] != (byte) 0x90 || result[len - 1] != 0x00) {
								return false;
							}
						}
					}
				}
				// The remainder goes in a last frame. For 500 bytes, two full chunks go at offsets
				// 0 and 240, and then 20 bytes go at offset 480 with a length byte of 24. For 480
				// bytes, this last frame carries no data.
				int fsdk = dataLen - circule * sendLen;
				sendBuffer = new byte[bytes.length + 5 + fsdk];
				sendBuffer[4] = (byte) (fsdk + 4);
				sendBuffer[5] = (byte) (dataLen / 256);
				sendBuffer[6] = (byte) (dataLen % 256);
				sendBuffer[7] = (byte) (xh / 256);
				sendBuffer[8] = (byte) (xh % 256);
				System.arraycopy(bytes, 0, sendBuffer, 0, bytes.length);
				System.arraycopy(newBytes, circule * sendLen, sendBuffer, 9, fsdk);
				
				response = new byte[300];
				int len = deviceService.transcommand(sendBuffer, sendBuffer.length, response, 3000);
				if (len <= 0) {
					return false;
				}
				else {
					byte[] result = new byte[len];
					System.arraycopy(response, 0, result, 0, len);
					
					if (result[len - 2] == (byte) 0x90 && result[len - 1] == 0x00) {
						return true;
					}
					else {
						return false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Reads the stored upload time and returns it as a number, or 0 on no reply, a bad status or
	 * an exception.
	 */
	@Override
	public long emvConfigLastUploadDateTime(){
		try {
			String cmd = "F07F050000";
			byte[] bytes = GPMethods.str2bytes(cmd);
			byte[] response = new byte[300];
			int len = deviceService.transcommand(bytes, bytes.length, response, 3000);
			if (len <= 0) {
				return 0;
			}
			else {
				byte[] result = new byte[len];
				System.arraycopy(response, 0, result, 0, len);
				
				if (result[len - 2] == (byte) 0x90 && result[len - 1] == 0x00) {
					// The reply's data bytes are written as hex and read as a decimal number. For
					// example, bytes 12 34 56 give 123456. Hex letters make the parse throw, which
					// ends in 0.
					return Long.parseLong(Utils.bytesToHexString(result, result.length - 2));
				}
				else {
					return 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Reads the EMV configuration from the device and returns it as ASCII "TAG=VALUE" lines joined
	 * by CRLF. It returns null on any failure.
	 */
	@Override
	public byte[] getEmvConfig(){
		try {
			// getEmvConfigLength returns 0 on failure, and that leads to the single-request path.
			int length = getEmvConfigLength();
			// Up to 240 bytes are read with one request.
			if(length <= 240) {
				String cmd = "F07F010000";
				byte[] bytes = GPMethods.str2bytes(cmd);
				byte[] response = new byte[300];
				int len = deviceService.transcommand(bytes, bytes.length, response, 3000);
				if (len <= 0) {
					return null;
				}
				else {
					byte[] result = new byte[len];
					System.arraycopy(response, 0, result, 0, len);
					
					if (result[len - 2] == (byte) 0x90 && result[len - 1] == 0x00) {
						String resultData = Utils.bytesToHexString(result, result.length - 2);
						if(resultData == null) {
							Log.d("resultData", "default resultData");
							resultData = "9F3303E0C9C09F3501229F400560009030005F2A0201569F1A020156";
						}
						List<TLV> tlvList = parseTlv(GPMethods.str2bytes(resultData));
						StringBuffer tlvBuf = new StringBuffer();
						// Tags and values are written in upper-case hex, one CRLF-terminated line
						// per TLV.
						for(TLV temp : tlvList) {
							tlvBuf.append(temp.getTag().toUpperCase() + "=" + GPMethods.bytesToHexString(temp.getData()).toUpperCase() + "\r\n");
						}
						// Copies all but the last two bytes, which removes the final CRLF. An
						// empty TLV list makes this range negative and ends in null.
						byte[] send = Arrays.copyOfRange(tlvBuf.toString().getBytes("ascii"), 0, tlvBuf.toString().getBytes("ascii").length - 2);
						System.out.println(GPMethods.bytesToHexString(send));
						
						return send;
					}
				}
			}
			else {
				// Longer configurations are read in pieces. The frame is 9 bytes long: this 5-byte
				// command, a two-byte offset and a two-byte size of 240.
				String cmd = "F07F030004";
				byte[] bytes = GPMethods.str2bytes(cmd);
				byte[] sendBuffer = new byte[bytes.length + 4];
				
				int index = 0;
				int xh = 0;
				int size = 240;
				StringBuffer bur = new StringBuffer();
				while(true) {
					System.arraycopy(bytes, 0, sendBuffer, 0, bytes.length);
					sendBuffer[5] = (byte) (xh / 256);
					sendBuffer[6] = (byte) (xh % 256);
					sendBuffer[7] = (byte) (size / 256);
					sendBuffer[8] = (byte) (size % 256);
					
					// The reply buffer here is 1500 bytes, larger than the 300 bytes used
					// elsewhere.
					byte[] response = new byte[1500];
					int len = deviceService.transcommand(sendBuffer, sendBuffer.length, response, 3000);
					if (len > 0) {
						if (response[len - 2] != (byte) 0x90 || response[len - 1] != 0x00) {
							return null;
						}
						byte[] data = new byte[len - 2];
						System.arraycopy(response, 0, data, 0, len - 2);
						bur.append(GPMethods.bytesToHexString(data));
						index++;
						xh += size;
						// Stops once the pieces read cover the length. For 500 bytes, it requests
						// offsets 0, 240 and 480. No reply or a bad status returns null at once.
						if(index * size >= length) {
							String resultData = bur.toString();
							if(resultData == null) {
								Log.d("resultData", "default resultData");
								resultData = "9F3303E0C9C09F3501229F400560009030005F2A0201569F1A020156";
							}
							List<TLV> tlvList = parseTlv(GPMethods.str2bytes(resultData));
							StringBuffer tlvBuf = new StringBuffer();
							for(TLV temp : tlvList) {
								tlvBuf.append(temp.getTag().toUpperCase() + "=" + GPMethods.bytesToHexString(temp.getData()).toUpperCase() + "\r\n");
							}
							byte[] send = Arrays.copyOfRange(tlvBuf.toString().getBytes("ascii"), 0, tlvBuf.toString().getBytes("ascii").length - 2);
							System.out.println(GPMethods.bytesToHexString(send));
							
							return send;
						}
					}
					else {
						return null;
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Queries three key check values in order, with byte 2 of the request set to 02, 03 and 04. It
	 * returns the reply data of each as hex.
	 */
	@Override
	public List getTWKCheckValues(){
		List<String> result = new ArrayList<String>();
		String pin = "";
		String mac = "";
		String track = "";
		try {
			byte[] flag = GPMethods.str2bytes("F0AB0200080000000000000000");
			
			byte[] sendArray = new byte[flag.length];
			System.arraycopy(flag, 0, sendArray, 0, sendArray.length);
			
			byte[] response = new byte[300];
			int len = deviceService.transcommand(sendArray, sendArray.length, response, 3000);
			// A request with no reply adds nothing, so the list may hold fewer than three entries.
			// Any reply without 90 00 returns null.
			if (len > 0) {
				byte[] value = new byte[len];
				System.arraycopy(response, 0, value, 0, value.length);
				
				if (response[len - 2] != (byte) 0x90 || response[len - 1] != 0x00) {
					return null;
				}
				else {
					byte[] result1 = new byte[len - 2];
					System.arraycopy(response, 0, result1, 0, result1.length);
					
					pin = Utils.bytesToHexString(result1, len - 2);
					result.add(pin);
				}
			}
			
			flag = GPMethods.str2bytes("F0AB0300080000000000000000");
			
			sendArray = new byte[flag.length];
			System.arraycopy(flag, 0, sendArray, 0, sendArray.length);
			
			response = new byte[300];
			len = deviceService.transcommand(sendArray, sendArray.length, response, 3000);
			if (len > 0) {
				byte[] value = new byte[len];
				System.arraycopy(response, 0, value, 0, value.length);
				
				if (response[len - 2] != (byte) 0x90 || response[len - 1] != 0x00) {
					return null;
				}
				else {
					byte[] result1 = new byte[len - 2];
					System.arraycopy(response, 0, result1, 0, result1.length);
					
					mac = Utils.bytesToHexString(result1, len - 2);
					result.add(mac);
				}
			}
			
			flag = GPMethods.str2bytes("F0AB0400080000000000000000");
			
			sendArray = new byte[flag.length];
			System.arraycopy(flag, 0, sendArray, 0, sendArray.length);
			
			response = new byte[300];
			len = deviceService.transcommand(sendArray, sendArray.length, response, 3000);
			if (len > 0) {
				byte[] value = new byte[len];
				System.arraycopy(response, 0, value, 0, value.length);
				
				if (response[len - 2] != (byte) 0x90 || response[len - 1] != 0x00) {
					return null;
				}
				else {
					byte[] result1 = new byte[len - 2];
					System.arraycopy(response, 0, result1, 0, result1.length);
					
					track = Utils.bytesToHexString(result1, len - 2);
					result.add(track);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}
	
	/**
	 * Upgrades the firmware with a DeviceUpgradeListener built on this object in place of a
	 * caller-supplied listener.
	 */
	@Override
	public boolean updateTerminalSoftware(byte[] mUPGFile){
		return deviceService.upgradeDevice(mUPGFile, new DeviceUpgradeListener(this));
	}
	
	/**
	 * Shows text on the device screen with a GBK-encoded frame and returns true only on a 90 00
	 * reply.
	 */
	@Override
	public boolean displayTextOnScreen(String data, int fontStyle){
		try {
			byte[] display = {0x0A};
			// Only a style from 1 to 255 replaces the default style byte 0x0A.
			if(fontStyle > 0 && fontStyle <= 255) {
				display = new byte[] {(byte) fontStyle};
			}
			
			if(data == null) {
				return false;
			}
			
			byte[] text = data.getBytes("gbk");
			while(text.length > 60) {
				// Whole characters are dropped from the end until the GBK text fits in 60 bytes.
				data = data.substring(0, data.length() - 1);
				text = data.getBytes("gbk");
			}
			
			// The length byte counts the style byte, the two line bytes and the text. "Hi" in GBK
			// is 2 bytes, which gives a length of 5 and a 10-byte frame.
			String textLength = (3 + text.length) + "";
			byte[] lcd = new byte[] {(byte) 0xF0,0x67,0x00,0x00};
			byte[] deviceLength = new byte[] {(byte) Integer.parseInt(textLength)};
			// The two line bytes are fixed at 01 00 for every call.
			byte[] Line = new byte[] {0x01,0x00};

			byte[] data1 = new byte[deviceLength.length + display.length + Line.length + lcd.length + text.length];
			
			System.arraycopy(lcd, 0, data1, 0, lcd.length);
			System.arraycopy(deviceLength, 0, data1, lcd.length, deviceLength.length);
			System.arraycopy(display, 0, data1, lcd.length + deviceLength.length, display.length);
			System.arraycopy(Line, 0, data1, lcd.length + deviceLength.length + display.length, Line.length);
			System.arraycopy(text, 0, data1, lcd.length + deviceLength.length + display.length + Line.length, text.length);		
			
			byte[] message = new byte[300];		
			int len = deviceService.transcommand(data1, data1.length, message, 3000);	
			 if(len >= 2 && message[len - 2] == (byte) 0x90 && message[len - 1] == 0x00){
				 System.out.println("show LCD success");
				return true;
			}
			else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
	}
	
	/**
	 * Sends F0 67 01 00 00. The method also needs confirmTransaction("") to return true, and that
	 * call happens only after the reply's second-to-last byte is 0x90.
	 */
	@Override
	public boolean clearScreen(){
		String cmd = "F067010000";
		byte[] bytes = GPMethods.str2bytes(cmd);
		byte[] response = new byte[300];
		int len = deviceService.transcommand(bytes, bytes.length, response, 3000);
		if(len >= 2 && response[len - 2] == (byte) 0x90 && deviceService.confirmTransaction("") && response[len - 1] == 0x00){
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * The value must print as exactly 14 characters. It is sent after the header F0 E4 00 00 and
	 * the length byte 07, so the 14 digits travel as 7 bytes.
	 */
	@Override
	public boolean setTerminalDateTime(long dateTime){
		try {
			String str2 = String.valueOf(dateTime);
			if(str2 == null || str2.length() != 14) {
				return false;
			}
			
			String cmd = "F0E400000" + 7 + str2;
			byte[] bytes = GPMethods.str2bytes(cmd);
			byte[] response = new byte[300];
			int len = deviceService.transcommand(bytes, bytes.length, response, 3000);
			if (len <= 0) {
				return false;
			}
			else {
				byte[] result = new byte[len];
				System.arraycopy(response, 0, result, 0, len);
				
				if (result[len - 2] == (byte) 0x90 && result[len - 1] == 0x00) {
					return true;
				}
				else {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	// Converts "TAG=VALUE" text lines into hex TLV data, remapping some tags and skipping DFDF06.
	private String convertTlvText(byte[] text) {
		// The whole text is handled as lower-case hex, so lines are split on hex separators and
		// fields on "3d", the hex of '='.
		StringBuffer bur = new StringBuffer();
		String str = GPMethods.bytesToHexString(text);
		str = str.toLowerCase();
		// The platform line separator is tried first. If that leaves a single piece, CRLF is
		// tried, then LF.
		String[] line = str.split(GPMethods.str2HexStr(System.getProperty("line.separator")));
		if (line.length > 1) {
			for (String s : line) {
				// Only lines with exactly one separator become TLVs. Other lines are dropped.
				String[] lin = s.split("3d");
				if (lin.length == 2) {
					String length = "";
					// The value text is hex, so half its character count is its byte length. For
					// example, "9F1A=0156" has a value "0156" of 2 bytes.
					int valueLength = GPMethods.hexStr2Str(lin[1]).length() / 2;
					// Lengths under 128 use two hex digits: 2 becomes "02" and 10 becomes "0a".
					// The line "9F1A=0156" then becomes "9F1A020156".
					if (valueLength < 128) {
						String str1 = Integer.toHexString(valueLength);
						if (str1.length() == 2) {
							length = str1;
						}
						else {
							length = "0" + str1;
						}
					}
					else if (valueLength < 256) {
						// Lengths from 128 to 255 are written as "81" followed by one byte. For
						// example, 200 becomes "81c8".
						length = "81" + Integer.toHexString(valueLength);
					}
					else {
						// Lengths of 256 and above are written as "82" followed by two big-endian
						// bytes. For example, 300 becomes "82012c".
						length = "82" + GPMethods.bytesToHexString(new byte[] { (byte) (valueLength / 256), (byte) (valueLength % 256) });
					}
					
					// Tags are compared after decoding, so the remap below matches only upper-case
					// tag text.
					String tag = GPMethods.hexStr2Str(lin[0]);
					
					if(tag.equals("FF0D")){
						tag = "DF11";
					}
					if(tag.equals("FF0E")){
						tag = "DF13";
					}
					if(tag.equals("FF0F")){
						tag = "DF12";
					}
					
					if(tag.equals("DFDF10")){
						tag = "DF15";
					}
					if(tag.equals("DFDF11")){
						tag = "DF17";
					}
					if(tag.equals("DFDF12")){
						tag = "DF16";
					}
					
					// Lines tagged DFDF06 are left out of the output.
					if(!tag.equals("DFDF06")) {
						bur.append(tag + length + GPMethods.hexStr2Str(lin[1]));
					}
				}
			}
			return bur.toString();
		}

		// This pass uses CRLF, with the same line conversion as above.
		line = str.split("0d0a");
		if (line.length > 1) {
			for (String s : line) {
				String[] lin = s.split("3d");
				if (lin.length == 2) {
					String length = "";
					int valueLength = GPMethods.hexStr2Str(lin[1]).length() / 2;
					if (valueLength < 128) {
						String str1 = Integer.toHexString(valueLength);
						if (str1.length() == 2) {
							length = str1;
						}
						else {
							length = "0" + str1;
						}
					}
					else if (valueLength < 256) {
						length = "81" + Integer.toHexString(valueLength);
					}
					else {
						length = "82" + GPMethods.bytesToHexString(new byte[] { (byte) (valueLength / 256), (byte) (valueLength % 256) });
					}
					
					String tag = GPMethods.hexStr2Str(lin[0]);
					
					if(tag.equals("FF0D")){
						tag = "DF11";
					}
					if(tag.equals("FF0E")){
						tag = "DF13";
					}
					if(tag.equals("FF0F")){
						tag = "DF12";
					}
					
					if(tag.equals("DFDF10")){
						tag = "DF15";
					}
					if(tag.equals("DFDF11")){
						tag = "DF17";
					}
					if(tag.equals("DFDF12")){
						tag = "DF16";
					}
					
					if(!tag.equals("DFDF06")) {
						bur.append(tag + length + GPMethods.hexStr2Str(lin[1]));
					}
				}
			}
			return bur.toString();
		}
		
		// This pass uses LF, with the same line conversion as above.
		line = str.split("0a");
		if(line.length > 1) {
			for (String s : line) {
				String[] lin = s.split("3d");
				if (lin.length == 2) {
					String length = "";
					int valueLength = GPMethods.hexStr2Str(lin[1]).length() / 2;
					if (valueLength < 128) {
						String str1 = Integer.toHexString(valueLength);
						if (str1.length() == 2) {
							length = str1;
						}
						else {
							length = "0" + str1;
						}
					}
					else if (valueLength < 256) {
						length = "81" + Integer.toHexString(valueLength);
					}
					else {
						length = "82" + GPMethods.bytesToHexString(new byte[] { (byte) (valueLength / 256), (byte) (valueLength % 256) });
					}
					
					String tag = GPMethods.hexStr2Str(lin[0]);
					
					if(tag.equals("FF0D")){
						tag = "DF11";
					}
					if(tag.equals("FF0E")){
						tag = "DF13";
					}
					if(tag.equals("FF0F")){
						tag = "DF12";
					}
					
					if(tag.equals("DFDF10")){
						tag = "DF15";
					}
					if(tag.equals("DFDF11")){
						tag = "DF17";
					}
					if(tag.equals("DFDF12")){
						tag = "DF16";
					}
					
					if(!tag.equals("DFDF06")) {
						bur.append(tag + length + GPMethods.hexStr2Str(lin[1]));
					}
				}
			}
			return bur.toString();
		}

		// Text with no line breaks of any of the three kinds returns null.
		return null;
	}	
	
	// Parses BER-TLV encoded bytes into a list of TLV objects.
	private List parseTlv(byte[] pD)
	{
		// Reads tag, length and value in turn until the input is used up.
		List tlvList = new ArrayList();
		for (int start = 0; start < pD.length;) {
			TLV tlv = new TLV();

			int tagStart = start;
			int tagEnd = start;

			byte[] tmpTag = new byte[3];

			// A first tag byte with its low five bits all set starts a multi-byte tag. If the
			// second byte has its top bit set, a third byte follows, so a tag has at most three
			// bytes. For example, 9F 1A gives the two-byte tag 9f1a.
			if ((pD[start] & 0x1F) == 31)
			{
				tmpTag[0] = pD[start];
				start++;
				if ((pD[start] & 0x80) == 128)
				{
					tmpTag[1] = pD[start];
					start++;
					tmpTag[2] = pD[start];
				}
				else
				{
					tmpTag[1] = pD[start];
				}
			}
			else
			{
				tmpTag[0] = pD[start];
			}

			start++;

			tagEnd = start;

			// Keeps only the tag bytes actually read, which is one to three bytes.
			tlv.setTag(GPMethods.bytesToHexString(Arrays.copyOfRange(tmpTag,	0, tagEnd - tagStart)));

			start = tagStart + (tagEnd - tagStart);

			int lengthEnd = 0;

			byte[] lengthByte = null;

			// 0x81 means one length byte follows and 0x82 means two follow. Any other byte is the
			// length itself, read as unsigned hex.
			if (pD[start] == -127)
			{
				lengthByte = new byte[1];
				start++;
				lengthByte[0] = pD[start];
			}
			else if (pD[start] == -126)
			{
				lengthByte = new byte[2];
				start++;
				lengthByte[0] = pD[start];
				start++;
				lengthByte[1] = pD[start];
			}
			else
			{
				lengthByte = new byte[1];
				lengthByte[0] = pD[start];
			}

			start++;
			lengthEnd = start;

			int len = Integer.parseInt(GPMethods.bytesToHexString(lengthByte),	16);

			tlv.setLen(len);

			// A length running past the end of the input yields data padded with zero bytes by
			// Arrays.copyOfRange.
			tlv.setData(Arrays.copyOfRange(pD, lengthEnd, lengthEnd + len));

			// The next TLV starts right after this value's data.
			start = lengthEnd + len;

			tlvList.add(tlv);
		}
		return tlvList;
	}

	/**
	 * Sends F0 A3 00 FF 00 and returns true exactly when the reply ends with 90 00.
	 */
	@Override
	public boolean isTerminalLocked(){
		try {
			String cmd = "F0A300FF00";
			byte[] bytes = GPMethods.str2bytes(cmd);
			byte[] response = new byte[300];
			int len = deviceService.transcommand(bytes, bytes.length, response, 3000);
			if (len <= 0) {
				return false;
			}
			else {
				byte[] result = new byte[len];
				System.arraycopy(response, 0, result, 0, len);
				
				if (result[len - 2] == (byte) 0x90 && result[len - 1] == 0x00) {
					return true;
				}
				else {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Sends F0 A3 01 FF 00 and returns true exactly when the reply ends with 90 00.
	 */
	@Override
	public boolean isPinpadReady(){
		try {
			String cmd = "F0A301FF00";
			byte[] bytes = GPMethods.str2bytes(cmd);
			byte[] response = new byte[300];
			int len = deviceService.transcommand(bytes, bytes.length, response, 3000);
			if (len <= 0) {
				return false;
			}
			else {
				byte[] result = new byte[len];
				System.arraycopy(response, 0, result, 0, len);
				
				if (result[len - 2] == (byte) 0x90 && result[len - 1] == 0x00) {
					return true;
				}
				else {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the byte just before the status as a signed value, so 0x80 comes back as -128. The
	 * method returns 0 on failure.
	 */
	@Override
	public int getAIDIndex(){
		try {
			String cmd = "F0A302FF00";
			byte[] bytes = GPMethods.str2bytes(cmd);
			byte[] response = new byte[300];
			int len = deviceService.transcommand(bytes, bytes.length, response, 3000);
			if (len <= 0) {
				return 0;
			}
			else {
				byte[] result = new byte[len];
				System.arraycopy(response, 0, result, 0, len);
				
				if (result[len - 2] == (byte) 0x90 && result[len - 1] == 0x00) {
					return (int) result[len - 3];
				}
				else {
					return 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Reads all reply data before the status as one hex number. For example, bytes 01 02 give 258.
	 */
	@Override
	public int getRIDIndex(){
		try {
			String cmd = "F0A305FF00";
			byte[] bytes = GPMethods.str2bytes(cmd);
			byte[] response = new byte[300];
			int len = deviceService.transcommand(bytes, bytes.length, response, 3000);
			if (len <= 0) {
				return 0;
			}
			else {
				byte[] result = new byte[len];
				System.arraycopy(response, 0, result, 0, len);
				
				if (result[len - 2] == (byte) 0x90 && result[len - 1] == 0x00) {
					return Integer.parseInt(Utils.bytesToHexString(result, result.length - 2), 16);
				}
				else {
					return 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Reads all reply data before the status as one hex number, in the same way as getRIDIndex,
	 * with the fourth command byte 03.
	 */
	@Override
	public int getCAIndex(){
		try {
			String cmd = "F0A303FF00";
			byte[] bytes = GPMethods.str2bytes(cmd);
			byte[] response = new byte[300];
			int len = deviceService.transcommand(bytes, bytes.length, response, 3000);
			if (len <= 0) {
				return 0;
			}
			else {
				byte[] result = new byte[len];
				System.arraycopy(response, 0, result, 0, len);
				
				if (result[len - 2] == (byte) 0x90 && result[len - 1] == 0x00) {
					return Integer.parseInt(Utils.bytesToHexString(result, result.length - 2), 16);
				}
				else {
					return 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Reads the stored configuration length as a hex number. It returns 0 on failure, and that
	 * makes getEmvConfig use a single request.
	 */
	private int getEmvConfigLength(){
		try {
			String cmd = "F07F020000";
			byte[] bytes = GPMethods.str2bytes(cmd);
			byte[] response = new byte[300];
			int len = deviceService.transcommand(bytes, bytes.length, response, 3000);
			if (len <= 0) {
				return 0;
			}
			else {
				byte[] result = new byte[len];
				System.arraycopy(response, 0, result, 0, len);
				
				if (result[len - 2] == (byte) 0x90 && result[len - 1] == 0x00) {
					return Integer.parseInt(Utils.bytesToHexString(result, result.length - 2), 16);
				}
				else {
					return 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * Sends F0 B1 00 with the channel in byte 3, then 00. Channel 0x02 gives the same frame as
	 * openICChannel.
	 */
	@Override
	public boolean openChannel(Byte channelIndex) {
		
		byte[] command = GPMethods.str2bytes("F0B1000200");
		command[3] = channelIndex;
		byte[] pR = new byte[300];
		int len = deviceService.transcommand(command, command.length, pR, 3000);
		if (len > 0)
		{
			byte[] response = new byte[len];
			System.arraycopy(pR, 0, response, 0, len);
			if (response[len - 2] == (byte) 0x90 && response[len - 1] == 0x00)
			{				
				return true;		
			}
		}
		return false;
	}
	/**
	 * Sends F0 B2 00 with the channel in byte 3, then 00. Channel 0x02 gives the same frame as
	 * closeICChannel.
	 */
	@Override
	public boolean closeChannel(Byte channelIndex) {
		byte[] command = GPMethods.str2bytes("F0B2000200");
		command[3] = channelIndex;
		byte[] pR = new byte[300];
		int len = deviceService.transcommand(command, command.length, pR, 3000);
		if (len > 0)
		{
			byte[] response = new byte[len];
			System.arraycopy(pR, 0, response, 0, len);
			if (response[len - 2] == (byte) 0x90 && response[len - 1] == 0x00)
			{				
				return true;		
			}
		}
		return false;
	}
	
	/**
	 * Shows up to two prompts and reads an amount typed on the device. The result holds
	 * "errorCode", plus "amount" when data came back.
	 */
	@Override
	public HashMap deviceCustomInput(String amountTitle, String keyboardTitle,
			Byte channelIndex, int direction) {
		byte[] rpply = new byte[300];
		
		// The header is F0 A8 00, then the channel, the length of what follows, and the direction
		// byte.
		byte[] tmp = { (byte) 0xF0,(byte) 0xA8,0x00,0x00,0x00,(byte) direction};
		
		HashMap result = new HashMap();
		
		String resultCode = "9000";
		
		try {
			tmp[3] = channelIndex;
			
			String txt = "";

			byte[] byteLength = null;

			int tlvlength = 6;

			if ((amountTitle == null) || (amountTitle.length() == 0))
			{

				txt = "";
			}
			else
			{

				// Each title is cut to 21 characters and sent in GBK. The amount title goes under
				// tag 01 and the keyboard title under tag 02, each with a one-byte length.
				if (amountTitle.length() > 21)
				{
					amountTitle = amountTitle.substring(0, 21);
				}

				byte[] _send = amountTitle.getBytes("GBK");

				txt = "01" + GPMethods.bytesToHexString(new byte[] { (byte) _send.length })
						+ GPMethods.bytesToHexString(_send);

			}

			if ((keyboardTitle == null) || (keyboardTitle.length() == 0))
			{

			}
			else
			{
				if (keyboardTitle.length() > 21)
				{
					keyboardTitle = keyboardTitle.substring(0, 21);
				}
				
				byte[] _send = keyboardTitle.getBytes("GBK");

				txt = txt + "02" + GPMethods.bytesToHexString(new byte[] { (byte) _send.length })
						+ GPMethods.bytesToHexString(_send);
			}

			if (txt.length() == 0)
			{
				byteLength = null;

				tlvlength = 6 + 0;
			}
			else
			{				
				byteLength = GPMethods.str2bytes(txt);

				tlvlength = 6 + byteLength.length;				
			}

			byte[] tlv = new byte[tlvlength];

			// The length byte counts the direction byte and the titles. A 6-byte amount title
			// alone gives 8 title bytes, a 14-byte frame and a length byte of 9.
			tmp[4] = (byte) (tlvlength - 5);

			System.arraycopy(tmp, 0, tlv, 0, 6);

			if (txt.length() != 0)
			{
				System.arraycopy(byteLength, 0, tlv, 6, byteLength.length);
			}

			int len = deviceService.transcommand(tlv, tlv.length, rpply, 3000);

			// A reply under 2 bytes sets "0010". A reply of -3 also cancels the pending device
			// operation.
			if (len < 2)
			{
				Log.d(logTag, "获取金额失败");

				resultCode = "0010";

				if (len == -3)
				{			
					deviceService.cancel();
				}
			}
			else if (len == 2)
			{

				// A 2-byte reply is taken as the status alone, and its hex becomes errorCode.
				resultCode = GPMethods.bytesToHexString(new byte[] { rpply[len - 2], rpply[len - 1] });

			}
			else
			{				
				// Longer replies drop the last 4 hex characters, which are the status, and keep
				// the rest as the amount. errorCode stays "9000" because these status bytes are
				// not checked.
				String amountFromDevice = Utils.bytesToHexString(rpply, len).substring(0, Utils.bytesToHexString(rpply, len).length() - 4);
				
				Log.d("amountFromDevice", amountFromDevice);

				result.put("amount", amountFromDevice);

			}
		} catch (Exception e) {
			// Any exception, including a failed GBK encoding, sets errorCode "0012".
			resultCode = "0012";
		}
		result.put("errorCode", resultCode);
		return result;
	}
	
}

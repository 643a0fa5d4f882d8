package com.cylalix.device.facade;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.cylalix.device.ability.DeviceInfoAbility;
import com.cylalix.device.ability.DeviceSnAbility;
import com.cylalix.device.ability.TradeAbility;
import com.cylalix.device.command.IAbilityCommand;
import com.cylalix.device.delegate.ErrorFactory;
import com.cylalix.device.delegate.UpgradeListener;
import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.device.utils.DeviceLogger;
import com.cylalix.device.utils.GPMethods;
import com.cylalix.utils.tlv.libs.TLV;
import com.cylalix.utils.tlv.libs.TLVParser;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * The device operations of the facades: it creates the AndroidDeviceApi for the chosen transport
 * and sends the commands of the IAbilityCommand table through it. Replies are {@code data SW1 SW2};
 * a status other than 90 00 is broadcast as "INTENT_ERROR" under the ErrorFactory key of the
 * operation. Swipe, PIN and confirm are left to the subclass.
 */
public abstract class AbsDeviceTotalAbility implements DeviceInfoAbility, DeviceSnAbility, TradeAbility {

	protected IAbilityCommand cmdProvider;
	protected String tag = AbsDeviceTotalAbility.class.getSimpleName();
	protected ArrayList<BluetoothDevice> scanedDevices;
	private final Context context;
	private AndroidDeviceApi<Object, Object, Object> adi;
	private TYDeviceType deviceType;
	private boolean connected;

	/** Timeout of one command exchange, in milliseconds. */
	private static final int TIMEOUT = 3000;
	/** Largest firmware part sent in one frame. */
	private static final int UPGRADE_FRAME = 240;

	public AbsDeviceTotalAbility(IAbilityCommand cmdProvider, Context context) {
		this.cmdProvider = cmdProvider;
		this.context = context;
	}

	public abstract HashMap<String, String> swipeCard(String amt, String time, byte cardTypes, byte timeout,
			Object... objs);

	public abstract HashMap<String, String> getEncPinblock(String cardNo, byte mode, Object... objs);

	public abstract boolean confirmTransaction(String... messages);

	public String getAPIVersion() {
		return ToolVersion.TOOL_VERSION;
	}

	public void setDebugLevel(boolean debug, boolean info, boolean error) {
		DeviceLogger.setLevel(debug, info, error);
	}

	/**
	 * Initialises the transport of the type on the AndroidDeviceApi (created on first use; a new init
	 * drops the previous transport); false for a null type or a failed init.
	 */
	public boolean initDevice(TYDeviceType type) {
		if (type == null) {
			return false;
		}
		deviceType = type;
		connected = false;
		if (adi == null) {
			adi = new AndroidDeviceApi<Object, Object, Object>();
		}
		Boolean result;
		if (type == TYDeviceType.AUDIO_DEVICE) {
			result = adi.init(context, "AudioDevice");
		} else if (type == TYDeviceType.BT_DEVICE) {
			result = adi.init(context, "BlueToothDevice");
		} else {
			// The reader's vendor id; the USB layer keeps the ids but matches readers by class.
			result = adi.init(context, "USBDevice", new int[] { 0xA625 }, new int[0]);
		}
		DeviceLogger.info(tag, "initDevice " + type + ":" + result);
		return result != null && result;
	}

	public TYDeviceType getDeviceType() {
		return deviceType;
	}

	/**
	 * Discovers Bluetooth devices for ms milliseconds; the list holds each address once.
	 */
	public ArrayList<BluetoothDevice> scanDevice(int ms) {
		scanedDevices = new ArrayList<BluetoothDevice>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothFoundReceiver receiver = new BluetoothFoundReceiver(this);
		context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		try {
			adapter.startDiscovery();
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			adapter.cancelDiscovery();
			context.unregisterReceiver(receiver);
		}
		return scanedDevices;
	}

	/**
	 * Connects the transport: Bluetooth takes the device of the address, audio the address as PN
	 * (or null), USB the attached device of that name (or the first one).
	 */
	public boolean connectDevice(String address, boolean flag) {
		if (adi == null) {
			return false;
		}
		Object target = address;
		if (deviceType == TYDeviceType.BT_DEVICE) {
			target = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		} else if (deviceType == TYDeviceType.USB_DEVICE) {
			Map<String, UsbDevice> devices = ((UsbManager) context.getSystemService(Context.USB_SERVICE))
					.getDeviceList();
			target = address != null ? devices.get(address)
					: devices.isEmpty() ? null : devices.values().iterator().next();
			if (target == null) {
				return false;
			}
		}
		connected = adi.connect(target);
		DeviceLogger.info(tag, "connectDevice:" + connected);
		return connected;
	}

	public boolean isDeviceConnected() {
		return connected;
	}

	/**
	 * Tells the terminal to drop the link, then closes the transport.
	 */
	public boolean disconnectDevice() {
		if (adi == null) {
			return false;
		}
		if (connected) {
			command(cmdProvider.getCommand(IAbilityCommand.DISCONN_DEVICE), null, null);
		}
		boolean result = adi.disConnect();
		connected = !result && connected;
		return result;
	}

	/**
	 * Cancels the running swipe or PIN entry.
	 */
	public boolean cancel() {
		DeviceTotalAbility.isCancel = true;
		return adi != null && adi.cancel();
	}

	public int transcommand(byte[] cmd, int len, byte[] recv, int timeoutMs) {
		if (adi == null) {
			return -15;
		}
		return adi.transCommand(cmd, len, recv, timeoutMs);
	}

	public String getDeviceSN() {
		byte[] sn = identity(IAbilityCommand.QUERY_DEVICESN, ErrorFactory.ERROR_GETSN);
		return sn == null ? null : new String(sn);
	}

	/** Hex of the PN text; null when the query fails. */
	public String getDevicePN() {
		byte[] pn = identity(IAbilityCommand.QUERY_DEVICEPN, ErrorFactory.ERROR_QUERYDEVICEPN);
		return pn == null ? null : GPMethods.bytesToHexString(pn);
	}

	/** Hex of the version text; null when the query fails. */
	public String getDeviceVersion() {
		byte[] version = identity(IAbilityCommand.QUERY_DEVICEVERSION, ErrorFactory.ERROR_QUERYDEVICEVERSION);
		return version == null ? null : GPMethods.bytesToHexString(version);
	}

	/**
	 * {@code isKeyboard} is "1" when the terminal has a PIN pad; null when the terminal gives no
	 * device information.
	 */
	@Override
	public HashMap getDeviceInfo() {
		byte[] info = identity(IAbilityCommand.GET_DEVICE_INFO, null);
		if (info == null) {
			return null;
		}
		HashMap<String, String> result = new HashMap<String, String>();
		result.put("isKeyboard", new String(info));
		return result;
	}

	public String getDeviceCSN() {
		byte[] csn = data(IAbilityCommand.QUERY_DEVICECSN, null, ErrorFactory.ERROR_GETCSN);
		return csn == null ? null : new String(csn);
	}

	/** {@code merNum} (15 digits) and {@code terNum} (8 digits). */
	public HashMap<String, String> getMerTerNum() {
		byte[] num = data(IAbilityCommand.QUERY_MERNUM_TERNUM, null, ErrorFactory.ERROR_GETMERTERNUM);
		if (num == null || num.length < 15) {
			return null;
		}
		String text = new String(num);
		HashMap<String, String> result = new HashMap<String, String>();
		result.put("merNum", text.substring(0, 15));
		result.put("terNum", text.substring(15));
		return result;
	}

	/** The 15-digit merchant number followed by the 8-digit terminal number. */
	public boolean updateMerTerNum(String merTerNum) {
		return merTerNum != null && data(IAbilityCommand.UPDATE_TERMERNUM, merTerNum.getBytes(),
				ErrorFactory.ERROR_UPDATEMERTERNUM) != null;
	}

	/** Hex of the 6-byte batch and flow number. */
	public String getBatchFlowNum() {
		byte[] num = data(IAbilityCommand.QUERY_BATCHNUM_FLOWNUM, null, ErrorFactory.ERROR_QUERYBATCHFLOWNUM);
		return num == null ? null : GPMethods.bytesToHexString(num);
	}

	public boolean updateBatchFlowNum(String hex) {
		return data(IAbilityCommand.UPDATE_BATCHFLOWNUM, GPMethods.str2bytes(hex),
				ErrorFactory.ERROR_UPDATEBATCHFLOWNUM) != null;
	}

	/** Hex of the sub-application parameters; "" when the terminal has none. */
	public String getDeviceSubApplicationParams() {
		byte[] params = data(IAbilityCommand.QUERY_DEVICESUBAPPPARAMS, null, ErrorFactory.ERROR_QUERYSUBAPPPARAMS);
		return params == null ? null : GPMethods.bytesToHexString(params);
	}

	/** Whether the PIN, MAC and track work keys are loaded, one flag byte each. */
	public boolean[] queryWorkKeysUpdated() {
		byte[] flags = data(IAbilityCommand.QUERY_WORKKEYS_UPDATED, null, ErrorFactory.ERROR_QUERYWORKKEYSTATUS);
		boolean[] result = new boolean[3];
		for (int i = 0; flags != null && i < flags.length && i < 3; i++) {
			result[i] = flags[i] != 0;
		}
		return result;
	}

	public boolean queryMainKeyUpdated() {
		byte[] flag = data(IAbilityCommand.QUERY_MAINKEY_UPDATED, null, ErrorFactory.ERROR_QUERYMKEYSTATUS);
		return flag != null && flag.length > 0 && flag[0] != 0;
	}

	/** The main key as 40 hex characters (16-byte key and 4-byte check value). */
	public boolean updateMainKey(String hex) {
		return data(IAbilityCommand.UPDATE_MAINKEY, GPMethods.str2bytes(hex), ErrorFactory.ERROR_UPDATEMAINKEY) != null;
	}

	/**
	 * Loads the three work keys (each 40 hex characters). The flags are those of onUpdateWorkingKey:
	 * main key loaded, then PIN, MAC and track key written.
	 */
	public boolean[] updateWorkKeys(String pin, String mac, String track) {
		boolean[] result = new boolean[4];
		result[1] = data(IAbilityCommand.UPDATE_PIK, GPMethods.str2bytes(pin), ErrorFactory.ERROR_UPDATEWORKKEY) != null;
		result[2] = data(IAbilityCommand.UPDATE_MAK, GPMethods.str2bytes(mac), ErrorFactory.ERROR_UPDATEWORKKEY) != null;
		result[3] = data(IAbilityCommand.UPDATE_TDK, GPMethods.str2bytes(track), ErrorFactory.ERROR_UPDATEWORKKEY) != null;
		result[0] = queryMainKeyUpdated();
		return result;
	}

	/**
	 * MAC of the data (byte[] or hex String) under the MAC key; flag goes in P1 (0x80 for data of
	 * 256 bytes or more). The result is under "resultMac", the status under "errorCode".
	 */
	public HashMap calculateMac(Object data, byte flag) {
		if (!isDeviceConnected()) {
			return null;
		}
		byte[] bytes = data instanceof byte[] ? (byte[]) data : GPMethods.str2bytes(String.valueOf(data));
		byte[] header = GPMethods.str2bytes(cmdProvider.getCommand(IAbilityCommand.CALCULATEMAC));
		header[2] = flag;
		byte[] reply = command(GPMethods.bytesToHexString(header), bytes, ErrorFactory.ERROR_CALCULATEMAC);
		HashMap<String, String> result = new HashMap<String, String>();
		result.put("errorCode", status(reply));
		if (ok(reply)) {
			result.put("resultMac", GPMethods.bytesToHexString(Arrays.copyOf(reply, reply.length - 2)));
		}
		return result;
	}

	/** Hands the host's reply (hex) to the card; "errorCode" is "9000" on success. */
	@Override
	public HashMap<String, String> tradeResponse(String hex) {
		if (!isDeviceConnected()) {
			return null;
		}
		byte[] reply = command(cmdProvider.getCommand(IAbilityCommand.TRADE_RESPONSE), GPMethods.str2bytes(hex),
				ErrorFactory.ERROR_TRADERESPONSE);
		HashMap<String, String> result = new HashMap<String, String>();
		result.put("errorCode", status(reply));
		return result;
	}

	/** Battery level in percent; -1 when the query fails. */
	public int queryPower() {
		byte[] level = data(IAbilityCommand.QUERY_POWER, null, ErrorFactory.ERROR_QUERYPOWER);
		return level == null || level.length == 0 ? -1 : level[0] & 0xFF;
	}

	/**
	 * Prints the slip: each field set in the slip and each entry of the map as a "name=value" line
	 * (GBK). mode goes in P1 (0 return, 1 download).
	 */
	public boolean printSalesSlip(SalesSlip slip, HashMap map, byte mode) {
		StringBuilder text = new StringBuilder();
		try {
			for (Field field : SalesSlip.class.getDeclaredFields()) {
				field.setAccessible(true);
				Object value = Modifier.isStatic(field.getModifiers()) ? null : field.get(slip);
				if (value != null) {
					text.append(field.getName()).append('=').append(value).append("\r\n");
				}
			}
		} catch (IllegalAccessException e) {
			return false;
		}
		if (map != null) {
			for (Object key : map.keySet()) {
				text.append(key).append('=').append(map.get(key)).append("\r\n");
			}
		}
		byte[] header = GPMethods.str2bytes(cmdProvider.getCommand(IAbilityCommand.PRINT_SALES_SLIP));
		header[2] = mode;
		return ok(command(GPMethods.bytesToHexString(header), text.toString().getBytes(Charset.forName("GBK")),
				ErrorFactory.ERROR_PRINTSALESSLIP));
	}

	/**
	 * Prints a custom slip item: kind goes in P1, the content (String as GBK text, or byte[]) is
	 * the data.
	 */
	public boolean printCustomSalesSlip(byte kind, Object content) {
		byte[] bytes = content instanceof byte[] ? (byte[]) content
				: String.valueOf(content).getBytes(Charset.forName("GBK"));
		byte[] header = GPMethods.str2bytes(cmdProvider.getCommand(IAbilityCommand.PRINT_CHARACTERIZED_SALES_SLIP));
		header[2] = kind;
		return ok(command(GPMethods.bytesToHexString(header), bytes, ErrorFactory.ERROR_PRINT_CHARACTERIZEDSALESSLIP));
	}

	/**
	 * Downloads a firmware image: {@code F0 F9 00 00 Lc offset(4) part} per part of up to 240
	 * bytes, then {@code F0 F9 01 00 08 length(4) CRC32(4)}, which the terminal checks before it
	 * installs the image.
	 */
	public boolean upgradeDevice(byte[] file, UpgradeListener listener) {
		if (file == null || file.length == 0) {
			listener.upgradeFail(UpgradeListener.SAVE_FILE_FAIL);
			return false;
		}
		try {
			for (int offset = 0; offset < file.length; offset += UPGRADE_FRAME) {
				int n = Math.min(UPGRADE_FRAME, file.length - offset);
				ByteArrayOutputStream part = new ByteArrayOutputStream();
				part.write(int4(offset));
				part.write(file, offset, n);
				if (!ok(command("F0F9000000", part.toByteArray(), null))) {
					listener.upgradeFail(UpgradeListener.DEVICE_DOWNLOAD_FAIL);
					return false;
				}
				listener.showProgress((offset + n) * 100 / file.length);
			}
			CRC32 crc = new CRC32();
			crc.update(file);
			ByteArrayOutputStream check = new ByteArrayOutputStream();
			check.write(int4(file.length));
			check.write(int4((int) crc.getValue()));
			if (!ok(command("F0F9010000", check.toByteArray(), null))) {
				listener.upgradeFail(UpgradeListener.EXPERIMENTAL_FAIL);
				return false;
			}
		} catch (Exception e) {
			listener.upgradeFail(UpgradeListener.EXCEPTION_FAIL);
			return false;
		}
		listener.upgradeDeviceSuccess();
		return true;
	}

	private static byte[] int4(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	/** The value of the first tag-01 item of an identity reply; null when it fails. */
	private byte[] identity(String key, String errorKey) {
		byte[] reply = data(key, null, errorKey);
		if (reply == null) {
			return null;
		}
		TLV[] tlvs = new TLVParser(new byte[] { 1 }).getTLVs(reply);
		return tlvs.length == 0 ? null : tlvs[0].getData();
	}

	/** The data of a 90 00 reply to the table's command key; null otherwise. */
	private byte[] data(String key, byte[] data, String errorKey) {
		byte[] reply = command(cmdProvider.getCommand(key), data, errorKey);
		return ok(reply) ? Arrays.copyOf(reply, reply.length - 2) : null;
	}

	/**
	 * Sends the header (hex) with the data; Lc becomes the data length, or 00 and two length bytes
	 * for 256 bytes and more. Returns the reply with its status word, or null when none came back
	 * or no device is connected.
	 */
	private byte[] command(String header, byte[] data, String errorKey) {
		if (header == null || !isDeviceConnected()) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(GPMethods.str2bytes(header), 0, 4);
			if (data == null) {
				out.write(GPMethods.str2bytes(header)[4]);
			} else if (data.length < 256) {
				out.write(data.length);
				out.write(data);
			} else {
				out.write(new byte[] { 0, (byte) (data.length >> 8), (byte) data.length });
				out.write(data);
			}
			byte[] cmd = out.toByteArray();
			byte[] recv = new byte[300];
			int ret = transcommand(cmd, cmd.length, recv, TIMEOUT);
			if (ret < 2) {
				DeviceLogger.error(tag, "error occurs,ret=" + ret);
				if (ret == -3 && errorKey != null) {
					sendBroadCast(errorKey, "interaction timeout");
				}
				return null;
			}
			byte[] reply = Arrays.copyOf(recv, ret);
			if (!ok(reply) && errorKey != null) {
				sendBroadCast(errorKey, status(reply));
			}
			return reply;
		} catch (Exception e) {
			DeviceLogger.error(tag, "error occurs:" + e);
			if (errorKey != null) {
				sendBroadCast(errorKey, "execute error");
			}
			return null;
		}
	}

	private static boolean ok(byte[] reply) {
		return reply != null && reply[reply.length - 2] == (byte) 0x90 && reply[reply.length - 1] == 0x00;
	}

	/** The status word as hex, "0010" when no reply came back. */
	private static String status(byte[] reply) {
		if (reply == null) {
			return "0010";
		}
		return GPMethods.bytesToHexString(Arrays.copyOfRange(reply, reply.length - 2, reply.length));
	}

	private void sendBroadCast(String key, String value) {
		Intent intent = new Intent("INTENT_ERROR");
		intent.putExtra(key, value);
		context.sendBroadcast(intent);
	}
}

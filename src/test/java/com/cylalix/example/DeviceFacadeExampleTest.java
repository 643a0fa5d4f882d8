package com.cylalix.example;

import com.cylalix.device.api.TYDeviceApi;
import com.cylalix.device.facade.TYDeviceType;
import com.cylalix.stubs.BluetoothTerminal;
import com.cylalix.stubs.Clock;
import com.cylalix.stubs.Terminal;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example of the device facade: an app reads a card and a PIN block from a reader on
 * Bluetooth (here the stand-in terminal) and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceFacadeExampleTest {

	@Test
	public void readCardAndPin() throws Exception {
		// the stand-in side: a reader with a card at it and a PIN key loaded
		Clock.start();
		Terminal terminal = new Terminal();
		terminal.card = new Terminal.Card(1, "6228480012345678", "2512", "220", "6228480012345678D2512201",
				"9F2608A1B2C3D4E5F607");
		terminal.pinKey = Terminal.unhex("0123456789ABCDEFFEDCBA9876543210");
		BluetoothTerminal reader = new BluetoothTerminal(terminal, "00:11:22:33:44:77", "TY reader");

		// the app's part
		TYDeviceApi api = new TYDeviceApi(RuntimeEnvironment.getApplication());
		api.initDevice(TYDeviceType.BT_DEVICE);
		// connecting waits for the system's link broadcast, so it runs off the main thread
		boolean connected = BluetoothTerminal.whileLooping(() -> api.connectDevice("00:11:22:33:44:77"));
		System.out.println("connected: " + connected);
		HashMap<String, String> card = api.swipeCard("100", "251216120000", (byte) 0);
		System.out.println("card: " + card);
		System.out.println("PIN block: " + api.requestPin());
		BluetoothTerminal.whileLooping(() -> api.disconnect());

		reader.close();
		Clock.stop();
	}
}

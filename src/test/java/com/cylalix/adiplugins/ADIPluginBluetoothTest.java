/*
 * Robolectric tests of how ADIPlugin.connectBTDevice picks a Bluetooth connection type for one
 * MAC. They pre-seed three inputs: the stored type in the "newBluetoothConfig" preferences,
 * per-type exchange statistics, and upload marks. The stub server supplies reports and a named
 * type. After each connect, the tests check three things: the type BlueToothConfig holds, the type
 * stored back for the MAC, and any report the server received. Connect and disconnect both run
 * inside BluetoothTerminal.whileLooping.
 */
package com.cylalix.adiplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.stubs.BluetoothTerminal;
import com.cylalix.stubs.Clock;
import com.cylalix.stubs.ConfigServer;
import com.cylalix.stubs.Terminal;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ADIPluginBluetoothTest {

	private static final String MAC = "00:11:22:33:44:66";
	/**
	 * The get-PN command; its expected reply length comes from a fresh Terminal processing the
	 * same bytes.
	 */
	private static final byte[] GET_PN = { (byte) 0xFE, 0x01, 0x01, 0x03, 0x00 };

	private final Context context = RuntimeEnvironment.getApplication();
	private final AndroidDeviceApi<Boolean, Context, Object> adi = new AndroidDeviceApi<Boolean, Context, Object>();
	private BluetoothTerminal reader;
	private ConfigServer server;

	@Before
	public void setUp() throws Exception {
		Clock.start();
		reader = new BluetoothTerminal(new Terminal(), MAC, "TY reader");
		server = new ConfigServer();
		ADIPlugin.setDefaultServerIP(server.ip());
		ADIPlugin.setDefaultServerPort(server.port());
		adi.init(context, "BlueToothDevice", null, null, "0", "0", false);
	}

	@After
	public void tearDown() throws Exception {
		BluetoothTerminal.whileLooping(() -> adi.disConnect());
		reader.close();
		server.stop();
		Clock.stop();
	}

	private boolean connect() throws Exception {
		return BluetoothTerminal.whileLooping(() -> ADIPlugin.connectBTDevice(adi, MAC, context));
	}

	/**
	 * Writes the statistics ADIPlugin reads for one type into the preferences file
	 * "TRANSCOMMAND_STATISTICS" + MAC + type. For example, total 10 and success 4 give the rate
	 * 0.4 that appears in the report below.
	 */
	private void statistics(int commType, int total, int success) {
		context.getSharedPreferences("TRANSCOMMAND_STATISTICS" + MAC + commType, Context.MODE_PRIVATE).edit()
				.putInt("total", total).putInt("success", success).commit();
	}

	private SharedPreferences config() {
		return context.getSharedPreferences("newBluetoothConfig", Context.MODE_PRIVATE);
	}

	@Test
	public void aNewReaderGetsTheFirstUntestedTypeWhichIsKept() throws Exception {
		assertTrue(connect());
		// With no stored type, 81 is chosen and kept. It is the same value (0x51) that
		// BlueToothConfig then reports.
		assertEquals(81, config().getInt(MAC, -1));
		assertEquals(0x51, BlueToothConfig.getBtConnType());
		// Every fifth exchange is counted where ADIPlugin reads the type's success rate.
		byte[] res = new byte[300];
		// Five exchanges are run so that one is counted. With every reply correct, the rate read
		// back is 1.
		for (int i = 0; i < 5; i++) {
			assertEquals(new Terminal().process(GET_PN).length, adi.transCommand(GET_PN, GET_PN.length, res, 3000));
		}
		assertEquals(Float.valueOf(1f), BluetoothParamUtil.getSuccessRate(context, MAC, 81));
	}

	@Test
	public void aTypeThatFailsOftenIsReportedOnceAndTheUntestedOneTried() throws Exception {
		config().edit().putInt(MAC, 81).commit();
		// Four successes out of ten give the "percent" of 0.4. After the report, the type is
		// marked uploaded and 82 (0x52) is tried instead.
		statistics(81, 10, 4);
		assertTrue(connect());

		Map<String, String> report = server.reports("uploadLowSuccessPhone").get(0);
		assertEquals("81", report.get("commType"));
		assertEquals("0.4", report.get("percent"));
		assertTrue(BluetoothParamUtil.isUploaded(context, MAC, 81));
		assertEquals(82, config().getInt(MAC, -1));
		assertEquals(0x52, BlueToothConfig.getBtConnType());
	}

	@Test
	public void aTypeWithFewFailuresIsUsedAsStored() throws Exception {
		config().edit().putInt(MAC, 82).commit();
		// Type 82 is kept with 2 successes out of 6, and the server gets no report.
		statistics(82, 6, 2);
		assertTrue(connect());
		assertEquals(0x52, BlueToothConfig.getBtConnType());
		assertTrue(server.reports.isEmpty());
	}

	@Test
	public void whenEveryTypeIsTestedTheServerNamesOne() throws Exception {
		config().edit().putInt(MAC, 81).commit();
		statistics(81, 10, 0);
		statistics(82, 10, 0);
		// Both types have failed every counted exchange and 81 is already marked uploaded, so no
		// report is sent and the server's answer decides.
		BluetoothParamUtil.markUploaded(context, MAC, 81);
		// The server's "52" is read as hex, so BlueToothConfig gets 0x52 and the preference stores
		// 0x52, which is 82.
		server.btParams.put(MAC, "52");
		assertTrue(connect());
		assertTrue(server.reports.isEmpty());
		assertEquals(0x52, BlueToothConfig.getBtConnType());
		assertEquals(0x52, config().getInt(MAC, -1));
	}
}

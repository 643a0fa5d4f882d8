/*
 * Robolectric tests of ADIPlugin's server lookups against a stub ConfigServer. paramsDownload
 * returns the phone parameters stored for this model. getBtPnFromMac maps a MAC to a PN through an
 * address table of ranges. The shipped table is copied to btdevice.xml in the app's files, and a
 * server table replaces it only when online and only when its version is newer. setAdiBtPN applies
 * the downloaded phone config of a PN to an initialised Bluetooth api.
 */
package com.cylalix.adiplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.cylalix.bluetooth.manage.BlueToothManage;
import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.stubs.ConfigServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ADIPluginServerTest {

	/**
	 * The template takes a version string and holds one PN whose range runs from 001122330000 to
	 * 0011223300FF inclusive.
	 */
	private static final String TABLE = "<btdevice><version>%s</version>"
			+ "<device type=\"D20063240\"><from>001122330000</from><to>0011223300FF</to></device>"
			+ "</btdevice>";

	private Context context;
	private ConfigServer server;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Deleting the saved table makes each test start from the shipped copy.
		new File(context.getFilesDir(), "btdevice.xml").delete();
		server = new ConfigServer();
		ADIPlugin.setDefaultServerIP(server.ip());
		ADIPlugin.setDefaultServerPort(server.port());
	}

	@After
	public void tearDown() {
		ADIPlugin.setAllowOnlineInteraction(false);
		server.stop();
	}

	@Test
	public void paramsDownloadAsksTheSetServerForThisModel() {
		server.audioParams.put("robolectric", "<mobile model=\"robolectric\"><deviceType>D20063240</deviceType></mobile>");
		// The server's text comes back unchanged; with no entry for the model the result is an
		// empty string.
		assertEquals(server.audioParams.get("robolectric"), ADIPlugin.paramsDownload("1", null));
		server.audioParams.clear();
		assertEquals("", ADIPlugin.paramsDownload("1", null));
	}

	@Test
	public void btPnComesFromTheNewerServerTableOnlyWhenOnline() {
		String mac = "00:11:22:33:00:42";
		// This version is newer than the shipped table's, which is why the online lookup below
		// adopts it.
		server.btAddressTable = String.format(TABLE, "20260101");
		// Offline: the shipped table is copied to the app's files and holds no range for it.
		assertNull(ADIPlugin.getBtPnFromMac(mac, context, null));
		assertTrue(new File(context.getFilesDir(), "btdevice.xml").exists());

		ADIPlugin.setAllowOnlineInteraction(true);
		assertEquals("D20063240", ADIPlugin.getBtPnFromMac(mac, context, null));
		// The newer table was saved: it answers offline, and a MAC outside the range finds none.
		ADIPlugin.setAllowOnlineInteraction(false);
		// The upper end of the range, given without colons, still matches; the next address,
		// 001122330100, does not.
		assertEquals("D20063240", ADIPlugin.getBtPnFromMac("0011223300FF", context, null));
		assertNull(ADIPlugin.getBtPnFromMac("001122330100", context, null));
	}

	@Test
	public void anOlderOrUnversionedServerTableIsNotAdopted() {
		// Neither a table with this version nor one without any version replaces the shipped one,
		// so the MAC stays unresolved.
		server.btAddressTable = String.format(TABLE, "00000000");
		ADIPlugin.setAllowOnlineInteraction(true);
		assertNull(ADIPlugin.getBtPnFromMac("001122330042", context, null));
		server.btAddressTable = "<btdevice></btdevice>";
		assertNull(ADIPlugin.getBtPnFromMac("001122330042", context, null));
	}

	@Test
	public void setAdiBtPNAppliesThePhoneConfigOfThatPn() {
		// The default adapter is enabled so that init as "BlueToothDevice" succeeds and gives a
		// BlueToothManage delegate.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		AndroidDeviceApi<Boolean, Context, Object> adi = new AndroidDeviceApi<Boolean, Context, Object>();
		assertTrue(adi.init(context, "BlueToothDevice"));
		((BlueToothManage<?, ?, ?>) adi.getDelegate()).downloadNetParams(
				"<mobile model=\"robolectric\"><deviceType>P1</deviceType><connType>51</connType></mobile>");

		// Applying P1 sets it as the target device type, and its connType "51", read as hex,
		// becomes 0x51.
		assertTrue(ADIPlugin.setAdiBtPN(adi, "P1"));
		assertEquals("P1", BlueToothConfig.getTargetDeviceType());
		assertEquals(0x51, BlueToothConfig.getBtConnType());

		AndroidDeviceApi<Boolean, Context, Object> none = new AndroidDeviceApi<Boolean, Context, Object>();
		// An api that was never initialised has no delegate to apply the config to, so the call
		// returns false.
		assertFalse(ADIPlugin.setAdiBtPN(none, "P1"));
	}
}

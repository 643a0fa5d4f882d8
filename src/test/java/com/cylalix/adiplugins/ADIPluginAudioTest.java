/*
 * Robolectric tests of ADIPlugin.connectAudioDevice against a stub audio terminal and a local
 * ConfigServer. setUp points ADIPlugin's static settings at the server and initialises the api as
 * "AudioDevice". tearDown undoes those settings so later tests start offline. One test connects
 * with parameters downloaded for the device model. The other drives the failure path: a mute
 * terminal makes the connection fail, which leaves the fail.xml mark and sends a report. A
 * background connection then waits on the retry dialog, which the test answers on the main looper.
 */
package com.cylalix.adiplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.stubs.AudioTerminal;
import com.cylalix.stubs.ConfigServer;
import com.cylalix.stubs.Terminal;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTerminal.Track.class)
public class ADIPluginAudioTest {

	/** A PN the audio manager serves with its standard driver. */
	private static final String PN = "D30000001";
	/** ADIPlugin's default PN, whose parameters the server holds. */
	private static final String DEFAULT_PN = "D20063240";

	private final Context context = RuntimeEnvironment.getApplication();
	private final Terminal terminal = new Terminal();
	private final AndroidDeviceApi<Object, Object, Object> adi = new AndroidDeviceApi<Object, Object, Object>();
	/**
	 * A single background thread runs the connection, because connectAudioDevice blocks on the
	 * retry dialog while the test thread idles the main looper and clicks its buttons.
	 */
	private final ExecutorService caller = Executors.newSingleThreadExecutor();
	private ConfigServer server;

	@Before
	public void setUp() throws Exception {
		terminal.pn = PN;
		AudioTerminal.install(terminal);
		server = new ConfigServer();
		ADIPlugin.setDefaultServerIP(server.ip());
		ADIPlugin.setDefaultServerPort(server.port());
		ADIPlugin.setAllowOnlineInteraction(true);
		ADIPlugin.setAudioDevicePN(PN);
		adi.init(context, "AudioDevice");
	}

	@After
	public void tearDown() {
		adi.disConnect();
		AudioTerminal.uninstall();
		// ADIPlugin keeps these settings in static state, so each one is reset here; otherwise
		// they would leak into tests that expect offline behaviour.
		ADIPlugin.setAllowOnlineInteraction(false);
		server.stop();
		caller.shutdownNow();
	}

	@Test
	public void connectsWithParametersFromTheServer() {
		terminal.pn = DEFAULT_PN;
		ADIPlugin.setAudioDevicePN(DEFAULT_PN);
		// The entry is keyed "robolectric", the model name the device reports under Robolectric,
		// so the download for this phone finds it.
		server.audioParams.put("robolectric", "<mobile model=\"robolectric\"><deviceType>" + DEFAULT_PN
				+ "</deviceType><ResponseDelay>200</ResponseDelay></mobile>");
		assertTrue(ADIPlugin.connectAudioDevice(adi, context, false));
		assertTrue(adi.getDelegate() instanceof com.cylalix.audio.manage.AudioManager);
		assertTrue(((com.cylalix.audio.manage.AudioManager) adi.getDelegate()).checkAudioParamsExistingState(DEFAULT_PN));
		byte[] res = new byte[300];
		// Sends the five-byte get-PN command. The expected reply length is the PN length plus 4,
		// so 9 + 4 = 13 bytes for D20063240.
		assertEquals(DEFAULT_PN.length() + 4, adi.transCommand(new byte[] { (byte) 0xFE, 1, 1, 3, 0 }, 5, res, 3000));
	}

	@Test
	public void aFailureIsReportedAndTheRetryDialogDecidesTheNextTry() throws Exception {
		// A mute terminal never answers, so the connection fails.
		AudioTerminal.mute = true;
		assertFalse(ADIPlugin.connectAudioDevice(adi, context, false));
		// fail.xml in the app's files directory is the failure mark that the later tries check.
		assertTrue(new File(context.getFilesDir(), "fail.xml").exists());
		// The report is uploaded asynchronously, so this polls for up to 500 × 10 ms = 5 s before
		// the assertion reads the first report.
		for (int i = 0; i < 500 && server.reports("uploadUnsupportPhone").isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertEquals(PN, server.reports("uploadUnsupportPhone").get(0).get("deviceType"));

		// Without leave to ask, the failure mark stops the next try.
		assertFalse(ADIPlugin.connectAudioDevice(adi, context, false));

		// Cancel in the dialog: no try; the back key does not close it.
		Future<Boolean> cancelled = connectInBackground();
		AlertDialog dialog = awaitDialog();
		// Both the key-down and key-up of back are consumed (dispatchKeyEvent returns true), and
		// the next check shows the dialog still open.
		assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs the click handler; only then does the waiting background
		// call return.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(cancelled.get(10, TimeUnit.SECONDS));
		assertTrue(new File(context.getFilesDir(), "fail.xml").exists());

		// Confirm: the mark goes and the connection is tried again, now with the reader answering.
		AudioTerminal.mute = false;
		// The confirmed retry goes through the whole connection again, hence the 60 s wait below.
		Future<Boolean> retried = connectInBackground();
		awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(retried.get(60, TimeUnit.SECONDS));
		assertFalse(new File(context.getFilesDir(), "fail.xml").exists());
	}

	private Future<Boolean> connectInBackground() {
		// Resetting here keeps getLatestAlertDialog from returning the dialog of the previous
		// step.
		ShadowAlertDialog.reset();
		return caller.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// true gives the call leave to ask, so it shows the retry dialog instead of
				// stopping at the failure mark.
				return ADIPlugin.connectAudioDevice(adi, context, true);
			}
		});
	}

	private AlertDialog awaitDialog() throws InterruptedException {
		// Polls for up to 1000 × 10 ms = 10 s. Each pass idles the main looper so that a dialog
		// posted from the background thread gets shown.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				return dialog;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no retry dialog");
	}
}

package com.cylalix.audio.driver.V;

import android.app.Activity;
import android.content.Context;

import com.cylalix.audio.driver.core.V.DovilaApi;

import java.util.concurrent.Callable;

/**
 * Runs one auto-check on DovilaSDKInterface's worker thread and returns true only for
 * RESULT_SUCCESS.
 */
class AutoCheckTask extends Activity implements Callable<Boolean> {
	private Context context;

	public AutoCheckTask(Context c) {
		context = c;
	}

	public Boolean runAutoCheck() {
		try {
			Thread.sleep(1500);

			// Uninitialize and reinitialize the audio resources.
			DovilaSDKInterface.uninitAudio();
			DovilaSDKInterface.initAudio();

			// The command prefix is off during the probe and back on afterwards, even if the probe
			// throws. The timeout moves from 1000 to 3000 ms.
			int resultAutoCheck;
			try {
				DovilaApi.setCmdPrefix(false);

				DovilaApi.setTimeOut(1000);
				resultAutoCheck = DovilaSDKInterface.autoCheck4(context);
			} finally {
				DovilaApi.setTimeOut(3000);

				DovilaApi.setCmdPrefix(true);
			}

			switch (resultAutoCheck) {
			case DovilaSDKInterface.RESULT_DISABLED: {
				return false;
			}
			case DovilaSDKInterface.RESULT_FAILED: {
				return false;
			}
			case DovilaSDKInterface.RESULT_SUCCESS: {
				return true;
			}
			default:
				break;
			}

			return false;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public Boolean call() {
		return runAutoCheck();
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

package com.cylalix.audio.driver.II;

import android.app.Activity;
import android.content.Context;

import com.cylalix.audio.driver.core.II.DovilaApi;

import java.util.concurrent.Callable;

class BaudCheckTask extends Activity implements Callable {

	private Context context;

	public BaudCheckTask(Context context) {
		this.context = context;
	}

	/**
	 * Waits 1500 ms, restarts audio, and probes with no prefix and a 1000 ms timeout. Only
	 * RESULT_SUCCESS gives true. The 3000 ms timeout and the prefix are restored even when
	 * an error is thrown.
	 */
	public Boolean runAutoCheck() {
		try {
			Thread.sleep(1500);
			DovilaSDKInterface.uninitAudio();
			DovilaSDKInterface.initAudio();
			int result;
			try {
				DovilaApi.setCmdPrefix(false);
				DovilaApi.setTimeOut(1000);
				result = DovilaSDKInterface.autoCheck2(context);
			} finally {
				DovilaApi.setTimeOut(3000);
				DovilaApi.setCmdPrefix(true);
			}
			boolean returnValue;
			switch (result) {
			case DovilaSDKInterface.RESULT_SUCCESS:
				returnValue = true;
				break;
			case DovilaSDKInterface.RESULT_FAILED:
				returnValue = false;
				break;
			case DovilaSDKInterface.RESULT_DISABLED:
				returnValue = false;
			default:
				returnValue = false;
				break;
			}
			return returnValue;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public Object call() {
		return runAutoCheck();
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}

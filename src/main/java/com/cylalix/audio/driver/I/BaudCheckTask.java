package com.cylalix.audio.driver.I;

import android.app.Activity;
import android.content.Context;

import com.cylalix.audio.driver.core.I.DovilaApi;

import java.util.concurrent.Callable;

/**
 * Auto check task, run on a worker thread.
 * 
 */
class BaudCheckTask extends Activity implements Callable {

	private Context context;

	public BaudCheckTask(Context context) {
		this.context = context;
	}

	/**
	 * Waits 1500 ms, restarts audio, then runs the check with no command prefix and a 1000 ms
	 * timeout. The 3000 ms timeout and the prefix are restored whether or not the check returns.
	 */
	public Boolean runAutoCheck() {
		try {
			Thread.sleep(1500);
			DovilaSDKInterface.uninitAudio();
			DovilaSDKInterface.initAudio();
			int result;
			try {
				DovilaApi.setCmdPrefix(false);
				// Shorter timeout while checking.
				DovilaApi.setTimeOut(1000);
				result = DovilaSDKInterface.autoCheck(context);
			} finally {
				DovilaApi.setTimeOut(3000);
				DovilaApi.setCmdPrefix(true);
			}
			boolean returnValue;
			// 1002: success, 1001: failed, 1000: auto check disabled.
			switch (result) {
			case 1002:
				returnValue = true;
				break;
			case 1001:
				returnValue = false;
				break;
			case 1000:
				returnValue = false;
			default:
				returnValue = false;
				break;
			}
			return returnValue;
		} catch (Throwable e) {
			// Rethrows checked and unchecked errors unchanged, so the Future fails with them.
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

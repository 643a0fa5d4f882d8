/*
 * Runs one headset detection probe as a Callable, which handleHeadSet submits to a single-thread
 * executor and waits on. It pauses 1.5 seconds and restarts audio through DovilaSDKInterface. It
 * then runs runAutoCheck with a 1000 ms timeout and restores the timeout and prefix afterwards,
 * turning the result code into a boolean.
 */
package com.cylalix.audio.driver.VI;

import android.app.Activity;
import android.content.Context;

import com.cylalix.audio.driver.core.VI.DovilaApi;

import java.util.concurrent.Callable;

class AutoCheckTask extends Activity implements Callable<Boolean> {

    private Context context;

    public AutoCheckTask(Context context1) {
        context = context1;
    }

    @Override
    public Boolean call() {
        return runCheck();
    }

    public Boolean runCheck() {

        try {
            Thread.sleep(1500L);
        } catch (InterruptedException ie) {
            // An interrupt during the pause is rethrown unchanged, so handleHeadSet's future.get
            // fails and the headset is reported as not detected.
            throw sneakyThrow(ie);
        }

        DovilaSDKInterface.uninitAudio();
        DovilaSDKInterface.initAudio();
        // The prefix is off during the probe and is set back to true afterwards, even if the
        // probe throws.
        int result;
        try {
            DovilaApi.setCmdPrefix(false);

            DovilaApi.setTimeOut(1000);
            result = DovilaSDKInterface.runAutoCheck(context);
        } finally {
            // The timeout is reset to 3000 here whatever the outcome, overwriting the 1000 that
            // runAutoCheck also sets.
            DovilaApi.setTimeOut(3000);

            DovilaApi.setCmdPrefix(true);
        }

        // RESULT_TIMEOUT also comes back when auto check is disabled. Only RESULT_SUCCESS yields
        // true; any unlisted code falls through to false.
        switch (result) {
            case DovilaSDKInterface.RESULT_TIMEOUT:
                return false;
            case DovilaSDKInterface.RESULT_FAILED:
                return false;
            case DovilaSDKInterface.RESULT_SUCCESS:
                return true;
        }
        return false;
    }

    // rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}

package com.cylalix.audio.driver.D;

import android.content.Context;

import com.cylalix.audio.driver.core.D.DovilaApi;

import java.util.concurrent.Callable;

/**
 * The check handleHeadSet runs after a plug-in: let the jack settle, restart audio and run the
 * baud-rate auto-check without the command prefix. True when the reader answered.
 */
class HeadsetCheckTask implements Callable<Boolean> {
    private final Context context;

    HeadsetCheckTask(Context context) {
        this.context = context;
    }

    @Override
    public Boolean call() throws Exception {
        Thread.sleep(1500);
        DovilaSDKInterface.uninitAudio();
        DovilaSDKInterface.initAudio();
        int result;
        try {
            DovilaApi.setCmdPrefix(false);
            DovilaApi.setTimeOut(1000);
            result = DovilaSDKInterface.runAutoCheck(context);
        } finally {
            DovilaApi.setTimeOut(3000);
            DovilaApi.setCmdPrefix(true);
        }
        return result == DovilaSDKInterface.RESULT_SUCCESS;
    }
}

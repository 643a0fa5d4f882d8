package com.cylalix.audio.driver.IV;

import android.app.Activity;
import android.content.Context;

import com.cylalix.audio.driver.core.IV.DovilaApi;

import java.util.concurrent.Callable;

import lombok.SneakyThrows;

/**
 * Runs on DovilaSDKInterface's single-thread executor when a headset is plugged in. Returns true
 * only when autoCheck3 succeeds.
 */
class AutoCheckTask extends Activity implements Callable<Boolean>{

	private Context context;

	public AutoCheckTask(Context context){
		this.context = context;
	}

	@SneakyThrows
	public Boolean runAutoCheck(){

		// An interrupt from shutdownNow during this delay ends the task with InterruptedException.
		Thread.sleep(1500); 
		
		DovilaSDKInterface.uninitAudio();
		DovilaSDKInterface.initAudio();
		// The probe runs without the command prefix and with a 1000 ms timeout. The prefix and a
		// 3000 ms timeout are restored afterwards, even if the probe throws.
		int i;
		try{
			DovilaApi.setCmdPrefix(false);
			DovilaApi.setTimeOut(1000);
			
			i = DovilaSDKInterface.autoCheck3(context);
		}finally{
			DovilaApi.setTimeOut(3000);
			DovilaApi.setCmdPrefix(true);
		}
		
        switch (i){
            case DovilaSDKInterface.RESULT_SKIPPED:
                return false;
                
            case DovilaSDKInterface.RESULT_FAILED:
                return false;
                
            case DovilaSDKInterface.RESULT_SUCCESS:
                return true;
                
            default:
                return false;
        }
	}

	@Override
	public Boolean call(){
		return runAutoCheck();
	}
}

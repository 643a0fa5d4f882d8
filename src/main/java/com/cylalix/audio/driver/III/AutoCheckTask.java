package com.cylalix.audio.driver.III;

import android.app.Activity;
import android.content.Context;

import com.cylalix.audio.driver.core.III.DovilaApi;

import java.util.concurrent.Callable;

class AutoCheckTask extends Activity implements Callable<Boolean> {

	private Context context;

	public AutoCheckTask(Context context) {
		this.context = context;
	}
	
	@Override
	public Boolean call() throws InterruptedException {
		
		Thread.sleep(1500); // 执行之前先等待1.5S
		DovilaSDKInterface.uninitAudio();
		DovilaSDKInterface.initAudio();
		
		// The probe runs with the prefix off and a 1 s timeout. Afterwards the prefix is restored
		// and the timeout set to 3 s, whatever the result, even if the probe throws.
		int result;
		try {
			DovilaApi.setCmdPrefix(false);// 关闭命令前缀
			DovilaApi.setTimeOut(1000);
			
			result = DovilaSDKInterface.runAutoCheck(context);
		} finally {
			DovilaApi.setTimeOut(3000);
			DovilaApi.setCmdPrefix(true);// 恢复命令前缀
		}
	
		// Only RESULT_SUCCESS yields true.
		switch (result) {
		
		case DovilaSDKInterface.RESULT_DISABLED:
			return false;

		case DovilaSDKInterface.RESULT_FAILED:
			return false;

		case DovilaSDKInterface.RESULT_SUCCESS:
			return true;

		}
		
		return false;
	}
		
}

package com.cylalix.audio.driver.core.VI.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.Toast;

public class HeadsetReceiver extends BroadcastReceiver {

    private AudioManager audioManager;
    private int savedVolume;
	private int maxVolume;
	private boolean headsetConnected = false;

	public HeadsetReceiver(Activity activity) {
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		/*
		 * intent.getIntExtra("microphone", 0): 1 已经接入；0 未接入;
		 * intent.getIntExtra("state", 0): 返回值为1时，表示耳麦口已经插入耳麦，返回值为0时，表示耳麦口没有插入耳麦;
		 */

		if (intent.hasExtra("microphone")) {
			int microphone = intent.getIntExtra("microphone", 0);
			if (microphone == 1) {
				Toast.makeText(context, "已检测到麦克风", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, "没有检测到麦克风", Toast.LENGTH_LONG).show();
			}
		}
		// On the first plug, the current music volume is saved; every plug raises it to maximum.
		// On unplug, it is restored only if a plug was seen first, since savedVolume is set only
		// then.
		if (intent.hasExtra("state")) {
			if (intent.getIntExtra("state", 0) == 0) {
				if(headsetConnected) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume,
							AudioManager.FLAG_SHOW_UI);
				}
				
				Toast.makeText(context, "headset not connected", Toast.LENGTH_LONG).show();
				headsetConnected = false;
			} else if (intent.getIntExtra("state", 0) == 1) {
				if (!headsetConnected) {
					savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				}
				headsetConnected = true;
				maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume,
						AudioManager.FLAG_SHOW_UI);
				Toast.makeText(context, "headset connected", Toast.LENGTH_LONG).show();
			}
		}
	}
}

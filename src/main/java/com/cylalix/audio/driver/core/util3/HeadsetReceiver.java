package com.cylalix.audio.driver.core.util3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.Toast;

public class HeadsetReceiver extends BroadcastReceiver {

	private AudioManager audioManager;

	private boolean headsetConnected = false;

	private int maxVolume;

	private int savedVolume;

	public HeadsetReceiver(Activity activity) {
		audioManager = (AudioManager) activity
				.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (intent.hasExtra("microphone")) {
			if (intent.getIntExtra("microphone", 0) == 1) {
				Toast.makeText(ctx, "已检测到麦克风", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(ctx, "没有检测到麦克风", Toast.LENGTH_LONG).show();
			}
		}
		if (intent.hasExtra("state")) {
			if (intent.getIntExtra("state", 0) == 0) {
				// 拔出了耳机，恢复音量
				if (headsetConnected) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							savedVolume, 1);
				}
				Toast.makeText(ctx, "headset not connected", Toast.LENGTH_LONG)
						.show();
				headsetConnected = false;
			} else if (intent.getIntExtra("state", 0) == 1) {
				// 插入耳机
				// A repeated plug event keeps the level saved at the first one.
				if (!headsetConnected) {
					savedVolume = audioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
				}
				headsetConnected = true;
				maxVolume = audioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						maxVolume, 1);
				Toast.makeText(ctx, "headset connected", Toast.LENGTH_LONG)
						.show();
			}
		}
	}

}

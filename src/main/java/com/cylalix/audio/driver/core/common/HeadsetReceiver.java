/*
 * Reacts to broadcasts carrying headset extras through the system AudioManager. A microphone extra
 * only shows a toast, and a state extra drives the music stream volume. On plug-in the current
 * level is saved and the stream is raised to its maximum. On unplug the saved level is put back,
 * but only if a plug-in was seen first.
 */
package com.cylalix.audio.driver.core.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.Toast;

public class HeadsetReceiver extends BroadcastReceiver {

	private AudioManager audioManager;
	private int savedVolume;// 记录上一次内置音量大小，以便恢复
	private int maxVolume;// 记录最大音量
	private boolean headsetConnected = false;

	public HeadsetReceiver(Activity activity) {
		this.audioManager = (AudioManager) activity
				.getSystemService(Context.AUDIO_SERVICE);// 获取系统音频管理器的实例
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.hasExtra("microphone")) {
			int hasMic = intent.getIntExtra("microphone", 0);
			if (hasMic == 1) {
				Toast.makeText(context, "已检测到麦克风", Toast.LENGTH_LONG)
						.show();
			} else {
				Toast.makeText(context, "没有检测到麦克风", Toast.LENGTH_LONG).show();
			}
		}
		if (intent.hasExtra("state")) {
			if (intent.getIntExtra("state", 0) == 0) {
				// headsetConnected guards the restore, so an unplug with no earlier plug-in leaves
				// the volume alone; e.g. level 5, max 15: plug sets 15, unplug sets 5.
				if (headsetConnected) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							savedVolume, AudioManager.FLAG_SHOW_UI);
				}
				Toast.makeText(context, "headset not connected",
						Toast.LENGTH_LONG).show();
				headsetConnected = false;
			} else if (intent.getIntExtra("state", 0) == 1) {
				// A repeated plug event keeps the level saved at the first one.
				if (!headsetConnected) {
					savedVolume = audioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
				}
				headsetConnected = true;
				maxVolume = audioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						maxVolume, AudioManager.FLAG_SHOW_UI);
				Toast.makeText(context, "headset connected", Toast.LENGTH_LONG)
						.show();
			}
		}
	}

}

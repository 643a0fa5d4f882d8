/*
 * Reacts to broadcasts that carry "microphone" and "state" extras. It shows a toast about whether
 * a microphone is present, and it raises the music stream to maximum volume on plug-in. When the
 * headset is removed, it restores the volume saved at plug-in, using the headsetPlugged flag to
 * remember whether a level was saved.
 */
package com.cylalix.audio.driver.core.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.Toast;

public class HeadsetReceiver extends BroadcastReceiver{
	private AudioManager audioManager;
	private int previousVolume;
	private int maxVolume;
	private boolean headsetPlugged = false;

	/**
	 * The activity is used only to get the AudioManager.
	 */
	public HeadsetReceiver (Activity activity){
		audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra skips its whole block, so an intent may update only the microphone
		// message or only the volume.
		if(intent.hasExtra("microphone")){
			int has = intent.getIntExtra("microphone", 0);
			if(has == 1)
				Toast.makeText(context, "已检测到麦克风", Toast.LENGTH_LONG).show();
			else
				Toast.makeText(context, "没有检测到麦克风", Toast.LENGTH_LONG).show();
		}
		if(intent.hasExtra("state")){
			if(intent.getIntExtra("state", 0) == 0){
				// Restores the volume only after a plug-in event has saved it; an unplug with no
				// earlier plug-in only shows the toast.
				if(headsetPlugged)
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, previousVolume, AudioManager.FLAG_SHOW_UI);
				Toast.makeText(context, "headset not connected", Toast.LENGTH_LONG).show();
				headsetPlugged = false;
			}else if(intent.getIntExtra("state", 0) == 1){
				// Saves the music volume before raising it to maximum, so that removing the
				// headset can put it back. A repeated plug event keeps the level saved first.
				if(!headsetPlugged)
					previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
				headsetPlugged = true;
				maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI);
				Toast.makeText(context, "headset connected", Toast.LENGTH_LONG).show();
			}
		}
	}

}

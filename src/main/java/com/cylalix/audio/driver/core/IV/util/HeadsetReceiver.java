/*
 * Reacts to broadcasts that carry "microphone" or "state" extras. For the microphone flag it shows
 * a toast. On state 1 it saves the current music volume and raises the music stream to its
 * maximum, and on state 0 it restores the saved level. The connected flag links the two cases, so
 * only a level that this receiver saved is restored.
 */
package com.cylalix.audio.driver.core.IV.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.Toast;

public class HeadsetReceiver extends BroadcastReceiver {

	private boolean connected = false;
	private AudioManager audioManager;
	private int savedVolume;
	private int maxVolume;
	
	public HeadsetReceiver(Activity activity){
		 audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);  
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if(intent.hasExtra("microphone")){
			if (intent.getIntExtra("microphone", 0) == 1) {				
				Toast.makeText(context, "已检测到麦克风", Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(context, "没有检测到麦克风", Toast.LENGTH_LONG).show();
			}
		}
		
		// State values other than 0 and 1 are ignored, and an intent with neither extra does
		// nothing.
		if (intent.hasExtra("state")) {
			if (intent.getIntExtra("state", 0) == 0) {				
				if(connected){				
					// Restored only after a connect was seen, since savedVolume holds no saved
					// level before that.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume,AudioManager.FLAG_SHOW_UI);  
				}
				Toast.makeText(context, "headset not connected", Toast.LENGTH_LONG).show();
				connected = false;
			}
			else if (intent.getIntExtra("state", 0) == 1) {
				// A repeated plug event keeps the level saved at the first one.
				if(!connected){
					savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
				}
				connected = true;
			    maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);  
			    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume,AudioManager.FLAG_SHOW_UI);
				Toast.makeText(context, "headset connected", Toast.LENGTH_LONG).show();
			}
		}
	}
}

/*
 * Reacts to wired headset broadcasts by showing a toast with the microphone status. On plug-in it
 * raises the music stream to its maximum volume, and on unplug it restores the earlier volume.
 * volumeAdjusted links the two events: a plug-in sets it when saving the level, and each unplug
 * clears it, so restoring only happens after a plug-in seen by this receiver. The AudioManager
 * comes from the activity passed to the constructor.
 */
package com.cylalix.audio.driver.core.II.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.Toast;

//监听有线耳机插拔
public class HeadsetReceiver extends BroadcastReceiver {

    private AudioManager audioManager ;
    private int savedVolume;
    private int maxVolume;

    private boolean volumeAdjusted = false;


    @Override
    public void onReceive(Context context, Intent intent) {

        // The microphone and state extras are checked separately, so one broadcast can produce two
        // toasts.
        if (intent.hasExtra("microphone")) { // 是否有音频回路
            if (intent.getIntExtra("microphone", 0) == 1) {
                Toast.makeText(context, "已检测到麦克风", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "没有检测到麦克风", Toast.LENGTH_LONG).show();
            }
        }
        if (intent.hasExtra("state")) {   // 耳机是否插入
            if (intent.getIntExtra("state", 0) == 0) {
                if(volumeAdjusted) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_SHOW_UI);
                }
                Toast.makeText(context, "headset not connected", Toast.LENGTH_LONG).show();

                // Cleared even when nothing was restored, so the next plug-in saves a fresh level.
                volumeAdjusted = false;
            } else if (intent.getIntExtra("state", 0) == 1) {
                // A repeated plugged event keeps the level saved at the first plug, so the next
                // unplug restores the user's level.
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                if (!volumeAdjusted) {
                    savedVolume = currentVolume;
                }
                volumeAdjusted = true;
                maxVolume = audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );


                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI); //调到最大

                Toast.makeText(context, "headset connected", Toast.LENGTH_LONG).show();

            }
        }
    }

    public HeadsetReceiver(Activity activity) { //构造函数:初始化
        audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);

    }

}

/*
 * Shows the retry dialog on the "Dialog" action that connectAudioDevice broadcasts after
 * registering this receiver.
 */
package com.cylalix.adiplugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DialogReceiver  extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("Dialog")) {
				ADIPlugin.showRetryDialog(context);
			}
		}
	}

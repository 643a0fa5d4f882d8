/*
 * Cancel handler for the retry dialog: it clears flag, then sets isChanged to release
 * connectAudioDevice's wait, and unregisters the shared receiver.
 */
package com.cylalix.adiplugins;

import android.content.Context;
import android.content.DialogInterface;

final class CancelClickListener implements android.content.DialogInterface.OnClickListener {
	final Context context;
	
	CancelClickListener(Context context) {
		this.context = context;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		ADIPlugin.flag = false;
		ADIPlugin.isChanged = true;
		context.unregisterReceiver(ADIPlugin.dialogReceiver);
	}
}

/*
 * Confirm handler: flag is written before isChanged, both volatile, so the waiting thread that
 * sees isChanged also sees flag true; it then unregisters the shared receiver.
 */
package com.cylalix.adiplugins;

import android.content.Context;
import android.content.DialogInterface;

final class ConfirmClickListener implements android.content.DialogInterface.OnClickListener {
	final Context context;
	
	ConfirmClickListener(Context context) {
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		ADIPlugin.flag = true;
		ADIPlugin.isChanged = true;
		context.unregisterReceiver(ADIPlugin.dialogReceiver);
	}
}

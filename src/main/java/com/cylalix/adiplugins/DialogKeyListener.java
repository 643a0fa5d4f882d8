/*
 * Consumes the first back-key press so the retry dialog cannot be dismissed that way; other keys
 * and repeats pass through.
 */
package com.cylalix.adiplugins;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class DialogKeyListener implements DialogInterface.OnKeyListener {

	@Override
	public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
		if (keyCode == KeyEvent.KEYCODE_BACK && arg2.getRepeatCount() == 0) {
			return true;
		}
		return false;
	}
}

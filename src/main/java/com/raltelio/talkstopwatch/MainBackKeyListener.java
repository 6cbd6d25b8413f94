/*
 * Makes the Back key on a dialog finish MainActivity. Returning false leaves the key event
 * unconsumed, so the dialog's own Back handling still runs.
 */
package com.raltelio.talkstopwatch;

import android.content.DialogInterface;
import android.view.KeyEvent;

class MainBackKeyListener implements DialogInterface.OnKeyListener {
	final MainActivity activity;

	MainBackKeyListener(MainActivity activity) {
		this.activity = activity;
	}

	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// 戻るキーが押されたらアプリを終了させる
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			activity.finish();
		}
		return false;
	}
}

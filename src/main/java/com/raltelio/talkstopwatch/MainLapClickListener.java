/*
 * Opens lapActivity after committing edits, setting laptimeFlg to 1 and saving it, and hiding the
 * keyboard. Unlike the Keikago and Count buttons, it does this whether or not the watch is
 * running.
 */
package com.raltelio.talkstopwatch;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class MainLapClickListener implements View.OnClickListener {
	final MainActivity activity;

	MainLapClickListener(MainActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
	    // ラップ設定画面を開く
    	activity.commitEdits();
		activity.laptimeFlg = 1;
		// フラグを保存しておく
		activity.saveLapFlag();
		// キーボードをhideさせる
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		// アクティビティーを開く
		Intent intent = new Intent();
		// The target class name is a literal string, so renaming lapActivity requires updating it
		// here.
		intent.setClassName("com.raltelio.talkstopwatch", "com.raltelio.talkstopwatch.lapActivity");
		activity.startActivity(intent);
	}
}

/*
 * Opens kankakuActivity after committing pending edits, setting kankakuFlg to 1 and saving it, and
 * hiding the soft keyboard.
 */
package com.raltelio.talkstopwatch;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class MainKankakuClickListener implements View.OnClickListener {
	final MainActivity activity;

	MainKankakuClickListener(MainActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
    	 // 編集モードを終了させる
    	activity.commitEdits();
		activity.kankakuFlg = 1;
		// フラグを保存しておく
		activity.saveKankakuFlag();
		// キーボードをhideさせる
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden by the clicked view's window token, so it is closed before the
		// new screen appears.
		inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		// 経過時間アクティビティーを開く
		Intent intent = new Intent();
		// The package and class names are literal strings, so renaming or moving kankakuActivity
		// requires updating them here.
		intent.setClassName("com.raltelio.talkstopwatch", "com.raltelio.talkstopwatch.kankakuActivity");
		activity.startActivity(intent);
	}
}

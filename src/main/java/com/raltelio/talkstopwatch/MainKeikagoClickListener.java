/*
 * Picks one of two actions from startStopFlg and keikagoStatus, state it shares with the other
 * Main listeners. Only the first action changes that state in place and redraws through
 * updateButtons(); the second saves keikagoFlg and leaves the screen.
 */
package com.raltelio.talkstopwatch;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class MainKeikagoClickListener implements View.OnClickListener {
	final MainActivity activity;

	MainKeikagoClickListener(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * While running with the after-elapsed notice repeating, ends the repeats; otherwise opens the
	 * after-elapsed setting screen.
	 */
	public void onClick(View v) {
    	// 編集モードを終了させる
    	activity.commitEdits();
    	// 計測中で表示モードが1の場合
		if (activity.startStopFlg == 1 && activity.keikagoStatus == MainActivity.KEIKAGO_STATUS_SPEAKING) {
			activity.keikagoStatus = MainActivity.KEIKAGO_STATUS_DONE;		// 表示モードを変更
			activity.updateButtons();		// 変更を反映
		} else {	// 経過後時間設定ボタンが押された場合
			activity.keikagoFlg = 1;
			// フラグを保存しておく
			activity.saveKeikagoFlag();
			// キーボードをhideさせる
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			// 経過後アクティビティーを開く
			Intent intent = new Intent();
			// The target class name is a literal string, so renaming keikagoActivity requires
			// updating it here.
			intent.setClassName("com.raltelio.talkstopwatch", "com.raltelio.talkstopwatch.keikagoActivity");
			activity.startActivity(intent);
		}
	}
}

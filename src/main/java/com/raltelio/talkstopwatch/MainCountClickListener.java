package com.raltelio.talkstopwatch;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class MainCountClickListener implements View.OnClickListener {
	final MainActivity activity;

	MainCountClickListener(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * While stopped, opens the repeat history screen. While running, re-arms the after-elapsed
	 * notice and restarts the lap and after-elapsed counts.
	 */
	public void onClick(View v) {
		// 編集モードを終了させる
		activity.commitEdits();
		
        // 計測停止中の場合
		if (activity.startStopFlg == 0) {
			activity.countFlg = 1;			// count_table用のフラグを立てる
			activity.saveCountFlag();		// フラグを保存
			// キーボードをhideさせる
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			// アクティビティーを開く
			Intent intent = new Intent();
			intent.setClassName("com.raltelio.talkstopwatch", "com.raltelio.talkstopwatch.countActivity");
			activity.startActivity(intent);
		} else {	// 計測中の場合
			// After this reset, the next lap and after-elapsed counts start again from 0.
			activity.keikagoStatus = MainActivity.KEIKAGO_STATUS_ACTIVE;		// 標準モードに変更
			activity.lapCount = 0;			// ラップ回数カウント初期化
			activity.keikagoCount = 0;		// 経過後カウント初期化
			activity.tyoButton.setText(activity.getString(R.string.rireki));
			// checkOverTime() runs after the counters are reset and before updateButtons()
			// refreshes the screen.
			activity.checkOverTime();
			activity.updateButtons();		// 変更を反映
		}
	}
}

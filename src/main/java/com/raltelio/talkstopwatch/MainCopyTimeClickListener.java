/*
 * Copies the measured time to the clipboard and shows it in a centred long toast.
 */
package com.raltelio.talkstopwatch;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

class MainCopyTimeClickListener implements View.OnClickListener {
	final MainActivity activity;

	MainCopyTimeClickListener(MainActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
    	// 編集モードを終了させる
    	activity.commitEdits();
		// コピーする文字列（計測時間）を取得
		activity.lapHistoryText = activity.timeView.getText().toString();
		// lapHistoryText is seeded with the shown time before loadLapHistory runs, and the value
		// read afterwards is what gets copied and shown.
		activity.loadLapHistory();
		// クリップボードにテキストをコピー
		ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setText(activity.lapHistoryText);
		// トースト表示
		Toast toast = Toast.makeText(activity, activity.lapHistoryText, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();		// 表示
	}
}

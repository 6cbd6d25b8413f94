/*
 * Handles touches on the start/stop button. Once initDone is 1, every touch reopens the database.
 * On a press, it resets all measurement state when stopped or records a lap when running. It
 * returns false, so the view's own touch handling, such as a click listener, still runs
 * afterwards.
 */
package com.raltelio.talkstopwatch;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.Html;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;

class MainStartStopTouchListener implements View.OnTouchListener {
	final MainActivity activity;

	MainStartStopTouchListener(MainActivity activity) {
		this.activity = activity;
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Touches that arrive before initDone is 1 do nothing at all, not even the database
		// reopen.
		if (activity.initDone == 1) {
			// DBをオープンする
			MyDatabaseHelper helper = new MyDatabaseHelper(activity.getApplicationContext());
			try {
				// db is reopened on every touch and the handle it replaces is closed; on
				// SQLiteException the previous activity.db is kept.
				SQLiteDatabase previous = activity.db;
				activity.db = helper.getWritableDatabase();
				previous.close();
			} catch (SQLiteException e) {
			}
			
			// 押された時のイベント
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
			    // Only ACTION_DOWN acts; move and up events go no further than the reopen above.
			    activity.commitEdits();
			    // 計測停止時（停止Flgが0の時）
				if (activity.startStopFlg == 0) {
					activity.lapViewButton.setVisibility(android.view.View.GONE);
					activity.copyButton.setVisibility(android.view.View.GONE);
					// This clears the paused time, so nothing from the previous run carries over.
					activity.pausedElapsed = 0;
				    // 計測時間表示をクリア
			    	String spantext = "<small>" + activity.getString(R.string.hh) + "</small>" + activity.getString(R.string.mmss) + "<small>" + activity.getString(R.string.mss) + "</small>";
					// 表示文字列を保存しておく
				    activity.hhText = activity.getString(R.string.hh);
				    // The three parts of the reset display are kept on the activity; hh and mss
				    // are shown small through the <small> tags above.
				    activity.mmssText = activity.getString(R.string.mmss);
				    activity.mssText = activity.getString(R.string.mss);
					Spanned span = Html.fromHtml(spantext);
					activity.timeView.setText(span);
					activity.lapTimeView.setText("");
					activity.lapCountView.setText("");
					activity.lapTitleView.setText("");
					activity.lapFlg = 0;
					// Lap numbering starts again at 1.
					activity.lapNo = 1;
					activity.lapAdapter.clear();
					// Setting the cleared adapter again makes the lap list redraw empty.
					activity.lapListView.setAdapter(activity.lapAdapter);
					// Deleting every lap_table row keeps the stored laps in step with the
					// now-empty list.
					activity.db.execSQL("delete from lap_table");
					activity.keikagoStatus = MainActivity.KEIKAGO_STATUS_ACTIVE;		// 表示モード初期化
					activity.lapCount = 0;			// ラップ回数カウント初期化
					activity.keikagoCount = 0;		// 経過後カウント初期化
				} else {		// 計測中
					activity.recordLap();
				}
			}
		}
		return false;
	}
}

/*
 * Handles presses on MainActivity's Start-Stop button by reading and writing the activity's fields
 * directly. Every touch first reopens activity.db. On ACTION_DOWN it then takes one of three
 * branches, chosen by countstartFlg and then startStopFlg: cancel a pending count start, start a
 * run, or stop a run. Stopping adds the run's span to pausedElapsed, so the next start continues
 * from it.
 */
package com.raltelio.talkstopwatch;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;

/**
 * Start-Stop button. While stopped it starts a run, which continues from the time shown; while
 * running it stops at the time shown; while a count start is pending it cancels the count start.
 */
class StopwatchTouchListener implements View.OnTouchListener {
	final MainActivity activity;

	StopwatchTouchListener(MainActivity activity) {
		this.activity = activity;
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Touches are ignored until initDone is 1.
		if (activity.initDone == 1) {
			// DBをオープンする
			MyDatabaseHelper helper = new MyDatabaseHelper(activity.getApplicationContext());
			// The new handle is opened before the old one is closed; if opening throws, the
			// assignment and the close are both skipped and activity.db keeps the old handle.
			try {
				SQLiteDatabase previous = activity.db;
				activity.db = helper.getWritableDatabase();
				previous.close();
			} catch (SQLiteException e) {
			}

			// 押された時のイベント
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				activity.vibrateButton();
				activity.commitEdits();
				// The count-start check comes first, so a press during a pending count start only
				// cancels it, whatever startStopFlg holds.
				if (activity.countstartFlg == 1) {
					// カウントスタートを中止
					activity.countstartFlg = 0;
					activity.kankakuHandler.stop();
					activity.saveCountstartState();
					activity.stopService(new Intent(activity, countstService.class));
					activity.startStopButton.setText(activity.getString(R.string.start));
					activity.updateCountstartVisibility();
				} else if (activity.startStopFlg == 0) {
					// 計測開始: as onKankakuTick starts a run when a count start ends
					activity.startCal = Calendar.getInstance();
					activity.startStopFlg = 1;
					activity.announcePhase = 0;
					// Each start adds one to rirekiCount, capped at 100: 99 becomes 100, and 100
					// becomes 101 and then goes back to 100.
					activity.rirekiCount++;
					if (activity.rirekiCount > 100) {
						activity.rirekiCount = 100;
					}
					activity.saveRirekiCount();
					// A new run restarts keikagoCount at 0, unless keikagoStatus is
					// KEIKAGO_STATUS_DONE, in which case the earlier count is kept.
					if (activity.keikagoStatus != MainActivity.KEIKAGO_STATUS_DONE) {
						activity.keikagoCount = 0;
					}
					activity.countstartButton.setVisibility(View.GONE);
					activity.countstartLayout.setVisibility(View.GONE);
					activity.checkOverTime();
					activity.updateButtons();
				} else {
					// 計測停止: the shown time becomes the time the next start continues from
					activity.updateDisplay();
					// Adds this run's span to what was banked before: with 30000 banked and nowCal
					// 45000 ms after startCal, pausedElapsed becomes 75000.
					activity.pausedElapsed = activity.pausedElapsed + activity.nowCal.getTimeInMillis() - activity.startCal.getTimeInMillis();
					activity.startStopFlg = 0;
					activity.displayHandler.stop();
					activity.displayStarted = 0;
					activity.startStopButton.setText(activity.getString(R.string.start));
					activity.resetLapButton.setText(activity.getString(R.string.reset));
					activity.tyoButton.setText(activity.getString(R.string.rireki));
					activity.countButton.setText(activity.getString(R.string.rireki));
					if (!activity.countCheck.isChecked()) {
						activity.countButton.setEnabled(false);
						activity.countButton.setTextColor(Color.GRAY);
					}
					activity.copyButton.setVisibility(View.VISIBLE);
					if (activity.lapFlg == 1) {
						activity.lapViewButton.setVisibility(View.VISIBLE);
					}
					activity.updateCountstartVisibility();
					activity.cancelAlarms();
					activity.cancelNotification();
					activity.saveTimeState();
					// The rating prompt may now follow a back-exit.
					activity.hyoukaReady = 1;
				}
			}
		}
		// Returns false, so the touch is not consumed and the button's own touch handling still
		// runs.
		return false;
	}
}

/*
 * Starts the spoken count-start sequence when its view is pressed, but only after the activity's
 * setup has finished. On a press it first reopens the shared database handle. If speech is on, it
 * hides the count-start controls, sets the start and end times and flags on the activity, saves
 * them, and starts the interval handler and the number-reading service. If speech is off, it shows
 * a dialog that cannot be cancelled.
 */
package com.raltelio.talkstopwatch;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;

class CountStartTouchListener implements View.OnTouchListener{
	private final MainActivity activity;

	CountStartTouchListener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onTouch(View v,  MotionEvent event) {
		
		
		if (activity.initDone==1) {
		    // データベースを操作する準備をする
		    MyDatabaseHelper helper = new MyDatabaseHelper(activity.getApplicationContext());
	        // The new handle is assigned before the old one is closed, so on SQLiteException the
	        // activity keeps its previous handle untouched.
	        try {
	            SQLiteDatabase previous = activity.db;
	            activity.db = helper.getWritableDatabase();
	            previous.close();
	            // 以下、主な例外キャッチとその考えられるエラー
	            // SQLiteFullException データベースへの空き容量 が足り無い
	            // SQLiteDiskIOException ストレージにアクセス出来無い
	            // SQLiteDatabaseCorruptException データベースが壊れている
	        }
	        catch ( SQLiteException e){
	   
	        }
			
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				activity.vibrateButton();
				if (activity.speechOn == 1) {
					activity.countstartButton.setVisibility(View.GONE);
					activity.countstartLayout.setVisibility(View.GONE);
					activity.startStopButton.setText(activity.getString(R.string.stop));
					
					activity.countstartStartCal=Calendar.getInstance();
					activity.countstartEndCal=Calendar.getInstance();
					// The end time is the start time plus countstartSuu + 1 seconds; with
					// countstartSuu 5 the end is 6000 ms later and countstartRemain becomes 6000.
					activity.countstartEndCal.setTimeInMillis(activity.countstartStartCal.getTimeInMillis() + ((activity.countstartSuu + 1) * 1000));
					activity.countstartRemain=activity.countstartEndCal.getTimeInMillis() - activity.countstartStartCal.getTimeInMillis();
					activity.countstartTicks=0;
					activity.countstartFlg = 1;
					activity.saveCountstartState();				
					activity.kankakuHandler.start();
					activity.checkOverTime();
					activity.updateButtons();
					
					// 数字読み上げService開始
					activity.startService(new Intent(activity, countstService.class));
				} else {
					AlertDialog.Builder dialog1 = new AlertDialog.Builder(activity);
					dialog1.setTitle(R.string.music_zero_t)
					.setMessage(R.string.music_zero_countstart)
					.setPositiveButton(R.string.ok, new CountStartDialogListener(this))
					.setCancelable(false).show();
				} 
			}
		}
		// Returning false leaves the event unconsumed, so the view's own touch handling still
		// runs; only ACTION_DOWN triggers anything here.
		return false;
	}
}

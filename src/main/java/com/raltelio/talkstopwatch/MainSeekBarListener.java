/*
 * Applies the volume seek bar to MainActivity when the user lifts a finger. It may reopen the
 * database, clear mute, store the new volume, show it in a toast, and then save state or refresh
 * the buttons. startProgress, captured when the drag begins, lets the handler tell whether the
 * value changed.
 */
package com.raltelio.talkstopwatch;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.widget.SeekBar;
import android.widget.Toast;

class MainSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final MainActivity activity;

    MainSeekBarListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Seek bar value at the start of the current drag; read only in onStopTrackingTouch.
     */
    int startProgress;

    /**
     * Intermediate positions are ignored; all the work happens when the drag ends.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {}

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        startProgress = activity.volumeSeekBar.getProgress();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // The new writable database is opened before the old one is closed, so activity.db is
        // replaced only when the open succeeds; on SQLiteException the old handle stays in place.
        if(activity.initDone == 1) {
            MyDatabaseHelper helper = new MyDatabaseHelper(activity.getApplicationContext());
            try {
                SQLiteDatabase previous = activity.db;
                activity.db = helper.getWritableDatabase();
                previous.close();
            } catch (SQLiteException e) {
            }
        }

        //ミュート中にシークバーが0以外になったら
        if (activity.muteFlg == 1 && activity.volumeSeekBar.getProgress() != 0) {

            activity.muteFlg = 0;
            activity.volumeButton.setText(activity.getString(R.string.mute));
            activity.volume = activity.volumeSeekBar.getProgress();

            String volumeText = String.valueOf(activity.volume);
            // Example: volume 7 with maxVolume 15 is shown as the toast "7/15".
            volumeText += "/" + String.valueOf(activity.maxVolume);
            Toast.makeText(activity,volumeText,Toast.LENGTH_SHORT).show();

            if (activity.startStopFlg == 1) {
                activity.updateButtons();
            } else {
                activity.saveTimeState();
            }

            activity.checkVolumeZero();

        }else if(activity.muteFlg == 0){

            activity.volume = activity.volumeSeekBar.getProgress();

            String volumeText = String.valueOf(activity.volume);
            volumeText += "/" + String.valueOf(activity.maxVolume);
            Toast.makeText(activity,volumeText,Toast.LENGTH_SHORT).show();

            // Buttons are refreshed only while running and when the drag actually changed the
            // value; otherwise, including a drag that ends on its start value, the state is saved
            // instead.
            if (activity.startStopFlg == 1 && startProgress != activity.volume) {
                activity.updateButtons();
            } else {
                activity.saveTimeState();
            }

            // checkVolumeZero runs only on a move from 0 to a nonzero value.
            if (startProgress == 0 && activity.volume != 0) {
                activity.checkVolumeZero();
            }
        }

        // Runs at the end of every drag, including the muted case with the bar still at 0, which
        // skips both branches above.
        activity.updateCountstartColor();

    }
}

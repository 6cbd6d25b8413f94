/*
 * Toggles mute on MainActivity. Muting moves the seek bar to 0 but keeps the stored volume, and
 * unmuting puts the bar back to that volume and shows it in a toast. Either way, it refreshes the
 * buttons while running and otherwise saves state.
 */
package com.raltelio.talkstopwatch;

import android.view.View;
import android.widget.Toast;

class MuteButtonListener implements View.OnClickListener {

    final MainActivity activity;

    MuteButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        activity.vibrateButton();

        if (activity.muteFlg == 0) {

            activity.muteFlg = 1;
            activity.volumeButton.setText(activity.getString(R.string.mute_kai));
            // activity.volume is left untouched so unmuting can restore it; e.g. volume 8 mutes to
            // a bar of 0 and comes back as 8.
            activity.volumeSeekBar.setProgress(0);

            // Buttons are refreshed only while running and when sound or vibration is on, meaning
            // volume is nonzero or notifyVibe is set.
            if (activity.startStopFlg == 1 && (activity.volume != 0 || activity.notifyVibe)) {
                activity.updateButtons();
            } else {
                activity.saveTimeState();
            }

        }else{

            activity.muteFlg = 0;
            activity.volumeButton.setText(activity.getString(R.string.mute));
            // A programmatic setProgress does not fire onStopTrackingTouch, so
            // MainSeekBarListener's volume handling does not run here.
            activity.volumeSeekBar.setProgress(activity.volume);

            String volumeText = String.valueOf(activity.volume);
            volumeText += "/" + String.valueOf(activity.maxVolume);
            Toast.makeText(activity,volumeText,Toast.LENGTH_SHORT).show();

            if (activity.startStopFlg == 1 && (activity.volume != 0 || activity.notifyVibe)) {
                activity.updateButtons();
            } else {
                activity.saveTimeState();
            }

            activity.checkVolumeZero();

        }

        activity.updateCountstartColor();

    }
}

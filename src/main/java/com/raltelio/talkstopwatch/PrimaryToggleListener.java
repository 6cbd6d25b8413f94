/*
 * Makes the interval hour, minute and second fields and kanButton usable or greys them out to
 * match kankakuCheck, then refreshes the activity's buttons while the stopwatch runs with sound or
 * vibration on.
 */
package com.raltelio.talkstopwatch;

import android.graphics.Color;
import android.widget.CompoundButton;

class PrimaryToggleListener implements CompoundButton.OnCheckedChangeListener {
	private final MainActivity activity;

	PrimaryToggleListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Reads the checkbox itself rather than isChecked, so the result matches kankakuCheck
		// whichever button fired.
		if (activity.kankakuCheck.isChecked()) {
			activity.kanHourEdit.setFocusable(true);
			activity.kanHourEdit.setFocusableInTouchMode(true);
			activity.kanHourEdit.setTextColor(Color.BLACK);
			activity.kanMinuteEdit.setFocusable(true);
			activity.kanMinuteEdit.setFocusableInTouchMode(true);
			activity.kanMinuteEdit.setTextColor(Color.BLACK);
			activity.kanSecondEdit.setFocusable(true);
			activity.kanSecondEdit.setFocusableInTouchMode(true);
			activity.kanSecondEdit.setTextColor(Color.BLACK);
			activity.kanButton.setEnabled(true);
			activity.kanButton.setTextColor(Color.WHITE);
		} else {
			// setFocusable(false) also clears focus in touch mode, so the fields cannot be edited
			// until they are re-enabled; enabling needs both calls.
			activity.kanHourEdit.setFocusable(false);
			activity.kanHourEdit.setTextColor(Color.GRAY);
			activity.kanMinuteEdit.setFocusable(false);
			activity.kanMinuteEdit.setTextColor(Color.GRAY);
			activity.kanSecondEdit.setFocusable(false);
			activity.kanSecondEdit.setTextColor(Color.GRAY);
			activity.kanButton.setEnabled(false);
			activity.kanButton.setTextColor(Color.GRAY);
		}
		// The refresh runs only when startStopFlg is 1 and either a nonzero volume or vibration
		// notification is set.
		if (activity.startStopFlg == 1 && (activity.volume != 0 || activity.notifyVibe)) {
			activity.updateButtons();
		}

	}
}

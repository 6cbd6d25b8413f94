/*
 * Makes the tyo hour, minute and second fields, kaisuEdit and tyoButton usable or greys them out
 * to match keikagoCheck, then refreshes the activity's buttons while the stopwatch runs with sound
 * or vibration on.
 */
package com.raltelio.talkstopwatch;

import android.graphics.Color;
import android.widget.CompoundButton;

class SecondaryToggleListener implements CompoundButton.OnCheckedChangeListener {
	private final MainActivity activity;

	SecondaryToggleListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The checkbox state is read directly instead of isChecked, so the outcome depends only on
		// keikagoCheck, whichever button fired.
		if (activity.keikagoCheck.isChecked()) {
			activity.tyoHourEdit.setFocusable(true);
			activity.tyoHourEdit.setFocusableInTouchMode(true);
			activity.tyoHourEdit.setTextColor(Color.BLACK);
			activity.tyoMinuteEdit.setFocusable(true);
			activity.tyoMinuteEdit.setFocusableInTouchMode(true);
			activity.tyoMinuteEdit.setTextColor(Color.BLACK);
			activity.tyoSecondEdit.setFocusable(true);
			activity.tyoSecondEdit.setFocusableInTouchMode(true);
			activity.tyoSecondEdit.setTextColor(Color.BLACK);
			activity.kaisuEdit.setFocusable(true);
			activity.kaisuEdit.setFocusableInTouchMode(true);
			activity.kaisuEdit.setTextColor(Color.BLACK);
			activity.tyoButton.setEnabled(true);
			activity.tyoButton.setTextColor(Color.WHITE);
		} else {
			// Only setFocusable(false) is needed when disabling, since it also turns off focus in
			// touch mode; enabling needs both calls.
			activity.tyoHourEdit.setFocusable(false);
			activity.tyoHourEdit.setTextColor(Color.GRAY);
			activity.tyoMinuteEdit.setFocusable(false);
			activity.tyoMinuteEdit.setTextColor(Color.GRAY);
			activity.tyoSecondEdit.setFocusable(false);
			activity.tyoSecondEdit.setTextColor(Color.GRAY);
			activity.kaisuEdit.setFocusable(false);
			activity.kaisuEdit.setTextColor(Color.GRAY);
			activity.tyoButton.setEnabled(false);
			activity.tyoButton.setTextColor(Color.GRAY);
		}

		// The refresh runs only when startStopFlg is 1 and either a nonzero volume or vibration
		// notification is set.
		if (activity.startStopFlg == 1 && (activity.volume != 0 || activity.notifyVibe)) {
			activity.updateButtons();
		}
	}
}

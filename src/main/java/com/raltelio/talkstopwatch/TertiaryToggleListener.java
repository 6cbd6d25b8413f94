/*
 * Makes countSecondEdit and countButton usable or greys them out to match countCheck, then
 * refreshes buttons while the stopwatch runs with sound or vibration on.
 */
package com.raltelio.talkstopwatch;

import android.graphics.Color;
import android.widget.CompoundButton;

class TertiaryToggleListener implements CompoundButton.OnCheckedChangeListener {
	private final MainActivity activity;

	TertiaryToggleListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		if (activity.countCheck.isChecked()) {
			activity.countSecondEdit.setFocusable(true);
			activity.countSecondEdit.setFocusableInTouchMode(true);
			activity.countSecondEdit.setTextColor(Color.BLACK);
			activity.countButton.setEnabled(true);
			activity.countButton.setTextColor(Color.WHITE);
		} else {
			activity.countSecondEdit.setFocusable(false);
			activity.countSecondEdit.setTextColor(Color.GRAY);
			// While the stopwatch is running (startStopFlg 1) the button stays enabled even with
			// the box unchecked.
			if (activity.startStopFlg != 1) {
				activity.countButton.setEnabled(false);
				activity.countButton.setTextColor(Color.GRAY);
			}
		}

		if (activity.startStopFlg == 1 && (activity.volume != 0 || activity.notifyVibe)) {
			activity.updateButtons();
		}

	}

}

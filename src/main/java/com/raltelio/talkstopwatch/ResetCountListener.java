package com.raltelio.talkstopwatch;

import android.content.DialogInterface;

/**
 * Only returns volumeDialogShown to 0; nothing is reset here.
 */
class ResetCountListener implements DialogInterface.OnClickListener {
	private final MainActivity activity;

	ResetCountListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancel State
		activity.volumeDialogShown = 0;
	}
}

package com.raltelio.talkstopwatch;

import android.view.View;

class MainResetExitClickListener implements View.OnClickListener {
	final MainActivity activity;

	MainResetExitClickListener(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Exits and discards the paused time; unlike the other exit buttons, this one leaves
	 * hyoukaFlag unset.
	 */
	public void onClick(View v) {
		activity.commitEdits();
		// Pause時間をクリア
		activity.pausedElapsed = 0;
		activity.saveHyoukaState();
		// アプリ終了
		activity.finish();
	}
}

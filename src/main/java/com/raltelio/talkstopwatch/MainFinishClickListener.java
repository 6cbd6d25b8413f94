package com.raltelio.talkstopwatch;

import android.view.View;

class MainFinishClickListener implements View.OnClickListener {
	final MainActivity activity;

	MainFinishClickListener(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Plain exit that sets hyoukaFlag like the store and feedback buttons but opens nothing.
	 */
	public void onClick(View v) {
		activity.commitEdits();
		// アプリ終了
		activity.hyoukaFlag = 1;
		activity.saveHyoukaState();
		activity.finish();
	}
}

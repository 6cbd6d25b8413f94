/*
 * Keeps MainActivity's kanMinuteEdit at 59 or below and, while it has focus, hands focus to
 * kanSecondEdit once it holds two characters or a value of 6 or more.
 */
package com.raltelio.talkstopwatch;

import android.text.Editable;
import android.text.TextWatcher;

class SecondFieldWatcher implements TextWatcher {
	final MainActivity textActivity;		
	
	SecondFieldWatcher(final MainActivity activity) {
		textActivity=activity;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// 関心の時
		if(Long.parseLong(MainActivity.zeroIfEmpty(textActivity.kanMinuteEdit.getText().toString()))>59) {
			// setText runs this watcher again; that nested pass sees 59 and does not reset the
			// text a second time.
			textActivity.kanMinuteEdit.setText("59");
		}
		if(textActivity.kanMinuteEdit.getText().toString().length()>=2&&textActivity.kanMinuteEdit.isFocused()) {
			textActivity.kanSecondEdit.requestFocus();
		}
		// A value of 6 or more cannot take a second digit and stay under 60, so 7 moves on at once
		// while 5 waits.
		if(Long.parseLong(MainActivity.zeroIfEmpty(textActivity.kanMinuteEdit.getText().toString()))>=6&&textActivity.kanMinuteEdit.isFocused()) {
				textActivity.kanSecondEdit.requestFocus();
		}
	}
}

/*
 * Keeps the tyoMinuteEdit field of MainActivity at 59 or below and, while it has focus, moves
 * focus to tyoSecondEdit once the text is two characters long or its value is 6 or more.
 */
package com.raltelio.talkstopwatch;

import android.text.Editable;
import android.text.TextWatcher;

class FifthFieldWatcher implements TextWatcher {
	final MainActivity textActivity;		
	
	FifthFieldWatcher(final MainActivity activity) {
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
		if(Long.parseLong(MainActivity.zeroIfEmpty(textActivity.tyoMinuteEdit.getText().toString()))>59) {
			textActivity.tyoMinuteEdit.setText("59");
		}
		if(textActivity.tyoMinuteEdit.getText().toString().length()>=2&&textActivity.tyoMinuteEdit.isFocused()) {
			textActivity.tyoSecondEdit.requestFocus();
		}
		// A value of 6 or more can take no second digit and stay under 60, so typing 7 moves on at
		// once while 5 waits for another digit.
		if(Long.parseLong(MainActivity.zeroIfEmpty(textActivity.tyoMinuteEdit.getText().toString()))>=6&&textActivity.tyoMinuteEdit.isFocused()) {
				textActivity.tyoSecondEdit.requestFocus();
		}	}
}

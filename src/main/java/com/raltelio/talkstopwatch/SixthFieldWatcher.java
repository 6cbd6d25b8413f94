/*
 * Keeps MainActivity's tyoSecondEdit at 59 or below and, while it has focus, hands focus to
 * kaisuEdit once it holds two characters or a value of 6 or more.
 */
package com.raltelio.talkstopwatch;

import android.text.Editable;
import android.text.TextWatcher;

class SixthFieldWatcher implements TextWatcher {
	final MainActivity textActivity;		
	
	SixthFieldWatcher(final MainActivity activity) {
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
		if(Long.parseLong(MainActivity.zeroIfEmpty(textActivity.tyoSecondEdit.getText().toString()))>59) {
			// setText runs this watcher again; that nested pass sees 59 and does not reset the
			// text a second time.
			textActivity.tyoSecondEdit.setText("59");
		}
		if(textActivity.tyoSecondEdit.getText().toString().length()>=2&&textActivity.tyoSecondEdit.isFocused()) {
			textActivity.kaisuEdit.requestFocus();
		}
		if(Long.parseLong(MainActivity.zeroIfEmpty(textActivity.tyoSecondEdit.getText().toString()))>=6&&textActivity.tyoSecondEdit.isFocused()) {
				textActivity.kaisuEdit.requestFocus();
		}
	}
}

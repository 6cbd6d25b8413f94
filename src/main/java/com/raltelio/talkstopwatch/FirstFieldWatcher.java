/*
 * Moves focus from MainActivity's kanHourEdit to kanMinuteEdit once its text reaches two
 * characters; the isFocused check stops text set on an unfocused field from pulling focus away.
 */
package com.raltelio.talkstopwatch;

import android.text.Editable;
import android.text.TextWatcher;

class FirstFieldWatcher implements TextWatcher {
	final MainActivity textActivity;		
	
	FirstFieldWatcher(final MainActivity activity) {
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
		if(textActivity.kanHourEdit.getText().toString().length()>=2&&textActivity.kanHourEdit.isFocused()) {
			textActivity.kanMinuteEdit.requestFocus();
		}
	}

}

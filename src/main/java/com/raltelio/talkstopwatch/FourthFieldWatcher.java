/*
 * Moves focus from MainActivity's tyoHourEdit to tyoMinuteEdit once its text reaches two
 * characters; the isFocused check stops text set on an unfocused field from pulling focus away.
 */
package com.raltelio.talkstopwatch;

import android.text.Editable;
import android.text.TextWatcher;

class FourthFieldWatcher implements TextWatcher {
	final MainActivity textActivity;		
	
	FourthFieldWatcher(final MainActivity activity) {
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
		if(textActivity.tyoHourEdit.getText().toString().length()>=2&&textActivity.tyoHourEdit.isFocused()) {
			textActivity.tyoMinuteEdit.requestFocus();
		}
	}

}

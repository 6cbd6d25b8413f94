/*
 * Clears focus from the activity's countSecondEdit once it holds two or more characters while
 * focused, so typing a two-character value ends editing of that field.
 */
package com.raltelio.talkstopwatch;

import android.text.Editable;
import android.text.TextWatcher;

class ClearFocusWatcher implements TextWatcher {
	final MainActivity activity;

	ClearFocusWatcher(MainActivity activity) {
		this.activity = activity;
	}
	@Override public void onTextChanged(CharSequence s,int start,int before,int count){}
	@Override public void beforeTextChanged(CharSequence s,int start,int count,int after){}
	@Override public void afterTextChanged(Editable e) {
		if ((activity.countSecondEdit.getText().toString().length() >= 2)&&(activity.countSecondEdit.isFocused()==true)) {
			activity.countSecondEdit.clearFocus();
		}
	}
}

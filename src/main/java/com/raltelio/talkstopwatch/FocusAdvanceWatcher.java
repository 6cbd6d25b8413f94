/*
 * Once kaisuEdit holds two or more characters while focused, moves focus on to countSecondEdit if
 * countCheck is ticked. Otherwise it just clears focus from kaisuEdit.
 */
package com.raltelio.talkstopwatch;

import android.text.Editable;
import android.text.TextWatcher;

class FocusAdvanceWatcher implements TextWatcher {
	final MainActivity activity;

	FocusAdvanceWatcher(MainActivity activity) {
		this.activity = activity;
	}
	@Override public void onTextChanged(CharSequence s,int start,int before,int count){}
	@Override public void beforeTextChanged(CharSequence s,int start,int count,int after){}
	@Override public void afterTextChanged(Editable e) {
		if ((activity.kaisuEdit.getText().toString().length() >= 2)&&(activity.kaisuEdit.isFocused()==true)) {
			if(activity.countCheck.isChecked()){
				activity.countSecondEdit.requestFocus();
			}else{
				activity.kaisuEdit.clearFocus();
			}
		}
	}
}

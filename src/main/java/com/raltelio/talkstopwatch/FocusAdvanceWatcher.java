package com.raltelio.talkstopwatch;

import android.text.Editable;
import android.text.TextWatcher;

class FocusAdvanceWatcher implements TextWatcher {
	final MainActivity activity;

	FocusAdvanceWatcher(MainActivity activity) {
		this.activity = activity;
	}
	@Override public void onTextChanged(CharSequence s,int start,int lengthBefaore,int lengthAfter){}
	@Override public void beforeTextChanged(CharSequence s,int start,int lengthAfter,int lengthBefore){}
	@Override public void afterTextChanged(Editable e) {
		// Once the focused first field reaches two characters, focus jumps to the second field if
		// the checkbox is ticked, otherwise it is dropped.
		if ((activity.firstEdit.getText().toString().length() >= 2)&&(activity.firstEdit.isFocused()==true)) {
			if(activity.focusAdvanceCheck.isChecked()){
				activity.secondEdit.requestFocus();
			}else{
				activity.firstEdit.clearFocus();
			}
		}
	}
}

/*
 * Keeps MainActivity's kanSecondEdit at 59 or below and, once it holds two characters or a value
 * of 6 or more while focused, picks the next field: tyoHourEdit when keikagoCheck is ticked, else
 * countSecondEdit when countCheck is ticked, else focus is just cleared.
 */
package com.raltelio.talkstopwatch;

import android.text.Editable;
import android.text.TextWatcher;

class ThirdFieldWatcher implements TextWatcher {
	final MainActivity textActivity;		
	
	ThirdFieldWatcher(final MainActivity activity) {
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
		if(Long.parseLong(MainActivity.zeroIfEmpty(textActivity.kanSecondEdit.getText().toString()))>59) {
			textActivity.kanSecondEdit.setText("59");
		}
		if(textActivity.kanSecondEdit.getText().toString().length()>=2&&textActivity.kanSecondEdit.isFocused()) {
			// keikagoCheck wins over countCheck when both are ticked; with neither ticked,
			// clearFocus ends entry on this field.
			if(textActivity.keikagoCheck.isChecked()) { 
				textActivity.tyoHourEdit.requestFocus();
			} else {
				if(textActivity.countCheck.isChecked()) { 
					textActivity.countSecondEdit.requestFocus();
				} else { 
					textActivity.kanSecondEdit.clearFocus();
				}
			}			
		}
		// Same choice for a value of 6 or more; if the block above already moved focus, isFocused
		// is now false and this block is skipped.
		if(Long.parseLong(MainActivity.zeroIfEmpty(textActivity.kanSecondEdit.getText().toString()))>=6&&textActivity.kanSecondEdit.isFocused()) {
			if(textActivity.keikagoCheck.isChecked()) { 
				textActivity.tyoHourEdit.requestFocus();
			} else {
				if(textActivity.countCheck.isChecked()) { 
					textActivity.countSecondEdit.requestFocus();
				} else { 
					textActivity.kanSecondEdit.clearFocus();
				}
			}			
		}
	}

}

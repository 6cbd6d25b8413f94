/*
 * When kanSecondEdit loses focus, replaces its text with the result of
 * MainActivity.stripLeadingZero, then hides the soft keyboard only when keikagoCheck and
 * countCheck are both unchecked.
 */
package com.raltelio.talkstopwatch;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class ThirdFieldFocusListener implements View.OnFocusChangeListener {

	ThirdFieldFocusListener(MainActivity mainActivity){
		this.mainActivity=mainActivity;
	}

	final MainActivity mainActivity;


	@Override
	//キーの状態やフォーカスの移動に連動して表示に変化が起こる時
	public void onFocusChange(View v, boolean hasfocus) {

		if (hasfocus == false) {
			//自動補正処理
			mainActivity.kanSecondEdit.setText(MainActivity.stripLeadingZero(mainActivity.kanSecondEdit.getText().toString()));

			//フォーカスが離れた時でチェックボックスが両方共OFFの時ソフトキーボードを非表示にする
			if (!(mainActivity.keikagoCheck.isChecked()) && !(mainActivity.countCheck.isChecked())) {
				// One checked box is enough to keep the keyboard up: keikagoCheck on with
				// countCheck off skips this block, and so does the reverse.
				InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}

		}
	}

}

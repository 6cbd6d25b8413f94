/*
 * When countSecondEdit loses focus, writes its text back through MainActivity.stripLeadingZero and
 * then hides the soft keyboard for the window of the view that lost focus; gaining focus does
 * nothing.
 */
package com.raltelio.talkstopwatch;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class EighthFieldFocusListener implements View.OnFocusChangeListener {

	EighthFieldFocusListener(MainActivity mainActivity){
		this.mainActivity=mainActivity;
	}

	final MainActivity mainActivity;


	@Override
	//キーの状態やフォーカスの移動に連動して表示に変化が起こる時
	public void onFocusChange(View v, boolean hasfocus) {

		if (hasfocus == false) {
			//自動補正処理
			mainActivity.countSecondEdit.setText(MainActivity.stripLeadingZero(mainActivity.countSecondEdit.getText().toString()));

			//フォーカスが離れた時でソフトキーボードを非表示にする
			InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden here with no checkbox condition; HIDE_NOT_ALWAYS still keeps
			// a keyboard that was forced open.
			imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		}

	}

}

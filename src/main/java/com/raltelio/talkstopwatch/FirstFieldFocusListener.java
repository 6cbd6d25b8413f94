/*
 * When kanHourEdit loses focus, replaces its text with the result of
 * MainActivity.stripLeadingZero; gaining focus is ignored and the soft keyboard is not touched.
 */
package com.raltelio.talkstopwatch;

import android.view.View;

class FirstFieldFocusListener implements View.OnFocusChangeListener {

	FirstFieldFocusListener(MainActivity mainActivity){
		this.mainActivity=mainActivity;
	}

	final MainActivity mainActivity;


	@Override
	//キーの状態やフォーカスの移動に連動して表示に変化が起こる時
	public void onFocusChange(View v, boolean hasfocus) {

		if (hasfocus == false) {
			//自動補正処理
			mainActivity.kanHourEdit.setText(MainActivity.stripLeadingZero(mainActivity.kanHourEdit.getText().toString()));

		}

	}

}

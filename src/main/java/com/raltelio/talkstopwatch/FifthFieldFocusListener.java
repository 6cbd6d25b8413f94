/*
 * When tyoMinuteEdit loses focus, replaces its text with the result of
 * MainActivity.stripLeadingZero; gaining focus is ignored and the soft keyboard is left as it is.
 */
package com.raltelio.talkstopwatch;

import android.view.View;

class FifthFieldFocusListener implements View.OnFocusChangeListener {

	FifthFieldFocusListener(MainActivity mainActivity){
		this.mainActivity=mainActivity;
	}

	final MainActivity mainActivity;


	@Override
	//キーの状態やフォーカスの移動に連動して表示に変化が起こる時
	public void onFocusChange(View v, boolean hasfocus) {

		if (hasfocus == false) {
			//自動補正処理
			mainActivity.tyoMinuteEdit.setText(MainActivity.stripLeadingZero(mainActivity.tyoMinuteEdit.getText().toString()));

		}

	}

}

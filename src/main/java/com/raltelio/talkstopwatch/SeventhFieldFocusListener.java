/*
 * When kaisuEdit loses focus, replaces its text with the result of MainActivity.stripLeadingZero,
 * then hides the soft keyboard only if countCheck is unchecked.
 */
package com.raltelio.talkstopwatch;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class SeventhFieldFocusListener implements View.OnFocusChangeListener {

	SeventhFieldFocusListener(MainActivity mainActivity){
		this.mainActivity=mainActivity;
	}

	final MainActivity mainActivity;


	@Override
	//キーの状態やフォーカスの移動に連動して表示に変化が起こる時
	public void onFocusChange(View v, boolean hasfocus) {

		// The text is rewritten whatever state countCheck is in; with countCheck on, only the
		// keyboard step is skipped.
		if (hasfocus == false) {

			//自動補正処理
			mainActivity.kaisuEdit.setText(MainActivity.stripLeadingZero(mainActivity.kaisuEdit.getText().toString()));

			//フォーカスが離れた時でcountチェックボックスがOFFの時ソフトキーボードを非表示にする
			if (!(mainActivity.countCheck.isChecked())) {
				// Only countCheck matters here. HIDE_NOT_ALWAYS leaves the keyboard up if the
				// user opened it explicitly.
				InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}

			}
		}
	}

/*
 * Opens a mail composer addressed to the feedback address, with a subject made from hyouka_miss
 * and the app name. It then sets hyoukaFlag to 1, saves it and exits, the same as the Fugu
 * feedback button except for the subject.
 */
package com.raltelio.talkstopwatch;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class MainMissFeedbackClickListener implements View.OnClickListener {
	final MainActivity activity;

	MainMissFeedbackClickListener(MainActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.commitEdits();
		// メール送信のIntent作成
		Intent mailIntent = new Intent();
		mailIntent.setAction(Intent.ACTION_SENDTO);
		Uri uri = Uri.parse("mailto:" + activity.globals.feedbackEmail);
		mailIntent.setData(uri);
		mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.hyouka_miss) + " " + activity.getString(R.string.app_name));
		// finish() below closes this app's screen while the mail composer that was started stays
		// in front.
		activity.startActivity(mailIntent);
		// 評価済みフラグ書き込み、アプリ終了
		activity.hyoukaFlag = 1;
		activity.saveHyoukaState();
		activity.finish();
	}
}

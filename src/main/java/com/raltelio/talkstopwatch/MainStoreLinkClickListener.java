package com.raltelio.talkstopwatch;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class MainStoreLinkClickListener implements View.OnClickListener {
	final MainActivity activity;

	MainStoreLinkClickListener(MainActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		// Pending edits are committed first because the activity is finished at the end of this
		// handler.
		activity.commitEdits();
		// アプリストアを起動
		Uri uri = Uri.parse(activity.globals.storeUrl);
		// ACTION_VIEW on the store URL lets the system choose which app opens it.
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(intent);
		// 評価済みフラグ書き込み、アプリ終了
		activity.hyoukaFlag = 1;
		activity.saveHyoukaState();
		activity.finish();
	}
}

/*
 * Finishes the count activity when the shown ad is closed, so the screen stays open until the user
 * dismisses the ad.
 */
package com.raltelio.talkstopwatch;

import com.google.android.gms.ads.AdListener;

class CountAdListener extends AdListener {
	final countActivity activity;

	CountAdListener(countActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAdClosed() {
		// 広告表示終了後にアクティビティーを閉じる
		activity.finish();
	}
}

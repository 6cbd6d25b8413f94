/*
 * Holds app-wide values on the single Application instance: the version, ad unit IDs, words used
 * to build time phrases, labels, the store link and the feedback mail address. Every field stays
 * null until initialize() runs, so it must be called before any of them is read.
 */
package com.raltelio.talkstopwatch;

import android.app.Application;

public class Globals extends Application {
	
	/* バージョン番号 */
	String version;

	/* AdMob広告ユニットID */
	String bannerAdId;
	String interstitialAdId;
	String secondaryAdId;

	/* 時間の文字列 */
	String hourSuffix;				// 時間単位
	String minuteSuffix;			// 分単位
	String secondSuffix;			// 秒単位
	String pluralS;					// 複数形（sの事）
	String emptyText;				// 空の文字列（スペースも含めて無し）
	String justWord;				// 「ちょうど」
	String exceededWord;			// 「超過」
	
	/* ラベル */
	String countdownLabel;			// カウントダウンのラベル
	String startLabel;				// スタートのラベル
	
	/* その他 */
	String storeUrl;				// Androidのアプリストアのurl
	String feedbackEmail;    		// メール送信時のアドレス
	
	// 各変数の初期化
	public void initialize() {
		version = "1.2.5";
		bannerAdId = "YOUR_AD_UNIT_ID_1";
		interstitialAdId = "YOUR_AD_UNIT_ID_2";
		secondaryAdId = "YOUR_AD_UNIT_ID_3";
		// The unit suffixes begin with a space so they can follow a number directly. For example,
		// 3 followed by minuteSuffix and pluralS reads as "3 minutes".
		hourSuffix  = " hour";
		minuteSuffix = " minute";
		secondSuffix = " second";
		pluralS = "s";
		emptyText = "";
		justWord = "just";
		exceededWord = "was exceeded";
		countdownLabel = "Countdown";
		startLabel = "Start";
		storeUrl = "https://play.google.com/store/apps/details?id=com.raltelio.talkstopwatch";
		feedbackEmail = "feedback@mail.example";
	}

}

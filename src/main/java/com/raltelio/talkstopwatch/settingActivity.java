/*
 * Hosts the preference screen loaded from R.xml.preference, attaches a listener to each clickable
 * entry, and keeps the entry summaries in step with the stored values through updateSummaries,
 * which also normalizes two numeric text entries. onResume opens a writable database, removes the
 * TTS setup entry when tts_engine_flg is 1, reads cm_flg_table into cmFlag and registers
 * preferenceListener; onPause undoes the registration and closes the database. Back press resets
 * setting_flg before it shows a loaded interstitial or finishes. onStop stops testService, and
 * saveRatingState writes hyoukaFlag and hyoukaCount to the default SharedPreferences.
 */
package com.raltelio.talkstopwatch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.WindowManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class settingActivity extends PreferenceActivity {
	InterstitialAd interstitialAd;
	Globals globals;
	SharedPreferences preferences;
	SQLiteDatabase database;
	int ttsEngineFlag;
	/**
	 * Becomes 1 once ttsdialog_open has been removed, so later resumes of the same screen skip the
	 * removal; a new activity instance starts again at 0.
	 */
	int ttsDialogRemoved = 0;
	int sdkVersion;

	int hyoukaFlag = 0;
	long hyoukaCount = 0;

	int settingFlag;
	/**
	 * Holds the cm_flg value of the last row that refreshCmFlag read.
	 */
	int cmFlag;
	int testFlag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        //グローバルクラスからバージョン名＆広告IDを頂く
        globals = ((Globals)this.getApplication());
        // Must run before interstitialAdId is read below and before updateSummaries reads
        // globals.version.
        globals.initialize();

        //UI操作で起動している間は端末の操作中の音量によらずメディア音量で固定
        sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
        	setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        //インタースティシャル広告をセット
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(globals.interstitialAdId);
        // Loading starts at creation; onBackPressed shows the ad only if isLoaded() is true by
        // then.
        loadInterstitialAd();


		// This call has to come before every findPreference call; until the hierarchy is inflated,
		// those lookups find nothing and the calls made on them would fail.
		addPreferencesFromResource(R.xml.preference);


		//SDKバージョン判定、11未満の場合音声速度をリストから除外
        sdkVersion = Build.VERSION.SDK_INT;
        // Below API 11, tts_speed is removed from the settings group; updateSummaries touches
        // tts_speed only under the opposite version check, so the two conditions must stay in step
        // or its lookup returns null.
        if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
        	//ListPreferenceへの参照を取得
    		ListPreference speedPref = (ListPreference)(getPreferenceScreen().findPreference("tts_speed"));
    	    PreferenceGroup category = (PreferenceGroup)findPreference("settings");

    	    //ListPreferenceの設定は表示しないようにする。
    	    category.removePreference(speedPref);

        }

        //サマライズを更新する
        updateSummaries();

		//TTS設定セットアップ画面（呼び出し）
		PreferenceScreen ttsDialogPref = (PreferenceScreen) findPreference("ttsdialog_open");
		ttsDialogPref.setOnPreferenceClickListener(new SettingTtsDialogClickListener(this));


		//テスト起動ボタン
		PreferenceScreen kankakuTestPref = (PreferenceScreen) findPreference("kankaku_test");
		kankakuTestPref.setOnPreferenceClickListener(new SettingTestFlag1ClickListener(this));

		//テスト起動ボタン
		PreferenceScreen keikagoTestPref = (PreferenceScreen) findPreference("keikago_test");
		keikagoTestPref.setOnPreferenceClickListener(new SettingTestFlag2ClickListener(this));

		//テスト起動ボタン
		PreferenceScreen keikagoTyoTestPref = (PreferenceScreen) findPreference("keikago_tyo_test");
		keikagoTyoTestPref.setOnPreferenceClickListener(new SettingTestFlag3ClickListener(this));

		//テスト起動ボタン
		PreferenceScreen countTestPref = (PreferenceScreen) findPreference("count_test");
		countTestPref.setOnPreferenceClickListener(new SettingTestFlag4ClickListener(this));

		//テスト起動ボタン
		PreferenceScreen countstartTestPref = (PreferenceScreen) findPreference("countstart_test");
		countstartTestPref.setOnPreferenceClickListener(new SettingTestFlag5ClickListener(this));

		//アプリ評価/レビューのWeb画面を開くボタン
		PreferenceScreen appHyoukaPref = (PreferenceScreen) findPreference("app_hyouka_open");
		appHyoukaPref.setOnPreferenceClickListener(new SettingOpenUrlClickListener(this));

		//アプリ評価/誤字脱字報告メールのMailer画面を開くボタン
		PreferenceScreen hyoukaMissPref = (PreferenceScreen) findPreference("hyouka_miss_open");
		hyoukaMissPref.setOnPreferenceClickListener(new SettingMailMissClickListener(this));

		//アプリ評価/不具合報告メールのMailer画面を開くボタン
		PreferenceScreen hyoukaFuguPref = (PreferenceScreen) findPreference("hyouka_fugu_open");
		hyoukaFuguPref.setOnPreferenceClickListener(new SettingMailBugClickListener(this));

			//インタースティシャル広告のリスナーを設定
		interstitialAd.setAdListener(new SettingAdListener(this));

	}

	private void loadInterstitialAd(){


		final AdRequest request = new AdRequest.Builder().build();
		interstitialAd.loadAd(request);
	}

	/**
	 * Kept in a field so that one instance is registered in onResume and removed in onPause;
	 * SharedPreferences holds listeners only weakly, so this reference also keeps the listener
	 * alive.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SettingPreferenceChangeListener(this);

	/**
	 * Overwrites every summary from the current values instead of appending to it, so it can run
	 * repeatedly; it relies on onCreate having set sdkVersion and globals first.
	 */
	final void updateSummaries() {


		//設定画面ではソフトキーボードを裏面に隠して操作
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		//音声速度のサマリーを選択中の音声速度に変更する処理

		//SDKバージョン判定、11未満の場合分岐
        if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {

			//ListPreferenceを取得
			ListPreference speedPref = (ListPreference)getPreferenceScreen().findPreference("tts_speed");

			//ListPreferenceの表示を返す（選択肢の値ではないことに注意）
			speedPref.setSummary(speedPref.getEntry());

		}

		//音・バイブ通知選択(通知音)

			//チェックボックスを取得
			CheckBoxPreference notifysoundCheck = (CheckBoxPreference) getPreferenceScreen().findPreference("notify_sound");

			//チェックボックスがOnとOffの時でサマリーを使い分け
			if (notifysoundCheck.isChecked()){
				// notify_sound, Keep_screen_flg, notify_vibe, button_vibe and countstart_on all
				// share the notify_vibe_true and notify_vibe_false strings for their checked and
				// unchecked summaries.
				notifysoundCheck.setSummary(getString(R.string.notify_vibe_true));
			} else {
				notifysoundCheck.setSummary(getString(R.string.notify_vibe_false));
			}


		//画面自動OFF設定

			//チェックボックスを取得
			CheckBoxPreference screenflgCheck = (CheckBoxPreference) getPreferenceScreen().findPreference("Keep_screen_flg");

			//チェックボックスがOnとOffの時でサマリーを使い分け
			if (screenflgCheck.isChecked()){
				screenflgCheck.setSummary(getString(R.string.notify_vibe_true));
			} else {
				screenflgCheck.setSummary(getString(R.string.notify_vibe_false));
			}



		//音・バイブ通知選択(バイブ機能)

			//チェックボックスを取得
			CheckBoxPreference notifyvibeCheck = (CheckBoxPreference) getPreferenceScreen().findPreference("notify_vibe");

			//チェックボックスがOnとOffの時でサマリーを使い分け
			if (notifyvibeCheck.isChecked()){
				notifyvibeCheck.setSummary(getString(R.string.notify_vibe_true));
			} else {
				notifyvibeCheck.setSummary(getString(R.string.notify_vibe_false));
			}



		//ボタンバイブレーション設定

			//チェックボックスを取得
			CheckBoxPreference btnvibeflgCheck = (CheckBoxPreference) getPreferenceScreen().findPreference("button_vibe");

			//チェックボックスがOnとOffの時でサマリーを使い分け
			if (btnvibeflgCheck.isChecked()){
				btnvibeflgCheck.setSummary(getString(R.string.notify_vibe_true));
			} else {
				btnvibeflgCheck.setSummary(getString(R.string.notify_vibe_false));
			}



		//カンカク前置語句のサマリーを変更

			//EditTextPreferenceを取得
			EditTextPreference kankakuMaePref = (EditTextPreference)getPreferenceScreen().findPreference("kankaku_mae");

			//EditTextPreferenceの表示を返す
			kankakuMaePref.setSummary(kankakuMaePref.getText());

		//カンカク後置語句のサマリーを変更

			//EditTextPreferenceを取得
			EditTextPreference kankakuAtoPref = (EditTextPreference)getPreferenceScreen().findPreference("kankaku_ato");

			//EditTextPreferenceの表示を返す
			kankakuAtoPref.setSummary(kankakuAtoPref.getText());

		//keikago前置語句のサマリーを変更

			//EditTextPreferenceを取得
			EditTextPreference keikagoMaePref = (EditTextPreference)getPreferenceScreen().findPreference("keikago_mae");

			//EditTextPreferenceの表示を返す
			keikagoMaePref.setSummary(keikagoMaePref.getText());


		//keikago後置語句のサマリーを変更

			//EditTextPreferenceを取得
			EditTextPreference keikagoAtoPref = (EditTextPreference)getPreferenceScreen().findPreference("keikago_ato");

			//EditTextPreferenceの表示を返す

			keikagoAtoPref.setSummary(keikagoAtoPref.getText());

		//keikago_tyo前置語句のサマリーを変更

			//EditTextPreferenceを取得
			EditTextPreference keikagoTyoMaePref = (EditTextPreference)getPreferenceScreen().findPreference("keikago_tyo_mae");

			//EditTextPreferenceの表示を返す

			keikagoTyoMaePref.setSummary(keikagoTyoMaePref.getText());


		//keikago_tyo後置語句のサマリーを変更

			//EditTextPreferenceを取得
			EditTextPreference keikagoTyoAtoPref = (EditTextPreference)getPreferenceScreen().findPreference("keikago_tyo_ato");

			//EditTextPreferenceの表示を返す

			keikagoTyoAtoPref.setSummary(keikagoTyoAtoPref.getText());




		//発声間隔(時間)のサマリーを変更

			//EditTextPreferenceを取得
			EditTextPreference keikagoKankakuPref = (EditTextPreference)getPreferenceScreen().findPreference("keikago_kankaku");

			//EditTextPreferenceの表示を取得

			String intervalText = keikagoKankakuPref.getText();

			//空や0はおかしいので1に補正、先頭の0は除去
			if (intervalText.length() == 0) {
				// An empty interval is stored as "1" and the else branch is skipped; the summary
				// code below calls getText() again, so it sees "1" and not the stale intervalText.
				keikagoKankakuPref.setText("1");
			} else {

				// Drops only the first character: "05" becomes "5" and "005" becomes "05"; a lone
				// "0" has length 1, so it is left for the next check.
				if (intervalText.length() > 1 && intervalText.substring(0,1).equals("0")) {

					String intervalWithoutZero = intervalText.substring(1);

					keikagoKankakuPref.setText(intervalWithoutZero);
				}

				// Reads back the updated text, so "00" turns into "0" above and then into "1"
				// here.
				if (keikagoKankakuPref.getText().equals("0")) {
					keikagoKankakuPref.setText("1");
				}

			}



		//表示の複数/単数を選択言語に応じて分岐

			if (getString(R.string.fukusuu_flg).equals("1")){
				// fukusuu_flg comes from the localized strings and picks the plural scheme; under
				// "1" only the texts "0" and "1" get the bare byou form, so "30" gets byou plus
				// fukusu.
				if(keikagoKankakuPref.getText().equals("0") ||
						keikagoKankakuPref.getText().equals("1")){
					keikagoKankakuPref.setSummary(keikagoKankakuPref.getText() + getString(R.string.byou));
				} else {
					keikagoKankakuPref.setSummary(keikagoKankakuPref.getText() + getString(R.string.byou) + getString(R.string.fukusu));
				}

			} else if (getString(R.string.fukusuu_flg).equals("2")){
				 	   // Scheme "2" picks one of three forms by exact text: byou1 for "0" and "1",
				 	   // byou2 for "2" to "4", and byou5 for anything else, so "12" and "22" both
				 	   // take byou5.
				 	   if (keikagoKankakuPref.getText().equals("0") ||
				 		   keikagoKankakuPref.getText().equals("1")) {
				 		  keikagoKankakuPref.setSummary(keikagoKankakuPref.getText() + getString(R.string.byou) + getString(R.string.byou1));
			   	      } else if (keikagoKankakuPref.getText().equals("2") ||
			   	    		 keikagoKankakuPref.getText().equals("3") ||
			   	    		 keikagoKankakuPref.getText().equals("4")){
							keikagoKankakuPref.setSummary(keikagoKankakuPref.getText() + getString(R.string.byou) + getString(R.string.byou2));
			   	       } else {
				          //５以降の場合
			   			keikagoKankakuPref.setSummary(keikagoKankakuPref.getText() + getString(R.string.byou) + getString(R.string.byou5));
			   	       }
			} else {
			  //言語共通のサマリー表示をする
			  keikagoKankakuPref.setSummary(keikagoKankakuPref.getText() + getString(R.string.byou));
			}



		//カウント前置語句のサマリーを変更

			//EditTextPreferenceを取得
			EditTextPreference countMaePref = (EditTextPreference)getPreferenceScreen().findPreference("count_mae");

			//EditTextPreferenceの表示を返す
			countMaePref.setSummary(countMaePref.getText());



		//カウントスタートOn/Offのサマリーを変更

			//チェックボックスを取得
			CheckBoxPreference countstartOnCheck = (CheckBoxPreference) getPreferenceScreen().findPreference("countstart_on");

			//チェックボックスがOnとOffの時でサマリーを使い分け
			if (countstartOnCheck.isChecked()){
				countstartOnCheck.setSummary(getString(R.string.notify_vibe_true));
			} else {
				countstartOnCheck.setSummary(getString(R.string.notify_vibe_false));
			}


		//カウントスタート閾値(時間)のサマリーを変更

			//EditTextPreferenceを取得
			EditTextPreference countstartSuuPref = (EditTextPreference)getPreferenceScreen().findPreference("countstart_suu");

			//EditTextPreferenceの表示を取得

			String countstartText = countstartSuuPref.getText();

			//空や0はおかしいので1に補正、先頭の0は除去
			if (countstartText.length() == 0) {
				// countstart_suu gets the same normalization as the interval: empty becomes "1",
				// one leading zero is dropped, and a bare "0" becomes "1".
				countstartSuuPref.setText("1");
			} else {

				if (countstartText.length() > 1 && countstartText.substring(0,1).equals("0")) {

					String countstartWithoutZero = countstartText.substring(1);

					countstartSuuPref.setText(countstartWithoutZero);
				}

				if (countstartSuuPref.getText().equals("0")) {
					countstartSuuPref.setText("1");
				}

			}



		//表示の複数/単数を選択言語に応じて分岐

			if (getString(R.string.fukusuu_flg).equals("1")){

				// Same plural choice as the interval summary; for example, "3" gives byou plus
				// fukusu under scheme "1" and byou plus byou2 under scheme "2".
				if(countstartSuuPref.getText().equals("0") ||
						countstartSuuPref.getText().equals("1")){
					countstartSuuPref.setSummary(countstartSuuPref.getText() + getString(R.string.byou));
				} else {
					countstartSuuPref.setSummary(countstartSuuPref.getText() + getString(R.string.byou) + getString(R.string.fukusu));
				}

			} else if (getString(R.string.fukusuu_flg).equals("2")){
				 	   if (countstartSuuPref.getText().equals("0") ||
				 		   countstartSuuPref.getText().equals("1")) {
							countstartSuuPref.setSummary(countstartSuuPref.getText() + getString(R.string.byou) + getString(R.string.byou1));
			   	      } else if (countstartSuuPref.getText().equals("2") ||
			   	    		 countstartSuuPref.getText().equals("3") ||
			   	    		 countstartSuuPref.getText().equals("4")){
							countstartSuuPref.setSummary(countstartSuuPref.getText() + getString(R.string.byou) + getString(R.string.byou2));
			   	       } else {
				          //５以降の場合
							countstartSuuPref.setSummary(countstartSuuPref.getText() + getString(R.string.byou) + getString(R.string.byou5));
			   	       }
			} else {
			  //言語共通のサマリー表示をする
				countstartSuuPref.setSummary(countstartSuuPref.getText() + getString(R.string.byou));
			}



		//カウントスタート後置サマリーを変更

			//EditTextPreferenceを取得
			EditTextPreference countstartAtoPref = (EditTextPreference)getPreferenceScreen().findPreference("countstart_ato");

			//EditTextPreferenceの表示を返す
			countstartAtoPref.setSummary(countstartAtoPref.getText());



		//バージョン番号サマリーを変更

			((PreferenceScreen) getPreferenceScreen().findPreference("version")).setSummary(globals.version);

	}


	@Override
	protected void onResume() {
		super.onResume();

		//データベースを書き込み可能で開く
		MyDatabaseHelper dbHelper = new MyDatabaseHelper(getApplicationContext());

		try {
		database = dbHelper.getWritableDatabase();
		} catch(SQLiteException dbNonWriteException) {

		  // On failure the method returns here, so the TTS entry check, refreshCmFlag and the
		  // listener registration are all skipped for this resume.
		  return;
		}

		//SharedPreferencesを取得
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		//TTSエンジンフラグを取得
        ttsEngineFlag = preferences.getInt("tts_engine_flg",0);


		// Removal happens at most once per instance: ttsDialogRemoved stops a second removal of
		// ttsdialog_open on later resumes, when the entry is already out of the group.
		if(ttsEngineFlag == 1 && ttsDialogRemoved == 0){

			//TTSエンジンフラグが1の場合TTS設定セットアップボタンを消す
			PreferenceScreen appTtsDialogPref = (PreferenceScreen) getPreferenceScreen().findPreference("ttsdialog_open");
		    PreferenceGroup category = (PreferenceGroup)findPreference("settings");

		    //この設定は表示しないようにする。
		    category.removePreference(appTtsDialogPref);

			ttsDialogRemoved =1;

		}

			//CMフラグの参照
			refreshCmFlag();





		//リスナーの登録を行う
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);
	}

	/**
	 * Undoes onResume in reverse order: the listener is unregistered first, and then the database
	 * is closed when the field is set.
	 */
	@Override
	protected void onPause() {
	  super.onPause();

	  //リスナーの解除を行う
	  getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener);

      //データベースをクローズ
	  if (database != null) database.close();
	}


	 @Override
	    public void onStop(){
	        super.onStop();

	        //テスト用サービス終了
	        Intent testServiceIntent = new Intent(this, testService.class);
	        // Runs on every stop of this screen; stopService has no effect when testService is not
	        // running.
	        stopService(testServiceIntent);

	    }


	/**
	 * Walks every row of cm_flg_table, so cmFlag ends with the last row's value; an empty table
	 * leaves cmFlag at its previous value, which is 0 on first use.
	 */
	private void refreshCmFlag(){
		Cursor cf = database.rawQuery("select * from cm_flg_table", null);
		if (cf.moveToFirst()) {
	        do {
	            cmFlag = cf.getInt(cf.getColumnIndex("cm_flg"));
	        }
	        while(cf.moveToNext());
	    }

		cf.close();
	}



	//Back Pressed
	@Override
	public void onBackPressed() {

		// Written before either branch, so setting_flg is 0 whether the interstitial is shown or
		// the activity finishes.
		resetSettingFlag();

		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		} else {
			// Without a loaded interstitial the screen closes at once; when the ad is shown,
			// finish() is not called here.
			finish();
		}
	}


	private void resetSettingFlag(){
		settingFlag = 0;
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        // commit() writes synchronously, so the flag is stored before the ad or the finish() that
        // follows.
        editor.putInt("setting_flg",settingFlag);

        //コミットする
        editor.commit();
	}



	/*
	* 評価フラグと評価カウントをプリファレンスに保存
	*/
	final void saveRatingState() {

		// Each key is committed on its own through the same editor, so hyouka_flg is stored before
		// hyouka_cnt is put.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("hyouka_flg",hyoukaFlag);

        //コミットする
        editor.commit();

        // hyoukaCount is a long stored with putLong, so hyouka_cnt must be read back with getLong,
        // not getInt.
        editor.putLong("hyouka_cnt",hyoukaCount);

        //コミットする
        editor.commit();

	}
}

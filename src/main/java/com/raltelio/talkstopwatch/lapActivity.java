/*
 * Lists stored lap records newest first, with a banner ad and an interstitial that is shown on
 * leaving. onResume opens a writable database through MyDatabaseHelper, refills the list from
 * lap_table and hides the ad area when cm_flg_table flags it. onPause closes the database, and
 * both query helpers depend on the database field being open. Back press resets laptime_flg in the
 * default SharedPreferences first.
 */
package com.raltelio.talkstopwatch;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.text.SimpleDateFormat;

public class lapActivity extends android.support.v7.app.AppCompatActivity {
	AdView adView;
	InterstitialAd interstitialAd;
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy'/'MM'/'dd' 'HH':'mm':'ss'.'SSS");
	ListView lapListView;
	ArrayAdapter adapter;
	SQLiteDatabase database;
	int lapFlag;
	Globals globals;
	int cmFlag;
	SharedPreferences preferences;
	int sdkVersion;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_lap);

        //グローバルクラスからバージョン名＆広告IDを頂く
        globals = ((Globals)this.getApplication());
        // Must run before secondaryAdId is read below for the interstitial ad unit.
        globals.initialize();

        //UI操作で起動している間は端末の操作中の音量によらずメディア音量で固定
        sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
        	setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        //インタースティシャル広告をセット
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(globals.secondaryAdId);
        // Loading starts at creation; onBackPressed shows the ad only if isLoaded() is true by
        // then.
        loadInterstitialAd();

        //バナー広告をセット
        adView = (AdView) findViewById(R.id.adView);
        final AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);

        sdkVersion = Build.VERSION.SDK_INT;

        //端末の横幅を取得
        WindowManager wm = this.getWindowManager();
        Display dp = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        dp.getMetrics(displayMetrics);
        int displayWidth = displayMetrics.widthPixels;

        lapListView = (ListView)findViewById(R.id.lv_lap);
        //端末の横幅に合わせてArrayAdapterのレイアウトを分岐
        if (displayWidth  >= 720) {
        	adapter = new ArrayAdapter<String>(this,R.layout.list_item2);
        } else {
            adapter = new ArrayAdapter<String>(this,R.layout.list_item);
        }
        lapListView.setAdapter(adapter);
        lapListView.setFastScrollEnabled(true);

		//インタースティシャル広告のリスナーを設定
		interstitialAd.setAdListener(new LapAdListener(this));

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		//ListViewのサイズ設定を縦長の画面に合わせて動的に設定
		//広告・ボタンエリャが隠れない様にする

		int availableHeight = findViewById(R.id.main_layout).getHeight() - findViewById(R.id.cm_layout).getHeight();

		View listView = findViewById(R.id.lv_height);
		ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
		layoutParams.height = availableHeight;

		// Changing the height on the existing LayoutParams does not re-measure the view by itself,
		// so a layout pass is requested.
		findViewById(R.id.lv_height).requestLayout();
	}


	@Override
	public void onResume() {
		super.onResume();

		adView.resume();

		//データベースを書き込み可能で開く
		MyDatabaseHelper dbHelper = new MyDatabaseHelper(getApplicationContext());

		try {
		database = dbHelper.getWritableDatabase();
		} catch(SQLiteException dbNonWriteException) {

		  // If the database cannot be opened for writing, the list and the ad visibility stay as
		  // they were for this resume.
		  return;
		}


		refreshLapList();

		//CMフラグを取得して広告OFF中の場合非表示にする
		updateAdVisibility();

	}

	@Override
	public void onPause() {

	  super.onPause();

	  adView.pause();

      //データベースをクローズ
	  if (database != null) database.close();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		adView.destroy();

	}

	//Back Pressed
	@Override
	public void onBackPressed() {

		resetLapFlag();

		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		} else {
		 // With no loaded interstitial the screen closes at once; when the ad is shown, finish()
		 // is not called here.
		 finish();
		}
	}


	private void loadInterstitialAd(){

		final AdRequest request = new AdRequest.Builder().build();
		interstitialAd.loadAd(request);
	}


	//ListViewを再構成
	//lap_tableのデータを全件取得し、date項目の昇順で再構築
	//このメソッドはデータベースを取得済の前提としています
	private void refreshLapList() {

		adapter.clear();
		lapListView.setAdapter(adapter);

		//ラップデータを取得
		Cursor c = database.rawQuery("select * from lap_table ORDER by date asc ",null);
		String lapSplit;
		// Rows arrive oldest first and each one is inserted at index 0, so dates 10:00, 10:05 and
		// 10:10 display as 10:10, 10:05, 10:00; an empty table leaves the list empty.
		if (c.moveToFirst()) {
			do {
				lapSplit = c.getString(c.getColumnIndex("lap_split"));
				//先頭に追加する＝新しい順（降順）に表示する
				adapter.insert(lapSplit, 0);
			}
			while(c.moveToNext());
			lapListView.setAdapter(adapter);
		}

		c.close();
	}

	private void resetLapFlag(){
		lapFlag = 0;
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        // commit() writes synchronously, so the flag is stored before the ad or the finish() that
        // follows.
        editor.putInt("laptime_flg",lapFlag);

        //コミットする
        editor.commit();
	}

	private void updateAdVisibility(){
		Cursor cf = database.rawQuery("select * from cm_flg_table", null);
		// Every row is checked, so any row with cm_flg 1 hides the banner and cm_layout; other
		// values leave them as laid out, and nothing here shows them again.
		if (cf.moveToFirst()) {
	        do {
	            cmFlag = cf.getInt(cf.getColumnIndex("cm_flg"));
				if (cmFlag == 1) {
					adView.setVisibility(View.GONE);
					findViewById(R.id.cm_layout).setVisibility(View.GONE);
				}
	        }
	        while(cf.moveToNext());
	    }

		cf.close();
	}

}

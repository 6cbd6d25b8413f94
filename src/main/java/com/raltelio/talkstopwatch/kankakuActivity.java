/*
 * Shows a list of kankaku_table rows in a ListView, with a banner ad below it and an interstitial
 * ad on leaving. Each onResume opens a writable database, reloads the list, and reads
 * cm_flg_table, time_table and the rireki_cmcnt preference. onPause closes the database, so
 * loadHistory and loadSettings only work between those two calls. A back press clears the
 * kankaku_flg preference, then either finishes or resets rireki_cmcnt to zero and shows the loaded
 * interstitial. Item clicks, long clicks and ad events go to listener classes that are handed this
 * activity.
 */
package com.raltelio.talkstopwatch;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.text.SimpleDateFormat;

public class kankakuActivity extends android.support.v7.app.AppCompatActivity {
	/**
	 * Last cm_flg read from cm_flg_table; a value of 1 hides the banner and its layout.
	 */
	int cmFlg;
	AdView adView;
	InterstitialAd interstitialAd;
	/**
	 * Last start_stop_flg read from time_table; when it is 1, a back press finishes without the
	 * interstitial.
	 */
	int startStopFlag;
	/**
	 * Copy of the rireki_cmcnt preference; a negative value also skips the interstitial.
	 */
	long rirekiCmCount;
	Globals g;
	int kankakuFlg;
	int selectedPosition;
	ArrayAdapter adapter;
	ListView listView;
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy'/'MM'/'dd' 'HH':'mm':'ss'.'SSS");
	SQLiteDatabase db;
	//SharedPreferencesのオブジェクト用の変数
	SharedPreferences pref;
	String selectedItem;
	int sdkVersion;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kankaku);
        g = (Globals) this.getApplication();
        g.initialize();

		sdkVersion = android.os.Build.VERSION.SDK_INT;
		if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
			//音量をTTSにあわせる
			setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		}
		//AdMob interstitialAD
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(g.bannerAdId);
		loadInterstitialAd();

		adView = (AdView)findViewById(R.id.adView);
		//広告のロード
		AdRequest request = new AdRequest.Builder().build();
		adView.loadAd(request);

		listView = (ListView)findViewById(R.id.lv_kankaku);

        //リストビューのアダプタを生成
        adapter = new ArrayAdapter(this,R.layout.list_item_rireki);
		listView.setAdapter(adapter);
		//高速スクロールを有効に
		listView.setFastScrollEnabled(true);

		listView.setOnItemClickListener(new KankakuListClickListener(this));
		listView.setOnItemLongClickListener(new KankakuListLongClickListener(this));

		interstitialAd.setAdListener(new KankakuAdListener(this));
	}

    private void loadInterstitialAd(){
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }
	// リストビューのサイズをセット
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Heights are read here rather than in onCreate because views have no size until they are
		// laid out. The list gets whatever the main layout has left after the ad layout, e.g. 1800
		// - 150 = 1650.
		int entireHeight = findViewById(R.id.main_layout).getHeight();
		int cmHeight = findViewById(R.id.cm_layout ).getHeight();
		int height = entireHeight - cmHeight;
		// ListViewのサイズを設定
		findViewById(R.id.lv_height).getLayoutParams().height = height;
		findViewById(R.id.lv_height).requestLayout();
	}


	@Override
    public void onResume(){
        super.onResume();
		adView.resume();
		//データベースインスタンス作成＆オープン
		MyDatabaseHelper databaseHelper = new MyDatabaseHelper(getApplicationContext());
		try{
			// If the database cannot be opened, loading is skipped and the list and flags keep
			// their previous values.
			db = databaseHelper.getWritableDatabase();
		}catch(SQLiteException sqle){
			return;
		}
        //履歴読み込みと設定情報読み込み
		loadHistory();
		loadSettings();
	}
	@Override
    public void onPause(){
        super.onPause();
		adView.pause();
		//データベースクローズ
		if (db != null) db.close();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adView.destroy();
	}

	@Override
	public void onBackPressed(){
		saveKankakuFlag();
		//広告が完全に読み込まれていたら表示させる。
		if(interstitialAd.isLoaded()){
			if(startStopFlag == 1 || rirekiCmCount < 0){
				finish();
			}else{
				// The counter is reset and saved before show(), so the next visit starts counting
				// from zero.
				rirekiCmCount = 0;
				saveRirekiCount();
				interstitialAd.show();
			}
		}else{
			finish();
		}
	}

	//履歴読みだし
	private void loadHistory(){
		//一旦リストをクリア
		adapter.clear();
		listView.setAdapter(adapter);
		//カーソル内の全レコードを日付順に読み込む
		String sql = "select * from kankaku_table ORDER by date asc ";
		Cursor cs = db.rawQuery(sql, null);
		//レコードが無ければリストビューを空にする
		boolean getRec = cs.moveToFirst();
		if(getRec){
			do{
				adapter.insert(cs.getString(cs.getColumnIndex("kankaku_str")),0);
			}while(cs.moveToNext());
			adapter.remove(adapter.getItem(0));
			listView.setAdapter(adapter);
		}
		cs.close();
	}
	//テーブルに保存された最終値をメモリに読み込む
	private void loadSettings()
	{
		// cmFlgの取得。
		String sqlCm= "select * from cm_flg_table";
		Cursor cursorCm= db.rawQuery(sqlCm, null);
		// With several rows the last cm_flg is kept, but any row equal to 1 hides the ad views,
		// and nothing here shows them again.
		if (cursorCm.moveToFirst()) {
			do {
				cmFlg = cursorCm.getInt(cursorCm.getColumnIndex("cm_flg"));
				if (cmFlg == 1) {
					adView.setVisibility(View.GONE);
					findViewById(R.id.cm_layout).setVisibility(View.GONE);
				}
			} while (cursorCm.moveToNext());
		}
		cursorCm.close();

		//広告の表示非表示から読み込み
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to 0 when the key has never been saved.
		rirekiCmCount =  pref.getLong("rireki_cmcnt",0);

		String sql = "select * from time_table";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			do {
				// Only the last row's start_stop_flg is kept.
				startStopFlag = cursor.getInt(cursor.getColumnIndex("start_stop_flg"));
			} while (cursor.moveToNext()); // 次のレコードがあるか
		}
		cursor.close();
	}


	//間隔画面フラグをクリアして保存
	final void saveKankakuFlag()
	{
		// Runs on every back press, before any finish or ad; commit writes before it returns.
		kankakuFlg = 0;
		/** 共有設定のインタフェースを生成 */
		pref = PreferenceManager.getDefaultSharedPreferences(this);

		/** 共有設定をキー名付きで保存用エディタを生成 */
		SharedPreferences.Editor editor = pref.edit();
		// 共有メモリに値を保存
		editor.putInt("kankaku_flg",kankakuFlg);
		// 共有メモリへの保存を実施
		editor.commit();
	}
	//表示回数カウントをSharedPreferencesに保存
	final void saveRirekiCount()
	{
		/** 共有設定のインタフェースを生成 */
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		/** 共有設定をキー名付きで保存用エディタを生成 */
		SharedPreferences.Editor editor = pref.edit();
		// 共有メモリに値を保存
		editor.putLong("rireki_cmcnt",rirekiCmCount);
		// 共有メモリへの保存を実施
		editor.commit();

	}

}

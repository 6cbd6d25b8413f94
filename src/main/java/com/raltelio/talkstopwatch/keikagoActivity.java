/*
 * Lists the stored after-elapsed entries and decides whether to show an interstitial ad when the
 * user leaves. onCreate builds the list, the banner and the interstitial, and hands clicks and ad
 * events to KeikagoListClickListener, KeikagoListLongClickListener and KeikagoAdListener. onResume
 * opens the database, fills the list and reads cm_flg, the ad counter and start_stop_flg. onPause
 * closes the database again, so the list and flags are read fresh on every return. onBackPressed
 * clears keikago_flg first, then either shows the ad or finishes.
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

/**
 * History screen for keikago_table, the after-elapsed entries with their counts: every entry but
 * the latest, newest first.
 */
public class keikagoActivity extends android.support.v7.app.AppCompatActivity {
	int cmFlg;
	AdView adView;
	InterstitialAd interstitialAd;
	/**
	 * The last start_stop_flg in time_table; a value of 1 blocks the interstitial on back.
	 */
	int startStopFlag;
	/**
	 * Read from rireki_cmcnt in onResume; showing the interstitial resets it to 0 and saves it.
	 */
	long rirekiCmCount;
	Globals g;
	int keikagoFlg;
	int selectedPosition;
	ArrayAdapter rirekiAdapter;
	ListView rirekiListView;
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy'/'MM'/'dd' 'HH':'mm':'ss'.'SSS");
	SQLiteDatabase database;
	SharedPreferences pref;
	String selectedItem;
	int sdkVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_keikago);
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
		interstitialAd.loadAd(new AdRequest.Builder().build());

		adView = (AdView) findViewById(R.id.adView);
		adView.loadAd(new AdRequest.Builder().build());

		rirekiListView = (ListView) findViewById(R.id.lv_keikago);
		rirekiAdapter = new ArrayAdapter(this, R.layout.list_item_rireki);
		rirekiListView.setAdapter(rirekiAdapter);
		rirekiListView.setFastScrollEnabled(true);

		rirekiListView.setOnItemClickListener(new KeikagoListClickListener(this));
		rirekiListView.setOnItemLongClickListener(new KeikagoListLongClickListener(this));

		interstitialAd.setAdListener(new KeikagoAdListener(this));
	}

	// リストビューのサイズをセット
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Gives the list all the height that cm_layout does not take; this runs on focus change
		// because view heights are only known once layout has run.
		int height = findViewById(R.id.main_layout).getHeight() - findViewById(R.id.cm_layout).getHeight();
		findViewById(R.id.lv_height).getLayoutParams().height = height;
		findViewById(R.id.lv_height).requestLayout();
	}

	@Override
	public void onResume() {
		super.onResume();
		adView.resume();
		MyDatabaseHelper databaseHelper = new MyDatabaseHelper(getApplicationContext());
		try {
			// If the database cannot be opened, the list and settings are not reloaded.
			database = databaseHelper.getWritableDatabase();
		} catch (SQLiteException sqle) {
			return;
		}
		//履歴読み込みと設定情報読み込み
		loadHistory();
		loadSettings();
	}

	@Override
	public void onPause() {
		super.onPause();
		adView.pause();
		if (database != null) database.close();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adView.destroy();
	}

	@Override
	public void onBackPressed() {
		saveKeikagoFlag();
		// As on the interval history: no ad while running or with a negative count.
		if (interstitialAd.isLoaded() && startStopFlag != 1 && rirekiCmCount >= 0) {
			// The counter restarts only when the ad is shown, and the activity is not finished
			// here in that case.
			rirekiCmCount = 0;
			saveRirekiCount();
			interstitialAd.show();
		} else {
			finish();
		}
	}

	//履歴読みだし
	private void loadHistory() {
		rirekiAdapter.clear();
		rirekiListView.setAdapter(rirekiAdapter);
		// Rows come oldest first and each is inserted at index 0, so the list ends up newest
		// first: rows A, B, C give C, B, A.
		Cursor cs = database.rawQuery("select * from keikago_table ORDER by date asc ", null);
		if (cs.moveToFirst()) {
			do {
				rirekiAdapter.insert(cs.getString(cs.getColumnIndex("keikago_str")), 0);
			} while (cs.moveToNext());
			// The newest entry is the one in the main screen's fields, so it is not listed.
			rirekiAdapter.remove(rirekiAdapter.getItem(0));
			rirekiListView.setAdapter(rirekiAdapter);
		}
		cs.close();
	}

	//テーブルに保存された最終値をメモリに読み込む
	private void loadSettings() {
		// Every row is visited, so the last row's cm_flg wins; a value of 1 hides the banner and
		// its layout, and nothing here shows them again.
		Cursor cursorCm = database.rawQuery("select * from cm_flg_table", null);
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

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing key reads as 0, which still allows the ad.
		rirekiCmCount = pref.getLong("rireki_cmcnt", 0);

		Cursor cursor = database.rawQuery("select * from time_table", null);
		if (cursor.moveToFirst()) {
			do {
				// As with cm_flg, the last row of time_table decides startStopFlag.
				startStopFlag = cursor.getInt(cursor.getColumnIndex("start_stop_flg"));
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	//経過後画面フラグをクリアして保存
	final void saveKeikagoFlag() {
		// Writes 0 to keikago_flg with a synchronous commit, before any ad is shown or the
		// activity finishes.
		keikagoFlg = 0;
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("keikago_flg", keikagoFlg);
		editor.commit();
	}

	//表示回数カウントをSharedPreferencesに保存
	final void saveRirekiCount() {
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("rireki_cmcnt", rirekiCmCount);
		editor.commit();
	}
}

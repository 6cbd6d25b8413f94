/*
 * Shows the count history from count_table, newest first, with a banner ad and an interstitial ad
 * offered on back press. The database is opened in onResume and closed in onPause, so the history
 * and the ad flags are reloaded each time the screen returns. Taps and long presses on entries go
 * to CountItemClickListener and CountItemLongClickListener, and the interstitial's events go to
 * CountAdListener.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.text.SimpleDateFormat;

public class countActivity extends android.support.v7.app.AppCompatActivity {

    ListView listView;
    ArrayAdapter adapter;
    String selectedItem;
    int countFlag;
    int selectedIndex;
    SQLiteDatabase database;
    AdView adView;
    int sdkVersion;
    Globals globals;
    /**
     * Counter read from and saved to the rireki_cmcnt preference; it is reset to 0 whenever the
     * interstitial is shown on back press.
     */
    long adCounter;
    InterstitialAd interstitialAd;
    /**
     * Last cm_flg value read; any row holding 1 hides the banner area.
     */
    int cmFlag;
    SharedPreferences prefs;

    /**
     * Fields are zero-padded from year down to milliseconds, so two formatted values sort as text
     * in the same order as in time.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy'/'MM'/'dd' 'HH':'mm':'ss'.'SSS");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_count);

        globals = (Globals) this.getApplication();
        globals.initialize();

        sdkVersion = Build.VERSION.SDK_INT;
        // Selecting the music stream makes the hardware volume keys on this screen adjust it; this
        // is done only on Honeycomb and later.
        if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        interstitialAd = new InterstitialAd(this);
        // Loading starts at once, so isLoaded can already be true by the time back is pressed.
        interstitialAd.setAdUnitId(globals.bannerAdId);
        loadInterstitialAd();

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        listView = (ListView) findViewById(R.id.lv_count);

        // Starts empty; items are filled from the database in loadHistory.
        adapter = new ArrayAdapter<String>(this, R.layout.list_item_rireki);

        listView.setAdapter(adapter);

        //入力履歴のリストビューを使いやすく
        listView.setFastScrollEnabled(true);
        listView.setOnItemClickListener(new CountItemClickListener(this));
        listView.setOnItemLongClickListener(new CountItemLongClickListener(this));
        interstitialAd.setAdListener(new CountAdListener(this));


    }

    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    //ビューの寸法が決まってからリストの高さを合わせる
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        View count_main_layout = findViewById(R.id.main_layout);
        View count_cm_layout = findViewById(R.id.cm_layout);
        // The list gets the main layout height minus the ad area; e.g. 1200 px minus 150 px gives
        // 1050. This runs on each focus change, after the views have been measured.
        int listHeight = count_main_layout.getHeight() - count_cm_layout.getHeight();

        View lv_height = findViewById(R.id.lv_height);
        ViewGroup.LayoutParams l_layoutParam = lv_height.getLayoutParams();
        l_layoutParam.height = listHeight;
        findViewById(R.id.lv_height).requestLayout();

    }


    @Override
    public void onResume() {
        super.onResume();

        adView.resume();
        MyDatabaseHelper helper = new MyDatabaseHelper(getApplicationContext());
        try {
            database = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            // If the database cannot be opened, loading stops and the list and ad flags keep their
            // previous contents.
            return;
        }

        loadHistory();
        loadAdFlags();

    }


    @Override
    public void onPause() {
        super.onPause();
        adView.pause();
        // database stays null if no open has succeeded yet, hence the check.
        if (database != null) database.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adView.destroy();
    }

    @Override
    public void onBackPressed() {

        // count_flg is written as 0 before the screen is left.
        saveCountFlag();

        //CMを表示
        if (interstitialAd.isLoaded()) {
            // Any non-negative counter, including the default 0, shows a loaded ad. The counter is
            // reset and saved first, and finish() is not called here, leaving that to the ad
            // listener set in onCreate.
            if (adCounter >= 0) {
                //CM表示し終わってから終了する
                adCounter = 0;
                saveAdCounter();
                interstitialAd.show();
            } else {
                finish();
            }
        } else {
            finish();
        }

    }

    /**
     * Rows arrive in ascending date order and each is inserted at index 0, so the newest ends up
     * first, and that newest item is then removed from view; e.g. dates A<B<C give C,B,A, shown as
     * B,A. With no rows the list stays empty.
     */
    private void loadHistory() {
        //クリア
        adapter.clear();
        // Setting the adapter again after clear() refreshes the view at once.
        listView.setAdapter(adapter);

        Cursor cursor = database.rawQuery("select * from count_table ORDER by date asc ", null);
        if (cursor.moveToFirst()) {
            do {
                String countStr = cursor.getString(cursor.getColumnIndex("count_str"));
                adapter.insert(countStr, 0);
            } while (cursor.moveToNext());
            //先頭の項目は表示しない
            adapter.remove(adapter.getItem(0));
            listView.setAdapter(adapter);

        }
        cursor.close();
    }

    /**
     * Writes countFlag as 0 under count_flg; commit() writes synchronously before returning.
     */
    final void saveCountFlag() {
        countFlag = 0;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("count_flg", countFlag);
        editor.commit();
    }

    /**
     * A 1 in any cm_flg row hides the banner and its layout for this screen. The ad counter is
     * then loaded, defaulting to 0 when unset.
     */
    private void loadAdFlags() {
        Cursor cursor = database.rawQuery("select * from cm_flg_table", null);
        if (cursor.moveToFirst()) {
            do {
                cmFlag = cursor.getInt(cursor.getColumnIndex("cm_flg"));
                if (cmFlag == 1) {
                    adView.setVisibility(View.GONE);
                    findViewById(R.id.cm_layout).setVisibility(View.GONE);
                }

            } while (cursor.moveToNext());
        }

        cursor.close();

        //CMカウント
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        adCounter = prefs.getLong("rireki_cmcnt", 0);

    }

    /**
     * Saves adCounter under rireki_cmcnt, the same key loadAdFlags reads back.
     */
    final void saveAdCounter() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("rireki_cmcnt", adCounter);
        editor.commit();
    }
}

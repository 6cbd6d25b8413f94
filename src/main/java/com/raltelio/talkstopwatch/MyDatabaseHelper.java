/*
 * Creates and migrates the app's SQLite database, mydb.db, at schema version 5, and moves some
 * values into the default SharedPreferences during upgrades. SQLiteOpenHelper calls onCreate when
 * the file does not exist yet, which builds every table at the current schema. It calls onUpgrade
 * when the stored version is below 5, which applies only the steps the old version needs.
 * Listeners build a fresh helper and call getWritableDatabase() to get a handle, and that call
 * triggers creation or upgrade.
 */
package com.raltelio.talkstopwatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

public class MyDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Set only by onUpgrade while copying hyouka_table, so they hold the last row read and
	 * otherwise stay 0.
	 */
	int hyoukaFlg = 0;							// 評価済みフラグ（1:評価済）
	long hyoukaCnt = 0;							// 評価ポップアップ表示回数
    /**
     * The default preferences of the passed context, where onUpgrade writes the values it
     * migrates.
     */
    SharedPreferences tempPref;
	
	/**
	 * Creating the helper opens nothing. The database is created or upgraded on the first
	 * getWritableDatabase or getReadableDatabase call.
	 */
	public MyDatabaseHelper(Context context) {
	// 第一引数：Contextオブジェクト　第二引数:DB名　第三引数:CursorFactory　第四引数:DBのversion
		super(context, "mydb.db", null, 5);
				
        tempPref = PreferenceManager.getDefaultSharedPreferences(context);
	}

// =======================================================
// 初回にアプリを起動した時に呼ばれるメソッド
// この処理が完了してからonOpenが呼ばれる
// =======================================================
	@Override
	public void onCreate(SQLiteDatabase db) {
		// ----------------------------------------------------------
		// テーブル作成
		// ----------------------------------------------------------
		// 経過時間スレッド管理テーブル
		db.execSQL(
				"CREATE TABLE time_table (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"start_stop_flg," +  // 停止フラグ
				"hh," +  // 時間
				"mmss," +  // 分秒
				"mss," +  // ミリSec
				"cal1," +  // 基準時計変数
				"time," +  // 計測経過時間
				"kan_time," +  // 直前の経過時間
				"tyo_time," +  // 直前のRec時間
				"tyo_kaisu," +  // 経過時間Rec実行回数
				"count_time," +  // カウントタイマー時間
				"volume," +  // 音量
				"volume_mute," +  // マナーモード時の音量
				"keikago_syori_flg," +  // 経過後処理フラグ
				"kankaku_chk_flg," +  // 経過時間設定フラグ
				"keikago_chk_flg," +  // 経過後設定フラグ
				"count_chk_flg," +  // 繰り返し履歴設定フラグ
				"lap_flg," +  // 計測ラップ設定フラグ
				"zen_lap_time," +  // 前回のラップ計測開始時間
				"lap_no" +  // ラップNo
				")"
		);

		// 経過時間保存テーブル
		db.execSQL(
				"CREATE TABLE kankaku_table (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"hour," +  // 時間
				"minute," +  // 分
				"second," +  // 秒
				"kankaku_str," +  // 設定文字列
				"date" +  // 作成日
				")"
		);
		// Columns here carry no declared types, which SQLite accepts; each value keeps the type it
		// was written with. These indexes serve lookups by time parts, by text and by date.
		db.execSQL("CREATE INDEX kankaku_hhmmss_index on kankaku_table(hour,minute,second)");
		db.execSQL("CREATE INDEX kankaku_str_index on kankaku_table(kankaku_str)");
		db.execSQL("CREATE INDEX kankaku_date_index on kankaku_table(date)");
		
		// 経過後保存テーブル
		db.execSQL(
				"CREATE TABLE keikago_table (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"hour," +  // 時間
				"minute," +  // 分
				"second," +  // 秒
				"kaisu," +  // 回数
				"keikago_str," +  // 設定文字列
				"date" +  // 作成日
				")"
		);
		// kaisu is part of the time index, so the same time with different counts forms separate
		// index keys.
		db.execSQL("CREATE INDEX keikago_hhmmss_index on keikago_table(hour,minute,second,kaisu)");
		db.execSQL("CREATE INDEX keikago_str_index on keikago_table(keikago_str)");
		db.execSQL("CREATE INDEX keikago_date_index on keikago_table(date)");
				
		// 経過後回数テーブル
		db.execSQL(
				"CREATE TABLE keikago_kaisu_table (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"kaisu" +  // 回数
				")"
			);

		// 計測ラップ履歴テーブル
		db.execSQL(
				"CREATE TABLE lap_table (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"lap_split," +
				"date" +  // 作成日
				")"
		);
		// Lap rows are indexed by date, the only column besides lap_split.
		db.execSQL("CREATE INDEX lap_date_index on lap_table(date)");

		// 経過時間設定Flgテーブル
		db.execSQL(
				"CREATE TABLE kankaku_flg_table (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"kankaku_flg" +
				")"
		);

		// 経過後設定Flgテーブル
		db.execSQL(
				"CREATE TABLE keikago_flg_table (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"keikago_flg" +
				")"
		);

		// ダイアログ内TTS
		db.execSQL(
				"CREATE TABLE ttsdialog_table (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
 				"ttsdialog_flg" +
				")"
		);

		// ダイアログ内TTSの読み上げ
		db.execSQL(
				"CREATE TABLE ttstest_table (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
 				"ttstest_flg" +
				")"
		);

		// 繰り返し履歴設定Flgテーブル
		db.execSQL(
				"CREATE TABLE count_flg_table (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"count_flg" +
				")"
		);

		// 繰り返し履歴保存テーブル
		db.execSQL(
				"CREATE TABLE count_table (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"second," +  // 時間秒に変換
				"count_str," +  // 設定文字列
				"date" +  // 作成日
				")"
		);
		db.execSQL("CREATE INDEX count_ss_index on count_table(second)");
		// The count screen's delete and date update both match rows by count_str. This index
		// serves them, but it is not unique, so each statement affects every row with that text.
		db.execSQL("CREATE INDEX count_str_index on count_table(count_str)");
		// Indexing date supports queries that order or filter history entries by when they were
		// stamped.
		db.execSQL("CREATE INDEX count_date_index on count_table(date)");

		// 計測ラップ設定フラグテーブル
		db.execSQL(
				"CREATE TABLE laptime_flg_table (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"laptime_flg" +
				")"
		);

		// 起動CM実行フラグ
		db.execSQL(
				"CREATE TABLE cm_flg_table (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
 				"cm_flg" +
				")"
		);

		// 繰り返し履歴CM表示回数カウント
		db.execSQL(
				"CREATE TABLE rireki_cmcnt_table (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
 				"rireki_cmcnt" +
				")"
		);
		
		// 英語表示フラグ、TTSエンジンフラグ
		db.execSQL(
				"CREATE TABLE tts_english_table (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"tts_english_flg," +
				"tts_engine_flg" +
				")"
		);

		// 設定画面フラグ
		db.execSQL(
				"CREATE TABLE setting_flg_table (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"setting_flg" +
				")"
		);

		// 評価済みフラグテーブル
		db.execSQL(
				"CREATE TABLE hyouka_table (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"hyouka_flg," +
				"hyouka_cnt" +
				")"
		);

		// カウントダウンのパラメータ
		db.execSQL(
				"CREATE TABLE countstart_table (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"countstart_flg," +  // 設定Flg
				"cs_cal," +  // カウントダウン時間
				"cs_cal1" +  // 基準時計変数
				")"
		);
	}

	
// =================================================
// バージョンアップ時に呼ばれるメソッド
// =================================================
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// One editor serves every step. Each put is followed by commit(), which writes
		// synchronously, so a value is stored before any later step runs.
		SharedPreferences.Editor editor = tempPref.edit();
		// 評価フラグをプリファレンスへ移す
	    if ((oldVersion >= 2) && (oldVersion <= 3)) {
			// Only old versions 2 and 3 copy hyouka_table into preferences. For example, an
			// upgrade from 3 copies it, and an upgrade from 1 or 4 skips it.
			Cursor c = db.rawQuery("select * from hyouka_table ",null);
			if(c.moveToFirst()){
			    // Every row writes to the same two keys, so when there are several rows, the last
			    // one read is what remains.
			    do {
					hyoukaFlg = c.getInt(c.getColumnIndex("hyouka_flg"));
					hyoukaCnt = c.getLong(c.getColumnIndex("hyouka_cnt"));
					editor.putInt("hyouka_flg", hyoukaFlg);
					editor.commit();
					editor.putLong("hyouka_cnt", hyoukaCnt);
					editor.commit();
			    } while (c.moveToNext());
			}
			// The cursor is closed even when the table is empty, because this line runs whether or
			// not moveToFirst found a row.
			c.close();
	    }
	    // カウントダウンのパラメータテーブルを作成する
	    if (oldVersion <= 2) {
			// The table is created only when upgrading from version 1 or 2; new installs get it
			// from onCreate, so both definitions must stay identical. For example, from 2 the copy
			// above and this step both run.
			db.execSQL(
					"CREATE TABLE countstart_table (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"countstart_flg," +  // 設定Flg
					"cs_cal," +  // カウントダウン時間
					"cs_cal1" +  // 基準時計変数
					")"
			);
	    }
	    
	    // Every old version up to 4 gets Keep_screen_flg set to false. From 2, all three steps run
	    // in order, and from 3 only the copy and this step run.
	    if (oldVersion <= 4) {
	    	editor.putBoolean("Keep_screen_flg", false);
			editor.commit();
	    }
	    
	}
}

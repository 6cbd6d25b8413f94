/*
 * Shows a text-to-speech setup dialog that cannot be cancelled. It picks its message texts and
 * help link by API level and ticks its checkbox from ttsdialog_flg. onCreate fills the inflated
 * view, reads the flag table once, closes the database, and then shows the dialog, whose OK and
 * key handling live in separate listeners. onResume opens a writable database into the database
 * field and onPause closes it.
 */
package com.raltelio.talkstopwatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

public class ttsdialogActivity extends Activity {
	
	CheckBox checkbox;
	View dialogView;
	SQLiteDatabase database;
	TextView msg1, msg2, msg3, msg4, msg5, msg6, msg7;
	int sdkVersion;
	boolean dontShowAgain;
	int ttsDialogFlag, englishFlag;
	SharedPreferences prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // From Honeycomb on, the hardware volume keys adjust the music stream while this activity
        // is in front.
        sdkVersion = Build.VERSION.SDK_INT;
        if(sdkVersion >= Build.VERSION_CODES.HONEYCOMB)
        	setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        sdkVersion = Build.VERSION.SDK_INT;
        
        LayoutInflater factory = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		dialogView = factory.inflate(R.layout.tts_dialog, (ViewGroup)findViewById(R.id.tts_layout));

		checkbox = (CheckBox) dialogView.findViewById(R.id.tts_checkbox);
		msg3 = (TextView) dialogView.findViewById(R.id.tts_msg3);
		// LinkMovementMethod makes the HTML link in msg3 clickable.
		MovementMethod m = LinkMovementMethod.getInstance();
		msg3.setMovementMethod(m);

		// Before ICE_CREAM_SANDWICH_MR1 the _2 texts and link replace messages 1, 2, 3, 4, 6 and
		// 7; later versions only set the _1 link in msg3.
		if (sdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			msg1 = (TextView) dialogView.findViewById(R.id.tts_msg1);
			msg2 = (TextView) dialogView.findViewById(R.id.tts_msg2);
			msg6 = (TextView) dialogView.findViewById(R.id.tts_msg6);
			msg7 = (TextView) dialogView.findViewById(R.id.tts_msg7);
			
			msg1.setText(R.string.tts_setmsg1_2);
			msg2.setText(R.string.tts_setmsg2_2);
			
	
	        // The link's href and label both come from string resources, with the label wrapped in
	        // BIG to enlarge it.
	        Spanned linkText2 = Html.fromHtml("<a href=\"" + getString(R.string.tts_setmsg3_2_url) +"\"><BIG>" + getString(R.string.tts_setmsg3_2) + "</BIG></a>"); 
	        msg3.setText(linkText2);
	        
	        msg4 = (TextView) dialogView.findViewById(R.id.tts_msg4);			
			msg4.setText(R.string.tts_setmsg4_2);
			
			msg6.setText(R.string.tts_setmsg6_2);
			msg7.setText(R.string.tts_setmsg7_2);
			
		} else {
			Spanned linkText2 = Html.fromHtml("<a href=\"" + getString(R.string.tts_setmsg3_1_url) +"\"><BIG>" + getString(R.string.tts_setmsg3_1) + "</BIG></a>");
	        msg3.setText(linkText2);
		}

        String sql;
        MyDatabaseHelper helper = new MyDatabaseHelper(getApplicationContext());
        try {
            database = helper.getWritableDatabase();
        }
        catch (SQLiteException e) {
            // If the database cannot be opened, onCreate returns before the dialog is built, so
            // nothing is shown.
            return;
        }
        
		// データベーステーブル"ttsdialog_table"からデータを取り出す
		sql = "select * from ttsdialog_table";
        Cursor ttsdialog_table_Cursor = database.rawQuery(sql, null);


		// Each row sets the checkbox, so the last row decides; with no rows it stays as inflated.
		if (ttsdialog_table_Cursor.moveToFirst()) {
			do {
				ttsDialogFlag=ttsdialog_table_Cursor.getInt(ttsdialog_table_Cursor.getColumnIndex("ttsdialog_flg"));
				if (ttsDialogFlag == 1) {
					checkbox.setChecked(true);
				} else {
					checkbox.setChecked(false);
				}
			} while (ttsdialog_table_Cursor.moveToNext());	
		}

        // カーソルを閉じる
        ttsdialog_table_Cursor.close();
        
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// englishFlag 0, the default, switches msg5 to its _2 text below.
		englishFlag = prefs.getInt("tts_english_flg", 0);
		        
        // データベースを閉じる
        database.close();
        
        if (englishFlag == 0) {
        	msg5 = (TextView) dialogView.findViewById(R.id.tts_msg5);
        	msg5.setText(R.string.tts_setmsg5_2);
        }
        
		final AlertDialog.Builder ttsdialog = new AlertDialog.Builder(ttsdialogActivity.this);
		ttsdialog.setTitle(getString(R.string.tts_set));
		// Back presses and outside taps do not dismiss the dialog on their own.
		ttsdialog.setCancelable(false);
		ttsdialog.setView(dialogView);

		
		ttsdialog.setNegativeButton(getString(R.string.ok),new TtsDialogOkListener(this));
		ttsdialog.setOnKeyListener(new TtsDialogKeyListener(this));
		ttsdialog.create().show();
	}

	// 「TTS設定」が押された時
    public void tts_msg7_onclick(View view) {
    	// Opens the general system settings screen, not a page specific to speech.
    	Intent i = new Intent();
    	i.setAction(Settings.ACTION_SETTINGS);
		startActivity(i);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        MyDatabaseHelper helper = new MyDatabaseHelper(getApplicationContext());
		// Failure is ignored here; database keeps whatever value it held before.
		try {
			database = helper.getWritableDatabase();
		}
		catch ( SQLiteException e){
	   
		}
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // The null check covers the case where no database was ever opened.
        if (database != null) database.close();
    }
}

/*
 * Stores test mode 5 and starts testService. The delete followed by the insert leaves
 * ttstest_table with exactly one row holding the flag, and that row is written before the service
 * is started.
 */
package com.raltelio.talkstopwatch;

import android.content.Intent;
import android.preference.Preference;

class SettingTestFlag5ClickListener implements Preference.OnPreferenceClickListener {

    final settingActivity activity;

    SettingTestFlag5ClickListener(settingActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        activity.testFlag = 5;
        activity.database.execSQL("delete from ttstest_table");

        String insertSql = "insert into ttstest_table (ttstest_flg) values (" + activity.testFlag + ")";
        activity.database.execSQL(insertSql);
        // testサービスを開始
        Intent testServiceIntent = new Intent(activity, testService.class);
        // If testService is already running, startService delivers a new start request to it
        // instead of creating a second instance.
        activity.startService(testServiceIntent);
        return true;
    }
}

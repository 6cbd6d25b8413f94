/*
 * Calls updateSummaries on every shared-preference change, whatever the key, so the displayed
 * settings summaries are rebuilt after each change.
 */
package com.raltelio.talkstopwatch;

import android.content.SharedPreferences;

class SettingPreferenceChangeListener implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {

    final settingActivity activity;

    SettingPreferenceChangeListener(settingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        activity.updateSummaries();
    }
}

/*
 * Opens ttsdialogActivity through an explicit package and class name set on the intent, so the
 * target is fixed and no intent filter is consulted; returning true marks the click as handled.
 */
package com.raltelio.talkstopwatch;

import android.content.Intent;
import android.preference.Preference;

class SettingTtsDialogClickListener implements Preference.OnPreferenceClickListener {

    final settingActivity activity;

    SettingTtsDialogClickListener(settingActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent();
        intent.setClassName("com.raltelio.talkstopwatch", "com.raltelio.talkstopwatch.ttsdialogActivity");
        activity.startActivity(intent);
        return true;
    }
}

/*
 * Opens a mail app addressed to globals.feedbackEmail, with a subject made of the hyouka_miss
 * string, a space and the app name. ACTION_SENDTO with a mailto URI limits the choice to email
 * apps, and returning true marks the click as handled.
 */
package com.raltelio.talkstopwatch;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

class SettingMailMissClickListener implements Preference.OnPreferenceClickListener {

    final settingActivity activity;

    SettingMailMissClickListener(settingActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + activity.globals.feedbackEmail));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.hyouka_miss) + " " + activity.getString(R.string.app_name));
        activity.startActivity(intent);
        return true;
    }
}

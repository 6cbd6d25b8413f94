/*
 * Opens globals.storeUrl in a viewing app and records the visit by setting hyoukaFlag to 1 and
 * saving it through saveRatingState. The flag is set as soon as the page is launched, whatever the
 * user does afterwards.
 */
package com.raltelio.talkstopwatch;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

class SettingOpenUrlClickListener implements Preference.OnPreferenceClickListener {

    final settingActivity activity;

    SettingOpenUrlClickListener(settingActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        Uri uri = Uri.parse(activity.globals.storeUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
        activity.hyoukaFlag = 1;
        activity.saveRatingState();
        return true;
    }
}

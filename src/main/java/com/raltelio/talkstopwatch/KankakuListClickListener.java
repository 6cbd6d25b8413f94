/*
 * Handles a tap on a kankaku history entry by stamping that entry's rows with the current time and
 * saving a flag. It then closes the screen, showing an interstitial ad first when the count rule
 * allows. When the ad is shown, KankakuAdListener finishes the activity after the ad closes.
 */
package com.raltelio.talkstopwatch;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Date;

class KankakuListClickListener implements ListView.OnItemClickListener {

    final kankakuActivity activity;

    KankakuListClickListener(kankakuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        ListView listView = (ListView) parent;
        String item = (String) listView.getItemAtPosition(position);
        activity.selectedItem = item;

        // Updating the date marks the entry as most recently used; the time text comes from
        // activity.sdf.
        String updateSql = "update kankaku_table set date = ? where kankaku_str = ?";
        activity.db.execSQL(updateSql, new Object[]{activity.sdf.format(new Date()), activity.selectedItem});

        activity.saveKankakuFlag();

        //CMを表示
        if (activity.interstitialAd.isLoaded()) {
            // Example: with startStopFlag 0 and rirekiCmCount 4 the screen just closes; at 5 or
            // more the count is reset to 0 and saved, and the ad shows.
            if (activity.startStopFlag == 1 || activity.rirekiCmCount < 5) {
                //カウント中と回数満たしてなければCMは見せない
                activity.finish();
            } else {
                //CM表示し終わってから終了する
                activity.rirekiCmCount = 0;
                activity.saveRirekiCount();
                activity.interstitialAd.show();
            }
        } else {
            activity.finish();
        }
    }
}

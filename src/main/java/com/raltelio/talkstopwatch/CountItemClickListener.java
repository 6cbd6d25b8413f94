/*
 * Applies a tapped history entry by stamping the current time into its date column and saving the
 * count flag. It then closes the screen, or shows an interstitial ad instead, in which case the
 * activity is not finished here.
 */
package com.raltelio.talkstopwatch;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Date;

class CountItemClickListener implements AdapterView.OnItemClickListener {
	final countActivity activity;

	CountItemClickListener(countActivity activity) {
		this.activity = activity;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListView listView = (ListView) parent;
		activity.selectedItem = (String)listView.getItemAtPosition(position);
		String sql="update count_table set date = ? where count_str = ?";
		activity.database.execSQL(sql, new Object[] { activity.dateFormat.format(new Date()), activity.selectedItem });
		activity.saveCountFlag();
		if (activity.interstitialAd.isLoaded()) {
			// 表示回数が5回以上ならインタースティシャル広告を表示
			if (activity.adCounter >= 5L) {
				activity.adCounter = 0;
				activity.saveAdCounter();
				activity.interstitialAd.show();
			} else {
				activity.finish();
			}
		} else {
			activity.finish();
		}
	}
}

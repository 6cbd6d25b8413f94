/*
 * A long-press on a history entry stores the entry's text and position on the activity and asks
 * whether to delete it. The Yes listener reads those two fields to delete the entry, and the No
 * listener does nothing.
 */
package com.raltelio.talkstopwatch;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

class CountItemLongClickListener implements AdapterView.OnItemLongClickListener {
	final countActivity activity;

	CountItemLongClickListener(countActivity activity) {
		this.activity = activity;
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		ListView listView = (ListView)parent;
		activity.selectedItem = (String)listView.getItemAtPosition(position);
		activity.selectedIndex = position;
		// 「削除しますか」ダイアログ作成
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(activity);
		alertDlg.setTitle(activity.getString(R.string.rireki_del));
		alertDlg.setMessage(activity.selectedItem + " " + activity.getString(R.string.rireki_del_msg));
		alertDlg.setNegativeButton(activity.getString(R.string.no), new CountDeleteCancelListener(this));
		alertDlg.setPositiveButton(activity.getString(R.string.yes), new CountDeleteConfirmListener(this));
		alertDlg.create().show();
		// Returning true consumes the long-press, so the normal item click, which would apply the
		// entry, does not also fire.
		return true;
	}
}

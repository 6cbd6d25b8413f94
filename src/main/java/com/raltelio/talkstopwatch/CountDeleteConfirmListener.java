/*
 * Handles the Yes answer of the delete-history dialog. It removes the chosen entry from
 * count_table and from the list adapter, using the text and position that the long-press stored on
 * the activity.
 */
package com.raltelio.talkstopwatch;

import android.content.DialogInterface;

class CountDeleteConfirmListener implements DialogInterface.OnClickListener {
	final CountItemLongClickListener parent;

	CountDeleteConfirmListener(CountItemLongClickListener parent) {
		this.parent = parent;
	}

	public void onClick(DialogInterface dialog, int which) {
		// 行を削除
		String sql = "delete from count_table where count_str = ?";
		// Matches by text, not by id, so every row with the same count_str is deleted.
		parent.activity.database.execSQL(sql, new Object[] { parent.activity.selectedItem });
		parent.activity.adapter.remove(parent.activity.adapter.getItem(parent.activity.selectedIndex));
		parent.activity.listView.setSelection(parent.activity.selectedIndex);
	}
}

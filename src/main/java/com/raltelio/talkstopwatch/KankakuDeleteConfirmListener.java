/*
 * Positive-button handler of the kankaku delete dialog: removes the chosen entry from
 * kankaku_table and from the on-screen list.
 */
package com.raltelio.talkstopwatch;

import android.content.DialogInterface;

class KankakuDeleteConfirmListener implements DialogInterface.OnClickListener {

    final KankakuListLongClickListener parent;

    KankakuDeleteConfirmListener(KankakuListLongClickListener parent) {
        this.parent = parent;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every row whose text equals selectedItem is deleted, so duplicate rows in the table all
        // go at once.
        String deleteSql = "delete from kankaku_table where kankaku_str = ?";
        parent.activity.db.execSQL(deleteSql, new Object[]{parent.activity.selectedItem});
        // Relies on selectedPosition set by the long-click listener; remove() drops the first
        // adapter item equal to the value at that position.
        parent.activity.adapter.remove(parent.activity.adapter.getItem(parent.activity.selectedPosition));
        parent.activity.listView.setSelection(parent.activity.selectedPosition);
    }
}

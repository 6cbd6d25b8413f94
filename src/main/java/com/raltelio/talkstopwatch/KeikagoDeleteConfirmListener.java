package com.raltelio.talkstopwatch;

import android.content.DialogInterface;

class KeikagoDeleteConfirmListener implements DialogInterface.OnClickListener {

    final KeikagoListLongClickListener parent;

    KeikagoDeleteConfirmListener(KeikagoListLongClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Deletes every row with this text, then removes the rirekiAdapter item at the position
        // saved in selectedPosition.
        String deleteSql = "delete from keikago_table where keikago_str = ?";
        parent.activity.database.execSQL(deleteSql, new Object[]{parent.activity.selectedItem});
        parent.activity.rirekiAdapter.remove(parent.activity.rirekiAdapter.getItem(parent.activity.selectedPosition));
        parent.activity.rirekiListView.setSelection(parent.activity.selectedPosition);
    }
}

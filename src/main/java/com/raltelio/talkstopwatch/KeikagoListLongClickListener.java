package com.raltelio.talkstopwatch;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A long press asks before deleting a history entry. The entry text and list position (in
 * selectedPosition) are kept on the activity for the confirm listener.
 */
class KeikagoListLongClickListener implements AdapterView.OnItemLongClickListener {

    final keikagoActivity activity;

    KeikagoListLongClickListener(keikagoActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {

        ListView listView = (ListView) parent;
        String item = (String) listView.getItemAtPosition(position);
        activity.selectedItem = item;
        activity.selectedPosition = position;

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(activity.getString(R.string.rireki_del));
        dialog.setMessage(item + " " + activity.getString(R.string.rireki_del_msg));
        dialog.setNegativeButton(activity.getString(R.string.no), new KeikagoDeleteCancelListener(this));
        dialog.setPositiveButton(activity.getString(R.string.yes), new KeikagoDeleteConfirmListener(this));
        dialog.create().show();

        // Returning true consumes the long press so the normal item click does not also fire.
        return true;
    }
}

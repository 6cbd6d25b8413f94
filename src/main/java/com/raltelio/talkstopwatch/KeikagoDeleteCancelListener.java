/*
 * Negative-button handler of the keikago history delete dialog; choosing it leaves the database
 * and the list as they were.
 */
package com.raltelio.talkstopwatch;

import android.content.DialogInterface;

class KeikagoDeleteCancelListener implements DialogInterface.OnClickListener {

    final KeikagoListLongClickListener parent;

    KeikagoDeleteCancelListener(KeikagoListLongClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //キャンセルなら何もしない
    }
}

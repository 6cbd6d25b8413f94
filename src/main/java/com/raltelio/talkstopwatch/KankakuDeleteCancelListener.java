/*
 * Negative-button handler of the kankaku history delete dialog; choosing it leaves the database
 * and the list as they were.
 */
package com.raltelio.talkstopwatch;

import android.content.DialogInterface;

class KankakuDeleteCancelListener implements DialogInterface.OnClickListener {
    final KankakuListLongClickListener parent;

    KankakuDeleteCancelListener(KankakuListLongClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //キャンセルなら何もしない
    }
}

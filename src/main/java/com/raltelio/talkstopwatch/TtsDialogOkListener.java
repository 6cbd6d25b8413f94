/*
 * On OK, saves the "don't show again" checkbox as the only row of ttsdialog_table, 1 when checked
 * and 0 otherwise, then closes ttsdialogActivity. Clearing the table before the insert keeps
 * exactly one row.
 */
package com.raltelio.talkstopwatch;

import android.content.DialogInterface;

class TtsDialogOkListener implements DialogInterface.OnClickListener {

    final ttsdialogActivity activity;

    TtsDialogOkListener(ttsdialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.dontShowAgain = activity.checkbox.isChecked();

        if (activity.dontShowAgain == true) {
            activity.ttsDialogFlag = 1;
        } else {
            activity.ttsDialogFlag = 0;
        }
        activity.database.execSQL("delete from ttsdialog_table");
        String insertSql = "insert into ttsdialog_table (ttsdialog_flg) values (" + activity.ttsDialogFlag + ")";
        activity.database.execSQL(insertSql);
        activity.finish();
    }
}

/*
 * Finishes ttsdialogActivity on the back key, for both its key-down and key-up events, and returns
 * false so the dialog still handles the key itself.
 */
package com.raltelio.talkstopwatch;

import android.content.DialogInterface;
import android.view.KeyEvent;

class TtsDialogKeyListener implements DialogInterface.OnKeyListener {

    final ttsdialogActivity activity;

    TtsDialogKeyListener(ttsdialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activity.finish();
        }
        return false;
    }
}

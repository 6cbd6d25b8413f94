/*
 * Handles the No answer of the delete-history dialog by doing nothing, so the dialog closes and
 * the entry stays.
 */
package com.raltelio.talkstopwatch;

import android.content.DialogInterface;

class CountDeleteCancelListener implements DialogInterface.OnClickListener {
	final CountItemLongClickListener parent;

	CountDeleteCancelListener(CountItemLongClickListener parent) {
		this.parent = parent;
	}

	public void onClick(DialogInterface dialog, int which) {
		// 何もしない
	}
}

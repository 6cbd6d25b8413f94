/*
 * OK-button handler for the count-start dialog; it keeps its owner listener but does nothing on
 * click.
 */
package com.raltelio.talkstopwatch;

import android.content.DialogInterface;

class CountStartDialogListener implements DialogInterface.OnClickListener {
	private final CountStartTouchListener owner;

	CountStartDialogListener(CountStartTouchListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Do nothing
	}
}

/*
 * Dialog button listener that cancels the clicked dialog, whatever button id it receives.
 */
package com.cynevio.api;

import android.content.DialogInterface;

class SetupCancelListener implements DialogInterface.OnClickListener {
	final Setup setup;

	SetupCancelListener(Setup setup) {
		this.setup = setup;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}

/*
 * Background thread that sleeps three seconds and then dismisses the dialog it was given; its
 * logging depends on the static Setup.help flag.
 */
package com.cynevio.api;

import android.app.Dialog;
import android.os.SystemClock;
import android.util.Log;

class DialogDismissThread extends Thread {
	private final Dialog dialog;

	final Setup setup;

	DialogDismissThread(Setup setup, Dialog dialog) {
		this.setup = setup;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		try {
			if (Setup.help)
				Log.d("Prowess SDK Setup", "Before Sleep 3000");
			// SystemClock.sleep ignores interrupts, so the full 3000 ms always passes before
			// dismissal.
			SystemClock.sleep(3000);
			if (Setup.help)
				Log.d("Prowess SDK Setup", "After Sleep 3000");
			dialog.dismiss();
			if (Setup.help)
				Log.d("Prowess SDK Setup", "Is it done.....!....?");
		} catch (Exception e) {
			if (Setup.help) {
				Log.e("Prowess SDK Setup", "Oops EXCEPTION ....!");
				e.printStackTrace();
			}
		}
	}
}

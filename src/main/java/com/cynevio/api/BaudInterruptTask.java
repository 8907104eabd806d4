package com.cynevio.api;

import android.util.Log;

import java.util.TimerTask;

class BaudInterruptTask extends TimerTask {

	final BaudChange baudChange;

	BaudInterruptTask(BaudChange baudChange) {
		this.baudChange = baudChange;
	}
	@Override
	public void run() {

		if (baudChange.help)
			Log.d("Prowess SDK Communication", "Timer Task to interrupt thread.........");

		// Needs checkJunkDataIsAvailabe non-null; junkDone is set last, after the interrupt and
		// clearing the reference.
		baudChange.checkJunkDataIsAvailabe.setUncaughtExceptionHandler(null);
		baudChange.checkJunkDataIsAvailabe.interrupt();
		baudChange.checkJunkDataIsAvailabe = null;
		baudChange.junkDone = true;

	}

}

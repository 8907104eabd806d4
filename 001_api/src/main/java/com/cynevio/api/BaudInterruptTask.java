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

		// Needs junkThread non-null; junkDone is set last, after the interrupt and clearing the
		// reference.
		baudChange.junkThread.setUncaughtExceptionHandler(null);
		baudChange.junkThread.interrupt();
		baudChange.junkThread = null;
		baudChange.junkDone = true;

	}

}

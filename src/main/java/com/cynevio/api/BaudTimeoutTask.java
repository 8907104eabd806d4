package com.cynevio.api;

import android.util.Log;

import java.util.TimerTask;

class BaudTimeoutTask extends TimerTask {

	final BaudChange baudChange;

	BaudTimeoutTask(BaudChange baudChange) {
		this.baudChange = baudChange;
	}
	@Override
	public void run() {

		if (baudChange.help)
			Log.d("Prowess SDK Communication", "<<<<<<<<<<<<<<<< Timeout Happened >>>>>>>>>>>>>>>");

		// Runs on the Timer thread; toWaitCommStopRecv is set before cancelTimer is called.
		baudChange.toWaitCommStopRecv = true;
		baudChange.cancelTimer();

	}

}

/*
 * Timer task that marks a missing response by setting the static Setup.noResponse, then has the
 * setup cancel its timer.
 */
package com.cynevio.api;

import android.util.Log;

import java.util.TimerTask;

class SetupTimeoutTask extends TimerTask {
	final Setup setup;

	SetupTimeoutTask(Setup setup) {
		this.setup = setup;
	}

	@Override
	public void run() {

		if (Setup.help)
			Log.d("Prowess SDK Setup",
					"<<<<<<<<<<<<<<<< Timeout Happened >>>>>>>>>>>>>>>");
		Setup.noResponse = true;
		setup.cancelTimer();
	}
}

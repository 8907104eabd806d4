package com.cynevio.api;

import android.util.Log;

import java.util.TimerTask;

class SmartCardTimeoutTask extends TimerTask {
	final SmartCardOld card;

	SmartCardTimeoutTask(SmartCardOld card) {
		this.card = card;
	}

	@Override
	public void run() {
		if (SmartCardOld.help)
			Log.d("Prowess SDK Smartcard", "Timeout Happened..........!");
		// Flags the timeout for waiting code and sets errorCode to READ_TIME_OUT.
		card.timedOut = true;
		card.errorCode = SmartCardOld.READ_TIME_OUT;
	}
}

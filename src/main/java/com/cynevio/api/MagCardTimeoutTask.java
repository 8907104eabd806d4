/*
 * Runs on a Timer thread when a magnetic card wait runs too long. It interrupts the waiting thread
 * held in timeoutThread and records the timeout on the shared MagCardOld.
 */
package com.cynevio.api;

import android.util.Log;

import java.util.TimerTask;

class MagCardTimeoutTask extends TimerTask {

	final MagCardOld magCard;

	MagCardTimeoutTask(MagCardOld magCard) {
		this.magCard = magCard;
	}
	@Override
	public void run() {

		if (magCard.help)
			Log.d(magCard.tag, "Timer Task to interrupt thread.........");

		// Needs timeoutThread non-null; timedOut and MAG_TIME_OUT are set after the interrupt.
		magCard.timeoutThread.setUncaughtExceptionHandler(null);
		magCard.timeoutThread.interrupt();
		magCard.timeoutThread = null;
		magCard.timedOut = true;
		magCard.returnCode = MagCardOld.MAG_TIME_OUT;

	}

}

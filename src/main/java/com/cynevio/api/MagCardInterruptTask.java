package com.cynevio.api;

import android.util.Log;

import java.util.TimerTask;

class MagCardInterruptTask extends TimerTask {

	final MagCardOld magCard;

	MagCardInterruptTask(MagCardOld magCard) {
		this.magCard = magCard;
	}
	@Override
	public void run() {

		if (magCard.help)
			Log.d(magCard.tag, "Timer Task to interrupt thread.........");

		// Needs junkThread non-null; interrupted is set last, after the interrupt and clearing
		// the reference.
		magCard.junkThread.setUncaughtExceptionHandler(null);
		magCard.junkThread.interrupt();
		magCard.junkThread = null;
		magCard.interrupted = true;

	}

}

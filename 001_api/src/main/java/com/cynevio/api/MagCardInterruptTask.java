package com.cynevio.api;

import android.util.Log;

import java.util.TimerTask;

class MagCardInterruptTask extends TimerTask {

	final MagCard magCard;

	MagCardInterruptTask(MagCard magCard) {
		this.magCard = magCard;
	}
	@Override
	public void run() {

		if (magCard.help)
			Log.d(magCard.LOG_TAG, "Timer Task to interrupt thread.........");

		// Needs readerThread non-null; interrupted is set last, after the interrupt and clearing
		// the reference.
		magCard.readerThread.setUncaughtExceptionHandler(null);
		magCard.readerThread.interrupt();
		magCard.readerThread = null;
		magCard.interrupted = true;

	}

}

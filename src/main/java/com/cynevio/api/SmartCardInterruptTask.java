/*
 * Timer task that stops a card's junk-reading thread: it interrupts it, clears the reference and
 * sets junkFlushed so the flusher's loop exits.
 */
package com.cynevio.api;

import android.util.Log;

import java.util.TimerTask;

class SmartCardInterruptTask extends TimerTask {
	final SmartCardOld card;

	SmartCardInterruptTask(SmartCardOld card) {
		this.card = card;
	}

	@Override
	public void run() {
		if (SmartCardOld.help)
			Log.d("Prowess SDK Smartcard",
					"Timer Task to interrupt thread.........");
		card.junkThread.setUncaughtExceptionHandler(null);
		card.junkThread.interrupt();
		card.junkThread = null;
		card.junkFlushed = true;
	}
}

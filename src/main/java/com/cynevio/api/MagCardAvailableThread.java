/*
 * Polls the MagCardOld input stream every 200 ms until it reports waiting bytes, then sets
 * available. It never reads the bytes itself, so the data stays in the stream for whoever consumes
 * it.
 */
package com.cynevio.api;

import android.util.Log;

class MagCardAvailableThread extends Thread {

	final MagCardOld magCard;

	MagCardAvailableThread(MagCardOld magCard) {
		this.magCard = magCard;
	}
	@Override
	public void run() {
		try {
			if (magCard.help)
				Log.e(magCard.tag, "Checking the availability.......!");

			int availabilityCheck = 0;
			do {

				// available() is called under a lock on inStream, the same lock MagCardJunkThread
				// takes when it polls that stream.
				synchronized (magCard.inStream) {

					availabilityCheck = magCard.inStream.available();
				}
				Thread.sleep(200);
			} while (availabilityCheck == 0);

			magCard.available = true;
			if (magCard.help)
				Log.d(magCard.tag, "Something is Available.......: " + availabilityCheck);

		} catch (Exception e) {

			if (magCard.help)
				Log.e(magCard.tag, "SUCCESSFULLY INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
			// Any exception, interrupt or IOException, is reported as data available with
			// MAG_TIME_OUT.
			magCard.available = true;
			magCard.timedOut = true;
			magCard.returnCode = MagCardOld.MAG_TIME_OUT;
			e.printStackTrace();
		}

		super.run();
	}

}

package com.cynevio.api;

import android.util.Log;

/**
 * Polls available() every 200 ms until bytes arrive; it has no flag check, so only an exception
 * ends it early.
 */
class MagCardAvailableThread extends Thread {

	final MagCard magCard;

	MagCardAvailableThread(MagCard magCard) {
		this.magCard = magCard;
	}
	@Override
	public void run() {
		try {
			if (magCard.help)
				Log.e(magCard.LOG_TAG, "Checking the availability.......!");

			int availabilityCheck = 0;
			do {

				synchronized (magCard.inputStream) {

					availabilityCheck = magCard.inputStream.available();
				}
				Thread.sleep(200);
			} while (availabilityCheck == 0);

			magCard.dataAvailable = true;
			if (magCard.help)
				Log.d(magCard.LOG_TAG, "Something is Available.......: " + availabilityCheck);

		} catch (Exception e) {

			if (magCard.help)
				Log.e(magCard.LOG_TAG, "SUCCESSFULLY INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
			// Any exception, interrupt or IOException, is reported as data available with timeout
			// -6.
			magCard.dataAvailable = true;
			magCard.timedOut = true;
			magCard.resultCode = -6;
			e.printStackTrace();
		}

		super.run();
	}

}

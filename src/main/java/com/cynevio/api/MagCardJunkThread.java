/*
 * Drains and discards bytes that arrive on the MagCardOld input stream until interrupted is set.
 * The flag is set by MagCardInterruptTask or by this thread's own catch block, since any exception
 * ends the loop.
 */
package com.cynevio.api;

import android.util.Log;

class MagCardJunkThread extends Thread {

	final MagCardOld magCard;

	MagCardJunkThread(MagCardOld magCard) {
		this.magCard = magCard;
	}
	@Override
	public void run() {

		try {

			if (magCard.help)
				Log.e(magCard.tag, "Checking the JUNK availability.......!");

			// Keep draining incoming bytes until interrupted is set
			while (true) {
				int availabilityCheck = 0;
				// Polls every 50 ms while the stream is empty, and stops waiting as soon as
				// interrupted becomes true, so a silent reader cannot hold the thread.
				do {

					if (magCard.help)
						Log.i(magCard.tag, "Check availability : " + availabilityCheck);

					synchronized (magCard.inStream) {

						availabilityCheck = magCard.inStream.available();
					}

					if (magCard.help)
						Log.i(magCard.tag, "Current JUNK availabile : " + availabilityCheck);

					Thread.sleep(50);
				} while (availabilityCheck == 0 && !magCard.interrupted);

				Thread.sleep(25);

				if (magCard.help)
					Log.i(magCard.tag, "toWaitForJunkAvailability: " + magCard.interrupted);

				if (magCard.interrupted) {
					if (magCard.help)
						Log.i(magCard.tag, "Just another try to kill the thread..!");
					break;
				}

				int i = 0;
				if (availabilityCheck > 0 && !magCard.interrupted) {
					// The buffer is sized to the last available() count: 8 waiting bytes give an
					// 8-byte buffer, and read returns up to 8. Later bytes are picked up on the
					// next pass.
					byte[] bufferRead = new byte[availabilityCheck];
					i = magCard.inStream.read(bufferRead);
					if (magCard.help)
						Log.i(magCard.tag, "Something Junk is Available.......: " + availabilityCheck
								+ ", and read: " + i);

				}

				Thread.sleep(50);
			}

		} catch (Exception e) {

			if (magCard.help)
				Log.e(magCard.tag, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");

			magCard.interrupted = true;
			e.printStackTrace();
		}
		super.run();
	}

}

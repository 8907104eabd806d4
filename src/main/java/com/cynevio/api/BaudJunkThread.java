/*
 * Drains and discards bytes that arrive on the BaudChange input stream until its junkDone flag is
 * set. Any exception, including an interrupt during a sleep, ends the loop and also sets junkDone,
 * so the flag is true whichever way the thread finishes.
 */
package com.cynevio.api;

import android.util.Log;

class BaudJunkThread extends Thread {

	final BaudChange baudChange;

	BaudJunkThread(BaudChange baudChange) {
		this.baudChange = baudChange;
	}
	@Override
	public void run() {

		try {

			if (baudChange.help)
				Log.e("Prowess SDK Communication", "Checking the JUNK availability.......!");

			// Keep draining incoming bytes until junkDone is set
			while (true) {
				int availabilityCheck = 0;
				// Polls every 50 ms while nothing is waiting, but also leaves once junkDone is
				// set, so an empty stream cannot keep the thread polling forever.
				do {

					if (baudChange.help)
						Log.i("Prowess SDK Communication", "Check availability : " + availabilityCheck);

					synchronized (baudChange.inSt) {

						availabilityCheck = baudChange.inSt.available();
					}

					if (baudChange.help)
						Log.i("Prowess SDK Communication", "Current JUNK availabile : " + availabilityCheck);

					Thread.sleep(50);
				} while (availabilityCheck == 0 && !baudChange.junkDone);

				Thread.sleep(25);

				if (baudChange.help)
					Log.i("Prowess SDK Communication", "toWaitForJunkAvailability: " + baudChange.junkDone);

				// The flag is checked again after the poll, so a flag set while polling stops the
				// thread before any read.
				if (baudChange.junkDone) {
					if (baudChange.help)
						Log.i("Prowess SDK Communication", "Just another try to kill the thread..!");
					break;
				}

				int i = 0;
				if (availabilityCheck > 0 && !baudChange.junkDone) {
					// The buffer is sized to the count from available(): 12 waiting bytes give a
					// 12-byte buffer, and read returns up to that many. Bytes that arrive later
					// wait for the next pass.
					byte[] bufferRead = new byte[availabilityCheck];
					i = baudChange.inSt.read(bufferRead);
					if (baudChange.help)
						Log.i("Prowess SDK Communication", "Something Junk is Available.......: " + availabilityCheck
								+ ", and read: " + i);

				}

				Thread.sleep(50);
			}

		} catch (Exception e) {

			if (baudChange.help)
				Log.e("Prowess SDK Communication", "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");

			baudChange.junkDone = true;
			e.printStackTrace();
		}
		super.run();
	}

}

/*
 * Background drainer for a SmartCardOld input stream: each pass polls available() under a lock on
 * the stream, reads up to that many bytes into a throwaway buffer, and repeats. The shared
 * junkFlushed flag is the stop signal, and SmartCardInterruptTask sets it after interrupting this
 * thread.
 */
package com.cynevio.api;

import android.util.Log;

/**
 * Reads and discards whatever arrives on the smart card input stream until
 * junkFlushed is set or the thread is interrupted.
 */
class SmartCardJunkFlusher extends Thread {
	final SmartCardOld card; 

	SmartCardJunkFlusher(SmartCardOld card) {
		this.card = card; 
	}

	@Override
	public void run() {
		try {

			int read = 0, currentAvailable = 0;
			if (SmartCardOld.help)
				Log.e("Prowess SDK Smartcard",
						"Checking the JUNK availability.......!");
			while (true) {
				currentAvailable = 0;
				// Polls every 50 ms, so on a silent line a stop request is seen within about 50
				// ms.
				do {
					if (SmartCardOld.help)
						Log.i("Prowess SDK Smartcard",
								"Check availability : " + currentAvailable);
					synchronized (card.inStream) {
						currentAvailable = card.inStream
								.available();
					}
					if (SmartCardOld.help)
						Log.i("Prowess SDK Smartcard",
								"Current JUNK availabile : " + currentAvailable);
					Thread.sleep(50);
				} while (currentAvailable == 0 && !card.junkFlushed);
				// Bytes that arrive during this 25 ms pause do not fit the buffer sized below; the
				// next pass reads them.
				Thread.sleep(25);
				if (SmartCardOld.help)
					Log.i("Prowess SDK Smartcard",
							"toWaitForJunkAvailability: "
									+ card.junkFlushed);
				// Check for the emergency break...!
				if (card.junkFlushed) {
					if (SmartCardOld.help)
						Log.i("Prowess SDK Smartcard",
								"Just another try to kill the thread..!");
					break;
				}
				if (currentAvailable > 0 && !card.junkFlushed) {
					byte buffer[] = new byte[currentAvailable];
					read = card.inStream.read(buffer);
					if (SmartCardOld.help)
						Log.i("Prowess SDK Smartcard",
								"Something Junk is Available.......: "
										+ currentAvailable
										+ ", and read: " + read);
				}
				Thread.sleep(50);
			} // end while(true)
		} catch (Exception ex) {
			if (SmartCardOld.help)
				Log.e("Prowess SDK Smartcard",
						"SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
			// An interrupt during any sleep lands here, so junkFlushed still ends true.
			card.junkFlushed = true;
			ex.printStackTrace();
		}
		super.run();
	}
}

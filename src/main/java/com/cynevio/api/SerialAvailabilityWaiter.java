/*
 * Background thread that polls a SerialPortOld input stream every 200 ms and sets responseReady
 * once any bytes are waiting. Interrupting it ends the wait early and reports a timeout instead.
 */
package com.cynevio.api;

import android.util.Log;

class SerialAvailabilityWaiter extends Thread {
	final SerialPortOld port;

	SerialAvailabilityWaiter(SerialPortOld port) {
		this.port = port;
	}

	@Override
	public void run() {
		try {
			int currentAvailable = 0;
			if (SerialPortOld.help)
				Log.e("Prowess SDK SerialPort",
						"Checking the availability.......!");
			do {
				// Locks the same stream object the serial junk flusher locks, so their available()
				// checks never overlap.
				synchronized (port.inputStream) {
					currentAvailable = port.inputStream.available();
				}
				// The sleep follows the check, so readiness is flagged about 200 ms after bytes
				// are first seen.
				Thread.sleep(200);
			} while (currentAvailable == 0);
			port.responseReady = true;
			if (SerialPortOld.help)
				Log.d("Prowess SDK SerialPort",
					"Something is Available.......: " + currentAvailable);
		} catch (Exception ex) {
			if (SerialPortOld.help)
				Log.e("Prowess SDK SerialPort",
						"SUCCESSFULLY INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
			// On interrupt or error, waiters see data as ready and received, with SP_TIME_OUT.
			port.responseReady = true;
			port.responseTimedOut = true;
			port.returnCode = SerialPortOld.SP_TIME_OUT;
			ex.printStackTrace();
		}
		super.run();
	}
}

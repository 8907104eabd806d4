/*
 * Drains and discards bytes that arrive on the printer's input stream until printer.interrupted is
 * set. Any exception, such as an interrupt during one of the sleeps, ends the loop and sets the
 * flag itself.
 */
package com.cynevio.api;

import android.util.Log;

class PrinterJunkThread extends Thread {

	final Printer printer;
	PrinterJunkThread(Printer printer){
		this.printer = printer;
	}

		@Override
		public void run() {

			try {

				if (printer.help)
					Log.e("Prowess SDK Printer", "Checking the JUNK availability.......!");

				// Keep draining incoming bytes until interrupted is set
				while (true) {
					int availabilityCheck = 0;
					// Polls every 50 ms while nothing is waiting. It exits early once interrupted
					// is set, so an idle stream does not keep the thread alive.
					do {

						if (printer.help)
							Log.i("Prowess SDK Printer", "Check availability : " + availabilityCheck);

						synchronized (printer.inputStream) {

							availabilityCheck = printer.inputStream.available();
						}

						if (printer.help)
							Log.i("Prowess SDK Printer", "Current JUNK availabile : " + availabilityCheck);

						Thread.sleep(50);
					} while (availabilityCheck == 0 && !printer.interrupted);

					Thread.sleep(25);

					if (printer.help)
						Log.i("Prowess SDK Printer", "toWaitForJunkAvailability: " + printer.interrupted);

					if (printer.interrupted) {
						if (printer.help)
							Log.i("Prowess SDK Printer", "Just another try to kill the thread..!");
						break;
					}

					int i = 0;
					if (availabilityCheck > 0 && !printer.interrupted) {
						byte[] bufferRead = new byte[availabilityCheck];
						// The read holds the same inputStream lock as the poll, so it cannot
						// overlap any other code synchronized on that stream. The buffer matches
						// the polled count, for example 5 bytes.
						synchronized (printer.inputStream) {

							i = printer.inputStream.read(bufferRead);
						}
						if (printer.help)
							Log.i("Prowess SDK Printer", "Something Junk is Available.......: "
									+ availabilityCheck + ", and read: " + i);

					}

					Thread.sleep(50);
				}
			} catch (Exception e) {

				if (printer.help)
					Log.e("Prowess SDK Printer",
							"SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");

				printer.interrupted = true;
				e.printStackTrace();
			}
			super.run();
		}

	}

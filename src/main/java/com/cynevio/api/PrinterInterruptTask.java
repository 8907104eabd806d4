/*
 * Timer task that interrupts printer.printThread, sets that reference to null and only then sets
 * printer.interrupted. printThread must be non-null when the task fires.
 */
package com.cynevio.api;

import android.util.Log;

import java.util.TimerTask;

class PrinterInterruptTask  extends TimerTask {

	final Printer printer;
	
	PrinterInterruptTask(Printer printer){
		this.printer = printer;
	}

		@Override
		public void run() {

			if (printer.help)
				Log.d("Prowess SDK Printer", "Timer Task to interrupt thread.........");

			printer.printThread.setUncaughtExceptionHandler(null);
			printer.printThread.interrupt();
			printer.printThread = null;
			printer.interrupted = true;

		}

	}

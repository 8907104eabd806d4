/*
 * Timer task that sets printer.timedOut, calls abortPrinting, then sets resultCode to -1, in that
 * order, on the timer thread.
 */
package com.cynevio.api;

import android.util.Log;

import java.util.TimerTask;

class PrinterTimeoutTask extends TimerTask {

	final Printer printer;
	PrinterTimeoutTask(Printer printer){
		this.printer = printer;
	}
		@Override
		public void run() {

			if (printer.help)
				Log.d("Prowess SDK Printer", "<<<<<<<<<<<<<<<<Timeout Happened>>>>>>>>>>>>>>>");

			printer.timedOut = true;
			printer.abortPrinting();
			printer.resultCode = -1;

		}

	}

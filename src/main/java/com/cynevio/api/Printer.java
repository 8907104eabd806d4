/*
 * Holds printer state that several threads share: the current print thread, a result code, and
 * volatile interrupted and timed-out flags that other threads set and read.
 */
package com.cynevio.api;

import java.io.InputStream;

/**
 * The printer that PrinterJunkThread, PrinterInterruptTask, PrinterTimeoutTask and PrinterStatus
 * serve. Nothing creates one and no printing method is given: it holds only the state those
 * helpers use.
 */
class Printer {
	static volatile boolean help = Setup.help;
	InputStream inputStream;
	PrinterJunkThread printThread;
	volatile boolean interrupted = false;
	volatile boolean timedOut = false;
	int resultCode = 0;

	/** Stops the printer's thread, as a time-out requires. */
	void abortPrinting() {
		// Clearing the reference after the interrupt means a repeated call only sets the flag
		// again.
		if (printThread != null) {
			printThread.interrupt();
			printThread = null;
		}
		interrupted = true;
	}
}

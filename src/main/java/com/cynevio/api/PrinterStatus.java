package com.cynevio.api;

/**
 * Holds a success flag, a message and a status byte, along with the owning Printer.
 */
class PrinterStatus {
	final Printer printer;
	PrinterStatus(Printer printer){
		this.printer = printer;
	}

	public boolean success;
	public String message;
	public byte statusByte;
}

/*
 * Runs on a Timer thread to cut short a junk-flush wait. It interrupts the thread held in thread1,
 * clears that field and marks the flush as done on SerialPortOld.
 */
package com.cynevio.api;

import android.util.Log;

import java.util.TimerTask;

class SerialPortJunkTimeoutTask extends TimerTask {

	final SerialPortOld serialPort;

	SerialPortJunkTimeoutTask(SerialPortOld serialPort) {
		this.serialPort = serialPort;
	}
	@Override
	public void run() {

		if (serialPort.help)
			Log.d("Prowess SDK SerialPort",
					"Timer Task to interrupt thread.........");

		// Needs thread1 non-null; setting junkFlushd ends the wait loop in FlushJunkData.
		serialPort.thread1.setUncaughtExceptionHandler(null);
		serialPort.thread1.interrupt();
		serialPort.thread1 = null;
		serialPort.junkFlushd = true;

	}

}

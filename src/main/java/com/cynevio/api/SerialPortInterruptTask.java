/*
 * Timer task that interrupts serialPort.thread, sets the reference to null, then records the
 * timeout through responseTimedOut and returnCode SP_TIME_OUT. The thread must be non-null when
 * the task fires.
 */
package com.cynevio.api;

import android.util.Log;

import java.util.TimerTask;

class SerialPortInterruptTask extends TimerTask {

	final SerialPortOld serialPort;

	SerialPortInterruptTask(SerialPortOld serialPort) {
		this.serialPort = serialPort;
	}
	@Override
	public void run() {

		if (serialPort.help)
			Log.d("Prowess SDK SerialPort",
					"Timer Task to interrupt thread.........");

		serialPort.thread.setUncaughtExceptionHandler(null);
		serialPort.thread.interrupt();
		serialPort.thread = null;
		serialPort.responseTimedOut = true;
		serialPort.returnCode = serialPort.SP_TIME_OUT;
	}

}

package com.cynevio.api;

import android.util.Log;

/**
 * Reads and discards whatever arrives on the serial input stream until
 * junkFlushd is set or the thread is interrupted.
 */
class SerialJunkFlusher extends Thread {
	final SerialPortOld port;

	SerialJunkFlusher(SerialPortOld port) {
		this.port = port;
	}

	@Override
	public void run() {
		try {

			int read = 0, currentAvailable = 0;
			if (SerialPortOld.help)
				Log.e("Prowess SDK SerialPort",
						"Checking the JUNK availability.......!");
			while (true) {
				currentAvailable = 0;
				// Polls every 50 ms and leaves once bytes are waiting or junkFlushd is set, so a
				// stop request is seen within about 50 ms on a silent line.
				do {
					if (SerialPortOld.help)
						Log.i("Prowess SDK SerialPort",
								"Check availability : " + currentAvailable);
					synchronized (port.inputStream) {
						currentAvailable = port.inputStream.available();
					}
					if (SerialPortOld.help)
						Log.i("Prowess SDK SerialPort",
								"Current JUNK availabile : " + currentAvailable);
					Thread.sleep(50);
				} while (currentAvailable == 0 && !port.junkFlushd);
				Thread.sleep(25);
				if (SerialPortOld.help)
					Log.i("Prowess SDK SerialPort",
							"toWaitForJunkAvailability: "
									+ port.junkFlushd);
				// Check for the emergency break...!
				if (port.junkFlushd) {
					if (SerialPortOld.help)
						Log.i("Prowess SDK SerialPort",
								"Just another try to kill the thread..!");
					break;
				}
				if (currentAvailable > 0 && !port.junkFlushd) {
					// The buffer is sized to the count just polled; read may return fewer bytes,
					// and all of them are discarded.
					byte buffer[] = new byte[currentAvailable];
					read = port.inputStream.read(buffer);
					if (SerialPortOld.help)
						Log.i("Prowess SDK SerialPort",
								"Something Junk is Available.......: "
										+ currentAvailable
										+ ", and read: " + read);
				}
				Thread.sleep(50);
			} // end while(true)
		} catch (Exception ex) {
			if (SerialPortOld.help)
				Log.e("Prowess SDK SerialPort",
						"SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
			// Any exception, including the InterruptedException thrown from sleep on interrupt,
			// ends flushing and marks it done.
			port.junkFlushd = true;
			ex.printStackTrace();
		}
		// The thread was built without a Runnable, so this call does nothing.
		super.run();
	}
}

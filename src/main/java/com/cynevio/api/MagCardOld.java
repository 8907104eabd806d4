/*
 * Reads up to two magnetic stripe tracks through streams held by a Setup object. It follows the
 * same sequence as MagCard: device checks, printer-mag mode switch, junk flush, a timed wait for
 * the first byte, then framed reads checked by an XOR checksum and unscrambled by bit rotation.
 * The fields without a private modifier (the streams, setup, returnCode and the timedOut,
 * available and interrupted flags) are the state shared with the helper threads and timer tasks
 * this class builds with a reference to itself. The track getters return what the last
 * vReadMagCardData stored.
 */
package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class MagCardOld {
	private OutputStream outStream;
	InputStream inStream;
	Setup setup;
	/**
	 * Package-visible, so the helper classes given this instance can reach it.
	 */
	int returnCode = 0;
	private int pendingStatus = 0;
	static volatile boolean help = Setup.help;
	static String tag = "Prowess SDK MagCard";
	public static final int MAG_TRACK1_READERROR = -7, MAG_TRACK2_READERROR = -8, MAG_TIME_OUT = -6, MAG_LRC_ERROR = -4, MAG_NO_DATA = -5,
					MAG_ILLEGAL_LIBRARY = -50, MAG_DEMO_VERSION = -51, MAG_INACTIVE_PERIPHERAL = -52, MAG_INVALID_DEVICE_ID = -53, MAG_FAIL = -1,
					MAG_SUCCESS = 0, MAG_PARAM_ERROR = -3;
	private String track1Data = "", track2Data = "";
	private String message = "";
	private TimerTask timeoutTask;
	private Timer timeoutTimer;
	/**
	 * One hour by default (60 × 60 000 ms). startReading replaces it with the caller's timeout.
	 */
	private long timeoutMillis = 60 * 60000;
	private TimerTask junkTask;
	private Timer junkTimer;

	private long junkDelayMillis = 200;
	/**
	 * Ends receiveData's wait with MAG_TIME_OUT. It is reset at the start of each receive and set
	 * true once a start marker has been read.
	 */
	volatile boolean timedOut = false;
	/**
	 * available ends receiveData's wait and is also raised by cancelTimeoutTimer. interrupted ends
	 * flushJunkData's wait and is also raised by cancelJunkTimer.
	 */
	volatile boolean available = false, interrupted = false;

	MagCardJunkThread junkThread;
	MagCardAvailableThread timeoutThread;

	/**
	 * The null check throws a checked Exception. rethrow passes it out unchanged, so callers
	 * receive that exception even though the constructor declares none.
	 */
	public MagCardOld(Setup inSetup, OutputStream outStream, InputStream inStream) {
		try {
			if (inSetup != null && outStream != null && inStream != null) {
				this.inStream = inStream;
				this.outStream = outStream;
				setup = inSetup;

			} else
				throw new Exception("Null Parameters");

		} catch (Exception e) {
			throw MagCardOld.<RuntimeException>rethrow(e);
		}

	}

	private void reinitStreams() {
		inStream = setup.getInputStream();
		outStream = setup.getOutputStream();
		setup.setMagCardStreamChanged(false);
		if (help)
			Log.d(tag, "IO streams MagCard re initialized");
	}

	/**
	 * Same gate as in MagCard: the mag peripheral must be enabled and the library activated. The
	 * device is then reset and accepted by license mode, with a verifyDevice result of 10 counting
	 * as success for DEVICE_LIST.
	 */
	private synchronized int checkDevice() {

		if (setup.getPrinterMagEnabled() == false) {
			return MAG_INACTIVE_PERIPHERAL;
		}

		if (setup.getActivated() == false) {
			return MAG_ILLEGAL_LIBRARY;
		}
		setup.resetDevice(outStream, inStream);

		if (setup.getDeviceMode() == LicenseMode.DEVICE_LIST) {
			if (setup.getDeviceVerified()) {
				return MAG_SUCCESS;
			}
			int code = setup.verifyDevice(null, outStream, inStream);
			if (code == 10) {

				return MAG_SUCCESS;
			}

			else {
				return MAG_INVALID_DEVICE_ID;
			}
		}
		if (setup.getDeviceMode() == LicenseMode.FULL_VERSION) {

			return MAG_SUCCESS;
		}
		if (setup.getDeviceMode() == LicenseMode.DEMO_MODE) {
			// demo version

			return MAG_SUCCESS;
		}

		return MAG_ILLEGAL_LIBRARY;
	}

	public void vReadMagCardData(long lTimeout) {

		if (setup.getStreamsChanged() && setup.getMagCardStreamChanged())
			reinitStreams();

		int code = 0;
		if (inStream == null || outStream == null) {
			returnCode = MAG_FAIL;
			return;
		}

		// test device type

		code = checkDevice();
		if (code != MAG_SUCCESS) {
			returnCode = code;
			return;
		}

		if (lTimeout < 1) {
			returnCode = MAG_PARAM_ERROR;
			return;
		}

		else if (setup.getModeCode() != Setup.modePrinterMag)
			if (setup.sendModeCommand(Setup.modePrinterMag, outStream, inStream) != Setup.resultOk) {
				returnCode = MAG_INACTIVE_PERIPHERAL;
				return;
			}
		startReading(inStream, lTimeout);

	}

	/**
	 * The timeout must be stored before readCard, because startTimeoutTimer schedules with
	 * timeoutMillis.
	 */
	private void startReading(InputStream inStream, long lTimeout) {
		resetTracks();
		track1Data = "";
		track2Data = "";
		timeoutMillis = lTimeout;
		// Read card
		readCard(inStream);

	}

	/**
	 * Here an absent track comes back as an empty string rather than null, and returnCode is left
	 * as it was.
	 */
	public String sGetTrack1Data() {
		if (setup.getStreamsChanged() && setup.getMagCardStreamChanged())
			reinitStreams();

		if (!setup.getFullMode()) {
			returnCode = MAG_DEMO_VERSION;
			return null;
		}
		int code = checkDevice();
		if (code != MAG_SUCCESS) {
			returnCode = code;
			return null;
		}

		if (inStream == null || outStream == null) {
			returnCode = MAG_FAIL;
			return null;
		}
		if (setup.getModeCode() != Setup.modePrinterMag) {
			if (setup.sendModeCommand(Setup.modePrinterMag, outStream, inStream) != Setup.resultOk) {
				returnCode = MAG_INACTIVE_PERIPHERAL;
				return null;
			}
		}
		return track1Data;
	}

	public String sGetTrack2Data() {
		if (setup.getStreamsChanged() && setup.getMagCardStreamChanged())
			reinitStreams();
		if (!setup.getFullMode()) {
			returnCode = MAG_DEMO_VERSION;
			return null;
		}
		int code = checkDevice();
		if (code != MAG_SUCCESS) {
			returnCode = code;
			return null;
		}

		if (inStream == null || outStream == null) {
			returnCode = MAG_FAIL;
			return null;
		}
		if (setup.getModeCode() != Setup.modePrinterMag) {
			if (setup.sendModeCommand(Setup.modePrinterMag, outStream, inStream) != Setup.resultOk) {
				returnCode = MAG_INACTIVE_PERIPHERAL;
				return null;
			}
		}

		return track2Data;
	}

	private void resetTracks() {

	}

	private TimerTask createJunkTask() {
		junkTask = new MagCardInterruptTask(this);
		return junkTask;
	}

	private void startJunkTimer() {
		try {
			if (help)
				Log.i(tag, "Start Junk Timer.........");
			junkThread = new MagCardJunkThread(this);
			junkThread.start();
			junkTimer = new Timer();
			junkTask = createJunkTask();
			junkTimer.schedule(junkTask, junkDelayMillis);
		} catch (Exception e) {
			returnCode = MAG_FAIL;
		}

	}

	private void cancelJunkTimer() {

		try {
			if (help)
				Log.i(tag, "Cancel Junk Timer.........");
			junkThread.interrupt();
			junkThread = null;
			junkTimer.cancel();
			junkTask = null;
			junkTimer = null;
			junkThread = null;
			interrupted = true;
		} catch (Exception e) {
			returnCode = MAG_FAIL;
		}

	}

	/**
	 * Polls every 50 ms until interrupted is raised, then stops the drain and waits another 500 ms
	 * before the swipe wait begins.
	 */
	private void flushJunkData() {
		try {
			if (help)
				Log.i(tag, "FlushJunkData");
			interrupted = false;
			startJunkTimer();
			while (true) {

				if (help)
					Log.e(tag, "Waiting for Junk......!");
				Thread.sleep(50);
				if (interrupted) {
					break;
				}
			}
			cancelJunkTimer();

			cancelJunkTimer();
			if (help)
				Log.i(tag, "Just a sleep......!");
			Thread.sleep(500);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Repeats verification and the mode switch, resetting the device each time, before returning
	 * the stored code. The streams are not checked for null here.
	 */
	public int iGetReturnCode() {
		if (setup.getStreamsChanged() && setup.getMagCardStreamChanged())
			reinitStreams();
		int code = MAG_SUCCESS;

		code = checkDevice();
		if (code != MAG_SUCCESS) {
			returnCode = code;
			return code;
		}

		if (setup.getModeCode() != Setup.modePrinterMag) {
			if (setup.sendModeCommand(Setup.modePrinterMag, outStream, inStream) != Setup.resultOk) {
				returnCode = MAG_INACTIVE_PERIPHERAL;
				return MAG_INACTIVE_PERIPHERAL;
			}
		}
		return returnCode;
	}

	private TimerTask createTimeoutTask() {
		timeoutTask = new MagCardTimeoutTask(this);
		return timeoutTask;
	}

	/**
	 * Starts the availability thread and schedules the timeout task after timeoutMillis.
	 * cancelTimeoutTimer has to follow on every path so the Timer's thread ends.
	 */
	private void startTimeoutTimer() {
		try {
			if (help)
				Log.d(tag, "Start Timer.........");
			timeoutThread = new MagCardAvailableThread(this);
			timeoutThread.start();
			timeoutTimer = new Timer();
			timeoutTask = createTimeoutTask();
			timeoutTimer.schedule(timeoutTask, timeoutMillis);
		} catch (Exception e) {
			if (returnCode == MAG_TIME_OUT) {
			} else {
				returnCode = MAG_FAIL;
			}
		}
	}

	private void cancelTimeoutTimer() {

		try {
			if (help)
				Log.d(tag, "Cancel Timer.........");
			timeoutTimer.cancel();

			timeoutTask = null;
			timeoutTimer = null;
			timeoutThread = null;
			available = true;
		} catch (Exception e) {
			if (returnCode == MAG_TIME_OUT) {
			} else {
				returnCode = MAG_FAIL;
			}
		}
	}

	/**
	 * Flushes stale input, receives the first frame and decodes it. Unless that frame failed its
	 * checksum, it then receives and decodes a second frame. lrc equal to MAG_FAIL (-1) means a
	 * timeout, an exception, or a frame without a checksum.
	 */
	private void readCard(InputStream inStream) {
		try {
			StringBuffer swipeData = new StringBuffer();
			int lrc = 0;
			// Swipe card and transfer the data received from device to
			// application
			flushJunkData();
			lrc = receiveData(swipeData, inStream);

			if (lrc == MAG_FAIL) {
				if (help)
					Log.d(tag, ">>> ReturnCode: " + returnCode);

				// After a timeout swipeData is empty, so charAt throws, and the catch keeps
				// MAG_TIME_OUT. A swipe-error frame leaves 0xD2 first; its leftover bytes are read
				// into a ten-byte array and logged.
				if (swipeData.charAt(0) == (char) 0xD2) {
					returnCode = MAG_NO_DATA;
					byte[] buffer = new byte[10];
					SystemClock.sleep(200);
					inStream.read(buffer);
					SystemClock.sleep(200);
					if (help)
						Log.d(tag,
								"The leftover junk data is : "
										+ HexString.bufferToHex(buffer));

				}
			} else {

				String result = "";
				result = buildTrackResult(swipeData, lrc);
				if (result == null) {
					returnCode = MAG_TRACK1_READERROR;
				} else {
					returnCode = MAG_SUCCESS;

				}

				if (result.equals("LRC ERROR ")) {
					returnCode = MAG_LRC_ERROR;
				} else {
					swipeData = new StringBuffer();
					lrc = receiveData(swipeData, inStream);
					result = buildTrackResult(swipeData, lrc);
					if (result == null) {
						returnCode = MAG_TRACK2_READERROR;
					} else if (lrc != MAG_FAIL && result.equals("LRC ERROR ")) {
						returnCode = MAG_LRC_ERROR;
					}
				}
			}
			Thread.sleep(1000);
		} catch (Exception e) {
			if (help)
				Log.d(tag, "Exception occoured...." + e);
			if (returnCode == MAG_TIME_OUT) {
			} else {
				returnCode = MAG_FAIL;
			}
		}
	}

	/**
	 * On a checksum match it decodes track 1 (0xD0) or track 2 (0xD1) into its field; 0xD3 frames
	 * pass the check but are not stored. It returns the shared message field, so an unmatched lead
	 * byte returns the previous message.
	 */
	private String buildTrackResult(StringBuffer swipeData, int lrc) {
		try {
			if (computeLrc(new String(swipeData)) != lrc) {
				message = "LRC ERROR ";
			} else {
				// track 1
				if (swipeData.charAt(0) == (char) 0xD0) {
					track1Data = decodeData(new String(swipeData));
					message = new String("Track1Data-----\n" + track1Data
							+ "\n");
					returnCode = MagCardOld.MAG_SUCCESS;
				}
				// track 2
				if (swipeData.charAt(0) == (char) 0xD1) {
					track2Data = decodeData(new String(swipeData));
					message = new String("Track2Data-----\n" + track2Data
							+ "\n");
					returnCode = MagCardOld.MAG_SUCCESS;
				}
				if (swipeData.charAt(0) == (char) 0xD2) {
					message = new String("Swipe Error-----\n"
							+ swipeData.toString());
				}
			}
		} catch (Exception e) {
			returnCode = MAG_FAIL;
		}
		return message;
	}

	/**
	 * Each character after the lead byte is rotated right within 8 bits by (key character & 7)
	 * places, taking key characters by position modulo 10, then inverted with XOR 0xFF.
	 */
	private String decodeData(String temp) {
		String key = "KEY_PLACEHOLDER";
		String result = "";

		char keyArray[] = new char[10];
		keyArray = key.toCharArray();
		char strengthArray[] = new char[temp.length()];

		int ch[] = new int[temp.length()];
		// removing track info byte and creating a new string called encodeData
		String encodeData = temp.substring(1, temp.length());

		for (int i = 0; i < encodeData.length(); i++) {
			ch[i] = encodeData.charAt(i);

			for (int k = 0; k < (keyArray[i % 10] & 7); k++) {
				if ((ch[i] & 1) > 0) {

					ch[i] = ch[i] >> 1;
					ch[i] |= 0x80;

				} else {
					ch[i] = ch[i] >> 1;
				}
			}

			ch[i] = ch[i] ^ 0xFF;

			strengthArray[i] = (char) ch[i];

		}
		result = new String(strengthArray, 0, encodeData.length());
		return result;
	}

	/**
	 * Waits up to timeoutMillis for the first byte, then reads one frame. It skips to 0x8A and
	 * reads the lead byte; for 0xD0, 0xD1 or 0xD3 it also reads the payload up to byte 4 and the
	 * checksum byte. Returns the checksum, or -1 on a timeout, on a lead byte without a payload,
	 * or on an exception.
	 */
	private int receiveData(StringBuffer swipeData, InputStream inStream) {
		timedOut = false;
		available = false;
		int lrc = -1, size = 0;

		if (help)
			Log.e(tag, "receiveMagneticStripData");
		if (inStream == null) {
			throw new RuntimeException("Device is not connected...");
		}

		try {

			outStream.flush();
			Thread.sleep(50);

			startTimeoutTimer();

			while (true) {

				if (help)
					Log.e(tag, "I am wating for input - Rcv : " + timedOut
							+ ", Avi : " + available);

				if (timedOut) {
					returnCode = MAG_TIME_OUT;
					if (help)
						Log.e(tag, "Time out Happened..1..");

					cancelTimeoutTimer();
					return lrc;
				}

				SystemClock.sleep(200);
				// available is checked after the 200 ms sleep, and timedOut only on the next pass
				// or just after the timer is cancelled.
				if (available) {
					if (help)
						Log.e(tag, "Timer canceling");

					cancelTimeoutTimer();

					if (timedOut) {
						returnCode = MAG_TIME_OUT;
						if (help)
							Log.e(tag, "Time out Happened..2..");

						cancelTimeoutTimer();
						return lrc;
					}

					break;
				}

			}
			if (help)
				Log.e(tag, "Timer cancelled");
			int temp;
			do {
				if (help)
					Log.e(tag, ">>>>BLOCK..........?");
				temp = inStream.read();
				if (temp == -1)
					throw new EOFException();
				if (help)
					Log.e(tag, ">>>>Really.....?");

			} while (((byte) temp) != (byte) 0x8A);
			timedOut = true;
			size = inStream.read();
			swipeData.append((char) size);
			if ((size == 0xD0) || (size == 0xD1) || (size == 0xD3)) {
				int leadTemp = 0;
				while (true) {
					leadTemp = inStream.read();
					if (leadTemp == 4)
						break;
					if (leadTemp == -1)
						throw new EOFException();
					swipeData.append((char) leadTemp);
				}

				lrc = inStream.read();
			}
			if (help)
				Log.d("Response:", "resp" + swipeData);

		} catch (Exception e) {
			if (help)
				Log.d("Exc in receive:", "exc" + e);
			// An exception sets MAG_FAIL unless a timeout has already been recorded.
			if (returnCode == MAG_TIME_OUT) {
			} else {
				returnCode = MAG_FAIL;
			}
		}
		return lrc;
	}

	/**
	 * This method computes the LRC of the Mag data received
	 * 
	 * @return lrc
	 */
	private int computeLrc(String inputData) {
		int lrc = 0;
		for (int i = 0; i < inputData.length(); i++) {
			lrc ^= inputData.charAt(i);
		}

		// 004 is an octal literal equal to 4. It stands in for the end-of-track byte, which was
		// read but not stored.
		lrc ^= 004;
		return lrc;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to the type argument is erased at run time, so the original Throwable is thrown
		// as it is. The caller picks RuntimeException so that no throws clause is needed.
		throw (T) thrown;
	}

}

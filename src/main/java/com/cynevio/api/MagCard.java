/*
 * Reads a magnetic stripe swipe from a device through streams shared with a Setup object.
 * vReadMagCardData checks the peripheral and license state and switches the device to printer-mag
 * mode. It then blocks while a polling thread and a Timer wait for the first byte, reads up to
 * three framed tracks, checks each against an XOR checksum, and unscrambles the payload into the
 * track fields. The track getters and iGetReturnCode repeat the same checks and then hand back
 * what the last read stored, so they only make sense after vReadMagCardData. The helper threads
 * and timer tasks talk to the reading thread through volatile flags and the shared returnCode
 * field.
 */
package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class contains methods to read the MagneticCard.
 *
 */
public class MagCard {

	private int msgIndex = 0;
	/**
	 * Result of the last operation. It is written by the read path, by the getters' checks and by
	 * the timer and polling threads. iGetReturnCode reports it only after its own checks pass.
	 */
	private int returnCode = 0;
	/**
	 * Copied from Setup.help once, when this class is initialized.
	 */
	private static volatile boolean help = Setup.help;
	private static String TAG = "Prowess SDK 2.5.5f" + "MagCard";

	/**
	 * Result codes stored in returnCode. Zero is success and every failure is negative.
	 */
	public static final int MAG_TRACK1_READERROR = -7;
	public static final int MAG_TRACK2_READERROR = -8;
	public static final int MAG_TRACK3_READERROR = -9;
	public static final int MAG_TIME_OUT = -6;
	public static final int MAG_LRC_ERROR = -4;
	public static final int MAG_NO_DATA = -5;
	public static final int MAG_ILLEGAL_LIBRARY = -50;
	public static final int MAG_DEMO_VERSION = -51;
	public static final int MAG_INACTIVE_PERIPHERAL = -52;
	public static final int MAG_INVALID_DEVICE_ID = -53;
	public static final int MAG_FAIL = -1;
	public static final int MAG_SUCCESS = 0;
	public static final int MAG_PARAM_ERROR = -3; // Parameter Error.
	/**
	 * Decoded payloads of the last swipe. They are reset to empty at the start of each read, and
	 * the getters treat an empty value as a read error for that track.
	 */
	private String CardTrack1Data = "";
	private String CardTrack2Data = "";
	private String CardTrack3Data = "";
	private String msg = "";
	private Timer timer;
	private TimerTask task;
	/**
	 * Milliseconds the first-byte timer waits. The default is one hour (3 600 000), and each read
	 * replaces it with the caller's timeout.
	 */
	private long timeOut = 3600000;
	/**
	 * Raised by the timeout task, or by AvailabilityThread when it is interrupted, to end the
	 * first-byte wait with MAG_TIME_OUT. It is reset to false at the start of each receive.
	 */
	private volatile boolean toWaitMagStopRecv = false;
	/**
	 * Ends the first-byte wait loop. It is raised when AvailabilityThread sees bytes waiting or is
	 * interrupted, and also by cancelTimer.
	 */
	private volatile boolean toWaitForMagAvailability = false;
	private OutputStream outSt;
	private InputStream inSt;
	Setup gSetup;
	private Timer junktimer;
	private TimerTask junktask;

	/**
	 * Constructor with Setup object,Output & Input streams as parameters.
	 * 
	 * @param setup
	 *            Setup Class object.
	 * @param outSt
	 *            Outstream.
	 * @param inSt
	 *            Inputstream.
	 * */
	public MagCard(Setup setup, OutputStream outSt, InputStream inSt)
			throws Exception {
		// All three arguments are required; if any is null the constructor throws.
		if ((setup != null) && (outSt != null) && (inSt != null)) {
			this.inSt = inSt;
			this.outSt = outSt;
			gSetup = setup;
		} else {
			throw new Exception("Null Parameters");
		}
	}

	/**
	 * Takes the streams Setup currently holds and clears Setup's MagCard-changed flag. The streams
	 * are therefore swapped once per change rather than on every call.
	 */
	private void InitializeMagStreams() {

		inSt = gSetup.getInpStGlb();
		outSt = gSetup.getOutstGlb();
		gSetup.setIOstMagCrdChanged(false);
		if (help) {
			Log.d(TAG, "IO streams MagCard re initialized");
		}

	}

	/**
	 * Gate run before every public operation; it is synchronized on this instance. It refuses when
	 * the mag peripheral is off or when isDemoMode() returns false. Otherwise it resets the device
	 * and decides by license mode. DEVICE_LIST needs an already verified device or a verification
	 * result of 10. FULL_VERSION and DEMO_MODE pass. Any other mode, such as VALIDITY, gets
	 * MAG_ILLEGAL_LIBRARY.
	 */
	private synchronized int iDoMagVerification() {

		if (!gSetup.isPRI_MAG()) {
			return MAG_INACTIVE_PERIPHERAL;
		} else if (!gSetup.isDemoMode()) {
			return MAG_ILLEGAL_LIBRARY;
		} else {
			// The reset is sent on every check, including the checks the getters and
			// iGetReturnCode make.
			gSetup.doDeviceReset(outSt, inSt);
			if (gSetup.getCurrLicense() == LicenseMode.DEVICE_LIST) {
				if (gSetup.isDeviceVerified()) {
					return MAG_SUCCESS;
				} else {
					int res = gSetup.iVerifyDevice(null, outSt, inSt);
					if (res == 10) {
						return MAG_SUCCESS;
					} else {
						return MAG_INVALID_DEVICE_ID;
					}
				}
			} else if (gSetup.getCurrLicense() == LicenseMode.FULL_VERSION) {
				return MAG_SUCCESS;
			} else if (gSetup.getCurrLicense() == LicenseMode.DEMO_MODE) {
				return MAG_SUCCESS;
			}

			return MAG_ILLEGAL_LIBRARY;
		}
	}

	/**
	 * Reads Magnetic Stripe card data.
	 * 
	 * @param lTimeout
	 *            timeout value in milli seconds.
	 */

	public void vReadMagCardData(long lTimeout) {
		// Both flags must be set: the global streams have changed, and this reader has not yet
		// taken them.
		if (gSetup.isIOstGlbChanged() && gSetup.isIOstMagCrdChanged()) {
			// Re initialize the instances
			InitializeMagStreams();
		}

		if ((inSt == null) || (outSt == null)) {
			returnCode = MAG_FAIL;
			return;
		}

		int tmp = iDoMagVerification();
		if (tmp != MAG_SUCCESS) {
			returnCode = tmp;
			return;
		}

		// The timeout is checked only after verification, so a call with a bad timeout still
		// resets the device.
		if (lTimeout < 1) {
			returnCode = MAG_PARAM_ERROR;
			return;
		}

		// The swipe is read only in printer-mag mode. A failed mode switch is reported as
		// MAG_INACTIVE_PERIPHERAL.
		if (gSetup.iGetCurrentMode() != Setup.modePrinterMag) {
			int i = gSetup.iModeChange(Setup.modePrinterMag, outSt, inSt);

			if (i != Setup.resultOk) {
				returnCode = MAG_INACTIVE_PERIPHERAL;
				return;
			}

		}

		vReadMagCardData1(inSt, lTimeout);
	}

	/**
	 * Clears the previous tracks and stores the timeout that startTimer will schedule. It then
	 * stores the receive result as the return code, which replaces any code the receive path wrote
	 * to returnCode along the way.
	 */
	private void vReadMagCardData1(InputStream inSt, long timeout) {

		resetReturnCodes();
		this.CardTrack1Data = "";
		this.CardTrack2Data = "";
		this.CardTrack3Data = "";
		this.timeOut = timeout;
		int result = iReceiveMagneticStripData(inSt);
		this.returnCode = result;

	}

	/**
	 * get read Card First Track Data present in MagnetiStripeCard.
	 * 
	 * @return Track One Data
	 */

	public String sGetTrack1Data() {
		if (gSetup.isIOstGlbChanged() && gSetup.isIOstMagCrdChanged()) {
			// Re initialize the instances
			InitializeMagStreams();
		}

		// Track data is withheld unless Setup reports full mode. A read in demo mode still runs,
		// but it exposes only a return code.
		if (!gSetup.isFullMode()) {
			returnCode = MAG_DEMO_VERSION;
			return null;
		}

		int tmp = iDoMagVerification();
		if (tmp != MAG_SUCCESS) {
			returnCode = tmp;
			return null;
		}

		if ((inSt == null) || (outSt == null)) {
			returnCode = MAG_FAIL;
			return null;
		}

		if (gSetup.iGetCurrentMode() != Setup.modePrinterMag) {
			int i = gSetup.iModeChange(Setup.modePrinterMag, outSt, inSt);

			if (i != Setup.resultOk) {
				returnCode = MAG_INACTIVE_PERIPHERAL;
				return null;
			}
		}

		// The field is empty when the track was absent, failed its checksum or was never read. In
		// that case returnCode is overwritten with the track's read-error code and null is
		// returned.
		if (this.CardTrack1Data == null
				|| this.CardTrack1Data.length() == 0) {
			this.returnCode = MAG_TRACK1_READERROR;
			return null;
		}
		return this.CardTrack1Data;
	}

	/**
	 * get read Card Second Track Data present in MagnetiStripeCard.
	 * 
	 * @return Track Two Data
	 */
	public String sGetTrack2Data() {
		if (gSetup.isIOstGlbChanged() && gSetup.isIOstMagCrdChanged()) {
			// Re initialize the instances
			InitializeMagStreams();
		}

		if (!gSetup.isFullMode()) {
			returnCode = MAG_DEMO_VERSION;
			return null;
		}

		int tmp = iDoMagVerification();
		if (tmp != MAG_SUCCESS) {
			returnCode = tmp;
			return null;
		}

		if ((inSt == null) || (outSt == null)) {
			returnCode = MAG_FAIL;
			return null;
		}

		if (gSetup.iGetCurrentMode() != Setup.modePrinterMag) {
			int i = gSetup.iModeChange(Setup.modePrinterMag, outSt, inSt);

			if (i != Setup.resultOk) {
				returnCode = MAG_INACTIVE_PERIPHERAL;
				return null;
			}
		}
		// Same sequence as sGetTrack1Data; only the field and the error code differ.
		if (this.CardTrack2Data == null
				|| this.CardTrack2Data.length() == 0) {
			this.returnCode = MAG_TRACK2_READERROR;
			return null;
		}
		return this.CardTrack2Data;
	}

	/**
	 * get read Card Third Track Data present in MagnetiStripeCard.
	 * 
	 * @return Track Three Data
	 */

	public String sGetTrack3Data() {
		if (gSetup.isIOstGlbChanged() && gSetup.isIOstMagCrdChanged()) {
			// Re initialize the instances
			InitializeMagStreams();
		}

		if (!gSetup.isFullMode()) {
			returnCode = MAG_DEMO_VERSION;
			return null;
		}

		int tmp = iDoMagVerification();
		if (tmp != MAG_SUCCESS) {
			returnCode = tmp;
			return null;
		}

		if ((inSt == null) || (outSt == null)) {
			returnCode = MAG_FAIL;
			return null;
		}

		if (gSetup.iGetCurrentMode() != Setup.modePrinterMag) {
			int i = gSetup.iModeChange(Setup.modePrinterMag, outSt, inSt);

			if (i != Setup.resultOk) {
				returnCode = MAG_INACTIVE_PERIPHERAL;
				return null;
			}
		}
		if (this.CardTrack3Data == null
				|| this.CardTrack3Data.length() == 0) {
			this.returnCode = MAG_TRACK3_READERROR;
			return null;
		}

		return this.CardTrack3Data;
	}

	private void resetReturnCodes() {
	}

	/**
	 * Milliseconds the junk flush keeps draining input before its timer task stops it.
	 */
	private long junktimeOut = 200;
	/**
	 * Ends the drain. It is raised by the junk timer task, by cancelJunkTimer, or when the drain
	 * thread throws.
	 */
	private volatile boolean toWaitForJunkAvailability = false;
	private AvailabilityJunkThread checkJunkDataIsAvailabe;
	private AvailabilityThread checkDataIsAvailabe;

	/**
	 * Task that interrupts the drain thread, drops the reference to it and raises the flag that
	 * vFlushJunkData polls.
	 */
	private TimerTask timeOutJunkTask() {
		TimerTask timer = new TimerTask() {
			public void run() {

				checkJunkDataIsAvailabe.setUncaughtExceptionHandler(null);
				checkJunkDataIsAvailabe.interrupt();
				checkJunkDataIsAvailabe = null;
				toWaitForJunkAvailability = true;
			}
		};
		return timer;
	}

	/**
	 * Starts the drain thread before scheduling the task, because the task dereferences that
	 * thread when it fires junktimeOut ms later.
	 */
	private void startJunkTimer() {
		try {
			checkJunkDataIsAvailabe = new AvailabilityJunkThread();
			checkJunkDataIsAvailabe.start();

			junktimer = new Timer();
			junktask = this.timeOutJunkTask();
			junktimer.schedule(junktask, junktimeOut);

		} catch (Exception e) {
			returnCode = MAG_FAIL;
		}

	}

	/**
	 * Stops the drain thread and timer and raises the stop flag. Any exception on the way, for
	 * instance from a thread reference the timer task already cleared, sets returnCode to
	 * MAG_FAIL.
	 */
	private void cancelJunkTimer() {
		try {
			checkJunkDataIsAvailabe.interrupt();
			checkJunkDataIsAvailabe = null;
			junktimer.cancel();
			junktask = null;
			junktimer = null;
			checkJunkDataIsAvailabe = null;
			toWaitForJunkAvailability = true;
		} catch (Exception e) {
			returnCode = MAG_FAIL;
		}
	}

	/**
	 * Discards whatever arrives on the input stream until the stop flag is raised. It polls
	 * available() every 50 ms, reads that many bytes into a throwaway array and loops. available()
	 * is read while holding the lock on inSt, the same lock AvailabilityThread uses.
	 */
	private class AvailabilityJunkThread extends Thread {

		public void run() {
			try {
				int available = 0;
				while (true) {
					available = 0;
					do {
						synchronized (inSt) {
							available = inSt.available();
						}
						android.os.SystemClock.sleep(50);
					} while ((available == 0) && (toWaitForJunkAvailability != true));
					
					// Rechecks the flag after a short pause, so a stop raised during polling skips
					// the read.
					android.os.SystemClock.sleep(25);
					if (toWaitForJunkAvailability)
						break;
					int readnow = 0;
					if ((available > 0) && (toWaitForJunkAvailability != true)) {
						byte[] junkData = new byte[available];
						readnow = inSt.read(junkData);						
					}
					android.os.SystemClock.sleep(50);

				}
			} catch (Exception e) {				
				toWaitForJunkAvailability = true;
				e.printStackTrace();				
			}

			super.run();
		}
	}

	/**
	 * Blocks the caller while the drain runs, about junktimeOut ms (200), then waits another 500
	 * ms. Bytes left from earlier traffic are thereby discarded before a swipe is awaited.
	 */
	private void vFlushJunkData() {
		try {
			if (help)
				Log.i(TAG, "FlushJunkData");
			toWaitForJunkAvailability = false;
			this.startJunkTimer();
			do {
				android.os.SystemClock.sleep(50);

			} while (toWaitForJunkAvailability != true);
			this.cancelJunkTimer();
			this.cancelJunkTimer();
			android.os.SystemClock.sleep(500);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the return code from Mag Card Class.
	 * 
	 * @return integer returns integer.
	 */
	public int iGetReturnCode() {
		// Repeats the full verification and the mode switch, so reading the code also resets the
		// device. The code stored by the last operation is returned only if both pass.
		if (gSetup.isIOstGlbChanged() && gSetup.isIOstMagCrdChanged()) {
			// Re initialize the instances
			InitializeMagStreams();
		}
		int tmp = iDoMagVerification();
		if (tmp != MAG_SUCCESS) {
			returnCode = tmp;
			return tmp;
		}

		if (gSetup.iGetCurrentMode() != Setup.modePrinterMag) {
			int i = gSetup.iModeChange(Setup.modePrinterMag, outSt, inSt);

			if (i != Setup.resultOk) {
				returnCode = MAG_INACTIVE_PERIPHERAL;
				return MAG_INACTIVE_PERIPHERAL;
			}
		}
		return this.returnCode;
	}

	/**
	 * Polls available() every 200 ms until at least one byte is waiting, then raises
	 * toWaitForMagAvailability. When the timeout task interrupts it, the sleep throws. The catch
	 * then raises both flags and sets MAG_TIME_OUT.
	 */
	class AvailabilityThread extends Thread {
		public void run() {
			try {
				if (help)
					Log.e(TAG, "Checking the availability.......!");
				int available = 0;
				do {
					synchronized (inSt) {
						available = inSt.available();
					}
					Thread.sleep(200);
				} while (available == 0);

				toWaitForMagAvailability = true;
				if (help)
					Log.d(TAG, "Something is Available.......: " + available);
			} catch (Exception e) {
				if (help)
					Log.e(TAG,
							"SUCCESSFULLY INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				toWaitForMagAvailability = true;
				toWaitMagStopRecv = true;
				returnCode = MAG_TIME_OUT;
				e.printStackTrace();

			}

			super.run();
		}
	}

	/**
	 * Fires timeOut ms after startTimer. It interrupts the polling thread, drops the reference to
	 * it, and raises toWaitMagStopRecv so the wait loop returns MAG_TIME_OUT.
	 */
	private TimerTask timeOutTask() {
		TimerTask timer = new TimerTask() {
			public void run() {
				if (help) {
					Log.d(TAG, "Timer Task to interrupt thread.........");
				}
				checkDataIsAvailabe.setUncaughtExceptionHandler(null);
				checkDataIsAvailabe.interrupt();
				checkDataIsAvailabe = null;
				toWaitMagStopRecv = true;
				returnCode = MAG_TIME_OUT;

			}
		};
		return timer;
	}

	/**
	 * Each call creates a new polling thread and a new Timer. cancelTimer has to follow so that
	 * the Timer's background thread ends.
	 */
	private void startTimer() {
		try {
			if (help)
				Log.d(TAG, "Start Timer.........");

			checkDataIsAvailabe = new AvailabilityThread();
			checkDataIsAvailabe.start();

			timer = new Timer();
			task = this.timeOutTask();
			timer.schedule(task, timeOut);

		} catch (Exception e) {
			if (returnCode != MAG_TIME_OUT)
				returnCode = MAG_FAIL;
		}

	}

	/**
	 * Stops the timeout from firing if it has not fired yet. It does not interrupt the polling
	 * thread. Raising toWaitForMagAvailability also ends a wait loop that is still running.
	 */
	private void cancelTimer() {
		try {
			if (help)
				Log.d(TAG, "Cancel Timer.........");
			timer.cancel();
			task = null;
			timer = null;
			checkDataIsAvailabe = null;
			toWaitForMagAvailability = true;
		} catch (Exception e) {
			if (returnCode != MAG_TIME_OUT)
				returnCode = MAG_FAIL;
		}
	}

	/**
	 * Reads tracks one frame at a time through receiveMagneticStripData and vProcessData, after
	 * flushing stale input. It stops at the first checksum mismatch and asks for the next track
	 * only when the previous one passed.
	 */
	private void MagneticStripCardTest(InputStream inSt) {
		try {

			this.CardTrack1Data = "";
			this.CardTrack2Data = "";
			this.CardTrack3Data = "";

			int lrcRecv = 0;
			StringBuffer readBuffer = new StringBuffer();
			this.vFlushJunkData();
			lrcRecv = receiveMagneticStripData(readBuffer, inSt);
			String response = "";

			// -1 means the receive timed out, threw, or got a frame without a checksum, such as a
			// swipe error.
			if (lrcRecv != -1) {
				response = vProcessData(readBuffer, lrcRecv);

				if (response == null)
					this.returnCode = MAG_TRACK1_READERROR;

				if (response != null) {
					this.returnCode = MAG_SUCCESS;
				}

				String responseTrack2 = "";
				if (!response.equals("LRC ERROR ")) {
					// No error in first track

					StringBuffer readBufferTrack2 = new StringBuffer();

					lrcRecv = receiveMagneticStripData(readBufferTrack2, inSt);

					responseTrack2 = vProcessData(readBufferTrack2, lrcRecv);

					if (responseTrack2 == null)
						this.returnCode = MAG_TRACK2_READERROR;

					if (responseTrack2.equals("LRC ERROR ")) {
						// Failed lRC Check second track
						this.returnCode = MAG_LRC_ERROR;

					} else {
						StringBuffer readBufferTrack3 = new StringBuffer();

						lrcRecv = receiveMagneticStripData(readBufferTrack3,
								inSt);

						if (lrcRecv == -1 || readBufferTrack3.length() == 0) {
							this.returnCode = MAG_TRACK3_READERROR;
						}

						responseTrack2 = vProcessData(readBufferTrack3, lrcRecv);
						if (responseTrack2 == null) {
							this.returnCode = MAG_TRACK3_READERROR;
						}

					}

				} else { /* LRC ERROR OCCOURED */
					this.returnCode = MAG_LRC_ERROR;
				}

			} else {
				if (help) {
					Log.d(TAG, ">>> ReturnCode: " + this.returnCode);
				}
				
					// A swipe-error frame leaves 0xD2 as the only character in readBuffer. The
					// device's leftover bytes are then read into a ten-byte array and only logged.
					// After a timeout readBuffer is empty, so charAt throws, and the catch keeps
					// MAG_TIME_OUT.
					if (readBuffer.charAt(0) == 0xD2){
						this.returnCode = MAG_NO_DATA;
						byte[] bytebuff = new byte[10];
						android.os.SystemClock.sleep(200);
						inSt.read(bytebuff);
						android.os.SystemClock.sleep(200);
						if (help)
							Log.d(TAG, "The leftover junk data is : "+HexString.bufferToHex(bytebuff));
					}
			}
			android.os.SystemClock.sleep(1000);
		} catch (Exception e) {
			if (help)
				Log.d(TAG, "Exception occoured...." + e);

			if (this.returnCode != MAG_TIME_OUT)
				returnCode = MAG_FAIL;
		}
	}

	/**
	 * Compares the computed checksum with the received one. On a match, the first character picks
	 * the field: 0xD0, 0xD1 or 0xD3 decode into tracks 1, 2 or 3, while 0xD2 records a swipe
	 * error. It returns the shared msg field, so a frame with any other lead byte returns whatever
	 * msg held from an earlier call.
	 */
	private String vProcessData(StringBuffer readBuffer, int lrcRecv) {

		int lrcCalc = 0;
		try {

			lrcCalc = this.CalcLRC(new String(readBuffer));
			if (lrcCalc != lrcRecv) {

				msg = "LRC ERROR ";

			} /* End LRC Check */
			else {

				if (readBuffer.charAt(0) == 0xD0) {

					CardTrack1Data = Decryption(new String(readBuffer));
					msg = "Track1Data-----\n" + CardTrack1Data + "\n";
					this.returnCode = MAG_SUCCESS;
				}
				if (readBuffer.charAt(0) == 0xD1) {
					CardTrack2Data = Decryption(new String(readBuffer));
					msg = "Track2Data-----\n" + CardTrack2Data + "\n";
					this.returnCode = MAG_SUCCESS;
				}
				if (readBuffer.charAt(0) == 0xD3) {

					CardTrack3Data = Decryption(new String(readBuffer));
					msg = "Track3Data-----\n" + CardTrack3Data + "\n";
					this.returnCode = MAG_SUCCESS;
				}
				if (readBuffer.charAt(0) == 0xD2) {
					msg = "Swipe Error-----\n" + readBuffer;
				}
			}

		}
		catch (Exception e) {
			this.returnCode = MAG_FAIL;
		}

		return msg;
	}

	/**
	 * Unscrambles every character after the lead byte. Each one is rotated right within 8 bits by
	 * (key character & 7) places, taking key characters by position modulo 10, and then all 8 bits
	 * are inverted. Example with one rotation: 0x03 becomes 0x81 as the low bit moves to bit 7,
	 * and XOR 255 gives 0x7E.
	 */
	private String Decryption(String encText) {

		String EncDecKey = "IMPRESSIVE";
		String TempInp = "";
		char[] tempEnc = new char[encText.length()];
		int[] decrypted_info = new int[encText.length()];
		TempInp = encText.substring(1, encText.length());
		
		for (int count = 0; count < TempInp.length(); count++) {
			decrypted_info[count] = TempInp.charAt(count);
			for (int count1 = 0; count1 < (EncDecKey.charAt((count % 10)) & 7); count1++) {
				if ((decrypted_info[count] & 1) > 0) {
					decrypted_info[count] = decrypted_info[count] >> 1;
					decrypted_info[count] = decrypted_info[count] | 128;
				} else {
					decrypted_info[count] = decrypted_info[count] >> 1;
				}
			}
			decrypted_info[count] = decrypted_info[count] ^ 255;
			tempEnc[count] = (char) decrypted_info[count];
		}
		String s = new String(tempEnc, 0, TempInp.length());
		return s;

	}

	/**
	 * Milliseconds iReceiveMagneticStripData waits for each track's first byte before treating
	 * that track as absent.
	 */
	private long timeOutNew = 2000;
	private volatile boolean toWaitFurtherTrackRecv = false;
	private Timer timerNew;
	private TimerTask taskNew;

	private TimerTask timeOutTaskNew() {
		TimerTask timer = new TimerTask() {
			public void run() {
				if (help) {
					Log.d(TAG,
							"...Timer Task to NEXT Track NOT AVAILABLE ...!");
				}
				toWaitFurtherTrackRecv = true;
			}
		};
		return timer;
	}

	private void startFurtherTimer() {
		try {
			if (help)
				Log.d(TAG, "...Start Further Timer for NEXT TRACK.........");
			timerNew = new Timer();
			taskNew = this.timeOutTaskNew();
			timerNew.schedule(taskNew, timeOutNew);
		} catch (Exception e) {
			returnCode = MAG_FAIL;
		}
	}

	/**
	 * Resetting the flag to false lets this run twice per track, inside the wait loop and again
	 * after it, without leaving a stale timeout for the next track.
	 */
	private void cancelFurtherTimer() {
		try {
			if (help)
				Log.d(TAG, "...Cancel Further Timer for NEXT TRACK.........");
			timerNew.cancel();
			taskNew = null;
			timerNew = null;
			toWaitFurtherTrackRecv = false;
		} catch (Exception e) {
			returnCode = MAG_FAIL;
		}
	}

	/**
	 * Like vProcessData, but it sets returnCode for every outcome. A checksum mismatch gives
	 * MAG_LRC_ERROR and an empty string, and the track field keeps the empty value set at the
	 * start of the read. A decoded track gives MAG_SUCCESS, and a swipe-error frame gives
	 * MAG_NO_DATA. trackcnt is used only in log text.
	 */
	private String vProcessNewData(StringBuffer readBuffer, int lrcRecv,
			int trackcnt) {
		if (help)
			Log.e(TAG, "vProcessNewData Track input cnt " + trackcnt);
		int lrcCalc = 0;
		try {

			// A checksum of characters read from the stream is never negative. So a first frame
			// that leaves lrcRecv at -1 is always reported as a checksum error.
			lrcCalc = this.CalcLRC(new String(readBuffer));
			if (lrcCalc != lrcRecv) {
				msg = "LRC ERROR ";
				Log.e(TAG, " Processing Track " + trackcnt
						+ " : LRC ERROR OCCOURED ");
				returnCode = MAG_LRC_ERROR;
				return "";
			}

			if (readBuffer.charAt(0) == 0xD0) {

				CardTrack1Data = Decryption(new String(readBuffer));
				msg = "Track1Data----- " + CardTrack1Data + "\n";
				if (help)
					Log.d(TAG, "Track1Data----- length " + CardTrack1Data.length());
				returnCode = MAG_SUCCESS;
			}
			if (readBuffer.charAt(0) == 0xD1) {
				CardTrack2Data = Decryption(new String(readBuffer));
				msg = "Track2Data----- " + CardTrack2Data + "\n";
				if (help)
					Log.d(TAG, "Track2Data----- length " + CardTrack2Data.length());
				returnCode = MAG_SUCCESS;
			}
			if (readBuffer.charAt(0) == 0xD3) {

				CardTrack3Data = Decryption(new String(readBuffer));
				msg = "Track3Data----- " + CardTrack3Data + "\n";
				if (help)
					Log.d(TAG, "Track3Data----- length " + CardTrack3Data.length());
				returnCode = MAG_SUCCESS;
			}
			if (readBuffer.charAt(0) == 0xD2) {
				msg = "Swipe Error----- " + readBuffer;
				returnCode = MAG_NO_DATA;
				if (help)
					Log.d(TAG, msg);
			}

		}
		catch (Exception e) {
			if (help)
				Log.e(TAG, "Exception Occoured ...! ");
			this.returnCode = MAG_FAIL;

		}

		return msg;
	}

	/**
	 * Main receive path. It waits up to timeOut for the first byte using AvailabilityThread and
	 * the timer. Then, for each of three tracks, it waits up to timeOutNew for data, skips to the
	 * 0x8A marker, and reads the lead byte. For a data frame it also reads the payload up to byte
	 * 4 and one checksum byte. Each frame goes to vProcessNewData. Returns 0, MAG_LRC_ERROR,
	 * MAG_TIME_OUT, MAG_NO_DATA, or MAG_FAIL on an exception or end of stream.
	 */
	private int iReceiveMagneticStripData(InputStream inSt) {
		CardTrack1Data = "";
		CardTrack2Data = "";
		CardTrack3Data = "";

		// Both flags are reset before startTimer, so values left by a previous read cannot end
		// this wait early.
		toWaitMagStopRecv = false;
		toWaitForMagAvailability = false;

		if (help)
			Log.e(TAG, "iReceiveMagneticStripData ");

		toWaitFurtherTrackRecv = false;

		byte rd = 0;
		if (inSt == null) {
			returnCode = MAG_FAIL;
			return MAG_FAIL;
		}
		// Stays -1 until a data frame supplies a checksum, and it is not reset between tracks.
		int lrcRecv = -1;
		int result = 0;
		int c;
		int available = 0;
		try {

			// Pushes any buffered output to the device and pauses 50 ms before waiting for input.
			outSt.flush();
			android.os.SystemClock.sleep(50);

			int i = 1;
			startTimer();
			do {

				if (help)
					Log.d(TAG, "I am wating for input - Rcv : "
							+ toWaitMagStopRecv + ", Avi : "
							+ toWaitForMagAvailability);
				if (toWaitMagStopRecv) {
					returnCode = MAG_TIME_OUT;
					if (help)
						Log.e(TAG, "Time out Happened..1..");
					cancelTimer();
					return MAG_TIME_OUT;
				}
				android.os.SystemClock.sleep(200);

			} while (toWaitForMagAvailability != true);

			// Timer canceling
			if (help)
				Log.e(TAG, "Timer canceling");
			cancelTimer();

			// The interrupted polling thread raises both flags, which ends the loop through the
			// availability test. This second check turns that case into MAG_TIME_OUT as well.
			if (toWaitMagStopRecv) {
				returnCode = MAG_TIME_OUT;
				if (help)
					Log.e(TAG, "Time out Happened..2..");
				cancelTimer();
				return MAG_TIME_OUT;
			}

			// Each track arrives as 0x8A, a lead byte, payload bytes, the byte 4 and a checksum
			// byte. A missing first or second track is skipped with continue, and a missing third
			// ends the loop.
			for (i = 1; i <= 3; i++) {
				StringBuffer readBuffer = new StringBuffer();

				toWaitFurtherTrackRecv = false;
				available = 0;

				boolean breakflag = false;				
				boolean continueflag = false;
				// Each track gets its own window of timeOutNew ms (2000). If it runs out before
				// any byte arrives, the track counts as absent.
				this.startFurtherTimer();

				do {
					available = inSt.available();
					if (help)
						Log.e(TAG, "I am wating for Track <" + i + "> data");

					if (toWaitFurtherTrackRecv) {
						if (help)
							Log.d(TAG, "...Track <" + i
									+ "> data NOT AVAILABLE");
						cancelFurtherTimer();

						if (i == 3)
							breakflag = true;

						if (i != 3)
							continueflag = true;

						break;
					}

					android.os.SystemClock.sleep(200);
				} while (available <= 0);

				this.cancelFurtherTimer();

				if (breakflag) {
					if (help)
						Log.e(TAG, "Break flag occoured");
					break;
				}

				if (continueflag != false)
					continue;

				// Skip bytes up to the start-of-track marker
				do {

					if ((c = inSt.read()) == -1)
						throw new EOFException();
					rd = (byte) c;

				} while (rd != (byte) 0x8A);

				toWaitMagStopRecv = true;

				// The lead byte decides the frame: 0xD0, 0xD1 and 0xD3 carry tracks 1, 2 and 3,
				// and 0xD2 is a swipe error.
				c = inSt.read();

				readBuffer.append((char) c);

				if (c == 0xD0 || c == 0xD1 || c == 0xD3 || c == 0xD2) { /* Data Mode? */

					/* if not of data type : then it is NoSwipe error */
					if (c == 0xD2) {
						// Ends the whole read. Tracks decoded before this stay in their fields,
						// but the read reports MAG_NO_DATA.
						return MAG_NO_DATA;
					}

					do {
						c = inSt.read();

						if (c == 4) /* End of Track? */
							break;
						if (c == -1)
							throw new EOFException();
						readBuffer.append((char) c);
					} while (true);

					// The checksum is the byte right after the terminator. A -1 from end of stream
					// is passed on and fails the comparison.
					lrcRecv = inSt.read(); // LRC

				}
				if (help)
					Log.d(TAG, ">>> Response length: " + readBuffer.length());

				// Its return value is ignored; this method sees the outcome only through
				// returnCode.
				vProcessNewData(readBuffer, lrcRecv, i);
				// An LRC error on any track stands for the whole swipe.
				if (returnCode == MAG_LRC_ERROR)
					result = MAG_LRC_ERROR;
				if (i == 3)
					break;

			}
		} catch (Exception e) {

			if (help)
				Log.d(TAG, "Exc in receive: exc" + e);

			// Any exception, including EOFException at end of stream, makes the whole read
			// MAG_FAIL.
			return MAG_FAIL;
		} /* End try/catch */

		return result;

	} /* End receive method */

	/**
	 * Single-frame receive used by MagneticStripCardTest, with the same first-byte timer scheme.
	 * It reads one frame into readBuffer and returns its checksum byte. It returns -1 on a
	 * timeout, on a lead byte without a payload, or on an exception, which is only logged.
	 */
	private int receiveMagneticStripData(StringBuffer readBuffer,
			InputStream inSt) {
		toWaitMagStopRecv = false;
		toWaitForMagAvailability = false;
		if (help)
			Log.e(TAG, "receiveMagneticStripData");

		byte rd = 0;
		if (inSt == null) {
			// A null stream throws here, while iReceiveMagneticStripData returns MAG_FAIL instead.
			throw new  RuntimeException("Device is not connected...");
		}
		int lrcRecv = -1;
		int c;
		try {

			outSt.flush();
			android.os.SystemClock.sleep(50);

			startTimer();
			do {

				if (help)
					Log.d(TAG, "I am wating for input - Rcv : "
							+ toWaitMagStopRecv + ", Avi : "
							+ toWaitForMagAvailability);
				if (toWaitMagStopRecv) {
					returnCode = MAG_TIME_OUT;
					if (help)
						Log.e(TAG, "Time out Happened..1..");
					cancelTimer();
					return -1;
				}
				android.os.SystemClock.sleep(200);

			} while (toWaitForMagAvailability != true);

			if (help)
				Log.e(TAG, "Timer canceling");
			cancelTimer();

			if (toWaitMagStopRecv) {
				returnCode = MAG_TIME_OUT;
				if (help)
					Log.e(TAG, "Time out Happened..2..");
				cancelTimer();
				return -1;
			}
			if (help)
				Log.e(TAG, "Timer cancelled");

			do {

				if (help)
					Log.e(TAG, ">>>>BLOCK..........?");

				if ((c = inSt.read()) == -1)
					throw new EOFException();
				rd = (byte) c;

				if (help)
					Log.e(TAG, ">>>>Really.....?");

			} while (rd != (byte) 0x8A);

			toWaitMagStopRecv = true;

			c = inSt.read();

			readBuffer.append((char) c);

			// 0xD2 is not accepted here, so a swipe error returns -1 with only its lead byte in
			// readBuffer. MagneticStripCardTest checks for that.
			if (c == 0xD0 || c == 0xD1 || c == 0xD3) { /* Data Mode? */

				do {

					c = inSt.read();

					if (c == 4) /* End of Track? */
						break;
					if (c == -1)
						throw new EOFException();
					readBuffer.append((char) c);
				} while (true);

				lrcRecv = inSt.read(); // LRC

			}

			if (help)
				Log.d("Response:", "resp length " + readBuffer.length());

		} catch (Exception e) {
			if (help)
				Log.d("Exc in receive:", "exc" + e);
		} /* End try/catch */

		return lrcRecv;

	} /* End receive method */

	/**
	 * XORs every character of the frame, lead byte included, then XORs 0x04. This matches
	 * including the end-of-track byte, which was read but not stored. Example: frame D0 41 gives
	 * D0^41 = 91, then 91^04 = 95.
	 */
	private int CalcLRC(String encText) {
		int lrcCalc = 0;
		for (int count = 0; count < encText.length(); count++) {
			int temp = encText.charAt(count);

			lrcCalc = (lrcCalc ^ temp);
		}

		lrcCalc = lrcCalc ^ 0x04;

		return lrcCalc;

	}

}

/*
 * Drives a contactless card reader over a stream pair taken from Setup. Each public call refreshes
 * the streams when Setup flags a change, runs the peripheral and license check, switches the
 * device to contactless mode if needed, then sends one fixed or framed command and parses the
 * reply. Every exchange goes through sendrecv, which drains stray input with a helper thread and a
 * 300 ms timer, writes the command, then polls for a reply under a 10 second timer. The byte-array
 * methods signal failure with null and leave the cause in returnCode.
 */
package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <h1>Contact Less Support</h1> Provides Contact Less functionalities
 */

public class Clscr {
	public static final String TAG = "Prowess SDK 2.5.5fClscr";

	/**
	 * These status codes are returned by the int methods and stored in returnCode; READ_TIME_OUT
	 * comes from the 10 second reply timer, and INACTIVE_PERIPHERAL also covers a failed mode
	 * switch.
	 */
	public static final int SUCCESS = 0;
	public static final int PARAM_ERROR = -2;
	public static final int READ_TIME_OUT = -1;
	public static final int FAILURE = -3;
	public static final int ILLEGAL_LIBRARY = -50;
	public static final int DEMO_VERSION = -51;
	public static final int INACTIVE_PERIPHERAL = -52;
	public static final int INVALID_DEVICE_ID = -53;

	private Setup gSetup;
	private OutputStream outSt;
	private InputStream inSt;
	private Timer timer;
	private TimerTask task;
	/**
	 * Set by the 10 second timer task and polled by the busy loop in sendrecv; it is volatile so
	 * the polling thread sees the timer thread's write.
	 */
	private volatile boolean toWaitSamStopRecv = false;
	private static boolean help = Setup.help;

	private Timer junktimer;
	private TimerTask junktask;

	private static final String[] GBP_ERROR_CODES_STRINGS = { "Time_Out",
			"CRC_error", "Parity_error",
			"erroneous_Bit_Count_has_been_detected", "Framing_error",
			"abnormal_bit-collision", "Communication_buffer_size_insufficient",
			"RF_Buffer_overflow", "RF_field_has_not_beeN_switched_on_in_time",
			"RF_Protocol_error", "Temperature_error",
			"Internal_buffer_overflow", "Invalid_parameter",
			"Reference_source_not_found", "Bad_length_of_RF_received_frame",
			"Authentication_error", "UID_Check_byte_is_wrong",
			"Invalid_device_state", "Operation_not_allowed", "not_acceptable",
			"released", "ID_of_the_card_doesnot_match",
			"card_previously_activated_has_disappeared", "Mismatch",
			"over-current", "NAD_missing", };

	/**
	 * Last status, shared by all operations: sendrecv resets it to SUCCESS before each exchange,
	 * the timer and failure paths overwrite it, and iGetReturnCode reports it after a byte-array
	 * call returns null.
	 */
	private int returnCode;

	public Clscr(Setup gSetup, OutputStream outst, InputStream inst)
			throws Exception {

		returnCode = 0;

		// All three arguments are required; the streams may later be replaced from Setup by
		// InitializeClscrStreams.
		if (gSetup == null || outst == null || inst == null) {
			throw new Exception("Null Parameters");
		}
		this.inSt = inst;
		this.outSt = outst;
		this.gSetup = gSetup;

	}

	/**
	 * Builds the task that startTimer runs after 10 seconds; it only raises the flag and sets
	 * READ_TIME_OUT, leaving sendrecv's loop to notice and return.
	 */
	private TimerTask timeOutTask() {
		TimerTask timer = new TimerTask() {
			@Override
			public void run() {
				if (help) {
					Log.i(TAG, "Timeout Happened..........!");
				}
				toWaitSamStopRecv = true;
				returnCode = READ_TIME_OUT;
			}
		};
		return timer;
	}

	/**
	 * A fresh Timer is made per exchange, so cancelTimer must run on every exit from the wait
	 * loop, or a leftover timer could raise the flag during a later exchange.
	 */
	private void startTimer() {
		try {
			if (help) {
				Log.i(TAG, "Start the Timeout Timer");
			}
			timer = new Timer();
			task = timeOutTask();
			timer.schedule(task, 10 * 1000);

		} catch (Exception e) {
			returnCode = 10;
		}
	}

	private void cancelTimer() {
		try {
			if (help) {
				Log.i(TAG, "Cancel the Timeout Timer");
			}

			timer.cancel();
			task = null;
			timer = null;
		} catch (Exception e) {
			returnCode = 10;
		}

	}

	/**
	 * Copies the global streams from Setup and clears the contactless change flag, so later calls
	 * skip the refresh until Setup marks a change again.
	 */
	private void InitializeClscrStreams() {
		inSt = gSetup.getInpStGlb();
		outSt = gSetup.getOutstGlb();
		gSetup.setIOstClscrChanged(false);
		if (help) {
			Log.d(TAG, "IO streaif (help) ms FPS re initialized");
		}
	}

	/**
	 * Returns SUCCESS only when the contactless peripheral is enabled and the current license mode
	 * is device list with a verified device, full version or demo mode; any other mode gives
	 * ILLEGAL_LIBRARY. Each call that passes the peripheral check resets the device first, and the
	 * method is synchronized so two calls do not interleave those exchanges on the same streams.
	 */
	private synchronized int iDoClscrVerification() {

		if (!gSetup.isCL_SC()) {
			return INACTIVE_PERIPHERAL;
		}

		if (!gSetup.isDemoMode()) {
			returnCode = ILLEGAL_LIBRARY;
		}

		gSetup.doDeviceReset(outSt, inSt);

		if (gSetup.getCurrLicense() == LicenseMode.DEVICE_LIST) {

			if (gSetup.isDeviceVerified()) {
				return SUCCESS;
			} else {
				int res = gSetup.iVerifyDevice(null, outSt, inSt);
				// Here 10 is the verification success value, not SUCCESS; any other result maps to
				// INVALID_DEVICE_ID.
				if (res == 10) {
					return SUCCESS;
				} else {
					return INVALID_DEVICE_ID;
				}
			}
		} else if (gSetup.getCurrLicense() == LicenseMode.FULL_VERSION) {
			return SUCCESS;
		} else if (gSetup.getCurrLicense() == LicenseMode.DEMO_MODE) {
			return SUCCESS;
		}

		return ILLEGAL_LIBRARY;
	}

	/**
	 * Send initialization sequence to the 'Contact Less Smart Card Reader'.
	 * 
	 * @return 0 on success, and NON ZERO on failure.
	 */
	public int iInitialize() {

		// Streams are refreshed only when both change flags are set; this has to come before
		// verification because the device reset uses outSt and inSt.
		if (gSetup.isIOstGlbChanged() && gSetup.isIOstClscrChanged()) {
			InitializeClscrStreams();
		}

		int tmp = iDoClscrVerification();
		if (tmp != SUCCESS)
			return tmp;

		if (inSt == null || outSt == null) {
			return FAILURE;
		}
		// A mode switch is attempted only when the device is in another mode; any result other
		// than Setup.resultOk is reported as INACTIVE_PERIPHERAL.
		if (gSetup.iGetCurrentMode() != Setup.modeContactless) {
			int i = gSetup.iModeChange(Setup.modeContactless, outSt, inSt);
			if (i != Setup.resultOk) {
				return INACTIVE_PERIPHERAL;
			}
		}
		return iInititalizeX(outSt, inSt);
	}

	private int iInititalizeX(OutputStream outst, InputStream inst) {
		try {

			String sIni = "55550000000000FF03FDD414011700";

			byte[] cmd = HexString.hexToBuffer(sIni);

			byte[] res = new byte[300];

			if (help) {
				Log.d(TAG, "Initiaer Command:\n" + HexString.bufferToHex(cmd));
			}
			int len = sendrecv(cmd, outst, inst, res);

			// Negative lengths are the codes from sendrecv, READ_TIME_OUT or FAILURE, passed back
			// unchanged.
			if (len < 0) {
				if (help) {
					Log.e(TAG, "Error Occoured ");
				}
				return len;
			}

			// The reply is accepted only when at least 14 bytes came back and bytes 12 and 13 are
			// 0x15 and 0x16; anything else sets FAILURE.
			if (len >= 14 && res[12] == (byte) 0x15 && res[13] == (byte) 0x16) {

			} else {
				// we got some thing really bad, return
				returnCode = FAILURE;
				return FAILURE;
			}

			if (len <= 0) {

				return len;
			}

			if (help) {
				Log.d(TAG, "Initiator Respose is: " + len + "\n"
						+ HexString.bufferToHex(res, 0, len));
			}
			return SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return SUCCESS;

	}

	/**
	 * Send command to get Answer to reset
	 * 
	 * @return Any response return by the Device ATR on Success, else Null
	 *         response.
	 */
	public byte[] bGetATQ() {

		// The preparation is the same as in iInitialize, but failures are stored in returnCode
		// because this method can only return null.
		if (gSetup.isIOstGlbChanged() && gSetup.isIOstClscrChanged()) {
			InitializeClscrStreams();
		}

		int tmp = iDoClscrVerification();
		if (tmp != SUCCESS) {
			returnCode = tmp;
			return null;
		}

		if (inSt == null || outSt == null) {
			returnCode = FAILURE;
			return null;
		}
		if (gSetup.iGetCurrentMode() != Setup.modeContactless) {

			int i = gSetup.iModeChange(Setup.modeContactless, outSt, inSt);
			if (i != Setup.resultOk) {
				returnCode = INACTIVE_PERIPHERAL;
				return null;
			}
		}

		return bGetATQ1(outSt, inSt);

	}

	/**
	 * Sends a fixed request and returns the data bytes of the reply: the count at offset 9 minus
	 * two bytes, copied from offset 13.
	 */
	private byte[] bGetATQ1(OutputStream outst, InputStream inst) {
		try {

			String sGet = "0000FF05FBD460010100CA00";

			byte[] cmd = HexString.hexToBuffer(sGet);

			byte[] res = new byte[300];

			if (help) {
				Log.d(TAG,
						"GetATQ&UID Command:\n" + HexString.bufferToHex(cmd));
			}
			int len = sendrecv(cmd, outst, inst, res);
			if (help) {
				Log.d(TAG, "GetATQ&UID Respose is: " + res.length + "\n"
						+ HexString.bufferToHex(res, 0, len));
			}
			// For a negative length, sendrecv has already set returnCode, so only null is
			// returned.
			if (len < 0) {
				if (help) {
					Log.e(TAG, "Error Occoured : " + len);
				}
				return null;
			} else if (len < 10) {
				if (help) {
					Log.e(TAG, "Less Data received : " + len);
				}
				returnCode = FAILURE;
				return null;
			}

			// the data length is taken from byte 9 of the response
			int iDataReceived = 0xFF & res[9];
			if (help) {
				Log.d(TAG, "Out Data Len: " + iDataReceived);

			}
			// Counts below 2 are raised to 2 so the array size is never negative; for example,
			// res[9] = 0x07 yields 5 bytes, res[13] to res[17], while res[9] = 1 yields an empty
			// array.
			if (iDataReceived <= 2) {
				iDataReceived = 2;
			}
			byte[] bOut = new byte[iDataReceived - 2];

			System.arraycopy(res, 13, bOut, 0, iDataReceived - 2);

			if (help) {
				Log.d(TAG, "Final Out Data : " + HexString.bufferToHex(bOut));

			}

			returnCode = SUCCESS;
			return bOut;

		} catch (Exception e) {
			e.printStackTrace();
		}
		returnCode = FAILURE;
		return null;

	}

	/**
	 * Return the valid command return status
	 * 
	 * @return 0 on success, and NON ZERO on failure
	 */

	public int iGetReturnCode() {
		return returnCode;
	}

	/**
	 * Send APDU and Get Response APDu for the card
	 * 
	 * @param bApdu
	 *            Command APDU to program.
	 * @return Response for the Command APDU
	 */

	public byte[] bSendRecvAPDU(byte[] bApdu) {

		if (gSetup.isIOstGlbChanged() && gSetup.isIOstClscrChanged()) {
			InitializeClscrStreams();
		}

		int tmp = iDoClscrVerification();
		if (tmp != SUCCESS) {
			returnCode = tmp;
			return null;
		}

		if (inSt == null || outSt == null) {
			returnCode = FAILURE;
			return null;
		}
		if (gSetup.iGetCurrentMode() != Setup.modeContactless) {
			int i = gSetup.iModeChange(Setup.modeContactless, outSt, inSt);
			if (i != Setup.resultOk) {
				returnCode = INACTIVE_PERIPHERAL;
				return null;
			}
		}

		return bSendRecvAPDU1(outSt, inSt, bApdu);
	}

	/**
	 * Wraps the APDU in a frame: three fixed prefix bytes, a length byte, its two's-complement
	 * check byte, the three sBtn bytes, the APDU, a checksum over sBtn plus the APDU, and a
	 * trailing zero byte.
	 */
	private byte[] bSendRecvAPDU1(OutputStream outst, InputStream inst,
			byte[] bApdu) {

		try {

			// A null or empty APDU is rejected with PARAM_ERROR before any I/O.
			if (bApdu == null || bApdu.length == 0) {
				returnCode = PARAM_ERROR;
				return null;
			}

			ByteBuffer bCmdForm = new ByteBuffer();
			String sHdr = "0000FF";
			byte[] bHdr = HexString.hexToBuffer(sHdr);
			bCmdForm.appendBytes(bHdr);
			// The length counts the APDU plus the three sBtn bytes and is cast to one byte, so an
			// APDU over 252 bytes wraps; for example, 300 bytes gives 303 and a length byte of
			// 0x2F.
			int iApduLen = bApdu.length + 3;
			byte bLen = (byte) iApduLen;
			// length checksum: two's complement of the length byte
			final int c = (int) (bLen & 0xFF);
			final int ff = (int) (0xFF);
			final int sub = ((ff - c) + 1);

			// The check byte is the low byte of 256 minus the length: for a 5-byte APDU, 8 becomes
			// 248, formatted as 000000F8, and bOut2[3] is 0xF8.
			String sLenRev = String.format("%08X", sub);
			byte[] bOut2 = HexString.hexToBuffer(sLenRev);
			if (help) {
				Log.d(TAG, "> 3 " + HexString.bufferToHex(bOut2));
			}
			byte bLenRev = bOut2[3];
			bCmdForm.appendByte(bLen);
			bCmdForm.appendByte(bLenRev);
			String sBtn = "D44001";
			byte[] bBtn = HexString.hexToBuffer(sBtn);
			bCmdForm.appendBytes(bBtn);
			bCmdForm.appendBytes(bApdu);

			// Calculate DCS
			ByteBuffer btmp = new ByteBuffer();
			btmp.appendBytes(bBtn);
			btmp.appendBytes(bApdu);
			byte[] bCalcDcsArr = btmp.getBuffer();
			byte bDcs = bCalcDCS(bCalcDcsArr);
			bCmdForm.appendByte(bDcs);
			bCmdForm.appendByte((byte) 00);
			byte[] bCmd = bCmdForm.getBuffer();

			// sendrecv reads into this buffer once, so a reply longer than 1000 bytes is cut at
			// that size, and the rest stays in the stream for the next junk drain.
			byte[] res = new byte[1000];

			if (help) {
				Log.d(TAG,
						"APDU Command : " + HexString.bufferToHex(bCmd));
			}
			int len = sendrecv(bCmd, outst, inst, res);
			if (help) {
				Log.e(TAG, "Data received len....."+ len);
            }
			if (len < 0) {
				if (help) {
					Log.e(TAG, "Error Occoured  " + len);
				}
				return null;
			} else if (len < 10) {
				if (help) {
					Log.e(TAG, "Less Data Received Len : " + len);
				}
				returnCode = FAILURE;
				return null;
			}

			// Unlike bGetATQ1, the copy starts at offset 12 and takes the count minus one: res[9]
			// = 0x06 yields 5 bytes, res[12] to res[16], and counts of 2 or less yield one byte.
			int iDataReceived = 0xFF & res[9];

			if (help) {
				Log.d(TAG, "Out Data Len: " + iDataReceived);
			}

			if (iDataReceived <= 2) {
				iDataReceived = 2;
			}
			byte[] bOut = new byte[iDataReceived - 1];

			System.arraycopy(res, 12, bOut, 0, iDataReceived - 1);
			if (help) {
				Log.d(TAG,
						"Final Out Data : " + HexString.bufferToHex(bOut));
			}
			returnCode = SUCCESS;
			return bOut;

		} catch (Exception e) {
			if (help) {
				Log.e(TAG, "Exception in SendRecvAPDU " + e);
				e.printStackTrace();
			}

		}

		returnCode = FAILURE;
		return null;
	}

	/**
	 * Send Powerdown sequence to the 'Contact Less Smart Card Reader'.
	 * 
	 * @return 0 on success, and NON ZERO on failure.
	 */

	public int iPowerdown() {

		if (gSetup.isIOstGlbChanged() && gSetup.isIOstClscrChanged()) {
			InitializeClscrStreams();
		}

		int tmp = iDoClscrVerification();
		if (tmp != SUCCESS)
			return tmp;

		if (inSt == null || outSt == null) {
			return FAILURE;
		}
		if (gSetup.iGetCurrentMode() != Setup.modeContactless) {
			int i = gSetup.iModeChange(Setup.modeContactless, outSt, inSt);
			if (i != Setup.resultOk) {
				return INACTIVE_PERIPHERAL;
			}
		}
		return iPowerdown1(outSt, inSt);

	}

	/**
	 * Sends a fixed power-down frame; any positive reply length counts as success without its
	 * content being checked, while zero or negative lengths are returned as they are.
	 */
	private int iPowerdown1(OutputStream outst, InputStream inst) {
		try {

			String sPowrdwn = "0000FF04FCD41610000600";

			byte[] cmd = HexString.hexToBuffer(sPowrdwn);

			byte[] res = new byte[300];

			if (help) {
				Log.d(TAG,
						"Powerdown Command:\n"
								+ HexString.bufferToHex(cmd));
			}
			int len = sendrecv(cmd, outst, inst, res);
			if (len <= 0) {
				return len;
			}
			if (help) {
				Log.d(TAG, "Powerdown Respose is: " + res.length + "\n"
						+ HexString.bufferToHex(res, 0, len));
			}

			return SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return FAILURE;

	}

	/**
	 * Returns the byte that brings the low byte of the input sum plus the checksum to zero: the
	 * low byte of the sum is subtracted from 256. For 0xD4, 0x40, 0x01 the sum is 0x115, the low
	 * byte is 0x15 and the result is 0xEB; a low byte of 0 gives 256, formatted 00000100, whose
	 * last byte is 0.
	 */
	private byte bCalcDCS(byte[] bArray) {
		byte b = 0;
		int x = 0;
		x = addArray(bArray);

		String s = String.format("%08X", x);
		if (help) {
			Log.d(TAG, "> 1 " + s);
		}
		byte[] bOut = HexString.hexToBuffer(s);
		if (help) {
			Log.d(TAG, "> 2 " + HexString.bufferToHex(bOut));
		}
		b = bOut[3];
		final int c = (int) (b & 0xFF);
		final int ff = (int) (0xFF);
		final int sub = ((ff - c) + 1);
		String s1 = String.format("%08X", sub);
		byte[] bOut1 = HexString.hexToBuffer(s1);
		if (help) {
			Log.d(TAG, "> 3 " + HexString.bufferToHex(bOut1));
		}
		byte b2 = bOut1[3];
		if (help) {
			Log.d(TAG,
					"> 4 Dec: " + b2 + ", Hex: "
							+ HexString.bufferToHex(new byte[] { b2 }));
		}

		return b2;
	}

	/**
	 * Sums the bytes as unsigned values from 0 to 255 into an int; the debug output stays off
	 * because the local help1 flag is fixed false.
	 */
	private int addArray(byte[] bArray) {
		int k = 0;

		boolean help1 = false;

		if (help1) {
			Log.d(TAG, "addArray");
		}

		for (int i = 0; i < bArray.length; i++) {
			if (help1) {
				Log.d(TAG, " " + i + ">> bArray i Dec: " + bArray[i]
						+ ", Hex: "
						+ HexString.bufferToHex(new byte[] { bArray[i] }));
			}
			final int tmp = (int) (bArray[i] & 0xFF);
			String s1 = String.format("%08X", tmp);
			if (help1) {
				Log.d(TAG, "  >> tmp val  Dec: " + tmp + ", Hex: " + s1);
			}
			k = k + tmp;
			String stmp = String.format("%08X", k);
			if (help1) {
				Log.d(TAG, "  >> k value  Dec: " + k + ", Hex: " + stmp);
			}
			if (help1) {
				Log.d(TAG, "-----" + i + "-----");
			}
		}

		return k;
	}

	/**
	 * Length of the junk-drain window in milliseconds, used by startJunkTimer.
	 */
	private long junktimeOut = 300L;
	/**
	 * When true, this stops the drain thread and ends the wait in vFlushJunkData; the junk timer
	 * task, the thread's catch block and cancelJunkTimer all write it.
	 */
	private volatile boolean toWaitForJunkAvailability = false;
	private AvailabilityJunkThread checkJunkDataIsAvailabe;

	/**
	 * Drains and discards whatever arrives on inSt before a command is sent: it polls available()
	 * every 50 ms, reads that many bytes, and loops until it sees the stop flag.
	 */
	private class AvailabilityJunkThread extends Thread {
		@Override
		public void run() {

			try {

				if (help) {
					Log.e(TAG, "Checking the JUNK availability.......!");
				}

				while (true) {
					int available = 0;

					do {
						if (help) {
							Log.i(TAG,"Check availability : " + available);
						}
						// Locks inSt, the same monitor sendrecv holds while it waits for and reads
						// a reply.
						synchronized (inSt) {
							available = inSt.available();
						}
						SystemClock.sleep(50);

					} while (available == 0 && toWaitForJunkAvailability != true);

					SystemClock.sleep(25);

					// thread is interupted by timer task.
					if (toWaitForJunkAvailability == true) {
						break;
					}

					int readnow = 0;

					if (available > 0 && (toWaitForJunkAvailability != true)) {
						byte junkData[] = new byte[available];
						readnow = inSt.read(junkData);

						if (help) {
							Log.i(TAG,
									"Something Junk is Available.......: "
											+ available + ", and read: " + readnow);
						}

					}
					SystemClock.sleep(50);
				}

			} catch (Exception e) {

				// Any exception raised in the loop also raises the stop flag, so the wait in
				// vFlushJunkData ends.
				if (help) {
					Log.e(TAG,"SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");

				}
				toWaitForJunkAvailability = true;
				e.printStackTrace();
			}

			super.run();
		}
	}

	/**
	 * Runs once after junktimeOut: it interrupts the drain thread, drops the reference and raises
	 * the stop flag that ends both the thread loop and the wait in vFlushJunkData.
	 */
	private TimerTask timeOutJunkTask() {
		TimerTask timer = new TimerTask() {
			@Override
			public void run() {

				if (help) {
					Log.d(TAG,"Timer Task to interrupt thread.........");
				}

				checkJunkDataIsAvailabe.setUncaughtExceptionHandler(null);
				checkJunkDataIsAvailabe.interrupt();
				checkJunkDataIsAvailabe = null;
				toWaitForJunkAvailability = true;

			}
		};
		return timer;
	}

	private void startJunkTimer() {
		try {
			if (help) {
				Log.i(TAG, "Start Junk Timer.........");
			}
			checkJunkDataIsAvailabe = new AvailabilityJunkThread();
			// The thread starts before the timer is scheduled, which gives it junktimeOut
			// milliseconds to drain input.
			checkJunkDataIsAvailabe.start();

			junktimer = new Timer();
			junktask = timeOutJunkTask();
			junktimer.schedule(junktask, junktimeOut);

		} catch (Exception e) {
			returnCode = FAILURE;
		}
	}

	private void cancelJunkTimer() {
		try {
			if (help) {
				Log.i(TAG, "Cancel Junk Timer.........");
			}
			checkJunkDataIsAvailabe.interrupt();
			checkJunkDataIsAvailabe = null;
			junktimer.cancel();
			junktask = null;
			junktimer = null;
			checkJunkDataIsAvailabe = null;
			toWaitForJunkAvailability = true;
		} catch (Exception e) {
			returnCode = FAILURE;
		}

	}

	/**
	 * Blocks the caller until the drain window closes, polling the flag every 50 ms, then waits
	 * another 300 ms; with the fixed sleeps in sendrecv, each exchange takes roughly a second at
	 * least.
	 */
	private void vFlushJunkData() {

		try {
			if (help) {
				Log.i(TAG, "FlushJunkData");
			}
			Log.i(TAG, "FlushJunkData");
			// The flag is cleared first so a value left true by the previous exchange does not end
			// the wait at once.
			toWaitForJunkAvailability = false;
			startJunkTimer();
			do {
				if (help) {
					Log.e(TAG, "Waiting for Junk......!");
				}
				SystemClock.sleep(50);
			} while (!toWaitForJunkAvailability);

			cancelJunkTimer();
			cancelJunkTimer();
			if (help) {
				Log.i(TAG, "Just a sleep......!");
			}
			SystemClock.sleep(300);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Performs one exchange and returns the number of bytes read into resp, or READ_TIME_OUT or
	 * FAILURE; callers treat negative results as errors with returnCode already set.
	 */
	private int sendrecv(byte[] data, OutputStream outst, InputStream inst,
			byte[] resp) {

		int len = 0;

		// Both shared results are reset here, so a timeout from an earlier exchange does not carry
		// into this one.
		toWaitSamStopRecv = false;
		returnCode = SUCCESS;
		if (inst == null || outst == null) {
			return SUCCESS;
		}

		try {

			// Stray bytes are drained before the write so that the reply read afterwards belongs
			// to this command.
			vFlushJunkData();
			outst.flush();
			outst.write(data);
			
			SystemClock.sleep(100);

			// The 10 second timer starts only after the 100 ms pause, so the reply wait is
			// measured from that point.
			startTimer();
			if (help) {
				Log.d(TAG, "Sent Data:" + HexString.bufferToHex(data));
			}
			synchronized (inst) {

				// Busy-waits without sleeping until bytes are available or the timer raises the
				// flag.
				do {
					if (toWaitSamStopRecv) {
						if (help) {
							Log.e(TAG, "Timeout Occourred");
						}
						cancelTimer();
						returnCode = READ_TIME_OUT;
						return READ_TIME_OUT;
					}
				} while (inst.available() <= 0);

				cancelTimer();
				// After the first bytes arrive, 300 ms gives the rest of the reply time to arrive
				// before a single read, which returns at most resp.length bytes.
				SystemClock.sleep(300);
				
				len = inst.read(resp);
				if (help && len > 0) {
					Log.e(TAG, ">>>>>Resp: "+ HexString.bufferToHex(resp, 0, len));

				}

			}
			return len;
		} catch (Exception e) {
			if (help) {
				Log.e(TAG, "Send Exception generated");
			}
		}
		returnCode = FAILURE;
		return FAILURE;
	}

}

/*
 * Drives a fingerprint sensor over a serial link through Setup's streams. Most public calls first
 * run Setup's checks and device reset and switch the device mode. Each command body comes from a
 * static array and is framed with a sequence byte, a table-driven checksum and byte stuffing.
 * After stray input is drained, the command is written and the sensor's acknowledgement must echo
 * that sequence byte. Replies come back as several frames that the receive loops unstuff,
 * checksum, acknowledge and join, picking out finger position, quality and template on the way.
 * Results stay in fpTemplate, resp1, buffer and CurrentTempMode for bGetMinutiaeData and
 * bGetImageData to read later, and RC, the command arrays and fpTemplate are static, so all
 * instances share them.
 */
package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Communicates with the fingerprint sensor.
 *
 * This class provides operations for Fingerprint Sensor.
 *
 * Each public operation runs the same steps. It reinitialises the streams when both change flags
 * are set, requires iDoFpsVerification to return -5, and switches to mode 2, where iModeChange
 * must return 10 or -52 is returned. Most results are also stored in returnCode, where -5 means
 * success.
 */
public class FPS {

	// Field declarations
	private byte[] res;
	/**
	 * Status of the most recent operation, read back through iGetReturnCode. Besides the public
	 * methods, the junk-timer helpers, the receive timeout task and Wait also write FAILURE here,
	 * so a value may come from a helper rather than from the last public call.
	 */
	private int returnCode = 0;
	private static final String TAG = "Prowess SDK 2.5.5fFPS";
	/**
	 * Copied from Setup.help once, when this class is initialised, so later changes to Setup.help
	 * are not seen here. Every log call in the class is guarded by this flag, including the hex
	 * dumps of whole responses.
	 */
	private static volatile boolean help = Setup.help;
	private static final int NO_ERROR = 0;

	/**
	 * Status codes returned by the public methods and kept in returnCode. Success is -5, not zero,
	 * so callers must compare against SUCCESS. Every code here is negative, so a positive return
	 * from the match and image methods is an index or a length.
	 */
	public static final int ENROLL_FAILED = -13;
	public static final int VERIFYMATCH_INVALID_RESPONSE = -7;
	public static final int INVALID_OPERATION = -8;
	public static final int FAILURE = -1;
	public static final int TIME_OUT = -2;
	public static final int PARAMETER_ERROR = -3;
	public static final int SUCCESS = -5;
	public static final int INVALID_TEMPLATE_FORMAT = -35;
	public static final int FPS_ILLEGAL_LIBRARY = -50;
	public static final int FPS_DEMO_VERSION = -51;
	public static final int FPS_INACTIVE_PERIPHERAL = -52;
	public static final int FPS_INVALID_DEVICE_ID = -53;

	/**
	 * Names for finger-position values. iGetCurrentFingerPosition returns the byte stored in
	 * FingerPosition straight from a status frame, without mapping it onto these names.
	 */
	public static final int NO_FINGER = 0;
	public static final int MOVE_FINGER_UP = 1;
	public static final int MOVE_FINGER_DOWN = 2;
	public static final int MOVE_FINGER_LEFT = 3;
	public static final int MOVE_FINGER_RIGHT = 4;
	public static final int PRESS_FINGER_HARDER = 5;
	public static final int LATENT = 6;
	public static final int REMOVE_FINGER = 7;
	public static final int FINGER_OK = 8;

	/**
	 * Sequence byte shared by every instance. It goes first in each command payload, the sensor's
	 * ACK must echo it, and getACKrNACK increments it after each accepted ACK; the match builders
	 * also increment it after each partial packet they send. Being a byte it wraps from 127 to
	 * -128, and only equality is ever tested on it.
	 */
	private static byte RC = (byte) 0x01;
	/**
	 * Length field of the last first-data packet, read LSB first from payload bytes 1 and 2 by
	 * processPacket or processPKMATPacket; the receive loops derive totalPackets from it.
	 */
	private int totalSize = 2;
	/**
	 * Count of consecutive checksum failures in the receive loop now running. Each loop resets it
	 * on entry and after each good frame; it is static, so two instances receiving at once would
	 * share it.
	 */
	private static int ER_COUNT = 0;
	/**
	 * Template or image bytes from the last capture, shared by all instances. processPacket and
	 * processPKMATPacket fill it, sendFPPackets_new empties it before each image capture, receive
	 * failures set it to null, and bGetMinutiaeData hands this same array to callers in the image
	 * modes.
	 */
	private static byte[] fpTemplate = null;
	/**
	 * Progress counters written by the receive loops: totalPackets is totalSize / 1024 + 1, so 516
	 * gives 1 and 2048 gives 3; currentPacket counts the non-first data packets seen so far.
	 */
	private static int totalPackets = 0;
	private static int currentPacket = 0;
	/**
	 * Raw frame kept by recvResponseData_new for its timeout check: the first frame longer than 25
	 * bytes, or whichever short frame arrived last.
	 */
	private byte[] respData = null;
	/**
	 * Last payload, and at the end of a receive the joined payloads, from recvResponseData1 or
	 * recvPKMATResponseData1. bGetMinutiaeData in Template_Mode returns it without its first 12
	 * bytes.
	 */
	private byte[] resp1 = null;
	/**
	 * Counts calls to recvResponseData_new on this instance.
	 */
	private int count = 0;
	/**
	 * Image data joined by recvResponseData_new; bGetImageData returns its contents. It is null
	 * until the first image capture on this instance and is replaced by an empty ByteBuffer after
	 * most failures.
	 */
	private ByteBuffer buffer = null;
	private OutputStream outSt;
	private InputStream inSt;
	/**
	 * Raw byte 10 of the last frame whose byte 7 was 1, set while any of the three main receive
	 * loops runs.
	 */
	private byte FingerPosition;
	/**
	 * Raw byte 10 of the last frame whose byte 7 was 0x80 or 0x40; the receive loops scale it into
	 * iGlbFingerQuality.
	 */
	private byte bytequality = 0;

	/**
	 * Finger quality for iGetCurrentFingerQuality. Status frames set it on a 0 to 100 scale, (b &
	 * 0xFF) * 100 / 255 truncated, so 0xC0 (192) gives 75. processPacket overwrites it with the
	 * signed byte 26 of the template, processPKMATPacket with -1, and receive failures with 0.
	 */
	private int iGlbFingerQuality = 0;
	/**
	 * Set by vSetAsyncInstance and cleared when recvResponseData1, recvPKMATResponseData1 or
	 * recvResponseData_new ends, whether or not it succeeds. iGetCurrentFingerPosition reports a
	 * position only while it is true.
	 */
	boolean aSynchDataAvailable = false;
	/**
	 * Body of the template capture command, framed by getCommandPacket. Byte 4 is overwritten with
	 * the timeout and byte 7 with 0x01 or 0x03 before each send; since the array is static, these
	 * edits stay for the next call on any instance, so CaptureFP1 reuses whatever timeout the last
	 * bFpsCaptureTemplate wrote.
	 */
	private static byte[] ENROLL_INIT_ASYNC = new byte[] { 0x21, 0x13, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x01, 0x01, 0x00, (byte) 0xFF, 0x34, 0x04,
			0x00, (byte) 0xC1, 0x00, 0x00, 0x00, 0x38, 0x01, 0x00, 0x6E };

	/**
	 * Body of the PKMAT capture command; byte 4 (timeout) and byte 7 (finger option) are
	 * overwritten in place before each send, just as for ENROLL_INIT_ASYNC.
	 */
	private static byte[] ENROLL_PK_MAT_INIT_ASYNC = new byte[] { 0x21, 0x13,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x01, 0x00, 0x01, 0x34, 0x04,
			0x00, (byte) 0xC1, 0x00, 0x00, 0x00, 0x38, 0x01, 0x00, 0x03 };

	/**
	 * Body of the image capture command. Byte 4 takes the timeout, byte 7 the finger option, and
	 * bytes 22 and 23 the image format and WSQ ratio written by getEnrollCommand_New; all edits
	 * persist in this static array.
	 */
	private static byte[] ENROLL_IMG_TEMPL_NEW = new byte[] { 0x21, 0x1C, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x01, 0x01, 0x00, (byte) 0xFF, 0x38, 0x01,
			0x00, 0x6E, 0x3D, 0x06, 0x00, 0x00, 0x3E, 0x02, 0x00, 0x3C, 0x00,
			0x34, 0x04, 0x00, (byte) 0xC1, 0x00, 0x00, 0x00 };

	/**
	 * Source of the global streams, the licence state, the device reset and mode switching; the
	 * public operations consult it before touching the sensor.
	 */
	Setup gSetup;
	private Timer junktimer;
	private TimerTask junktask;
	/**
	 * Milliseconds the junk-drain thread runs before timeOutJunkTask stops it; each vFlushJunkData
	 * therefore takes at least this long plus its fixed 500 ms pause.
	 */
	private long junktimeOut = 200;
	/**
	 * False while stray input is being drained. timeOutJunkTask, cancelJunkTimer and an exception
	 * in the drain thread set it to true, which both ends the drain loop and releases the wait in
	 * vFlushJunkData.
	 */
	private volatile boolean toWaitForJunkAvailability = false;
	/**
	 * The running drain thread, set to null once the timer task or cancelJunkTimer has dealt with
	 * it.
	 */
	private AvailabilityJunkThread checkJunkDataIsAvailabe;

	/*
	 * Keeps draining stray bytes from the input stream until the junk
	 * timeout stops it.
	 */
	private class AvailabilityJunkThread extends Thread {
		/**
		 * Polls available() every 50 ms until bytes arrive or the flag is set, then reads and
		 * drops whatever is there and starts over. SystemClock.sleep does not end early on
		 * interrupt, so the thread stops by seeing the flag rather than by the interrupt sent from
		 * the timer.
		 */
		@Override
		public void run() {
			try {
				int bytesRead = 0;
				int available = 0;

				while (true) {
					available = 0;
					do {
						// Locks inSt for the check, as receive() and receiveACKrNACK do, so
						// draining never splits a read in progress on another thread.
						synchronized (inSt) {
							available = inSt.available();
						}
						SystemClock.sleep(50);
					} while (available == 0 && !toWaitForJunkAvailability);
					// The flag is tested again after the short pause, so no bytes are taken once
					// the timeout has fired.
					SystemClock.sleep(25);
					if (toWaitForJunkAvailability)
						break;

					bytesRead = 0;
					if (available > 0 && !toWaitForJunkAvailability) {
						// The bytes read into buff are dropped; this is what clears leftovers of
						// an earlier exchange before a new command is written.
						byte[] buff = new byte[available];
						synchronized (inSt) {
							bytesRead = inSt.read(buff);
						}
					}
					SystemClock.sleep(50);
				}

			} catch (Exception e) {
				// Any failure, such as a closed stream, sets the flag so that vFlushJunkData stops
				// waiting.
				toWaitForJunkAvailability = true;

				e.printStackTrace();
			}

			// Thread.run without a Runnable does nothing, so this call does not affect the drain.
			super.run();
		}

	}

	/**
	 * Lookup table for calculateCRC, indexed by the unsigned byte (crc[1] XOR data byte); the
	 * entry becomes the new crc[0]. It is indexed from 0 to 255, so every entry must stay, and
	 * changing any entry changes every checksum this class writes or checks.
	 */
	private static final byte[] LOOKUP1 = new byte[] { 0, 33, 66, 99,
			(byte) 132, (byte) 165, (byte) 198, (byte) 231, 8, 41, 74, 107,
			(byte) 140, (byte) 173, (byte) 206, (byte) 239, 49, 16, 115, 82,
			(byte) 181, (byte) 148, (byte) 247, (byte) 214, 57, 24, 123, 90,
			(byte) 189, (byte) 156, (byte) 255, (byte) 222, 98, 67, 32, 1,
			(byte) 230, (byte) 199, (byte) 164, (byte) 133, 106, 75, 40, 9,
			(byte) 238, (byte) 207, (byte) 172, (byte) 141, 83, 114, 17, 48,
			(byte) 215, (byte) 246, (byte) 149, (byte) 180, 91, 122, 25, 56,
			(byte) 223, (byte) 254, (byte) 157, (byte) 188, (byte) 196,
			(byte) 229, (byte) 134, (byte) 167, 64, 97, 2, 35, (byte) 204,
			(byte) 237, (byte) 142, (byte) 175, 72, 105, 10, 43, (byte) 245,
			(byte) 212, (byte) 183, (byte) 150, 113, 80, 51, 18, (byte) 253,
			(byte) 220, (byte) 191, (byte) 158, 121, 88, 59, 26, (byte) 166,
			(byte) 135, (byte) 228, (byte) 197, 34, 3, 96, 65, (byte) 174,
			(byte) 143, (byte) 236, (byte) 205, 42, 11, 104, 73, (byte) 151,
			(byte) 182, (byte) 213, (byte) 244, 19, 50, 81, 112, (byte) 159,
			(byte) 190, (byte) 221, (byte) 252, 27, 58, 89, 120, (byte) 136,
			(byte) 169, (byte) 202, (byte) 235, 12, 45, 78, 111, (byte) 128,
			(byte) 161, (byte) 194, (byte) 227, 4, 37, 70, 103, (byte) 185,
			(byte) 152, (byte) 251, (byte) 218, 61, 28, 127, 94, (byte) 177,
			(byte) 144, (byte) 243, (byte) 210, 53, 20, 119, 86, (byte) 234,
			(byte) 203, (byte) 168, (byte) 137, 110, 79, 44, 13, (byte) 226,
			(byte) 195, (byte) 160, (byte) 129, 102, 71, 36, 5, (byte) 219,
			(byte) 250, (byte) 153, (byte) 184, 95, 126, 29, 60, (byte) 211,
			(byte) 242, (byte) 145, (byte) 176, 87, 118, 21, 52, 76, 109, 14,
			47, (byte) 200, (byte) 233, (byte) 138, (byte) 171, 68, 101, 6, 39,
			(byte) 192, (byte) 225, (byte) 130, (byte) 163, 125, 92, 63, 30,
			(byte) 249, (byte) 216, (byte) 187, (byte) 154, 117, 84, 55, 22,
			(byte) 241, (byte) 208, (byte) 179, (byte) 146, 46, 15, 108, 77,
			(byte) 170, (byte) 139, (byte) 232, (byte) 201, 38, 7, 100, 69,
			(byte) 162, (byte) 131, (byte) 224, (byte) 193, 31, 62, 93, 124,
			(byte) 155, (byte) 186, (byte) 217, (byte) 248, 23, 54, 85, 116,
			(byte) 147, (byte) 178, (byte) 209, (byte) 240 };

	/**
	 * Companion table for calculateCRC: its entry at the same index is XORed with the old crc[0]
	 * to give the new crc[1]. The same indexing rule applies as for LOOKUP1.
	 */
	private static final byte[] LOOKUP2 = new byte[] { 0, 16, 32, 48, 64, 80,
			96, 112, (byte) 129, (byte) 145, (byte) 161, (byte) 177,
			(byte) 193, (byte) 209, (byte) 225, (byte) 241, 18, 2, 50, 34, 82,
			66, 114, 98, (byte) 147, (byte) 131, (byte) 179, (byte) 163,
			(byte) 211, (byte) 195, (byte) 243, (byte) 227, 36, 52, 4, 20,
			100, 116, 68, 84, (byte) 165, (byte) 181, (byte) 133, (byte) 149,
			(byte) 229, (byte) 245, (byte) 197, (byte) 213, 54, 38, 22, 6,
			118, 102, 86, 70, (byte) 183, (byte) 167, (byte) 151, (byte) 135,
			(byte) 247, (byte) 231, (byte) 215, (byte) 199, 72, 88, 104, 120,
			8, 24, 40, 56, (byte) 201, (byte) 217, (byte) 233, (byte) 249,
			(byte) 137, (byte) 153, (byte) 169, (byte) 185, 90, 74, 122, 106,
			26, 10, 58, 42, (byte) 219, (byte) 203, (byte) 251, (byte) 235,
			(byte) 155, (byte) 139, (byte) 187, (byte) 171, 108, 124, 76, 92,
			44, 60, 12, 28, (byte) 237, (byte) 253, (byte) 205, (byte) 221,
			(byte) 173, (byte) 189, (byte) 141, (byte) 157, 126, 110, 94, 78,
			62, 46, 30, 14, (byte) 255, (byte) 239, (byte) 223, (byte) 207,
			(byte) 191, (byte) 175, (byte) 159, (byte) 143, (byte) 145,
			(byte) 129, (byte) 177, (byte) 161, (byte) 209, (byte) 193,
			(byte) 241, (byte) 225, 16, 0, 48, 32, 80, 64, 112, 96,
			(byte) 131, (byte) 147, (byte) 163, (byte) 179, (byte) 195,
			(byte) 211, (byte) 227, (byte) 243, 2, 18, 34, 50, 66, 82, 98,
			114, (byte) 181, (byte) 165, (byte) 149, (byte) 133, (byte) 245,
			(byte) 229, (byte) 213, (byte) 197, 52, 36, 20, 4, 116, 100, 84,
			68, (byte) 167, (byte) 183, (byte) 135, (byte) 151, (byte) 231,
			(byte) 247, (byte) 199, (byte) 215, 38, 54, 6, 22, 102, 118, 70,
			86, (byte) 217, (byte) 201, (byte) 249, (byte) 233, (byte) 153,
			(byte) 137, (byte) 185, (byte) 169, 88, 72, 120, 104, 24, 8, 56,
			40, (byte) 203, (byte) 219, (byte) 235, (byte) 251, (byte) 139,
			(byte) 155, (byte) 171, (byte) 187, 74, 90, 106, 122, 10, 26, 42,
			58, (byte) 253, (byte) 237, (byte) 221, (byte) 205, (byte) 189,
			(byte) 173, (byte) 157, (byte) 141, 124, 108, 92, 76, 60, 44, 28,
			12, (byte) 239, (byte) 255, (byte) 207, (byte) 223, (byte) 175,
			(byte) 191, (byte) 143, (byte) 159, 110, 126, 78, 94, 46, 62, 14,
			30 };

	private static final byte STX = 0x02;
	private static final byte ETX = 0x03;
	/**
	 * Escape byte used both for stuffing and as the byte before ETX; receive() and
	 * verifyMatchPkMat read this constant, while most other builders write 0x1B as a literal.
	 */
	private static final byte DLE = 0x1B;
	private static final byte ACK = (byte) 0xE2;
	private static final byte NACK = (byte) 0xE4;
	private static final byte PACKET_ID = 0x61;
	private static final byte FIRST_DATA_PACKET_ID = (byte) 0xC1;
	private static final byte LAST_DATA_PACKET_ID = (byte) 0xA1;
	private static final byte SINGLE_DATA_PACKET_ID = (byte) 0xE1;
	private static final byte ID_ASYNCHRONOUS_MESSAGE = (byte) 0x71;

	/*
	 * Template Modes
	 */
	private enum TemplateModes {
		/**
		 * Kind of data the last capture produced. bGetMinutiaeData picks its source by this value,
		 * and getEnrollCommand_New accepts only the three image kinds; Template_Mode covers both
		 * the plain and the PKMAT template captures.
		 */
		INVALID_MODE, Template_Mode, Compresed_Mode, Uncompressed_Mode, Wsq_Mode
	}

	private static boolean isCompresses = false;
	/**
	 * Mode of this instance's last capture. The image capture methods set it before sending
	 * because recvResponseData_new calls bGetMinutiaeData, which reads it; every failure path sets
	 * INVALID_MODE, so the getters then report FAILURE.
	 */
	private TemplateModes CurrentTempMode = TemplateModes.INVALID_MODE;
	/*
	 * Timer object used for FPS responses after sending any command.
	 */
	private static Timer timer;
	/*
	 * Task which will execute when timer is completed and stop the system to
	 * read the SOF.
	 */
	private TimerTask task;
	/**
	 * Raised by the receive timeout task when its timer fires.
	 */
	private static volatile boolean toWaitFpsStopRecv = false;

	/**
	 * Stops the junk-draining thread once the junk timeout elapses.
	 */
	private TimerTask timeOutJunkTask() {
		// Built once per flush and run by junktimer after junktimeOut. It detaches and interrupts
		// the drain thread, drops the reference to it and sets the flag last, so when the timer is
		// what sets the flag, vFlushJunkData sees the thread field already null.
		TimerTask timer = new TimerTask() {
			@Override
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
	 * Starts a fresh drain thread and a new one-shot Timer for it on every call; a failure here
	 * only records FAILURE in returnCode.
	 */
	private void startJunkTimer() {
		try {
			checkJunkDataIsAvailabe = new AvailabilityJunkThread();
			checkJunkDataIsAvailabe.start();
			junktimer = new Timer();
			junktask = timeOutJunkTask();
			junktimer.schedule(junktask, junktimeOut);
		} catch (Exception e) {
			returnCode = FAILURE;
		}
	}

	/**
	 * Interrupts the drain thread, cancels the timer, clears the references and sets the flag. Any
	 * exception skips the remaining steps from that point and only records FAILURE in returnCode,
	 * which a later successful step may overwrite.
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
			returnCode = FAILURE;
		}
	}



	/*
	 * Waits until the junk timer reports that pending junk data has been read.
	 */
	private void vFlushJunkData() {
		// Drains stray input before a command is sent, so the next read starts at the sensor's
		// reply. It clears the flag, starts the drain and its 200 ms timer, polls the flag every
		// 50 ms, tidies up, then pauses 500 ms, so each call costs about 0.7 s; the match methods
		// call it several times per exchange.
		try {
			if (help) {
				Log.i("Prowess SDK 2.5.5fFPS", "FlushJunkData");
			}
			// Must be cleared before startJunkTimer; a flag still true from the last flush would
			// end the wait at once and make the drain thread stop before reading.
			toWaitForJunkAvailability = false;
			startJunkTimer();
			do {
				SystemClock.sleep(50);
			} while (toWaitForJunkAvailability == false);
			cancelJunkTimer();
			cancelJunkTimer();
			// Settling pause after draining; the command is written only once this returns.
			SystemClock.sleep(500);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the given streams and Setup; InitializeFpsStreams may later replace the streams with
	 * Setup's global ones. Any null argument throws a plain Exception.
	 */
	public FPS(Setup device, OutputStream outSt, InputStream inSt)
			throws Exception {
		if (device == null || outSt == null || inSt == null) {
			throw new Exception("Null Parameters");
		}

		this.inSt = inSt;
		this.outSt = outSt;
		gSetup = device;
	}

	/**
	 * Replaces the streams with Setup's global ones and clears only the FPS change flag, so
	 * callers reload again only once isIOstFPScnrChanged is true again while the global flag is
	 * still set.
	 */
	private void InitializeFpsStreams() {
		inSt = gSetup.getInpStGlb();
		outSt = gSetup.getOutstGlb();
		gSetup.setIOstFPScnrChanged(false);
		if (help) {
			Log.d("Prowess SDK 2.5.5fFPS", "IO streams FPS re initialized");
		}
	}

	/*
	 * This function check the module is registered or not
	 */
	private synchronized int iDoFpsVerification() {
		// Returns -5 when the call may go on, else a code that callers store and return. When
		// isFPS() is false it returns -52 at once; otherwise the device is reset on every call
		// before the licence is examined. DEVICE_LIST licences use the cached verification or run
		// iVerifyDevice, whose 10 means verified; FULL_VERSION and DEMO_MODE pass; any other
		// licence gives -50.
		if (gSetup.isFPS() == false) {
			return -52;
		}

		// Outside demo mode returnCode is set to -50 but the check goes on, so a FULL_VERSION
		// licence still returns -5 while returnCode holds -50 until a later step overwrites it.
		if (gSetup.isDemoMode() == false) {
			returnCode = -50;
		}
		// The reset runs with the current streams, which most public methods have not yet checked
		// for null at this point.
		gSetup.doDeviceReset(outSt, inSt);
		if (gSetup.getCurrLicense() == LicenseMode.DEVICE_LIST) {
			if (gSetup.isDeviceVerified() == true) {
				return -5;
			}
			int res = gSetup.iVerifyDevice(null, outSt, inSt);
			if (res == 10) {
				return -5;
			} else {
				return -53;
			}
		}
		if (gSetup.getCurrLicense() == LicenseMode.FULL_VERSION) {
			return -5;
		}
		if (gSetup.getCurrLicense() == LicenseMode.DEMO_MODE) {
			return -5;
		}
		return -50;
	}

	/*
	 * This method is for Only PKMAT, It will return the 512 bytes template
	 */
	public byte[] bFpsCapturePKMAT(FpsConfig fpsConfig) {
		// Both flags must be set for the streams to be reloaded from Setup; this comes before
		// verification so that the reset in iDoFpsVerification uses the new streams.
		if ((gSetup.isIOstGlbChanged()) == true
				&& gSetup.isIOstFPScnrChanged() == true) {
			InitializeFpsStreams();
		}
		int tmp = iDoFpsVerification();

		if (tmp != -5) {
			returnCode = tmp;
			return null;
		}

		if (inSt != null && outSt != null) {
			// The mode switch is requested only when Setup reports another mode; a refused switch
			// is reported as -52, the same code as when isFPS() is false.
			if (gSetup.iGetCurrentMode() != Setup.modeFps) {
				int i = gSetup.iModeChange(Setup.modeFps, outSt, inSt);
				if (i != Setup.resultOk) {
					returnCode = -52;
					return null;
				}
			}
			// Reset before the capture, so an early failure inside it leaves no stale mode for
			// bGetMinutiaeData.
			CurrentTempMode = TemplateModes.INVALID_MODE;
			return bFPsCapturePKMAT1(outSt, inSt, fpsConfig);

		} else {
			returnCode = FAILURE;
			return null;
		}
	}

	private byte[] bFPsCapturePKMAT1(OutputStream outSt, InputStream inSt,
			FpsConfig fpsConfig) {
		if (help) {
			Log.d("Prowess SDK 2.5.5fFPS", "bFPsCaptureTemplate ");
		}
		boolean flag = false;
		byte[] data = new byte[0];
		// Accepts finger option 0 or 1 and a timeout of 0 to 120; anything else gives
		// PARAMETER_ERROR without touching the sensor. Option 0 becomes 0x01 in command byte 7 and
		// option 1 becomes 0x03.
		if (fpsConfig.getNoOfFinger() == 0 || fpsConfig.getNoOfFinger() == 1) {
			flag = true;
		}
		if (flag == true && (fpsConfig.getTimeOut() >= 0)
				&& (fpsConfig.getTimeOut()) <= 120) {
			flag = true;
		} else {
			flag = false;
		}

		if (flag == true) {
			try {
				int k = 0;
				if (fpsConfig.getNoOfFinger() == 0) {
					k = 0;
				} else {
					k = 3;
				}
				if ((fpsConfig.getTimeOut()) > 0) {
					// The range check reads getTimeOut() but the command takes the byTimeOut
					// field; a zero timeout writes 0x00.
					ENROLL_PK_MAT_INIT_ASYNC[4] = (byte) fpsConfig.byTimeOut;
				} else {
					ENROLL_PK_MAT_INIT_ASYNC[4] = (byte) (0x00);
				}

				if (help) {
					Log.e("Prowess SDK 2.5.5fFPS",
							"bFPsCapturePKMAT1 Time out set fpsConfig.byTimeOut : "
									+ fpsConfig.byTimeOut);
				}

				// On success it stays Template_Mode, so bGetMinutiaeData afterwards returns resp1
				// without its first 12 bytes, which is how verifyManyPkMat obtains its search
				// template.
				CurrentTempMode = TemplateModes.Template_Mode;
				data = getPKMATTemplate(outSt, inSt, k);

				if (data == null) {
					if (help) {
						Log.e("Prowess SDK 2.5.5fFPS",
								"Exception occoured in l_getFPTemplate ");
					}
					buffer = new ByteBuffer();
					CurrentTempMode = TemplateModes.INVALID_MODE;
					returnCode = FAILURE;
					return null;
				}

				if (help && (data != null && data.length > 2)) {
					Log.d("Prowess SDK 2.5.5fFPS", "Resp l_getFPTemplate Data is :\n"
							+ HexString.bufferToHex(data, 0, 2));
				}

				// Byte 3 of the joined payloads carries the status, and hex "FA" is reported as
				// TIME_OUT. A null result, meaning no ACK or a failed receive, has already become
				// FAILURE above.
				String responseV = HexString.bufferToHex(data, 3, 1);

				if (responseV.equalsIgnoreCase("FA")) {
					if (help) {
						Log.d("Prowess SDK 2.5.5fFPS", "Enroll FPS Time out occured");
					}
					CurrentTempMode = TemplateModes.INVALID_MODE;
					returnCode = TIME_OUT;
					return null;
				}

				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS", "Enroll FPS Success");
				}

				CurrentTempMode = TemplateModes.Template_Mode;
				returnCode = SUCCESS;

			} catch (Exception e) {
				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS", "Exception in Capture " + e);
				}
				CurrentTempMode = TemplateModes.INVALID_MODE;
				returnCode = FAILURE;
				return null;
			}

			try {
				// Responses longer than 500 bytes are cut to the 512 bytes after the 12-byte
				// header, which needs at least 524 bytes; a 600-byte response returns bytes 12 to
				// 523. A 510-byte response makes the copy throw, the catch logs it, and the whole
				// response is returned below.
				byte bOutSend[] = new byte[512];
				if (data != null && data.length > 500) {
					System.arraycopy(data, 12, bOutSend, 0, bOutSend.length);
					if (help) {
						Log.d("Prowess SDK 2.5.5fFPS", " PKMAT Capture"
								+ HexString.bufferToHex(bOutSend));
					}

					returnCode = SUCCESS;
					return bOutSend;
				}
			} catch (Exception e) {
				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS", "Exception in LAST" + e);
					e.printStackTrace();
				}
			}

			// Responses of 500 bytes or fewer, and those too short for the 512-byte copy, are
			// returned whole with SUCCESS.
			returnCode = SUCCESS;
			return data;

		} else {
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "Parameter Error ");
			}

			CurrentTempMode = TemplateModes.INVALID_MODE;

			returnCode = PARAMETER_ERROR;
			return null;
		}
	}

	/*
	 * Returns the captured template without its 12-byte header.
	 */
	public byte[] bFpsCaptureMinutiae(FpsConfig fpsConfig) {

		// Uses the full capture path, so all checks and returnCode come from bFpsCaptureTemplate;
		// only the 12-byte header is removed here.
		byte[] bdata = bFpsCaptureTemplate(fpsConfig);
		if (bdata != null && bdata.length > 0) {
			// A capture shorter than 12 bytes gives a negative size here, which throws
			// NegativeArraySizeException to the caller.
			byte bOut[] = new byte[bdata.length - 12];
			System.arraycopy(bdata, 12, bOut, 0, bOut.length);

			return bOut;
		}
		return null;
	}

	/**
	 * Same steps as bFpsCapturePKMAT, but ends in the plain template capture and returns the
	 * response with its header.
	 */
	public byte[] bFpsCaptureTemplate(FpsConfig fpsConfig) {
		if ((gSetup.isIOstGlbChanged()) == true
				&& gSetup.isIOstFPScnrChanged() == true) {
			InitializeFpsStreams();
		}
		int tmp = iDoFpsVerification();

		if (tmp != -5) {
			returnCode = tmp;
			return null;
		}

		if (inSt != null && outSt != null) {
			if (gSetup.iGetCurrentMode() != Setup.modeFps) {
				int i = gSetup.iModeChange(Setup.modeFps, outSt, inSt);
				if (i != Setup.resultOk) {
					returnCode = -52;
					return null;
				}
			}
			CurrentTempMode = TemplateModes.INVALID_MODE;
			return bFPsCaptureTemplate(outSt, inSt, fpsConfig);

		} else {
			returnCode = FAILURE;
			return null;
		}
	}

	/**
	 * Plain template capture: the same parameter rules and timeout handling as the PKMAT path, but
	 * it edits ENROLL_INIT_ASYNC and receives through recvResponseData1, which also fills
	 * fpTemplate and the quality via processPacket.
	 */
	private byte[] bFPsCaptureTemplate(OutputStream outSt, InputStream inSt,
			FpsConfig fpsConfig) {
		if (help) {
			Log.d("Prowess SDK 2.5.5fFPS", "bFPsCaptureTemplate ");
		}
		boolean flag = false;
		byte[] data = new byte[0];
		if (fpsConfig.getNoOfFinger() == 0 || fpsConfig.getNoOfFinger() == 1) {
			flag = true;
		}
		if (flag == true && (fpsConfig.getTimeOut() >= 0)
				&& (fpsConfig.getTimeOut()) <= 120) {
			flag = true;
		} else {
			flag = false;
		}

		if (flag == true) {
			try {
				int k = 0;
				if (fpsConfig.getNoOfFinger() == 0) {
					k = 0;
				} else {
					k = 3;
				}
				if ((fpsConfig.getTimeOut()) > 0) {
					ENROLL_INIT_ASYNC[4] = (byte) fpsConfig.byTimeOut;
				} else {
					ENROLL_INIT_ASYNC[4] = (byte) (0x00);
				}

				CurrentTempMode = TemplateModes.Template_Mode;

				// getFPTemplate flushes junk, sends, waits for the ACK and joins all data frames;
				// null means no ACK or a failed receive.
				data = getFPTemplate(outSt, inSt, k);

				if (data == null) {
					if (help) {
						Log.e("Prowess SDK 2.5.5fFPS",
								"Exception occoured in l_getFPTemplate ");
					}
					buffer = new ByteBuffer();
					CurrentTempMode = TemplateModes.INVALID_MODE;
					returnCode = FAILURE;
					return null;
				}

				if (help && (data != null && data.length > 2)) {
					Log.d("Prowess SDK 2.5.5fFPS", "Resp l_getFPTemplate Data is :\n"
							+ HexString.bufferToHex(data, 0, 2));
				}

				String responseV = HexString.bufferToHex(data, 3, 1);

				if (responseV.equalsIgnoreCase("FA")) {
					if (help) {
						Log.d("Prowess SDK 2.5.5fFPS", "Enroll FPS Time out occured");
					}
					CurrentTempMode = TemplateModes.INVALID_MODE;
					returnCode = TIME_OUT;
					return null;
				}

				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS", "Enroll FPS Success");
				}

				CurrentTempMode = TemplateModes.Template_Mode;
				returnCode = SUCCESS;

			} catch (Exception e) {
				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS", "Exception in Capture " + e);
				}
				CurrentTempMode = TemplateModes.INVALID_MODE;
				returnCode = FAILURE;
				return null;
			}
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS",
						"Recv fpscapture" + HexString.bufferToHex(data));
			}
			// The joined payloads come back as received, header included; bFpsCaptureMinutiae and
			// bGetMinutiaeData strip the first 12 bytes.
			returnCode = SUCCESS;
			return data;
		} else {
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "Parameter Error ");
			}

			CurrentTempMode = TemplateModes.INVALID_MODE;

			returnCode = PARAMETER_ERROR;
			return null;
		}
	}

	/*
	 * To Capture Finger Image in WSQ Compression Format; a compression ratio
	 * of zero selects the default of 15
	 */
	public int iGetFingerImageCompressedWSQ(byte[] bDatabuf, FpsConfig fpsConfig, int iCompressionRatio) {
		// The full-mode check comes before the stream refresh and verification, so outside full
		// mode no device reset happens.
		if (gSetup.isFullMode() == false) {
			return -51;
		}
		if ((gSetup.isIOstGlbChanged()) == true
				&& gSetup.isIOstFPScnrChanged() == true) {
			InitializeFpsStreams();
		}
		int tmp = iDoFpsVerification();

		if (tmp != -5) {
			return tmp;
		}

		if (inSt != null && outSt != null) {
			if (gSetup.iGetCurrentMode() != Setup.modeFps) {
				int i = gSetup.iModeChange(Setup.modeFps, outSt, inSt);
				if (i != Setup.resultOk) {
					return -52;
				}
			}
			CurrentTempMode = TemplateModes.INVALID_MODE;
			return iGetFingerImageCompressed_new_wsq(outSt, inSt, bDatabuf,
					fpsConfig, iCompressionRatio);

		} else {
			return FAILURE;
		}
	}

	private int iGetFingerImageCompressed_new_wsq(OutputStream outSt,
			InputStream inSt, byte[] databuf, FpsConfig fpsConfig, int iCompressionRatio) {
		if (help) {
			Log.d("Prowess SDK 2.5.5fFPS", "FP1 ");
		}
		boolean flag = false;
		byte[] data = null;
		data = new byte[0];
		/*
		 * iCompressionRatio 15 for default, since 2-255 is a valid ratio in
		 * wsq; a zero iCompressionRatio is replaced with 15
		 */

		if (iCompressionRatio == 0) {
			// 0 selects ratio 15 and values 2 to 255 pass; 1, negatives and anything above 255
			// give PARAMETER_ERROR and reset the image buffer.
			iCompressionRatio = (byte) 15;
		} else if (!(2 <= iCompressionRatio && iCompressionRatio <= 255)) {
			if (help) {
				Log.e("Prowess SDK 2.5.5fFPS",
						"WSQ Invalid iCompressionRatio : "
								+ iCompressionRatio);
			}
			buffer = new ByteBuffer();
			CurrentTempMode = TemplateModes.INVALID_MODE;

			return PARAMETER_ERROR;
		}

		// Finger option 0 writes 0x01 and option 1 writes 0x03 into command byte 7; any other
		// option leaves the byte from the last call but fails the check below.
		if (fpsConfig.getNoOfFinger() == 0 || fpsConfig.getNoOfFinger() == 1) {
			flag = true;
			if (fpsConfig.getNoOfFinger() == 0) {
				ENROLL_IMG_TEMPL_NEW[7] = (byte) (1);
			} else {
				ENROLL_IMG_TEMPL_NEW[7] = (byte) (3);
			}
		}

		if (flag == true && (fpsConfig.getTimeOut() >= 0)
				&& (fpsConfig.getTimeOut()) <= 120) {
			flag = true;
		} else {
			flag = false;
		}
		if (flag == true) {
			try {
				int k = 0;
				if ((fpsConfig.getTimeOut()) > 0) {
					ENROLL_IMG_TEMPL_NEW[4] = (byte) fpsConfig.byTimeOut;
				} else {
					ENROLL_IMG_TEMPL_NEW[4] = (byte) (0x00);
				}

				// Keeps the low 8 bits for the command byte: ratio 200 becomes 0xC8, which is -56
				// as a signed Java byte but goes out as 0xC8.
				iCompressionRatio &= 0xFF;
				byte bCmpRatioWsq = (byte) iCompressionRatio;

				// Set before the exchange because recvResponseData_new calls bGetMinutiaeData,
				// which returns fpTemplate only while the mode is an image mode.
				CurrentTempMode = TemplateModes.Wsq_Mode;
				data = getFpImage_new(outSt, inSt, TemplateModes.Wsq_Mode, bCmpRatioWsq);
				if (data == null) {
					if (help) {
						Log.e("Prowess SDK 2.5.5fFPS",
								"Exception occoured in l_getFpImage_new WSQ ");
					}
					buffer = new ByteBuffer();
					CurrentTempMode = TemplateModes.INVALID_MODE;
					return FAILURE;
				}

				if (help && (data != null && data.length > 7)) {
					Log.d("Prowess SDK 2.5.5fFPS",
							"Resp l_getFpImage_new WSQ Data is :\n"
									+ HexString.bufferToHex(data, 0, 7));
				}

				String resp6 = HexString.bufferToHex(data, 6, 1);

				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS", "Check 1 resp6 : " + resp6);
				}
				resp6 = HexString.bufferToHex(data, 4, 3);

				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS", "Check 2 resp6 : " + resp6);
				}

				// Bytes 4 to 6 equal to 05 00 FA mean a timeout; recvResponseData_new returns the
				// unstuffed frame in that case.
				if (resp6.equalsIgnoreCase("0500FA")) {
					if (help) {
						Log.d("Prowess SDK 2.5.5fFPS",
								"Capture FPS with image compressed WSQ Timeout");
					}
					buffer = new ByteBuffer();
					CurrentTempMode = TemplateModes.INVALID_MODE;
					return TIME_OUT;
				}

				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS",
							"Capture FPS with image compressed WSQ Success");
				}
				CurrentTempMode = TemplateModes.Wsq_Mode;

			} catch (Exception e) {
				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS",
							"Exception occoured in iGetCmpImg WSQ ");
				}
				e.printStackTrace();
				CurrentTempMode = TemplateModes.INVALID_MODE;
				return FAILURE;
			}
		} else {
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "Parameter error");
			}
			CurrentTempMode = TemplateModes.INVALID_MODE;
			return PARAMETER_ERROR;
		}
		try {
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS",
						"continuing frm here am in try 2 " + data.length);
			}
			// The caller's buffer must hold the whole result; a smaller one throws, which is
			// reported as PARAMETER_ERROR after the sensor has already captured.
			System.arraycopy(data, 0, databuf, 0, data.length);

		} catch (Exception e) {
			e.printStackTrace();
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "Parameter Error  ARRAY OUT BOUND");
			}
			return PARAMETER_ERROR;
		}

		if (help && (data != null && data.length > 10)) {
			Log.d("Prowess SDK 2.5.5fFPS",
					" recv fps capture final data "
							+ HexString.bufferToHex(databuf, 0, 10));
		}

		// The result is the length of what bGetMinutiaeData returns, fpTemplate in this mode, or
		// returnCode when that is empty. bGetMinutiaeData repeats the licence check, including a
		// device reset.
		byte[] minutiae = bGetMinutiaeData();
		if (minutiae != null && minutiae.length > 0) {
			return minutiae.length;
		}
		return returnCode;
	}

	/*
	 * To Capture Finger Image in compressed format into bDatabuf
	 */
	public int iGetFingerImageCompressed(byte[] bDatabuf, FpsConfig fpsConfig) {
		if (gSetup.isFullMode() == false) {
			return -51;
		}
		if ((gSetup.isIOstGlbChanged()) == true
				&& gSetup.isIOstFPScnrChanged() == true) {
			InitializeFpsStreams();
		}
		int tmp = iDoFpsVerification();

		if (tmp != -5) {
			return tmp;
		}

		if (inSt != null && outSt != null) {
			if (gSetup.iGetCurrentMode() != Setup.modeFps) {
				int i = gSetup.iModeChange(Setup.modeFps, outSt, inSt);
				if (i != Setup.resultOk) {
					return -52;
				}
			}
			CurrentTempMode = TemplateModes.INVALID_MODE;
			return iGetFingerImageCompressed_new(outSt, inSt, bDatabuf,
					fpsConfig);

		} else {
			return FAILURE;
		}
	}

	/**
	 * Same flow as the WSQ variant with image format 60 and no ratio; it also sets the static
	 * isCompresses flag.
	 */
	private int iGetFingerImageCompressed_new(OutputStream outSt,
			InputStream inSt, byte[] databuf, FpsConfig fpsConfig) {
		if (help) {
			Log.d("Prowess SDK 2.5.5fFPS", "FP1 ");
		}
		boolean flag = false;
		byte[] data = null;
		isCompresses = true;
		data = new byte[0];
		if (fpsConfig.getNoOfFinger() == 0 || fpsConfig.getNoOfFinger() == 1) {
			flag = true;
			if (fpsConfig.getNoOfFinger() == 0) {
				ENROLL_IMG_TEMPL_NEW[7] = (byte) (1);
			} else {
				ENROLL_IMG_TEMPL_NEW[7] = (byte) (3);
			}
		}
		if (flag == true && (fpsConfig.getTimeOut() >= 0)
				&& (fpsConfig.getTimeOut()) <= 120) {
			flag = true;
		} else {
			flag = false;
		}
		if (flag == true) {
			try {
				int k = 0;
				if ((fpsConfig.getTimeOut()) > 0) {
					ENROLL_IMG_TEMPL_NEW[4] = (byte) fpsConfig.byTimeOut;
				} else {
					ENROLL_IMG_TEMPL_NEW[4] = (byte) (0x00);
				}

				// The ratio 0 passed here is not written, since getEnrollCommand_New writes the
				// ratio byte only for Wsq_Mode.
				byte bCmpRatioWsq = (byte) 0;
				CurrentTempMode = TemplateModes.Compresed_Mode;
				data = getFpImage_new(outSt, inSt, TemplateModes.Compresed_Mode, bCmpRatioWsq);
				if (data == null) {
					if (help) {
						Log.e("Prowess SDK 2.5.5fFPS",
								"Exception occoured in l_getFpImage_new ");
					}
					buffer = new ByteBuffer();
					CurrentTempMode = TemplateModes.INVALID_MODE;
					return FAILURE;
				}

				if (help && (data != null && data.length > 7)) {
					Log.d("Prowess SDK 2.5.5fFPS",
							"Resp l_getFpImage_new Data is :\n"
									+ HexString.bufferToHex(data, 0, 7));
				}

				String resp6 = HexString.bufferToHex(data, 6, 1);

				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS", "Check 1 resp6 : " + resp6);
				}
				resp6 = HexString.bufferToHex(data, 4, 3);

				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS", "Check 2 resp6 : " + resp6);
				}

				if (resp6.equalsIgnoreCase("0500FA")) {
					if (help) {
						Log.d("Prowess SDK 2.5.5fFPS",
								"Capture FPS with image compressed Timeout");
					}
					buffer = new ByteBuffer();
					CurrentTempMode = TemplateModes.INVALID_MODE;
					return TIME_OUT;
				}

				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS",
							"Capture FPS with image compressed Success");
				}
				CurrentTempMode = TemplateModes.Compresed_Mode;

			} catch (Exception e) {
				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS", "Exception occoured in iGetCmpImg ");
				}
				e.printStackTrace();
				CurrentTempMode = TemplateModes.INVALID_MODE;
				return FAILURE;
			}
		} else {
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "Parameter error");
			}
			CurrentTempMode = TemplateModes.INVALID_MODE;
			return PARAMETER_ERROR;
		}
		try {
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS",
						"continuing frm here am in try 2 " + data.length);
			}
			System.arraycopy(data, 0, databuf, 0, data.length);

		} catch (Exception e) {
			e.printStackTrace();
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "Parameter Error  ARRAY OUT BOUND");
			}
			return PARAMETER_ERROR;
		}

		if (help && (data != null && data.length > 10)) {
			Log.d("Prowess SDK 2.5.5fFPS",
					" recv fps capture final data "
							+ HexString.bufferToHex(databuf, 0, 10));
		}
		byte[] minutiae = bGetMinutiaeData();
		if (minutiae != null && minutiae.length > 0) {
			return minutiae.length;
		}
		return returnCode;
	}
	/**
	 * Same gate order as the compressed variants; the result is the fpTemplate length or a
	 * negative code.
	 */
	public int iGetFingerImageUnCompressed(byte[] bDatabuf , FpsConfig fpsConfig)
    {
		if (!gSetup.isFullMode())
		{
			return -51;
		}
        if( gSetup.isIOstGlbChanged() && gSetup.isIOstFPScnrChanged())
		{
			InitializeFpsStreams();
		}
		int tmp = iDoFpsVerification();
		if (tmp!=-5)
		{
			return tmp;
		}
        if(inSt == null || outSt == null)
		{
        	return FAILURE;
		}
		//Mode Change
        if(gSetup.iGetCurrentMode() != Setup.modeFps)
        {
           int  i = gSetup.iModeChange(Setup.modeFps, outSt, inSt);
            if(i!=Setup.resultOk)
            {
                return -52 ;
            }
        }
        CurrentTempMode = TemplateModes.INVALID_MODE;
        return iGetFingerImageUnCompressed_new(outSt,inSt,bDatabuf,fpsConfig);
    }
	
	/**
	 * Uncompressed capture: format 44 in command byte 22 and 0 in byte 23, with the same checks,
	 * timeout test and copy into databuf as the compressed path.
	 */
	private int iGetFingerImageUnCompressed_new(OutputStream outSt, InputStream inSt, byte[] databuf, FpsConfig fpsConfig ) 
	{
		byte[] data = new byte[0];
		isCompresses = false;
		boolean flag = false;
		if((fpsConfig.getNoOfFinger()==0) || (fpsConfig.getNoOfFinger()==1))
		{
			flag = true;
			if(fpsConfig.getNoOfFinger()==0)
				ENROLL_IMG_TEMPL_NEW[7] = (byte) 0x01;
			else
				ENROLL_IMG_TEMPL_NEW[7] = (byte) 0x03;
		}
		if(flag && ((fpsConfig.getTimeOut() >= 0) && (fpsConfig.getTimeOut()<=120)))
			flag = true ;
		else
			flag = false ;
		
		if(flag)
		{
			try
			{
				int k = 0;
				if(fpsConfig.getTimeOut()>0)
					ENROLL_IMG_TEMPL_NEW[4] = fpsConfig.byTimeOut;
				else
					ENROLL_IMG_TEMPL_NEW[4] = 0x00;
				
				
				CurrentTempMode = TemplateModes.Uncompressed_Mode;
				// getFpImage_new returns null when getEnrollCommand_New rejects the mode, when no
				// ACK arrives, or when receiving fails.
				data = getFpImage_new(outSt,inSt,TemplateModes.Uncompressed_Mode,(byte) 0x00);
				
				if(data== null)
				{
					if(help)
						Log.e("Prowess SDK 2.5.5fFPS","Exception occoured in uncmp l_getFpImage_new ");
					buffer = new ByteBuffer();
					CurrentTempMode = TemplateModes.INVALID_MODE;
					return FAILURE;
				}
				
				if(help && (data!=null) && (data.length > 7 ))
					Log.d("Prowess SDK 2.5.5fFPS","Resp l_getFpImage_new Data is :\n" + HexString.bufferToHex(data, 0, 7));

				String resp6 = HexString.bufferToHex(data, 6, 1);
				if(help) 
					Log.d("Prowess SDK 2.5.5fFPS","Check 1 resp6 : " + resp6);
				resp6 = HexString.bufferToHex(data, 4, 3);
				if(help) 
					Log.d("Prowess SDK 2.5.5fFPS","Check 2 resp6 : " + resp6);
				
				// Bytes 4..6 of "0500FA" mean the scanner timed out
				if(resp6.equalsIgnoreCase("0500FA"))
				{
					if(help)
						Log.d("Prowess SDK 2.5.5fFPS","Uncompressed Enroll FPS Timeout");	
					buffer = new ByteBuffer();
					CurrentTempMode = TemplateModes.INVALID_MODE;
					return TIME_OUT;
				}
				else 
				{
					if(help)
						Log.d("Prowess SDK 2.5.5fFPS","Uncompressed Enroll FPS Success");				
					CurrentTempMode = TemplateModes.Uncompressed_Mode;
				}
			}
			catch(Exception e)
			{
				if(help) 
				{
					Log.d("Prowess SDK 2.5.5fFPS", "Exception occoured iGetUncmpImg  "+e);
					e.printStackTrace();
				}
				CurrentTempMode = TemplateModes.INVALID_MODE;
				return FAILURE;
			}
			
			try 
			{
				// As in the compressed paths, databuf must be at least data.length long or the
				// call returns PARAMETER_ERROR after the capture.
				System.arraycopy(data, 0,databuf,0, data.length);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				if(help) Log.d("Prowess SDK 2.5.5fFPS","Parameter Error  ARRAY OUT BOUND");
				return PARAMETER_ERROR;
			} 
			if(help) 
				Log.d("Prowess SDK 2.5.5fFPS","recv fpscapture" + HexString.bufferToHex(databuf, 0, data.length));
			
			byte[] minutiae = bGetMinutiaeData();
            if (minutiae != null && minutiae.length>0) {
            	return minutiae.length;
            }
			else
				return returnCode;
	    }
		else
		{
			if(help) 
				Log.d("Prowess SDK 2.5.5fFPS","Parameter error");				
			CurrentTempMode = TemplateModes.INVALID_MODE;
			return PARAMETER_ERROR;
		}
	}

	/**
	 * Accepts bare minutiae and adds the 12-byte header that the private iFpsVerifyTemplate
	 * expects, so both public verify calls share one private path.
	 */
	public int iFpsVerifyMinutiae(byte[] bMinutiaedata,FpsConfig fpsConfig)
	{
		// The null checks run before the stream refresh, so null streams are rejected here even
		// when Setup holds new ones.
		if(inSt == null || outSt == null || bMinutiaedata == null)
		{
			returnCode = FAILURE;
			return FAILURE;
			
		}
        
        if( gSetup.isIOstGlbChanged() && gSetup.isIOstFPScnrChanged())
		{
			InitializeFpsStreams();
		}
		int tmp = iDoFpsVerification();
		if (tmp!=-5)
		{
			returnCode = tmp;
			return tmp;
		}
		//Mode Change
        if(gSetup.iGetCurrentMode() != Setup.modeFps)
        {
           int  i = gSetup.iModeChange(Setup.modeFps, outSt, inSt);
            if(i!=Setup.resultOk)
            {
            	returnCode = -52 ;
                return returnCode ;
            }
        }
		byte [] bFpData = null;
		try
        {
        	ByteBuffer buff = new ByteBuffer();
        	
        	// 12-byte header with the little-endian minutiae length at offset 10
        	byte[] hdr = new byte[12];
        	
        	int iLen = bMinutiaedata.length;
        	
        	// Length bytes go LSB first: 300 bytes (0x012C) give hdr[10] = 0x2C and hdr[11] =
        	// 0x01. Lengths above 65535 lose their upper bits.
        	byte il = (byte) (0xFF & iLen);
        	byte ih = (byte) (0xFF & (iLen >> 8 ) );
        	hdr[10] = il;
        	hdr[11] = ih;
        	buff.appendBytes(hdr);
        	buff.appendBytes(bMinutiaedata);
        	bFpData = buff.getBuffer();
        }
		catch(Exception e)
		{
			if(help)
			{
				Log.d("Prowess SDK 2.5.5fFPS","The Minutae conversion error occoured");
			}
			e.printStackTrace();
		}    
		
		// If building the buffer failed, bFpData is null and the private verify ends with FAILURE
		// from its catch.
		return iFpsVerifyTemplate(outSt, inSt  , bFpData,fpsConfig );
		
	}



	/**
	 * Takes a template with its 12-byte header, length at bytes 10 and 11, and sends the body to
	 * the sensor for verification after the usual checks.
	 */
	public int iFpsVerifyTemplate(byte[] bFpdata,FpsConfig fpsConfig)
	{
		if(inSt == null || outSt == null || bFpdata == null)
		{
			returnCode = FAILURE;
			return FAILURE;
			
		}
        if( gSetup.isIOstGlbChanged() && gSetup.isIOstFPScnrChanged())
		{
			InitializeFpsStreams();
		}
		int tmp = iDoFpsVerification();
		if (tmp!=-5)
		{
			returnCode = tmp;
			return tmp;
		}
		//Mode Change
        if(gSetup.iGetCurrentMode() != Setup.modeFps)
        {
           int  i = gSetup.iModeChange(Setup.modeFps, outSt, inSt);
            if(i!=Setup.resultOk)
            {
            	returnCode = -52 ;
                return returnCode ;
            }
        }
		
		return iFpsVerifyTemplate(outSt, inSt  , bFpdata,fpsConfig );
		
	}

	/**
	 * The timeout must be 0 to 120, else PARAMETER_ERROR is returned without updating returnCode.
	 * The template body is cut out by the header length; a buffer shorter than that throws and
	 * gives FAILURE.
	 */
	private int iFpsVerifyTemplate( OutputStream outSt, InputStream  inSt, byte[] fpdata, FpsConfig fpsConfig)
	{
		int len = 0;
		byte[] responseveri = null;

		if((fpsConfig.getTimeOut() >= 0) && (fpsConfig.getTimeOut()<=120))
		{
			try
			{
				if(help) Log.d("Prowess SDK 2.5.5fFPS","fpdata is : " + HexString.bufferToHex(fpdata));
				
				len = getLen(fpdata, 10, false);
				if(help) Log.d("Prowess SDK 2.5.5fFPS","Length is " + len);
				byte[] template = new byte[len];
				System.arraycopy(fpdata, 12, template, 0,len);
				if(help) Log.d("Prowess SDK 2.5.5fFPS","Template: " + HexString.bufferToHex(template));
				
				Vector v = new Vector();
				v.addElement(template);
				
				// The reply is the joined payloads from recvResponseData1 with isVerify set, so
				// processPacket does not parse a template out of it.
				responseveri = verifyFpISO(v,outSt,inSt,fpsConfig);
				//Process Resp
				if(responseveri == null)
				{
					if(help)
						Log.e("Prowess SDK 2.5.5fFPS","Exception occoured in l_getFPTemplate ");
					buffer = new ByteBuffer();
					CurrentTempMode = TemplateModes.INVALID_MODE;
					returnCode = FAILURE;
					return FAILURE;
				}
				
				if(help && (responseveri!=null) && (responseveri.length > 2 ))
					Log.d("Prowess SDK 2.5.5fFPS","Resp l_getFPTemplate Data is :\n" + HexString.bufferToHex(responseveri, 0, 2));
				
				// Half-second pause after the reply, before the result is decoded and returned.
				Wait(500);
				// Byte 3 equal to 0xFA means timeout; otherwise byte 4 equal to 1 means verified,
				// and anything else, including a reply of four bytes or fewer, is FAILURE.
				if(responseveri[3] == (byte)0xFA)
				{
					returnCode = TIME_OUT;
					return returnCode;
				}
				else
				{
					boolean verified = false;
					if((responseveri!=null) && (responseveri.length > 4 ))
					{
						if(responseveri[4] == (byte)0x01)
							verified = true;
					}
					if(verified)
					{
						if(help)
							Log.d("Prowess SDK 2.5.5fFPS","Verify FPS Success ");
						returnCode = SUCCESS;
						return SUCCESS;
					}
					else
					{
						if(help)
							Log.d("Prowess SDK 2.5.5fFPS","Verify FPS Failed ");
						returnCode = FAILURE;
						return FAILURE;
					}
				}
					
			}
			catch(Exception e)
			{
				if(help) Log.d("Prowess SDK 2.5.5fFPS",""+e);
				returnCode = FAILURE;
				return returnCode;
			}
				
		}
		else
		{
				return PARAMETER_ERROR;
		}
		
	}

	/**
	 * Tries the normal PKMAT format first and, only when that answer is -35, repeats the whole
	 * exchange, junk flush included, with the alternative format byte.
	 */
	public int iFpsVerifyPKMAT(byte[] bFpdata,FpsConfig fpsConfig)
	{
		if(inSt == null || outSt == null || bFpdata == null)
		{
			returnCode = FAILURE;
			return FAILURE;
			
		}
        
        if( gSetup.isIOstGlbChanged() && gSetup.isIOstFPScnrChanged())
		{
			InitializeFpsStreams();
		}
		int tmp = iDoFpsVerification();
		if (tmp!=-5)
		{
			returnCode = tmp;
			return tmp;
		}
		//Mode Change
        if(gSetup.iGetCurrentMode() != Setup.modeFps)
        {
           int  i = gSetup.iModeChange(Setup.modeFps, outSt, inSt);
            if(i!=Setup.resultOk)
            {
            	returnCode = -52 ;
                return returnCode ;
            }
        }
        
        if(help) Log.e("Prowess SDK 2.5.5fFPS",">>>> >>>> >>>> >>>> >>>>TRYING PK_MAT_NORM ");
		// false keeps HEADER[8] at 0x35; the retry with true writes 0x03 there.
		int x = iFpsVerifyPKMAT(outSt,inSt,bFpdata,fpsConfig, false);
		
		// -35: template format mismatch, retry with PK_MAT
		if(x==-35)
		{
			if(help) Log.e("Prowess SDK 2.5.5fFPS",">>>> >>>> >>>> >>>> >>>>TRYING PK_MAT");
			return iFpsVerifyPKMAT(outSt,inSt,bFpdata,fpsConfig, true);
		}
		else
			return x;
		
	}

	/**
	 * Same checks and decoding as the private iFpsVerifyTemplate, except the template goes out as
	 * given and byte 3 equal to 0xFD becomes INVALID_TEMPLATE_FORMAT, which drives the retry.
	 */
	private int iFpsVerifyPKMAT( OutputStream outSt, InputStream  inSt, byte[] fpdata, FpsConfig fpsConfig, boolean blPK_MAT)
	{
		int len = 0;
		byte[] responseveri = null;

		if((fpsConfig.getTimeOut() >= 0) && (fpsConfig.getTimeOut()<=120))
		{
			try
			{
				if(help) Log.d("Prowess SDK 2.5.5fFPS","iFpsVerifyPKMAT fpdata is : " + HexString.bufferToHex(fpdata));
				
				Vector v = new Vector();
				v.addElement(fpdata);
				
				// Builds the command with the current RC, flushes junk and uses the PKMAT receive
				// loop with isVerify set, so the raw payloads come back.
				responseveri = verifyPKMATFpISO(v,outSt,inSt,fpsConfig, blPK_MAT);
				//Process Resp
				if(responseveri == null)
				{
					if(help)
						Log.e("Prowess SDK 2.5.5fFPS","iFpsVerifyPKMAT Exception occoured in l_getFPTemplate ");
					buffer = new ByteBuffer();
					CurrentTempMode = TemplateModes.INVALID_MODE;
					returnCode = FAILURE;
					return FAILURE;
				}
				
				if(help && (responseveri!=null) && (responseveri.length > 2 ))
					Log.e("Prowess SDK 2.5.5fFPS","Resp l_getPKMATFPTemplate Data is :\n" + HexString.bufferToHex(responseveri, 0, 2));
				
				Wait(500);
				if(responseveri[3] == (byte)0xFA)
				{
					returnCode = TIME_OUT;
					return returnCode;
				}
				else if(responseveri[3] == (byte)0xFD)
				{
					returnCode = INVALID_TEMPLATE_FORMAT;
					return INVALID_TEMPLATE_FORMAT;
				}
				else
				{
					boolean verified = false;
					if((responseveri!=null) && (responseveri.length > 4 ))
					{
						if(responseveri[4] == (byte)0x01)
							verified = true;
					}
					if(verified)
					{
						if(help)
							Log.d("Prowess SDK 2.5.5fFPS","Verify FPS Success ");
						returnCode = SUCCESS;
						return SUCCESS;
					}
					else
					{
						if(help)
							Log.d("Prowess SDK 2.5.5fFPS","Verify FPS Failed ");
						returnCode = FAILURE;
						return FAILURE;
					}
				}
					
			}
			catch(Exception e)
			{
				if(help) Log.d("Prowess SDK 2.5.5fFPS",""+e);
				returnCode = FAILURE;
				return returnCode;
			}
				
		}
		else
		{
				return PARAMETER_ERROR;
		}
		
	}
	

	/**
	 * Matches a given search template against given references; both are sent as is, with no
	 * header to strip.
	 */
	public int iFpsVerifyMatchMinutiae(byte[] bFindTemplateData, byte[][] bTemplates)
	{
		if (!gSetup.isFullMode()) 
		{
			returnCode = -51;
			return -51;
		}
		if( gSetup.isIOstGlbChanged() && gSetup.isIOstFPScnrChanged())
		{
			InitializeFpsStreams();
		}
		int tmp = iDoFpsVerification();
		if (tmp!=-5)
		{
			returnCode = tmp;
			return tmp;
		}
        if(inSt == null || outSt == null)
		{
        	returnCode = FAILURE;
        	return FAILURE;
		}
        //Mode Change
        if(gSetup.iGetCurrentMode() != Setup.modeFps)
        {
            int i = gSetup.iModeChange(Setup.modeFps, outSt, inSt);
            if(i!=Setup.resultOk)
            {
            	returnCode = -52;
                return returnCode;
            }
        }
        
        return verifyMatchMinutae(bFindTemplateData, bTemplates, outSt, inSt);
        
	}
	
	/**
	 * Copies every template unchanged, then maps verifyMatch's result: a positive value is the
	 * 1-based index of the matching reference, 0 becomes -7, -1 FAILURE, -4 TIME_OUT, and -2
	 * stores -8 but returns FAILURE. Any other value returns FAILURE and leaves returnCode as it
	 * was.
	 */
	private int verifyMatchMinutae(byte[] searchTemplate, byte[][] templates, OutputStream outSt, InputStream inSt)
	{
		// templates.length runs outside any try, so a null array throws to the caller; an empty
		// one reaches verifyMatch, which rejects counts outside 1 to 19 with -2.
		int referenceTempateNo = templates.length;
		byte[][] finalTemplates = new byte[referenceTempateNo][]; 
		for (int i=0; i<referenceTempateNo; i++) 
		{
			finalTemplates[i] = formatTemplate1(templates[i]);
		}
		byte[] finalSearchTemplate = formatTemplate1(searchTemplate);
		
		int ret = verifyMatch(finalSearchTemplate, finalTemplates, referenceTempateNo, outSt, inSt);
		
		if(ret > 0)
		{
			returnCode = SUCCESS;
			if(help)
			{
				Log.d("Prowess SDK 2.5.5fFPS","Verify Match Success ");
			}
		}
		else if(ret == 0)
		{
			returnCode = -7;
			if(help)
			{
				Log.d("Prowess SDK 2.5.5fFPS","Verify Match Failed ");
			}
			ret = -7;
		}
		else if(ret == -1)
		{
			returnCode = FAILURE;
			if(help)
			{
				Log.d("Prowess SDK 2.5.5fFPS","Invalid Response for Verify Match Operation ");
			}
			ret = FAILURE;
		}
		else if(ret == -2)
		{
			returnCode = -8;
			if(help) {
				Log.d("Prowess SDK 2.5.5fFPS", "Verify Match Invalid Operation");
			}
			ret = FAILURE;
		}
		else if(ret == -4)
		{
			returnCode = TIME_OUT;
			if(help)
			{
				Log.d("Prowess SDK 2.5.5fFPS","Verify Match Operation timeout.....!");
			}
				ret = TIME_OUT;
		}
		else
		{
			ret = FAILURE;
		}
		return ret;
	}
	

	/**
	 * Like iFpsVerifyMatchMinutiae, but every template here must carry the 12-byte header with its
	 * length at bytes 10 and 11.
	 */
	public int iFpsVerifyMatch(byte[] bFindTemplateData, byte[][] bTemplates)
	{
		if (!gSetup.isFullMode()) 
		{
			returnCode = -51;
			return -51;
		}
		if( gSetup.isIOstGlbChanged() && gSetup.isIOstFPScnrChanged())
		{
			InitializeFpsStreams();
		}
		int tmp = iDoFpsVerification();
		if (tmp!=-5)
		{
			returnCode = tmp;
			return tmp;
		}
        if(inSt == null || outSt == null)
		{
        	returnCode = FAILURE;
        	return FAILURE;
		}
        //Mode Change
        if(gSetup.iGetCurrentMode() != Setup.modeFps)
        {
            int i = gSetup.iModeChange(Setup.modeFps, outSt, inSt);
            if(i!=Setup.resultOk)
            {
            	returnCode = -52;
                return returnCode;
            }
        }
        
        return verifyMatch(bFindTemplateData, bTemplates, outSt, inSt);
        
	}
	
	private int verifyMatch(byte[] searchTemplate, byte[][] templates, OutputStream outSt, InputStream inSt)
	{
		int referenceTempateNo = templates.length;
		byte[][] finalTemplates = new byte[referenceTempateNo][]; 
		for (int i=0; i<referenceTempateNo; i++) 
		{
			// formatTemplate runs outside any try, so a template shorter than its declared length
			// throws to the caller instead of returning a code.
			finalTemplates[i] = formatTemplate(templates[i]);
		}
		byte[] finalSearchTemplate = formatTemplate(searchTemplate);
		int ret = verifyMatch(finalSearchTemplate, finalTemplates, referenceTempateNo, outSt, inSt);
		if(ret > 0)
		{
			returnCode = SUCCESS;
			if(help)
			{
				Log.d("Prowess SDK 2.5.5fFPS","Verify Match Success ");
			}
		}
		else if(ret == 0)
		{
			returnCode = -7;
			if(help)
			{
				Log.d("Prowess SDK 2.5.5fFPS","Verify Match Failed ");
			}
			ret = -7;
		}
		else if(ret == -1)
		{
			returnCode = FAILURE;
			if(help)
			{
				Log.d("Prowess SDK 2.5.5fFPS","Invalid Response for Verify Match Operation ");
			}
			ret = FAILURE;
		}
		else if(ret == -2)
		{
			returnCode = -8;
			if(help) {
				Log.d("Prowess SDK 2.5.5fFPS", "Verify Match Invalid Operation");
			}
			ret = FAILURE;
		}
		else if(ret == -4)
		{
			returnCode = TIME_OUT;
			if(help)
			{
				Log.d("Prowess SDK 2.5.5fFPS","Verify Match Operation timeout.....!");
			}
			ret = TIME_OUT;
		}
		else
		{
			ret = FAILURE;
		}
		return ret;
	}

	/**
	 * PKMAT variant of the one-to-many match; templates go out as given, in verifyMatchPkMat's
	 * packet layout.
	 */
	public int iFpsVerifyMatchPKMAT(byte[] bFindTemplateData, byte[][] bTemplates)
	{
		if (!gSetup.isFullMode()) 
		{
			returnCode = -51;
			return -51;
		}
		if( gSetup.isIOstGlbChanged() && gSetup.isIOstFPScnrChanged())
		{
			InitializeFpsStreams();
		}
		int tmp = iDoFpsVerification();
		if (tmp!=-5)
		{
			returnCode = tmp;
			return tmp;
		}
        if(inSt == null || outSt == null)
		{
        	returnCode = FAILURE;
        	return FAILURE;
		}
        //Mode Change
        if(gSetup.iGetCurrentMode() != Setup.modeFps)
        {
            int i = gSetup.iModeChange(Setup.modeFps, outSt, inSt);
            if(i!=Setup.resultOk)
            {
            	returnCode = -52;
                return returnCode;
            }
        }
        
        return verifyMatchPkMat(bFindTemplateData, bTemplates, outSt, inSt);
	}
	
	/**
	 * Same result mapping as verifyMatchMinutae; verifyMatchPkMat reports -4 at its end rather
	 * than returning early.
	 */
	private int verifyMatchPkMat(byte[] searchTemplate, byte[][] templates, OutputStream outSt, InputStream inSt)
	{
		int referenceTempateNo = templates.length;
		byte[][] finalTemplates = new byte[referenceTempateNo][];
		for (int i=0; i<referenceTempateNo; i++)
		{
			finalTemplates[i] = formatTemplate1(templates[i]);
		}
		byte[] finalSearchTemplate = formatTemplate1(searchTemplate);
		
		int ret = verifyMatchPkMat(finalSearchTemplate, finalTemplates, referenceTempateNo, outSt, inSt);
		if(ret > 0)
		{
			returnCode = SUCCESS;
			if(help)
			{
				Log.d("Prowess SDK 2.5.5fFPS","Verify Match Success ");
			}
		}
		else if(ret == 0)
		{
			returnCode = -7;
			if(help)
			{
				Log.d("Prowess SDK 2.5.5fFPS","Verify Match Failed ");
			}
			ret = -7;
		}
		else if(ret == -1)
		{
			returnCode = FAILURE;
			if(help)
			{
				Log.d("Prowess SDK 2.5.5fFPS","Invalid Response for Verify Match Operation ");
			}
			ret = FAILURE;
		}
		else if(ret == -2)
		{
			returnCode = -8;
			if(help) {
				Log.d("Prowess SDK 2.5.5fFPS", "Verify Match Invalid Operation");
			}
			ret = FAILURE;
		}
		else if(ret == -4)
		{
			returnCode = TIME_OUT;
			if(help)
			{
				Log.d("Prowess SDK 2.5.5fFPS","Verify Match Operation timeout.....!");
			}
			ret = TIME_OUT;
		}
		else
		{
			ret = FAILURE;
		}
		return ret;
	}
	
	/** Returns a copy of the template data as is. */
	private byte[] formatTemplate1(byte[] data)
	{
		// A null template throws NullPointerException to the caller, since this runs outside any
		// try.
		int len = data.length;
		byte[] template = new byte[len];
		System.arraycopy(data, 0,template,0, len);
		
		if(help)  
			Log.d("Prowess SDK 2.5.5fFPS","Template: " + HexString.bufferToHex(template));
		return template;
	}
	
	/** Strips the 12-byte header; the template length is at offset 10, LSB first. */
	private byte[] formatTemplate(byte[] data) {
		int len = 0;		
	
		// Bytes 10 and 11 give the length LSB first; for 0x2C, 0x01 this is 300, and bytes 12 to
		// 311 are copied. Bytes beyond 12 plus the length are dropped.
		len = getLen(data, 10, false);		

		if(help) 
			Log.d("Prowess SDK 2.5.5fFPS","Length is " + len);
		
		byte[] template = new byte[len];
		
		System.arraycopy(data, 12, template,0, len);
		if(help)  
			Log.d("Prowess SDK 2.5.5fFPS","Template: " + HexString.bufferToHex(template));
		return template;
	}

	/**
	 * This method is used to verify many minutiae templates against the fp captured. It 
	 * captures a finger on the sensor and matches it against the templates provided.<br>
     * 
     * @param 	bTemplates		array of templates to be compared with the scanned finger.
     * @return	>0	if a match is found, the index of the matching template.
     * @return	-7	in case no match is found amongst the provided templates.
     * @return	-1	if the streams are not available or an invalid response is received.
     * @return	-2	if the match operation timed out.
     * @return	-51	if the device is not in full mode.
     * @return	-52	if the mode change failed.
     */

	public int iFpsVerifyManyMinutiae(final byte bTemplates[][]) {

        // Outside full mode this returns -51 before any stream refresh or device reset.
        if (true != gSetup.isFullMode()) {
            returnCode = -51;
            return -51;
        }
        
        // Check if Object refs. are valid.. 
        if ((true == gSetup.isIOstGlbChanged()) && (true == gSetup.isIOstFPScnrChanged())) {
            InitializeFpsStreams();
        }

        int iRetCode = iDoFpsVerification();

        if (iRetCode != -5) {
            returnCode = iRetCode;
            return returnCode;
        }

        // Continue if there are no errors 
        if (inSt == null || outSt == null) {
            returnCode = FAILURE;
            return FAILURE;
        }
	    
        // Check FPS is not Async if yes request for mode change
        if (2 != gSetup.iGetCurrentMode()) {
            // The current mode is compared with the literal 2 above, while the switch asks for
            // Setup.modeFps.
            int iModeChange_RetCode = gSetup.iModeChange(Setup.modeFps, outSt, inSt);
            if (iModeChange_RetCode != Setup.resultOk) {
                returnCode = -52;
                return -52;
            }
        }
        // Captures a finger through CaptureFP1, strips the header from the capture, and matches it
        // against the references, which go out as given.
        return verifyManyMinutiae(bTemplates, outSt, inSt);
	}

	/**
	 * This method is used to verify a set of fp templates against the fp captured. It 
	 * captures a finger on the sensor and matches it against the templates provided.<br>
     * 
     * @param 	bTemplates		array of templates to be compared with the scanned finger.
     * @return	>0	if a match is found, the index of the matching template.
     * @return	-7	in case no match is found amongst the provided templates.
     * @return	-1	if the streams are not available or an invalid response is received.
     * @return	-2	if the match operation timed out.
     * @return	-51	if the device is not in full mode.
     * @return	-52	if the mode change failed.
     */

	public int iFpsVerifyMany(final byte bTemplates[][]) {

        if (true != gSetup.isFullMode()) {
            returnCode = -51;
            return -51;
        }
        
        // Check if Object refs. are valid.. 
        if ((true == gSetup.isIOstGlbChanged()) && (true == gSetup.isIOstFPScnrChanged())) {
            InitializeFpsStreams();
        }

        int iRetCode = iDoFpsVerification();

        if (iRetCode != -5) {
            returnCode = iRetCode;
            return returnCode;
        }

        // Continue if there are no errors.. 
        if (inSt == null || outSt == null) {
            returnCode = FAILURE;
            return FAILURE;
        }

        // Check FPS is not Async if yes request for mode change
        if (2 != gSetup.iGetCurrentMode()) {
            int iModeChange_RetCode = gSetup.iModeChange(Setup.modeFps, outSt, inSt);
            if (iModeChange_RetCode != Setup.resultOk) {
                returnCode = -52;
                return -52;
            }
        }

        // Here the references must carry 12-byte headers; the captured search template is stripped
        // the same way.
        return verifyMany(bTemplates, outSt, inSt);
	}

	/**
	 * This method is used to verify a set of fp templates in PK_MAT format against the fp captured. It 
	 * captures a finger on the sensor and matches it against the templates provided.<br>
     * 
     * @param 	bTemplates		array of templates to be compared with the scanned finger.
     * @param 	fpsconfig		Configuration object for Capturing fingerprint template in pkmat. format .
     * @return	>0	if a match is found, the index of the matching template.
     * @return	-7	in case no match is found amongst the provided templates.
     * @return	-1	if the streams are not available or an invalid response is received.
     * @return	-2	if the match operation timed out.
     * @return	-51	if the device is not in full mode.
     * @return	-52	if the mode change failed.
	 */
	public int iFpsVerifyManyPKMAT(final byte bTemplates[][], final FpsConfig fpsconfig) {

        if (true != gSetup.isFullMode()) {
            returnCode = -51;
            return -51;
        }
        
        // Check if Object refs. are valid.. 
        if ((true == gSetup.isIOstGlbChanged()) && (true == gSetup.isIOstFPScnrChanged())) {
            InitializeFpsStreams();
        }


        int iRetCode = iDoFpsVerification();

        if (iRetCode != -5) {
            returnCode = iRetCode;
            return returnCode;
        }

        if (inSt == null || outSt == null) {
            returnCode = FAILURE;
            return FAILURE;
        }

        // Check FPS is not Async if yes request for mode change
        if (2 != gSetup.iGetCurrentMode()) {
            int iModeChange_RetCode = gSetup.iModeChange(Setup.modeFps, outSt, inSt);
            if (iModeChange_RetCode != Setup.resultOk) {
                returnCode = -52;
                return -52;
            }
        }

        // fpsconfig drives the PKMAT capture that produces the search template.
        return verifyManyPkMat(bTemplates, outSt, inSt, fpsconfig);
	}

	/**
	 *
	 * This function marks data as available in the Async Instance of
	 * FPS. <br> <b>aSynchDataAvailable = false indicates no data available 
	 * in Async Instance
	 * aSynchDataAvailable = true indicates Data available in Async Instance </b>
	 * <br>
	 * @see #blGetAsyncInstance()
	 *
	 */
	public synchronized void vSetAsyncInstance() {

		// Check if Object refs. are valid.. 
		if ((true == gSetup.isIOstGlbChanged()) && (true == gSetup.isIOstFPScnrChanged())) {
			InitializeFpsStreams();
		}

		int iRetCode = iDoFpsVerification();

		if (iRetCode != -5) {
			returnCode = iRetCode;
			return;
		}

		// Check FPS is not Async if yes request for mode change
		if (2 != gSetup.iGetCurrentMode()) {
			int iModeChange_RetCode = gSetup.iModeChange(Setup.modeFps,
					outSt, inSt);
			if (iModeChange_RetCode != Setup.resultOk) {
				returnCode = -52;
				return;
			}
		} 

		// Stays true until one of the three main receive loops ends or fails; receiving through
		// recvResponseData2 leaves it untouched.
		aSynchDataAvailable = true;
	}
	
	/**
	 *
	 * This function tells whether data is available in the Async Instance of
	 * FPS. <br> <b>aSynchDataAvailable = false indicates no data available 
	 * in Async Instance
	 * aSynchDataAvailable = true indicates Data available in Async Instance </b>
	 * <br>
	 * @see #vSetAsyncInstance()
	 * @return	true 	In case of aSynchDataAvailable = true
	 * @return	false	In case of aSynchDataAvailable = false or an error
	 */
	public synchronized boolean blGetAsyncInstance() {
		// Check if Object refs. are valid.. 
		if ((true == gSetup.isIOstGlbChanged()) && (true == gSetup.isIOstFPScnrChanged())) {
			InitializeFpsStreams();
		}

		int iRetCode = iDoFpsVerification();

		if (iRetCode != -5) {
			returnCode = iRetCode;

			return false;
		}

		// Check FPS is not Async if yes request for mode change
		if (2 != gSetup.iGetCurrentMode()) {
			int iModeChange_RetCode = gSetup.iModeChange(Setup.modeFps, outSt, inSt);
			if (iModeChange_RetCode != Setup.resultOk) { 
				returnCode = -52;
				return false;
			}
		} 

		// Returns the flag only; nothing is asked of the sensor beyond the verification and reset
		// above.
		return aSynchDataAvailable;
	}
	/**
	 * This method is used to return the current finger position on Fps,
	 * when async data is available.
     * 
	 * @return	the finger position, -1 if no data or streams are available,
	 * or an error code.
	 */
	public synchronized int iGetCurrentFingerPosition() {

		// Check if Object refs. are valid.. 
		if ((true == gSetup.isIOstGlbChanged()) && (true == gSetup.isIOstFPScnrChanged())) {
			InitializeFpsStreams();
		}
		
		// Streams are checked before verification here, so no reset runs with null streams.
		if (inSt == null || outSt == null) {
			return FAILURE;
		}

		int iRetCode = iDoFpsVerification();

		if (iRetCode != -5) {
			returnCode = iRetCode;
			return iRetCode;
		}

		// Check FPS is not Async if yes request for mode change
		if (2 != gSetup.iGetCurrentMode()) {
			int iModeChange_RetCode = gSetup.iModeChange(Setup.modeFps, outSt, inSt);
			if (iModeChange_RetCode != Setup.resultOk) { 
				returnCode = -52;
				return -52;
			} 
		} 

		// FingerPosition comes from the last status frame with byte 7 equal to 1 and may date from
		// an earlier exchange.
		if (aSynchDataAvailable) {
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "asyncdata libpos" + aSynchDataAvailable);
			}

			// The byte is sign-extended, so a stored 0xFF comes back as -1, the same as "no
			// data". Any position above 127 comes back negative.
			return FingerPosition;
		} else {
			return -1;
		}
	}

	/**
	 * This method is used to return the finger quality stored from the last capture.
     * 
	 * @return	Quality of the finger, -1 if no streams are available, or an error code.
	 *      
	 */
	public synchronized int iGetCurrentFingerQuality() {

		// Check if Object refs. are valid.. 
		if ((true == gSetup.isIOstGlbChanged()) && (true == gSetup.isIOstFPScnrChanged())) {
			InitializeFpsStreams();
		}

		// Same checks as iGetCurrentFingerPosition, but the quality is returned whether or not
		// async data is flagged.
		if (inSt == null || outSt == null) {
			return FAILURE;
		}	

		int iRetCode = iDoFpsVerification();

		if (iRetCode != -5) {
			returnCode = iRetCode;
			return iRetCode;
		}

		// Check FPS is not Async if yes request for mode change
		if (2 != gSetup.iGetCurrentMode()) {
			int iModeChange_RetCode = gSetup.iModeChange(Setup.modeFps, outSt, inSt);
			if (iModeChange_RetCode != Setup.resultOk) { 
				returnCode = -52;
				return -52;
			} 

		} 

			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "asyncdata liblog3qual" + aSynchDataAvailable);
			}
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "print value of iGlbFingerQuality" + iGlbFingerQuality);
			}
			// May be 0 to 100 from a status frame, the signed template byte from processPacket, -1
			// after a PKMAT capture (equal to FAILURE), or 0 after a failed receive.
			return iGlbFingerQuality;

	}
	/**
	 * This function is used to return the minutiae data after the finger 
	 * placed on the Fps and captured successfully, depending on the current
	 * template mode. It updates the returnCode also.
     * 
	 * @return 	captured finger template, or null in case of error.
	 */

	public byte[] bGetMinutiaeData() {

		if (help) {
			Log.d("Prowess SDK 2.5.5fFPS", "bGetMinutiaeData");
		}

        // The full-mode check comes first, so outside full mode even Template_Mode results are
        // withheld with -51.
        if (true != gSetup.isFullMode()) {
            returnCode = -51;
            return null;
        }
        
		// Check if Object refs. are valid.. 
		if ((true == gSetup.isIOstGlbChanged()) && (true == gSetup.isIOstFPScnrChanged())) {
			InitializeFpsStreams();
		}

		// Each call resets the device through iDoFpsVerification, including the call made from
		// inside recvResponseData_new.
		int iRetCode = iDoFpsVerification();

		if (iRetCode != -5) {
			returnCode = iRetCode;
			return null;
		}

		// Check FPS is not Async if yes request for mode change
		if (2 != gSetup.iGetCurrentMode()) {
			int iModeChange_RetCode = gSetup.iModeChange(Setup.modeFps, outSt, inSt);
			if (iModeChange_RetCode != Setup.resultOk) {
				returnCode = -52;
				return null;
			} 
		} 
		byte[] bFPTemplate = null;

		int resp1Length = 0;

		if (help) {
			Log
					.e("Prowess SDK 2.5.5fFPS", "> Lcl Mode of API : "
							+ this.CurrentTempMode.toString());
		}

		// The three image modes return the static fpTemplate itself, not a copy, so changing the
		// returned array changes what later calls return. An empty or null fpTemplate gives
		// FAILURE and null.
		if (this.CurrentTempMode == TemplateModes.Uncompressed_Mode) {
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "UN COMPRESSED");
			}

			if (fpTemplate == null || fpTemplate.length == (int) 0) {
				returnCode = FAILURE;

				return null;
			} else {
				returnCode = SUCCESS;

				return fpTemplate;

			}

		} else if (this.CurrentTempMode == TemplateModes.Compresed_Mode) {
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "COMPRESSED");
			}

			if (fpTemplate == null || fpTemplate.length == (int) 0) {
				returnCode = FAILURE;
				return null;

			} else {
				returnCode = SUCCESS;
				return fpTemplate;
			}

		} else if (this.CurrentTempMode == TemplateModes.Wsq_Mode) {
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "WSQ MODE");
			}

			if (fpTemplate == null || fpTemplate.length == (int) 0) {
				returnCode = FAILURE;
				return null;

			} else {
				returnCode = SUCCESS;

				return fpTemplate;

			}
		} else if (this.CurrentTempMode == TemplateModes.Template_Mode) {
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "TEMPLATE");
			}

			// Template body follows a 12 byte header in the response
			resp1Length = resp1.length;
			// resp1 must hold at least 12 bytes; a null resp1 or a shorter one throws to the
			// caller, since nothing here catches it.
			bFPTemplate = new byte[resp1Length - 12];
			System.arraycopy(resp1, 12, bFPTemplate, 0, resp1Length - 12);
			returnCode = SUCCESS;

			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "Inside Get minutiae data() value = "
						+ HexString.bufferToHex(bFPTemplate));
			}
			return bFPTemplate;
		} else {

			if (help) {

				Log.d("Prowess SDK 2.5.5fFPS", "INVALID");

			}

			returnCode = FAILURE;

			return null;

		}
	}

	/**
	 * This function is used to get current fp image stored in java buffer. The 
	 * method returns a byte array of the data 
	 * or null in case of error and modifies the returnCode.
     * 
	 * @return the image data, or null in case of error.
	 * 
	 */
	public byte[] bGetImageData() {

        if (true != gSetup.isFullMode()) {
            returnCode = -51;
            return null;
        }
        
		// Check if Object refs. are valid.. 
		if ((true == gSetup.isIOstGlbChanged()) && (true == gSetup.isIOstFPScnrChanged())) {
			InitializeFpsStreams();
		}

		int iRetCode = iDoFpsVerification();

		if (iRetCode != -5) {
			returnCode = iRetCode;
			return null;
		}

		// Check FPS is not Async if yes change the mode 
		if (2 != gSetup.iGetCurrentMode()) {
			int iModeChange_RetCode = gSetup.iModeChange(Setup.modeFps, outSt, inSt);
			if (iModeChange_RetCode != Setup.resultOk) {
				returnCode = -52;
				return null;
			}
		}

		byte[] bOutData = null;
		try {
			// buffer is null before the first image capture on this instance; the resulting
			// NullPointerException is caught and reported as FAILURE.
			bOutData = buffer.getBuffer();

			if (help) {
				if (bOutData != null && bOutData.length > 10) {
					Log.d("Prowess SDK 2.5.5fFPS", "Image Data Length = " + bOutData.length);
					Log.d("Prowess SDK 2.5.5fFPS", "Obtained Image Data is <"
							+ HexString.bufferToHex(bOutData, 0, 7) + ">");

				}
			}
			// After a failed capture buffer is a fresh ByteBuffer, and whatever it yields is still
			// reported with SUCCESS.
			returnCode = SUCCESS;
			return bOutData;

		} catch (Exception e) {
			returnCode = FAILURE;
			if (help) {
				Log.e("Prowess SDK 2.5.5fFPS", "Get Image Data Exception");
			}
		}
		return null;
	}
	
	/**
	 * Returns most recent error set in the instance of the <code>FPS</code>.<br>
	 * @return returnCode 
	 */
	public int iGetReturnCode() {
		// May report a status set by a helper (timer task, flush helper or Wait) rather than by
		// the last public call.
		return returnCode;
	}

	private int verifyMany(byte templates[][], OutputStream outSt,
			InputStream inSt) {

		// References must carry 12-byte headers; formatTemplate runs outside any try, so a short
		// template throws to the caller.
		final int referenceTempateNo = templates.length;
		byte finalTemplates[][] = new byte[referenceTempateNo][];

		for (int i = 0; i < referenceTempateNo; i++)
			finalTemplates[i] = formatTemplate(templates[i]);

		// Option 0 writes 0x01 into command byte 7; the timeout byte keeps whatever the last
		// template capture wrote into ENROLL_INIT_ASYNC.
		byte searchTemplate[] = CaptureFP1(outSt, inSt, 0);
		if (searchTemplate == null) {
			if (help)
				Log.e("Prowess SDK 2.5.5fFPS", "Comparision Template Capture Failed");
			return returnCode;
		}
		// The capture is the joined payload with its 12-byte header, so its bytes 10 and 11 decide
		// how much of it becomes the search template.
		byte finalSearchTemplate[] = formatTemplate(searchTemplate);
		int ret = verifyMatch(finalSearchTemplate, finalTemplates,
				referenceTempateNo, outSt, inSt);

		if (ret > 0) {
			returnCode = SUCCESS;

			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Verify Match Success ");

			return ret;
		} else if (ret == 0) {
			returnCode = -7;

			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Verify Match Failed ");

			return -7;
		} else if (ret == -1) {
			returnCode = FAILURE;

			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Invalid Response for Verify Match Operation ");

			return FAILURE;
		} else if (ret == -2) {
			// As in the other mappings, -2 from verifyMatch stores -8 in returnCode but returns
			// FAILURE.
			returnCode = -8;

			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Verify Match Invalid Operation");

			return FAILURE;
		} else if (ret == -4) {
			returnCode = TIME_OUT;

			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Verify Match Operation timeout.....!");

			return TIME_OUT;
		}
		// Unknown results return FAILURE and leave returnCode unchanged.
		return FAILURE;
	}

	private int verifyManyPkMat(byte templates[][], OutputStream outSt,
			InputStream inSt, final FpsConfig fpsconfig) {
		final int referenceTempateNo = templates.length;
		byte finalTemplates[][] = new byte[referenceTempateNo][];

		for (int i = 0; i < referenceTempateNo; i++)
			finalTemplates[i] = formatTemplate1(templates[i]);

		// This call repeats the full-mode, licence, reset and mode checks, and on success leaves
		// the mode at Template_Mode.
		byte[] pkmatTemplate = bFpsCapturePKMAT(fpsconfig);

		if (pkmatTemplate == null) {
			if (help)
				Log.e("Prowess SDK 2.5.5fFPS", "Error occourred ... " + returnCode);
			return returnCode;
		}

		// The 512-byte array above is only tested for null; the search template actually sent is
		// resp1 without its first 12 bytes, taken through bGetMinutiaeData.
		byte searchTemplate[] = bGetMinutiaeData();
		if (searchTemplate == null) {
			if (help)
				Log.e("Prowess SDK 2.5.5fFPS", "Comparision Template Capture Failed");
			return returnCode;
		}

		byte finalSearchTemplate[] = formatTemplate1(searchTemplate);

		int ret = verifyMatchPkMat(finalSearchTemplate, finalTemplates,
				referenceTempateNo, outSt, inSt);

		if (ret > 0) {
			returnCode = SUCCESS;

			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Verify Match Success ");

			return ret;
		} else if (ret == 0) {
			returnCode = -7;

			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Verify Match Failed ");

			return -7;
		} else if (ret == -1) {
			returnCode = FAILURE;

			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Invalid Response for Verify Match Operation ");

			return FAILURE;
		} else if (ret == -2) {
			returnCode = -8;

			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Verify Match Invalid Operation");

			return FAILURE;
		} else if (ret == -4) {
			returnCode = TIME_OUT;

			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Verify Match Operation timeout.....!");

			return TIME_OUT;
		}
		return FAILURE;
	}

	private int verifyManyMinutiae(byte templates[][], OutputStream outSt,
			InputStream inSt) {

		final int referenceTempateNo = templates.length;
		byte finalTemplates[][] = new byte[referenceTempateNo][];

		for (int i = 0; i < referenceTempateNo; i++)
			finalTemplates[i] = formatTemplate1(templates[i]);
			
		// Unlike the references, the captured search template keeps its header, which
		// formatTemplate strips below.
		byte searchTemplate1[] = CaptureFP1(outSt, inSt, 0);
		if (searchTemplate1 == null) {
			if (help)
				Log.e("Prowess SDK 2.5.5fFPS", "Comparision Template Capture Failed");
			return returnCode;
		}

		byte finalSearchTemplate[] = formatTemplate(searchTemplate1);

		int ret = verifyMatch(finalSearchTemplate, finalTemplates, referenceTempateNo, outSt, inSt);

		if (ret > 0) {
			returnCode = SUCCESS;
			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Verify Match Success ");

			return ret;
		} else if (ret == 0) {
			returnCode = -7;
			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Verify Match Failed ");

			return -7;
		} else if (ret == -1) {
			returnCode = FAILURE;

			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Invalid Response for Verify Match Operation ");

			return FAILURE;
		} else if (ret == -2) {
			returnCode = -8;

			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Verify Match Invalid Operation");

			return FAILURE;
		} else if (ret == -4) {
			returnCode = TIME_OUT;

			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Verify Match Operation timeout.....!");

			return TIME_OUT;
		}
		return FAILURE;
	}

	private byte[] CaptureFP1(final OutputStream outSt, final InputStream inSt,
			final int option) {

        // Returns -50 whenever isDemoMode() is false, then -51 outside full mode, then -52 when
        // isFPS() is false, each time with returnCode set.
        if (true != gSetup.isDemoMode()) {
            returnCode = -50;
            return null;
        }
        
        if (true != gSetup.isFullMode()) {
            returnCode = -51;
            return null;
        }

        if (true != gSetup.isFPS()) {
            returnCode = -52;
            return null;
        }
        
		boolean isCompleted = false;
		byte[] data = new byte[0];

		// Only options 0 and 1 are accepted; any other gives ENROLL_FAILED without sending.
		if (option == 0
				|| option == 1) {
			isCompleted = true;
		}

		if (isCompleted) {

			try {

				int k = (int) 0;
				if (option == 0) {
					k = 0;
				} else {
					k = 3;
				}

				// On success neither returnCode nor CurrentTempMode is changed here; the callers
				// set returnCode from the match result.
				data = getFPTemplate(outSt, inSt, k);

				if (data == null) {

					if (help)
						Log.e("Prowess SDK 2.5.5fFPS", "Exception occoured in l_getFPTemplate ");
					 
					CurrentTempMode = TemplateModes.INVALID_MODE;

					returnCode = FAILURE;
					return null;
				}

				if (help && data != null && data.length > 2) {
					Log.d("Prowess SDK 2.5.5fFPS", "Resp l_getFPTemplate"
							+ " Data is :\n" + HexString.bufferToHex(data, 0, 2));
				}

				// Byte 3 of the response holds the status. "FA" sets -13 and gives null, as callers
				// test only for null.
				String resp6 = HexString.bufferToHex(data, (int) 3, 1);

				if (!resp6.equalsIgnoreCase("FA")) {
					if (help)
						Log.d("Prowess SDK 2.5.5fFPS", "Enroll FPS Success ");
				} else {
					if (help)
						Log.d("Prowess SDK 2.5.5fFPS", "Enroll FPS Failed ");
					returnCode = ENROLL_FAILED;
					return null;
				}

			} catch (Exception e) {
				if (help)
					Log.d("Prowess SDK 2.5.5fFPS", "Exception in Capture " + e);

				returnCode = FAILURE;
				return null;
			}

			// The joined payloads are returned with their header.
			return data;

		} else {
			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Enroll FPS Failed ");

			returnCode = ENROLL_FAILED;
			return null;
		}
	}
	
	private byte[] getTemplateCommand(byte RC, int option) {

		// Writes the finger option into the shared static array and frames it with the caller's
		// sequence byte; the timeout byte keeps its last value.
		if (option == 0) {

			ENROLL_INIT_ASYNC[7] = (byte) 0x01;
		} else {

			ENROLL_INIT_ASYNC[7] = (byte) 0x03;

		}
		return getCommandPacket(ENROLL_INIT_ASYNC, RC);
	}

	private byte[] getPKMATTemplateCmd(byte RC, int option) {
		if (option == 0) {

			ENROLL_PK_MAT_INIT_ASYNC[7] = (byte) 0x01;
		} else {

			ENROLL_PK_MAT_INIT_ASYNC[7] = (byte) 0x03;

		}

		return getCommandPacket(ENROLL_PK_MAT_INIT_ASYNC, RC);

	}
	
	/**
	 * Writes the image format into bytes 22 and 23: 44 then 0 for uncompressed, 60 then 0 for
	 * compressed, and 0x9C followed by the ratio for WSQ. Any other mode returns null, which
	 * getFpImage_new passes on as a failed capture.
	 */
	private byte[] getEnrollCommand_New(final byte RC,
			final TemplateModes tmode, final byte bWsqCmpRatio) {

		if (tmode == TemplateModes.Uncompressed_Mode) {

			ENROLL_IMG_TEMPL_NEW[22] = (byte) 44;
			ENROLL_IMG_TEMPL_NEW[23] = (byte) 0;
			isCompresses = false;
		} else if (tmode == TemplateModes.Compresed_Mode) {

			ENROLL_IMG_TEMPL_NEW[22] = (byte) 60;
			ENROLL_IMG_TEMPL_NEW[23] = (byte) 0;

		} else if (tmode == TemplateModes.Wsq_Mode) {

			ENROLL_IMG_TEMPL_NEW[22] = (byte) -100;
			ENROLL_IMG_TEMPL_NEW[23] = bWsqCmpRatio;

		} else {
			if (help) {
				Log.e("Prowess SDK 2.5.5fFPS", "Invalid Command request....! " + tmode.toString());
			}

			return null;
		}
		return getCommandPacket(ENROLL_IMG_TEMPL_NEW, RC);
	}

	/**
	 * Frames a command: the sequence byte, the body and two checksum bytes are stuffed together,
	 * then wrapped as 0x02 0x61 ... 0x1B 0x03. The checksum covers the body only, not the sequence
	 * byte.
	 */
	private byte[] getCommandPacket(final byte[] data, final byte RC) {
		final byte[] unStuffedData = new byte[3 + data.length];
		unStuffedData[0] = RC;
		System.arraycopy(data, 0, unStuffedData, 1, data.length);
		final byte[] CRC = calculateCRC(data);
		unStuffedData[unStuffedData.length - 2] = CRC[0];
		unStuffedData[unStuffedData.length - 1] = CRC[1];
		final byte[] stuffedData = stuffing(unStuffedData);
		// For ENROLL_INIT_ASYNC (22 bytes) the unstuffed part is 25 bytes; its second byte 0x13
		// alone becomes 1B 14, so the framed command is at least 30 bytes.
		final byte[] command = new byte[2 + stuffedData.length + 2];
		command[0] = 2;
		command[1] = 'a'; // 0x61
		System.arraycopy(stuffedData, 0, command, 2, stuffedData.length);
		command[command.length - 2] = (byte) 0x1B;
		command[command.length - 1] = 3;
		return command;
	}
	
	/**
	 * An ACK is 0x02, 'b' and the stuffed sequence byte, with no checksum or ETX; RC 0x11 gives 02
	 * 62 1B 12.
	 */
	private byte[] getACKCommand(final byte RC) throws Exception {
		final byte[] stufedRC = stuffing(RC);
		final byte[] ACK = new byte[2 + stufedRC.length];
		ACK[0] = 2;
		ACK[1] = 'b';
		System.arraycopy(stufedRC, 0, ACK, 2, stufedRC.length);
		return ACK;
	}

	/**
	 * A NACK differs from an ACK only in its second byte, 'd'.
	 */
	private byte[] getNACK(final byte RC) throws Exception {
		final byte[] stufedRC = stuffing(RC);
		final byte[] NACK = new byte[2 + stufedRC.length];
		NACK[0] = 2;
		NACK[1] = 'd';
		System.arraycopy(stufedRC, 0, NACK, 2, stufedRC.length);
		return NACK;
	}

    /**
     * Builds the verify command. Each template is wrapped as six fixed bytes, its length LSB first
     * and its data; the 8-byte header carries the timeout in byte 0 and the wrapped length in
     * bytes 6 and 7.
     */
    private byte[] getVerifyISOCommand(Vector templates, byte RC, FpsConfig fpsConfig){
		if(help){
			Log.d("Prowess SDK 2.5.5fFPS","Inside verify FP ");
		}
		if(help){
			Log.d("Prowess SDK 2.5.5fFPS", "v: " + templates);
		}

		byte[][] data = new byte[templates.size()][];
		byte[] templateSize = null;
		byte[] templateSize2 = null;
		int totalSize = 0;
		byte[] template = null;
		byte[] finData = null;
		byte[] formatedData = null;
		byte[] header = { 0, 0x00, 0x05, 0, 0, (byte) 0x3F, 0, 0 };
		byte[] ISOTemp = { 0x40, 0x02, 0, (byte) 0xFF, 1, 0x6E };
		int len = 0;

		for(int i = 0; i < templates.size(); i++){
			template = (byte[]) templates.elementAt(i);
			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "template is : " + HexString.bufferToHex(template));
			}

			len = template.length;
			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "Int to Hex " + Integer.toHexString(template.length));
			}

			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "template length is : " + len);
			}

			// LSB first: a 100-byte template gives 64 00.
			templateSize = getLen(len, false);
			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "template size is : " + HexString.bufferToHex(templateSize));
			}

			totalSize += (len + 8);
			data[i] = new byte[len + 8];

			data[i][0] = ISOTemp[0];
			data[i][1] = ISOTemp[1];
			data[i][2] = ISOTemp[2];
			data[i][3] = ISOTemp[3];
			data[i][4] = ISOTemp[4];
			data[i][5] = ISOTemp[5];
			data[i][6] = templateSize[0];
			data[i][7] = templateSize[1];

			System.arraycopy(template, 0, data[i], 8, len);
			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "data in loop  is : " + HexString.bufferToHex(data[i]));
			}

			// Only the last template's wrapped length reaches header bytes 6 and 7, so the header
			// describes one template.
			templateSize2 = getLen(data[i].length, false);
			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "templatesize2  is : " + HexString.bufferToHex(templateSize2));
			}
		}

		// getTimeOut() goes straight into byte 0; the 0 to 120 range was checked by the caller.
		header[0] = fpsConfig.getTimeOut();
		if(help){
			Log.d("Prowess SDK 2.5.5fFPS", "Verify time out is : " + fpsConfig.getTimeOut());
		}

		header[1] = 0;
		header[6] = templateSize2[0];
		header[7] = templateSize2[1];

		if(help){
			Log.d("Prowess SDK 2.5.5fFPS", "ISOTemp loop  is : " + HexString.bufferToHex(ISOTemp));
		}

		// The length counts header plus the templates, 108+8 = 116 in the example. Its two bytes
		// are written swapped below.
		byte[] totLen = getLen(totalSize + 8, true);
		if(help){
			Log.d("Prowess SDK 2.5.5fFPS", "totlen  is : " + HexString.bufferToHex(totLen));
		}

		// The layout is 6 lead bytes (02 61 RC 20 plus a two-byte length), the 8-byte header, the
		// wrapped templates and 2 CRC bytes. One 100-byte template gives totalSize 108 and an
		// array of 124, with the CRC at 122 and 123.
		finData = new byte[totalSize + 6 + 10];

		if(help){
			Log.d("Prowess SDK 2.5.5fFPS", "findata  length is : " + finData.length);
		}

		finData[0] = 0x02;
		finData[1] = 0x61;
		finData[2] = RC;
		finData[3] = (byte) 0x20;
		finData[4] = totLen[1];
		finData[5] = totLen[0];

		if(help){
			Log.d("Prowess SDK 2.5.5fFPS", "header  length is : " + HexString.bufferToHex(header));
		}

		System.arraycopy(header, 0, finData, 6, header.length);

		if(help){
			Log.d("Prowess SDK 2.5.5fFPS", "findata  is : " + HexString.bufferToHex(finData));
		}

		len = 6 + 8;
		for(int i = 0; i < templates.size(); i++){
			System.arraycopy(data[i], 0, finData, len, data[i].length);
			len += data[i].length;
		}

		if(help){
			Log.d("Prowess SDK 2.5.5fFPS", "findata  is :" + HexString.bufferToHex(finData));
		}

		byte[] crc = null;
		try{
			// The checksum covers index 3 up to len, that is 0x20, the two length bytes, the
			// header and the templates; with len 122 that is 119 bytes.
			byte[] crcdata = new byte[len - 3];
			System.arraycopy(finData, 3, crcdata, 0, crcdata.length);
			crc = calculateCRC(crcdata);
		} catch(Exception e){
			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "Exc : " + e);
			}
			System.out.println("Exc :" + e);
		}

		finData[len] = crc[0];
		finData[len + 1] = crc[1];

		// Stuffing covers index 2 up to len + 1, the sequence byte through both checksum bytes;
		// for len 122 that is indexes 2 to 123, and 02 61 and 1B 03 are then written around the
		// result.
		byte[] stuffData = new byte[len];
		System.arraycopy(finData, 2, stuffData, 0, stuffData.length);
		byte[] stuffedData = stuffing(stuffData);
		formatedData = new byte[stuffedData.length + 4];
		System.arraycopy(stuffedData, 0, formatedData, 2, stuffedData.length);
		formatedData[0] = 0x02;
		formatedData[1] = 0x61;
		formatedData[formatedData.length - 2] = 0x1B;
		formatedData[formatedData.length - 1] = 0x03;
		return formatedData;
	}

    /*Packet to verify finger print in PKMAT format*/
    private byte[] getVerifyPKMATCommand(Vector templates, byte RC, FpsConfig fpsConfig, boolean blPK_MAT){
		if(help){
			Log.d("Prowess SDK 2.5.5fFPS","Inside getVerifyPKMATCommand FP ");
		}

		byte[] HEADER = { 0x20, 0x08, 0x02, 0, 0, 0x05, 0, 0, 0x35, 0, 0x02 },
		template = null;
		byte[] finData = null;
		byte[] formatedData = null;
		int len = 0;
		
		// The alternative format byte 0x03 replaces 0x35 for the retry after -35.
		if(blPK_MAT){
			HEADER[8] = 0x03;
		}

		HEADER[3] = fpsConfig.getTimeOut();
		
		// Only the last element survives this loop; the callers pass a single template.
		for(int i = 0; i < templates.size(); i++){
			template = (byte[]) templates.elementAt(i);

			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "template is : " + HexString.bufferToHex(template));
			}
		}

		// Template length goes LSB first into HEADER[9] and [10], so 512 bytes give 00 02.
		// HEADER[1] and [2] take that length plus 8, so 512 gives 08 02.
		int tmplen = template.length;
		int l = tmplen / 256;
		int h = tmplen % 256;
		HEADER[9] = (byte)(0xff & h);
		HEADER[10] = (byte)(0xff & l);


		tmplen = (template.length + 8);
		l = tmplen / 256;
		h = tmplen % 256;
		HEADER[1] = (byte)(0xff & h);
		HEADER[2] = (byte)(0xff & l);
		
		// 3 lead bytes, 11 header bytes, the template and 2 checksum bytes; for 512 bytes that is
		// 528.
		finData = new byte[3 + HEADER.length + template.length + 2];

		finData[0] = 0x02;
		finData[1] = 0x61;
		finData[2] = RC;

		System.arraycopy(HEADER, 0, finData, 3, HEADER.length);
		System.arraycopy(template, 0, finData, (3 + HEADER.length), template.length);

		len = (3 + HEADER.length + template.length);

		if(help){
			Log.e("Prowess SDK 2.5.5fFPS", " >> FinalData  is :" + HexString.bufferToHex(finData));
		}

		byte[] crc = null;
		try{
			byte[] crcdata = new byte[len - 3];
			System.arraycopy(finData, 3, crcdata, 0, crcdata.length);
			crc = calculateCRC(crcdata);
		} catch(Exception e){
			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "Exc : " + e);
			}
			System.out.println("Exc :" + e);
		}

		finData[len] = crc[0];
		finData[len + 1] = crc[1];

		// Stuffing again runs from the sequence byte through the checksum, and 02 61 is written
		// afresh in front.
		byte[] stuffData = new byte[len];
		System.arraycopy(finData, 2, stuffData, 0, stuffData.length);
		byte[] stuffedData = stuffing(stuffData);
		formatedData = new byte[stuffedData.length + 4];
		System.arraycopy(stuffedData, 0, formatedData, 2, stuffedData.length);
		formatedData[0] = 0x02;
		formatedData[1] = 0x61;
		formatedData[formatedData.length - 2] = 0x1B;
		formatedData[formatedData.length - 1] = 0x03;
		return formatedData;
	}

    /**
     * The command is built first, so the RC inside it is the value the ACK must echo; the junk
     * flush comes between building and sending.
     */
    private byte[] verifyFpISO(Vector templates, OutputStream outSt, InputStream inSt, FpsConfig fpsConfig) throws Exception{
		byte[] command = getVerifyISOCommand(templates, RC, fpsConfig);
		
		vFlushJunkData();
		if(help){
			Log.d("Prowess SDK 2.5.5fFPS", "Verify FP Command: " + HexString.bufferToHex(command));
		}

		return sendFPPackets1(new byte[][]{ command }, RC, outSt, inSt, true);
	}

    private byte[] verifyPKMATFpISO(Vector templates, OutputStream outSt, InputStream inSt, FpsConfig fpsConfig, boolean blPK_MAT) throws Exception{
		byte[] command = getVerifyPKMATCommand(templates, RC, fpsConfig, blPK_MAT);
		
		vFlushJunkData();
		if(help){
			Log.d("Prowess SDK 2.5.5fFPS", "Verify PKMAT FP Command: " + HexString.bufferToHex(command));
		}

		return sendPKMATFPPackets1(new byte[][]{ command }, RC, outSt, inSt, true);
	}

    /**
     * Capture path for plain templates: isVerify false lets processPacket parse the template and
     * quality from the first data packet.
     */
    private byte[] getFPTemplate(OutputStream outSt, InputStream inSt, int option) throws Exception{
		byte[] command = getTemplateCommand(RC, option);
		
		vFlushJunkData();
		if(help){
			Log.e("Prowess SDK 2.5.5fFPS", "Command is : " + HexString.bufferToHex(command));
		}

		return sendFPPackets1(new byte[][]{ command }, RC, outSt, inSt, false);
	}

    private byte[] getPKMATTemplate(OutputStream outSt, InputStream inSt, int option) throws Exception{
		byte[] command = getPKMATTemplateCmd(RC, option);
		
		vFlushJunkData();
		if(help){
			Log.e("Prowess SDK 2.5.5fFPS", "getPKMATTemplate Command is:\n" + HexString.bufferToHex(command));
		}

		return sendPKMATFPPackets1(new byte[][]{ command }, RC, outSt, inSt, false);
	}
    
	/*Packet to get finger print image*/
    private byte[] getFpImage_new(OutputStream outSt, InputStream inSt, TemplateModes tmode, byte bWsqCmpRatio) throws Exception{
		// A null command means an unsupported mode and is returned as null before anything is
		// sent.
		byte[] command = getEnrollCommand_New(RC, tmode, bWsqCmpRatio);
		if(command == null){
			return null;
		}
		vFlushJunkData();
		if(help){
			Log.e("Prowess SDK 2.5.5fFPS", ">>> The Command is :\n" + HexString.bufferToHex(command));
		}

		return sendFPPackets_new( new byte[][]{ command }, RC, outSt, inSt, tmode);
	}

    /**
     * Sends each packet and waits for its ACK; the RC parameter, not the static field, is what the
     * ACK must echo, and getACKrNACK then increments the static field.
     */
    private byte[] sendFPPackets1(byte[][] packets, byte RC, OutputStream outSt, InputStream inSt, boolean isVerify) throws Exception{
		for(int i = 0; i < packets.length; i++){
			if(help){
				Log.e("Prowess SDK 2.5.5fFPS", "Packet i: " + i + "\n" + HexString.bufferToHex(packets[i]));
			}
			byte[] cmd = packets[i];
			// flush only pushes output; stray input was already drained by vFlushJunkData before
			// this point.
			outSt.flush();
			SystemClock.sleep(50);
			outSt.write(cmd);

			// Without an ACK, res stays null, so no reply of an earlier exchange is returned.
			res = null;
			if(getACKrNACK(RC, inSt)){

				if(help){
					Log.d("Prowess SDK 2.5.5fFPS", "ack rcvd");
				}

				res = recvResponseData1(outSt, inSt, isVerify);
			}
		}
		return res;
	}
    
    private byte[] sendPKMATFPPackets1(byte[][] packets, byte RC, OutputStream outSt, InputStream inSt, boolean isVerify) throws Exception{
		for(int i = 0; i < packets.length; i++){
			if(help){
				Log.e("Prowess SDK 2.5.5fFPS", "sendPKMATFPPackets1 Packet i: " + i + "\n" + HexString.bufferToHex(packets[i]));
			}
			byte[] cmd = packets[i];
			outSt.flush();
			SystemClock.sleep(50);
			outSt.write(cmd);

			res = null;
			if(getACKrNACK(RC, inSt)){

				if(help){
					Log.d("Prowess SDK 2.5.5fFPS", "sendPKMATFPPackets1 ack rcvd");
				}

				res = recvPKMATResponseData1(outSt, inSt, isVerify);
			}
		}
		return res;
	}

    /**
     * Unlike sendFPPackets1 there is no 50 ms pause before writing.
     */
    private byte[] sendFPPackets_new(byte[][] packets, byte RC, OutputStream outSt, InputStream inSt, TemplateModes tmode) throws Exception{
		for(int i = 0; i < packets.length; i++){
			byte[] cmd = packets[i];
			outSt.flush();
			outSt.write(cmd);
			
			// Emptied before the ACK wait, so without an ACK the image getters find an empty
			// template and report FAILURE.
			fpTemplate = new byte[0];
			res = null;
			if(getACKrNACK(RC, inSt)){
				res = recvResponseData_new(outSt, inSt, tmode);
			}
		}
		return res;
	}

    /**
     * Used for the last or only match packet; it returns the last raw frame as received, still
     * framed and stuffed, and the match methods unstuff it. Exceptions propagate to the caller.
     */
    private byte[] sendFPPackets2(byte[][] packets, byte RC, OutputStream outSt, InputStream inSt) throws Exception{
		for(int i = 0; i < packets.length; i++){
			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "resp12 and 13 ");
			}

			byte[] cmd = packets[i];
			outSt.flush();
			if(help){
				Log.e("Prowess SDK 2.5.5fFPS", "SendFpPackets Command :\n" + HexString.bufferToHex(cmd));
			}
			outSt.write(cmd);

			res = null;
			if(getACKrNACK(RC, inSt)){
				res = recvResponseData2(outSt, inSt);
			}
		}
		return res;
	}

    /**
     * Accepts the reply only when byte 1 is the ACK byte 0xE2 and its unstuffed tail starts with
     * RC. For RC 5, 02 E2 05 passes and RC becomes 6; for RC 0x1B, 02 E2 1B 1B unstuffs to 1B and
     * passes as well.
     */
    private boolean getACKrNACK(byte RC, InputStream inSt) throws Exception{

		byte[] res = receiveACKrNACK(inSt);
		// Shorter replies, such as a read cut short by an exception, count as no ACK. A null from
		// receiveACKrNACK makes res.length throw, which reaches the caller's catch.
		if(res.length < 3){
			return false;
		}

		byte[] rxdRC = new byte[res.length - 2];
		System.arraycopy(res, 2, rxdRC, 0, rxdRC.length);
		if(res[1] == (byte) 0xE2 && unStuff(rxdRC)[0] == RC){
			FPS.RC++;
			return true;
		} else{
			return false;
		}
	}
    /**
     * The ACK echoes the frame's own sequence byte, unStuffed[0], not the command's RC.
     */
    private void sendFpACK(byte RC, OutputStream outSt, InputStream inSt) throws Exception{
		byte[] ackCommand = getACKCommand(RC);
		byte[] cmd = ackCommand;
		outSt.flush();
		outSt.write(cmd); 
	}
    private void sendFpNACK(byte RC, OutputStream outSt, InputStream inSt) throws Exception{
		byte[] nackCommand = getNACK(RC);
		byte[] cmd = nackCommand;
		outSt.flush();
		outSt.write(cmd);
	}

    /**
     * Reads the PKMAT first data packet: the total size from bytes 1 and 2 (LSB first), a timeout
     * check on bytes 4 to 6 and, unless verifying, the template after the marker. With
     * blOnlyTemplate it returns the template; failures return data unchanged.
     */
    private byte[] processPKMATPacket(byte[] data, boolean blOnlyTemplate, boolean isVerify){
		try{
			byte[] len = new byte[2];
			// data[1] = 0x04 and data[2] = 0x02 give 0x0204 = 516 and totalPackets 1; a size of
			// 2048 gives 3.
			len[0] = data[2];
			len[1] = data[1];
			totalSize = Integer.parseInt(HexString.bufferToHex(len), 16);
			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "processPKMATPacket totalSize : " + totalSize);
			}
			totalPackets = ((totalSize / (1024)) + 1);
			currentPacket = 1;
	
			if(data != null){
				// 05 00 FA at bytes 4 to 6 marks a timeout; data is returned unparsed with
				// TIME_OUT in returnCode.
				if(data[4] == 5){
					if(data[5] == 0){
						if(data[6] == (byte) 0xFA){
							if(help){
								Log.e("Prowess SDK 2.5.5fFPS", ">>> >> processPKMATPacket > Timeout has Occourred");
							}
							returnCode = TIME_OUT;
							return data;
						}
					}
				}
			}
			
			// Verify replies carry no template, so they are returned before the marker search.
			if(isVerify){
				return data;
			}
			
			// Searches the hex text of the first 20 bytes. A marker starting at hex position 10
			// (byte 5) gives offset (10 + 10) / 2 = 10; a missing marker gives (-1 + 10) / 2 = 4.
			int offset = HexString.bufferToHex(data, 0, 20).indexOf("FFFFFFFF02");
			offset = (offset + 10) / 2; // hex char position just past the 5-byte marker, turned into a byte offset
			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "processPKMATPacket offset : " + offset + ", Data Length: " + data.length);
			}
			if(help){
				Log.e("Prowess SDK 2.5.5fFPS", "processPKMATPacket Data Received at ZERO   : " + HexString.bufferToHex(data));
			}
			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "processPKMATPacket Data at offset : " + HexString.bufferToHex(data, offset, 20));
			}

			// The template is the packet minus 12 bytes, copied from offset, so offset must not
			// exceed 12. For a 600-byte packet and offset 10, bytes 10 to 597 are copied; offset
			// 19 would overrun, the copy throws, and fpTemplate stays a zero-filled 588-byte
			// array.
			fpTemplate = new byte[data.length - 12];
			offset += 0;
			System.arraycopy(data, offset, fpTemplate, 0, fpTemplate.length);
			if(help){
				Log.e("Prowess SDK 2.5.5fFPS", "processPKMATPacket Current offset : " + offset + ", fpTemplate Length : " + fpTemplate.length);
			}
			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "processPKMATPacket Current fpTemplate : " + HexString.bufferToHex(fpTemplate));
			}

			// Reading index 26 throws for templates shorter than 27 bytes, which ends the method
			// through the catch before iGlbFingerQuality changes.
			String.format("%X", fpTemplate[26]);
			iGlbFingerQuality = -1; // NOT SUPPORTED IN PKMAT FP SENSOR
			if(help){
				Log.e("Prowess SDK 2.5.5fFPS", "processPKMATPacket Current Quality : NOT SUPPORTED");
			}

			if(blOnlyTemplate){
				return fpTemplate;
			}

			return data;
		} catch(Exception e){
			if(help){
				Log.e("Prowess SDK 2.5.5fFPS", "processPKMATPacket Ignore Exception during verify template ");
				Log.d("Prowess SDK 2.5.5fFPS", "Exception in processPKMATPacket " + e);
				e.printStackTrace();
			}
		}
		return data;
	}

    /**
     * Reads the plain first data packet: sizes as in processPKMATPacket, then the template after
     * the marker with its own 2-byte length, the quality at template byte 26, and finally the
     * image data after the template. With blOnlyTemplate it returns data whole, unlike
     * processPKMATPacket.
     */
    private byte[] processPacket(byte[] data, boolean blOnlyTemplate, boolean isVerify){
		try{
			byte[] len = new byte[2];
			len[0] = data[2];
			len[1] = data[1];
			totalSize = Integer.parseInt(HexString.bufferToHex(len), 16);
			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "ProcessPacket totalSize : " + totalSize);
			}
			totalPackets = ((totalSize / (1024)) + 1);
			currentPacket = 1;

			if(data != null){
				if(data[4] == 5){
					if(data[5] == 0){
						if(data[6] == (byte) 0xFA){
							if(help){
								Log.e("Prowess SDK 2.5.5fFPS", ">>> >> processPacket > Timeout has Occourred");
							}
							returnCode = TIME_OUT;
							return data;
						}
					}
				}
			}
			
			if(isVerify){
				return data;
			}
			
			// A marker at hex position 20 gives offset 15; bytes 15 and 16 then hold the template
			// length LSB first, such as 2C 01 for 300.
			int offset = HexString.bufferToHex(data, 0, 20).indexOf("FFFFFFFF6E");
			offset = (offset + 10) / 2; // hex char position just past the 5-byte marker, turned into a byte offset
			if(help){
				Log.e("Prowess SDK 2.5.5fFPS", "ProcessPacket offset : " + offset);
			}
			if(help){
				Log.e("Prowess SDK 2.5.5fFPS", "ProcessPacket Data Length: " + data.length);
			}
			if(help){
				Log.e("Prowess SDK 2.5.5fFPS", "ProcessPacket Data Received at ZERO   : " + HexString.bufferToHex(data));
			}
			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "ProcessPacket Data at offset : " + HexString.bufferToHex(data, offset, 20));
			}

			// After the two length bytes are skipped, the template in the example is bytes 17 to
			// 316.
			fpTemplate = new byte[getLen(data, offset, false)];
			
			offset += 2;
			
			System.arraycopy(data, offset, fpTemplate, 0, fpTemplate.length);
			
			if(help){
				Log.e("Prowess SDK 2.5.5fFPS", "ProcessPacket Current offset : " + offset);
			}
			
			if(help){
				Log.e("Prowess SDK 2.5.5fFPS", "ProcessPacket Current fpTemplate Length : " + fpTemplate.length);
			}
			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "ProcessPacket Current fpTemplate : " + HexString.bufferToHex(fpTemplate));
			}

			String sQual = String.format("%X", fpTemplate[26]);
			// Stores the signed byte, so 0x90 reads as -112, unlike the 0 to 100 scale from status
			// frames.
			iGlbFingerQuality = fpTemplate[26];

			// Receive loops that need only fpTemplate and the quality stop here and keep the whole
			// packet.
			if(blOnlyTemplate){
				return data;
			}

			if(help){
				Log.e("Prowess SDK 2.5.5fFPS", "ProcessPacket Current Quality : " + sQual + ", Val: " + fpTemplate[26]);
			}

			// Skips the template, then 7 more bytes when bytes +7 and +8 are 0 and 10, else 3; in
			// the example the image starts at 324 or 320.
			offset += fpTemplate.length;
			if(data[offset + 7] == 0 && data[offset + 8] == 10){
				offset += 7;
			} else{
				offset += 3;
			}

			byte[] imgHeader = new byte[12];
			System.arraycopy(data, offset, imgHeader, 0, imgHeader.length);

			// Everything from the image start to the end of the packet is returned as image data.
			byte[] imgData = new byte[data.length - offset];
			System.arraycopy(data, offset, imgData, 0, imgData.length);

			return imgData;
		} catch(Exception e){
			if(help){
				Log.e("Prowess SDK 2.5.5fFPS", "Ignore Exception during verify template ");
				Log.e("Prowess SDK 2.5.5fFPS", "Exception in ProcessPacket " + e);
				e.printStackTrace();
			}
		}
		// Any exception returns the packet unchanged; fields set before the failure, such as a
		// fresh fpTemplate, keep their new values.
		return data;
	}

	 /**
	  * One-shot task for the receive timer: it raises toWaitFpsStopRecv, cancels the static timer
	  * and records FAILURE.
	  */
	 private TimerTask timeOutTask() {

		  TimerTask timer = new TimerTask() {
				@Override
				public void run() {
					 if (help) {
						  Log.d("Prowess SDK 2.5.5fFPS", "<<<<< <<<< <<< << < Timeout Happened > >> >>> >>>> >>>>>");
					 }

					 toWaitFpsStopRecv = true;
					 cancelTimer();
					 returnCode = FAILURE;
				}
		  };

		  return timer;
	 }


	 /**
	  * Replaces the static timer with a new one and schedules the task once after liTimeout ms.
	  */
	 private void startTimer(long liTimeout) {
		  try {
				timer = new Timer();
				task = timeOutTask();

				if (help) {
					 Log.d("Prowess SDK 2.5.5fFPS", "<<<<< <<<< <<< << < Timer Started > >> >>> >>>> >>>>>");
				}
				timer.schedule(task, liTimeout);

		  } catch (Exception e) {
				returnCode = FAILURE;
		  }
	 }

	 /**
	  * Cancels and clears the static timer; with no timer set, the NullPointerException is caught
	  * and only FAILURE is recorded.
	  */
	 private void cancelTimer() {
		  try {
				timer.cancel();
				task = null;
				timer = null;

				if (help) {
					 Log.d("Prowess SDK 2.5.5fFPS", "<<<<< <<<< <<< << < Timer canceled > >> >>> >>>> >>>>>");
				}
		  } catch (Exception e) {
				returnCode = FAILURE;
		  }

	 }

	 /**
	  * Receive loop for PKMAT replies. Each frame is read from STX to DLE ETX, checked,
	  * acknowledged or rejected, and its payload joined; the loop goes on until hasNextPacket ends
	  * it. Failures return null and clear fpTemplate, respData and the quality.
	  */
	 private byte[] recvPKMATResponseData1(OutputStream outSt, InputStream inSt, boolean isVerify) throws Exception {
		  if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "recvPKMATResponseData1");
		  }
		  boolean hasNextPacket = false;
		  ByteBuffer buffer = new ByteBuffer();
		  int packet = 0;
		  ER_COUNT = 0;
		  try {
				do {
					 // Blocks until a whole frame arrives; end of stream throws EOFException,
					 // which ends the loop through the catch with null.
					 byte[] response = receive((byte) 2, (byte) 3, inSt);
					 if (response.length == 0 || response == null) {
						  throw new RuntimeException("Not able to receive Sagem Response");
					 }

					 if (help) {
						  Log.d("Prowess SDK 2.5.5fFPS", "Got STX & ETX ");
					 }
					 if (help) {
						  Log.d("Prowess SDK 2.5.5fFPS", "recvPKMATResponseData1 Respnse " + HexString.bufferToHex(response));
					 }
					 // Status bytes are read from the raw, still stuffed frame, so a frame shorter
					 // than 11 bytes throws here and the whole receive fails.
					 if (response[7] == 1) {
						  FingerPosition = response[10];
					 } else if (response[7] == -128 || response[7] == 64) {
						  bytequality = response[10];
						  if (help) {
								Log.d("Prowess SDK 2.5.5fFPS", "recvPKMATResponseData1 print value of bytequality" + bytequality);
						  }
						  int converter = (bytequality & 0xff);
						  iGlbFingerQuality = (int) ((converter / 255.0f) * 100);
					 }

					 // from response removing STX + PacketID + ... + ETX + BCC
					 byte pac_ID = response[1];
					 byte[] dataForUnstuff = new byte[response.length - 4];
					 System.arraycopy(response, 2, dataForUnstuff, 0, dataForUnstuff.length);
					 response = null;

					 // After unstuffing the payload is the sequence byte, the function byte and
					 // data, then two checksum bytes.
					 byte[] unStuffed = unStuff(dataForUnstuff);

					 byte[] temp = new byte[unStuffed.length - 3];
					 System.arraycopy(unStuffed, 1, temp, 0, temp.length);
					 // The checksum covers everything between the sequence byte and the checksum,
					 // matching how getCommandPacket builds it.
					 byte[] crc = calculateCRC(temp);

					 if (crc[0] == unStuffed[unStuffed.length - 2] && crc[1] == unStuffed[unStuffed.length - 1]) {
						  // The ACK goes out before the payload is parsed; a later parse failure
						  // does not undo it.
						  sendFpACK(unStuffed[0], outSt, inSt);
						  ER_COUNT = 0;

						  if (help) {
								Log.d("Prowess SDK 2.5.5fFPS", "CRC OK : " + packet);
						  }
						  byte functionID = unStuffed[1];
						  // 'q' frames (0x71, ID_ASYNCHRONOUS_MESSAGE) keep the loop going and are
						  // not stored; other frames continue it only if their id is neither
						  // LAST_DATA_PACKET_ID nor SINGLE_DATA_PACKET_ID.
						  hasNextPacket = hasNextPacket(pac_ID) || functionID == 'q';
						  if (functionID != 'q') {
								byte[] data = new byte[unStuffed.length - 3];
								System.arraycopy(unStuffed, 1, data, 0, data.length);
								// -63 is 0xC1, FIRST_DATA_PACKET_ID. Every other data packet, a
								// single one included, is appended raw; the first is replaced by
								// the template processPKMATPacket extracts.
								if (pac_ID != -63) {
									 packet++;
									 buffer.appendBytes(data);
									 totalPackets = (totalSize / 1024) + 1;
									 currentPacket = packet;
									 resp1 = data;
									 if (help) {
										  Log.d("Prowess SDK 2.5.5fFPS", "Going via != FIRST_DATA_PACKET_ID");
									 }
									 processPKMATPacket(data, true, isVerify);
									 data = null;
								} else {
									 packet = 1;
									 if (help) {
										  Log.d("Prowess SDK 2.5.5fFPS", "Going via packet = 1");
									 }
									 // packet restarts at 1; if the template cannot be parsed,
									 // processPKMATPacket returns the packet itself and that is
									 // appended instead.
									 buffer.appendBytes(processPKMATPacket(data, true, isVerify));
								}
						  }
					 } else {
						  // After three NACKs in a row, the next bad frame is ACKed anyway and the
						  // counter restarts. A NACKed frame is sent again, so the loop reads on;
						  // after the forced ACK it repeats only if the last good frame asked for
						  // more.
						  if (ER_COUNT >= 3) {
								sendFpACK(unStuffed[0], outSt, inSt);
								ER_COUNT = 0;
						  } else {
								sendFpNACK(unStuffed[0], outSt, inSt);
								ER_COUNT++;
								hasNextPacket = true;
						  }
						  if (help) {
								Log.d("Prowess SDK 2.5.5fFPS", "CRC Failed : " + packet);
						  }
					 }
				} while (hasNextPacket);
				aSynchDataAvailable = false;

				if (help) {
					 Log.d("Prowess SDK 2.5.5fFPS", "recvResponse1 asyndata liblog1" + aSynchDataAvailable);
				}
		  } catch (Exception e) {
				if (help) {
					 Log.e("Prowess SDK 2.5.5fFPS", ">>> >> > IOException in l_recvResponseData1 " + e);
					 e.printStackTrace();
				}
				// Clears the capture state so the getters report FAILURE instead of returning data
				// from an earlier capture.
				respData = null;
				fpTemplate = null;
				iGlbFingerQuality = 0;
				aSynchDataAvailable = false;
				return null;
		  }
		  aSynchDataAvailable = false;
		  if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "recvResponse1 asyndata liblog2" + aSynchDataAvailable);
		  }

		  // Returns every payload of this call, accumulated in buffer; resp1 keeps it for
		  // bGetMinutiaeData.
		  resp1 = buffer.getBuffer();
		  return resp1;
	 }

	 /**
	  * Same loop as recvPKMATResponseData1 but parsing with processPacket; since that returns the
	  * packet whole when only the template is wanted, the joined buffer keeps the first data
	  * packet unchanged.
	  */
	 private byte[] recvResponseData1(OutputStream outSt, InputStream inSt, boolean isVerify) throws Exception {
		  boolean hasNextPacket = false;
		  ByteBuffer buffer = new ByteBuffer();
		  int packet = 0;
		  ER_COUNT = 0;
		  try {
				do {

					 byte[] response = receive((byte) 2, (byte) 3, inSt);
					 if (response.length == 0 || response == null) {
						  throw new RuntimeException("Not able to receive Sagem Response");
					 }

					 if (help) {
						  Log.d("Prowess SDK 2.5.5fFPS", "Got STX & ETX ");
					 }
					 if (help) {
						  Log.d("Prowess SDK 2.5.5fFPS", "Respnse " + HexString.bufferToHex(response));
					 }
					 if (response[7] == 1) {
						  FingerPosition = response[10];
					 } else if (response[7] == -128 || response[7] == 64) {
						  bytequality = response[10];
						  if (help) {
								Log.d("Prowess SDK 2.5.5fFPS", "print value of bytequality" + bytequality);
						  }
						  int converter = (bytequality & 0xff); // converting signed to unsigned
						  iGlbFingerQuality = (int) ((converter / 255.0f) * 100);
					 }

					 // from response removing STX + PacketID + ... + ETX + BCC
					 byte pac_ID = response[1];
					 byte[] dataForUnstuff = new byte[response.length - 4];
					 System.arraycopy(response, 2, dataForUnstuff, 0, dataForUnstuff.length);
					 response = null;

					 byte[] unStuffed = unStuff(dataForUnstuff);

					 byte[] temp = new byte[unStuffed.length - 3];
					 System.arraycopy(unStuffed, 1, temp, 0, temp.length);
					 byte[] crc = calculateCRC(temp);

					 if (crc[0] == unStuffed[unStuffed.length - 2] && crc[1] == unStuffed[unStuffed.length - 1]) {
						  sendFpACK(unStuffed[0], outSt, inSt);
						  ER_COUNT = 0;

						  if (help) {
								Log.d("Prowess SDK 2.5.5fFPS", "CRC OK : " + packet);
						  }
						  byte functionID = unStuffed[1];
						  hasNextPacket = hasNextPacket(pac_ID) || functionID == 'q';
						  if (functionID != 'q') {

								byte[] data = new byte[unStuffed.length - 3];
								System.arraycopy(unStuffed, 1, data, 0, data.length);

								if (pac_ID != -63) {
									 packet++;
									 buffer.appendBytes(data);
									 totalPackets = (totalSize / 1024) + 1;
									 currentPacket = packet;
									 resp1 = data;
									 // Called for its side effects: fpTemplate, totalSize and the
									 // quality are updated from this packet.
									 processPacket(data, true, isVerify);
									 data = null;
								} else {
									 packet = 1;
									 buffer.appendBytes(processPacket(data, true, isVerify));
								}

						  }
					 } else {

						  if (ER_COUNT >= 3) {
								sendFpACK(unStuffed[0], outSt, inSt);
								ER_COUNT = 0;
						  } else {
								sendFpNACK(unStuffed[0], outSt, inSt);
								ER_COUNT++;
								hasNextPacket = true;
						  }
						  if (help) {
								Log.d("Prowess SDK 2.5.5fFPS", "CRC Failed : " + packet);
						  }
					 }
				} while (hasNextPacket);
				aSynchDataAvailable = false;

				if (help) {
					 Log.d("Prowess SDK 2.5.5fFPS", "recvResponse1 asyndata liblog1" + aSynchDataAvailable);
				}
		  } catch (Exception e) {

				if (help) {
					 Log.e("Prowess SDK 2.5.5fFPS", ">>> >> > IOException in l_recvResponseData1 " + e);
					 e.printStackTrace();
				}
				respData = null;
				fpTemplate = null;
				iGlbFingerQuality = 0;
				aSynchDataAvailable = false;
				return null;
		  }
		  aSynchDataAvailable = false;
		  if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "recvResponse1 asyndata liblog2" + aSynchDataAvailable);
		  }

		  resp1 = buffer.getBuffer();
		  return resp1;
	 }


	 /**
	  * Receive loop for image captures. Unlike the template loops it joins into the buffer field
	  * read by bGetImageData and keeps 'q' frames as data. After the loop it re-reads the kept
	  * frame for a timeout, then returns fpTemplate or the template part of that frame.
	  */
	 private byte[] recvResponseData_new(OutputStream outSt, InputStream inSt, TemplateModes tmode) throws Exception {
		  boolean hasNextPacket = false;
		  buffer = new ByteBuffer();
		  int packet = 0, attempt = 0;
		  ER_COUNT = 0;

		  count++;

		  try {
				do {
					 if (help) {
						  Log.e("Prowess SDK 2.5.5fFPS", ">>>>>>>>>>>>> Receiving DATA START ");
					 }
					 byte[] response = receive((byte) 2, (byte) 3, inSt);

					 if (response.length == 0 || response == null) {
						  if (help) {
								Log.e("Prowess SDK 2.5.5fFPS", "NO DATA RECEIVED THROWING RUNTIME EXCEPTION ");
						  }
						  throw new RuntimeException("Not able to receive Response");
					 }


					 if (help) {
						  Log.d("Prowess SDK 2.5.5fFPS", ">>>>>>>>>>>>> Received Data START\n" + HexString.bufferToHex(response));
					 }
					 if (help) {
						  Log.e("Prowess SDK 2.5.5fFPS", ">>>>>>>>>>>>> Received Data DONE");
					 }

					 // respData keeps the first frame over 25 bytes, and any short frame replaces
					 // it; frames of 30, 1030 and 8 bytes leave the 8-byte one.
					 if (response.length > 25) {
						  if (attempt < 1) { //not more than once
								respData = response;
								attempt++;
						  }
					 } else {
						  respData = response;
					 }

					 if (response[7] == 1) {
						  FingerPosition = response[10];
					 } else if (response[7] == -128 || response[7] == 64) {
						  bytequality = response[10];
						  if (help) {
								Log.d("Prowess SDK 2.5.5fFPS", "print value of bytequality" + bytequality);
						  }
						  int converter = (bytequality & 0xff); // converting signed to unsigned
						  iGlbFingerQuality = (int) ((converter / 255.0f) * 100);
					 }

					 // from response removing STX + PacketID + ... + ETX + BCC
					 byte pac_ID = response[1];
					 byte[] dataForUnstuff = new byte[response.length - 4];
					 System.arraycopy(response, 2, dataForUnstuff, 0, dataForUnstuff.length);
					 response = null;

					 byte[] unStuffed = unStuff(dataForUnstuff);

					 if (help) {
						  Log.d("Prowess SDK 2.5.5fFPS", "Unstuffed Response New : " + HexString.bufferToHex(unStuffed, 0, 5));
					 }
					 byte[] temp = new byte[unStuffed.length - 3];
					 System.arraycopy(unStuffed, 1, temp, 0, temp.length);
					 byte[] crc = calculateCRC(temp);

					 if (crc[0] == unStuffed[unStuffed.length - 2] && crc[1] == unStuffed[unStuffed.length - 1]) {
						  sendFpACK(unStuffed[0], outSt, inSt);
						  ER_COUNT = 0;

						  if (help) {
								Log.d("Prowess SDK 2.5.5fFPS", "CRC OK : <" + packet + "> Packet Over");
						  }
						  byte functionID = unStuffed[1];
						  hasNextPacket = hasNextPacket(pac_ID) || functionID == 'q';
						  if (help) {
								Log.i("Prowess SDK 2.5.5fFPS", "hasNextPacket: " + hasNextPacket);
						  }
						  byte[] data = new byte[unStuffed.length - 3];
						  System.arraycopy(unStuffed, 1, data, 0, data.length);
						  // Every frame but the first data packet is appended raw, status frames
						  // included.
						  if (pac_ID != -63) {
								packet++;
								if (help) {
									 Log.d("Prowess SDK 2.5.5fFPS", "Packet : " + packet);
								}
								buffer.appendBytes(data);
								totalPackets = (totalSize / 1024) + 1;
								currentPacket = packet;
								data = null;
						  } else {
								// The first data packet clears everything joined so far and puts
								// only its image part, as processPacket returns it, into the
								// buffer.
								packet = 1;
								buffer = new ByteBuffer();

								if (packet == 1 && tmode == TemplateModes.Wsq_Mode) {
									 if (help) {
										  Log.e("Prowess SDK 2.5.5fFPS", ">>>>> Modified for Wsq_Mode ");
									 }

									 byte[] bDataTemp = processPacket(data, false, false);
									 // In WSQ mode a further 24 bytes are cut from the image part:
									 // 1000 bytes from processPacket leave 976.
									 byte[] bToPut = new byte[bDataTemp.length - 24];

									 System.arraycopy(bDataTemp, 24, bToPut, 0, bToPut.length);

									 buffer.appendBytes(bToPut);
								} else {
									 if (help) {
										  Log.e("Prowess SDK 2.5.5fFPS", ">>>>> Original Code");
									 }

									 buffer.appendBytes(processPacket(data, false, false));
								}

						  }
					 } else {

						  if (ER_COUNT >= 3) {
								sendFpACK(unStuffed[0], outSt, inSt);
								ER_COUNT = 0;
						  } else {
								sendFpNACK(unStuffed[0], outSt, inSt);
								ER_COUNT++;
								hasNextPacket = true;
						  }
						  if (help) {
								Log.d("Prowess SDK 2.5.5fFPS", "CRC Failed : " + packet);
						  }
					 }
				} while (hasNextPacket);

				aSynchDataAvailable = false;
		  } catch (IOException ftInternal) {
				if (help) {
					 Log.e("Prowess SDK 2.5.5fFPS", ">>> >> > IOException in recvResponseData_new " + ftInternal);
					 ftInternal.printStackTrace();
				}
				buffer = new ByteBuffer();
				respData = null;
				fpTemplate = null;
				iGlbFingerQuality = 0;

				aSynchDataAvailable = false;
				return null;
		  } catch (Exception ex) {
				if (help) {
					 Log.e("Prowess SDK 2.5.5fFPS", ">>> >> > Exception in recvResponseData_new " + ex);
					 ex.printStackTrace();
				}
				buffer = new ByteBuffer();
				respData = null;
				fpTemplate = null;

				iGlbFingerQuality = 0;

				aSynchDataAvailable = false;
				return null;
		  }

		  aSynchDataAvailable = false;

		  try {
				// The kept frame still has its STX and packet id, so bytes 4 to 6 below count from
				// the frame start.
				byte[] bDataOutTmp = new byte[respData.length];
				System.arraycopy(respData, 0, bDataOutTmp, 0, respData.length);

				byte[] bDataOut = unStuff(bDataOutTmp);

				String dataHex = HexString.bufferToHex(bDataOut, 0, 5);

				if (help) {
					 Log.d("Prowess SDK 2.5.5fFPS", "<><><> <><> <> Data in resp: " + dataHex);
				}

				if (bDataOut != null && bDataOut[4] == (byte) 5 && bDataOut[5] == (byte) 0 && bDataOut[6] == (byte) 250) {
					 if (help) {
						  Log.e("Prowess SDK 2.5.5fFPS", ">>> >> > Timeout has Occourred");
					 }

					 returnCode = TIME_OUT;

					 return bDataOut;
				}

				// Calls the public getter, which repeats the licence check and device reset; in
				// the image modes it returns fpTemplate, which ends the method here.
				byte[] minutiae = bGetMinutiaeData();

				if (bDataOut != null && minutiae != null) {
					 if (help) {
						  Log.e("Prowess SDK 2.5.5fFPS", ">>> >> > Just returning back");
					 }
					 return minutiae;
				}


				// Fallback when no template was kept: finds the marker in the first 25 bytes and
				// returns the frame up to the end of the template. A marker at hex position 20 and
				// a length of 300 give offset 15, then 317, so bytes 0 to 316 come back.
				int offset = (HexString.bufferToHex(bDataOut, 0, 25).indexOf("FFFFFFFF6E") + 10) / 2;

				if (help) {
					 Log.e("Prowess SDK 2.5.5fFPS", "Current offset 1 : " + offset);
				}
				if (help) {
					 Log.e("Prowess SDK 2.5.5fFPS", "Current resp Length: " + bDataOut.length);
				}

				int iNewLen = getLen(bDataOut, offset, false);
				if (help) {
					 Log.d("Prowess SDK 2.5.5fFPS", "Current data at offset: " + HexString.bufferToHex(bDataOut, 0, offset));
				}

				offset = offset + 2;

				offset = offset + iNewLen;

				if (help) {
					 Log.e("Prowess SDK 2.5.5fFPS", "Current offset 2 : " + offset);
				}

				if (help) {
					 Log.d("Prowess SDK 2.5.5fFPS", "========\nFinal Packet Data upto offset : \n" + HexString.bufferToHex(bDataOut, 0, 7));
				}

				// The hex round trip copies the first offset bytes.
				String sOutData = HexString.bufferToHex(bDataOut, 0, offset);
				byte[] bOutTemp = HexString.hexToBuffer(sOutData);

				if (help) {
					 Log.e("Prowess SDK 2.5.5fFPS", ">>>>>>>>> Returning Template.......!");
				}
				return bOutTemp;

		  } catch (Exception r) {
				if (help) {
					 Log.e("Prowess SDK 2.5.5fFPS", "Exception in parsing data recvResponseData_new : " + r);
				}
				if (help) {
					 r.printStackTrace();
				}
				// Parse failures return null after clearing the image buffer.
				buffer = new ByteBuffer();
				respData = null;

				return respData;
		  }
	 }

	 /**
	  * Receive loop for the last match packet's reply: the same checks, ACK and NACK, but it
	  * returns only the last raw frame and lets exceptions reach the caller.
	  */
	 private byte[] recvResponseData2(OutputStream outSt, InputStream inSt) throws Exception {
		  boolean hasNextPacket = false;
		  ByteBuffer buffer = new ByteBuffer();
		  int packet = 0;
		  byte[] res = null;
		  ER_COUNT = 0;
		  try {
				do {
					 byte[] response = receive((byte) 2, (byte) 3, inSt);

					 if (response.length == 0 || response == null) {
						  throw new RuntimeException("Not able to receive Sagem Response");
					 }

					 if (help) {
						  Log.d("Prowess SDK 2.5.5fFPS", "Got STX & ETX ");
					 }
					 if (help) {
						  Log.d("Prowess SDK 2.5.5fFPS", "Respnse " + HexString.bufferToHex(response));
					 }
					 // Keeps the frame as received, still framed and stuffed.
					 res = response;

					 // from response removing STX + PacketID + ... + ETX + BCC
					 byte pac_ID = response[1];
					 byte[] dataForUnstuff = new byte[response.length - 4];
					 System.arraycopy(response, 2, dataForUnstuff, 0, dataForUnstuff.length);
					 response = null;

					 byte[] unStuffed = unStuff(dataForUnstuff);

					 byte[] temp = new byte[unStuffed.length - 3];
					 System.arraycopy(unStuffed, 1, temp, 0, temp.length);
					 byte[] crc = calculateCRC(temp);

					 if (crc[0] == unStuffed[unStuffed.length - 2] && crc[1] == unStuffed[unStuffed.length - 1]) {
						  sendFpACK(unStuffed[0], outSt, inSt);
						  ER_COUNT = 0;

						  byte functionID = unStuffed[1];
						  hasNextPacket = hasNextPacket(pac_ID) || functionID == 'q';
						  if (functionID != 'q') {
								byte[] data = new byte[unStuffed.length - 3];
								System.arraycopy(unStuffed, 1, data, 0, data.length);
								if (pac_ID != -63) {
									 packet++;
									 buffer.appendBytes(data);
									 totalPackets = (totalSize / 1024) + 1;
									 currentPacket = packet;
									 data = null;
								} else {
									 packet = 1;
									 buffer.appendBytes(processPacket(data, false, false));
								}
						  }
					 } else {
						  if (ER_COUNT >= 3) {
								sendFpACK(unStuffed[0], outSt, inSt);
								ER_COUNT = 0;
						  } else {
								sendFpNACK(unStuffed[0], outSt, inSt);
								ER_COUNT++;
								hasNextPacket = true;
						  }
					 }
				} while (hasNextPacket);
		  } catch (Exception ftInternal) {
				throw ftInternal;
		  }
		  // res is the frame that ended the loop.
		  return res;
	 } // Can be any byte

	
	/**
	 * VERIFY MATCH - sends search template and reference template of users from the database for one-to-n verification
	 * 
	 * This method gives first reference template number or a match, when executed, else gives negative response
	 * 
	 * Input parameters
	 * 
	 * @param searchTemplate	=		Search template to search (format: binary Data)
	 * @param templates			=		Each User templates to search (format: binary Data)
	 * @param referenceTempateNo=		No of reference templates
	 * @return 					=		positive value - number of the user whose reference template matches initial search template or 0, if no match found
	 * 							=		-1  (Failure or another error code)
	 * 							=		-2  (Invalid Parameter passed(templates are not proper)),
	 * 			            	=		-4 for FA Timeout
	 *        
	 */

									
	private int verifyMatch(byte[] searchTemplate, byte[][] templates, int referenceTempateNo, OutputStream outSt, InputStream inSt) {		
		
		// Fixed header placed before the search template; matchHeader goes before each reference.
		byte[] header = {0x40, 0x02, 0x00, 0x00, 0x00, 0x6E};
		byte[] matchHeader1 = { 0x40, 0x02, 0x00, (byte)0xFF, 0x01, 0x6E }; // Header for Verify Match
		byte[] matchHeader = matchHeader1;

		int i = 0, offset = 0, tplPos = 0, pos = 0, t = 0;
		int result = 0;
		int length = 0, packetLength = 0, remainPackets = 0, packetCount = 0;
		int searchLength = 0;

		byte[] buffer = new byte[10 * 1350];
		byte[] responseBuffer = null;
		
		
		// Before entering Verify following code is to remove Junk Data/Bytes from
		// Input Buffer
	// ===================================================================================================================
		try {
			// Drains stray input before anything else; every packet below flushes again before it
			// is sent.
			vFlushJunkData();
			
			// A null search template throws here, and the catch returns -2, the same result as the
			// check below.
			searchLength = searchTemplate.length;
			//////////// Validating the Input Parameters for Verify Match function///////
			if (searchTemplate == null)
				return -2;
			// Between 1 and 19 references are accepted.
			if (referenceTempateNo <= 0 || referenceTempateNo >= 20)
				return -2;
			
			////////////// validate above parameters and assighn each user template in the packet //////////
			byte[] verifyMatch = new byte[(650*(referenceTempateNo+1))];
		
				if (verifyMatch == null)
					return -2;
				pos = 0;			
				
				//Adding the STX header to match
				verifyMatch[pos++] = 0x23;
				// Bytes 1 and 2 hold the total length, filled in after all templates are written.
				verifyMatch[pos++] = 0;
				verifyMatch[pos++] = 0;
				verifyMatch[pos++] = 0x05;
				verifyMatch[pos++] = 0x00;
				
				verifyMatch[pos++] = (byte) (0x3F & 0xFF);

				// Search block length: 6 header bytes, 2 length bytes and the template, written
				// LSB first; 100 bytes give 108, so 6C 00.
				length = searchLength + 8; // added LSB and MSB headers
				
				byte[] lenHeader = getLen(length,false);

				verifyMatch[pos++] = lenHeader[0];
				verifyMatch[pos++] = lenHeader[1];

				// Constructing next header for search template
				for (offset = 0; offset < header.length; offset++)
					verifyMatch[pos + offset] = header[offset];

				// offset now points just past the 6 header bytes, where the search length goes.
				offset += pos;

				// Appending LSB and MSB lengths(not included in above length)
				byte[] searchLen = getLen(searchLength,false);
				verifyMatch[offset++] = searchLen[0];
				verifyMatch[offset++] = searchLen[1];

				// Finally Appending Template
				for (i = 0; i < searchLength; i++)
					verifyMatch[offset + i] = searchTemplate[i];
				offset += i;
	// ===================================================================================================================
				
				
			// Looping through Refrence Templates
			for (t = 0; t < referenceTempateNo; t++)
			{
				// Each reference is written as 0x3F, its block length, matchHeader, its own length
				// and its data: 1 + 2 + 6 + 2 + n bytes.
				byte[] myTemplate = templates[t];

				tplPos = offset;
				verifyMatch[tplPos++] = 0x3F;

				length = myTemplate.length + 8; // considering the headerLen
				// A reference longer than 592 bytes is rejected with -2.
				if (length > 600)
					return -2;
				byte[] tplHeaderLen =getLen(length,false);
				verifyMatch[tplPos++] = tplHeaderLen[0];
				verifyMatch[tplPos++] = tplHeaderLen[1];

				// Constructing next header for reference template
				for (i = 0; i < matchHeader.length; i++)
					verifyMatch[tplPos + i] = matchHeader[i];
				tplPos += i;

				// Appending LSB and MSB lengths(not included in above length)
				byte[] tplLen = getLen(myTemplate.length,false);

				verifyMatch[tplPos++] = tplLen[0];
				verifyMatch[tplPos++] = tplLen[1];

				// Finally Appending Template
				for (i = 0; i < myTemplate.length; i++)
					verifyMatch[tplPos + i] = myTemplate[i];
				tplPos += i;

				offset = tplPos;
			}

			// The total length excludes the 3 lead bytes. A 100-byte search and one 100-byte
			// reference end at offset 227 (116 + 111), so 224 = 0xE0 goes in as E0 00.
			length = offset - 3;
			byte[] totalLen = getLen(length,false);
			verifyMatch[1] = totalLen[0];
			verifyMatch[2] = totalLen[1];

	         // ===================================================================================================================
			packetLength = 0;
			if(help)
	        Log.e("Prowess SDK 2.5.5fFPS", "=============================");
			if(help)
				Log.e("Prowess SDK 2.5.5fFPS", "The real Verify Match Command length : " + offset);
			// Commands over 1024 bytes go out in 1024-byte packets, the last one shorter; 2500
			// bytes give 1024, 1024 and 452.
			if(offset > 1024)
			{
				if(help)Log.d("Prowess SDK 2.5.5fFPS", "More than One Packet");
				//=====================================================================================================
					packetCount = offset / 1024;
					remainPackets = offset%1024;
					if (remainPackets != 0){
						packetCount = packetCount + 1;
					}
					if(help)Log.d("Prowess SDK 2.5.5fFPS", "Total Packets: "+packetCount+", : ");
			
				//=====================================================================================================
				
					//code to put each packet individual
							if(help)
						        Log.e("Prowess SDK 2.5.5fFPS", ">>>>>>>=============================");

				// The first packet is typed 0x41, middle ones 0x01, the last 0x21 and a lone
				// packet 0x61. Only the last or lone packet waits for a full reply; the others
				// check a 3-byte ACK.
				for(pos =0;pos<packetCount;pos++)
				{
					 buffer = new byte[10500];
					
					//==============================================================================================
					if(pos == 0)
					{
						if(help)
						    Log.d("Prowess SDK 2.5.5fFPS", "Expecting First Packet n=0 :" + pos);
						if(help)
					        Log.e("Prowess SDK 2.5.5fFPS", "=============================");
						
						System.arraycopy(verifyMatch, 0, buffer, 3, 1024);

						byte[] payload = new byte[1024];
						System.arraycopy(verifyMatch,0,payload, 0, 1024);
						
						packetLength = 1024;
						byte[] crc = calculateCRC(payload);
						packetLength += 3;
						byte[] finalPacketsWithCRC = new byte[payload.length + 3];
						// Each packet carries the current RC, then the data, then a checksum over
						// the data only; the whole is stuffed and framed.
						finalPacketsWithCRC[0] = RC; // seq number
						System.arraycopy(payload, 0, finalPacketsWithCRC, 1, payload.length); // data(without STX/ETX)
						finalPacketsWithCRC[finalPacketsWithCRC.length - 2] = crc[0];
						finalPacketsWithCRC[finalPacketsWithCRC.length - 1] = crc[1];

						// byte stuffing on entire packet
						finalPacketsWithCRC = stuffing(finalPacketsWithCRC);
						byte[] finalPackets = new byte[finalPacketsWithCRC.length + 4]; // 4 for STX and ETX byte arrays
						System.arraycopy(finalPacketsWithCRC, 0,
								finalPackets, 2, finalPacketsWithCRC.length);
						finalPackets[0] = 0x02;
						finalPackets[1] = 0x41;
						finalPackets[finalPackets.length - 2] = 0x1B;//27 ETX
						finalPackets[finalPackets.length - 1] = 0x03;//3
						if(help)
						    Log.d("Prowess SDK 2.5.5fFPS", "First data packet :"+"\n" + HexString.bufferToHex(finalPackets));
						
						vFlushJunkData();// Flushinng the junk before sending new commands
						
						// With resLen 0, send only writes; the ACK is read after the pause.
						send("FPS Mode", finalPackets, (byte) 0, outSt, inSt);

						if(help)
						    Log.i("Prowess SDK 2.5.5fFPS", "Data is Sent.....");
						// Increments the static sequence here, since no getACKrNACK runs for this
						// packet.
						RC++;	// Increasing seq number
							
						
						// 1.5 s for the sensor to answer before reading. With the flushes, a
						// 3-packet command spends about 0.7 s × 4 + 3 s ≈ 5.8 s before it waits
						// for the final reply.
						SystemClock.sleep(1500);
						// Byte 1 must be -30, that is 0xE2 (the ACK byte); the echoed sequence is
						// not compared. An empty or 1-byte read throws and gives -2.
						byte[] res = receive(3, inSt);
						
						if(res[1] != -30)
						return -1;
							
					}
					else if(pos == packetCount-1)
					{
						/***
						 * Case of *Last Packet Sending the packet with ETX*
						 */
					   if(help)
						    Log.d("Prowess SDK 2.5.5fFPS", "Expecting Last Packet n=" + "noofPackets" +" "+pos);
					   if(help)
						      Log.e("Prowess SDK 2.5.5fFPS", ">>>>>>>=============================");
						
						byte[] payload = null;
						if(remainPackets ==0)
						{
							if(help)
							    Log.i("Prowess SDK 2.5.5fFPS", "Current offsets> j: "
										+ (offset));
							// The last packet takes what follows the full packets: 2048 bytes give
							// 2 packets with 1024 in the last; 2500 bytes give 452.
							packetLength = offset - ((packetCount-1) * 1024);
							if(help)
							    Log.i("Prowess SDK 2.5.5fFPS", "Current offsets>  packetLength: "
									+ packetLength);
							
							System.arraycopy(verifyMatch, ((packetCount-1) * 1024), buffer, 3, packetLength);
							
							
							payload = new byte[packetLength];// All rest bytes will be CRC'd
							System.arraycopy(verifyMatch, ((packetCount-1) * 1024), payload, 0,
									packetLength);

						}
						else
						{
							if(help)
							    Log.i("Prowess SDK 2.5.5fFPS", "Current offsets> j: "
										+ (offset));
							packetLength = offset - ((packetCount-1) * 1024);
							if(help)
							    Log.i("Prowess SDK 2.5.5fFPS", "Current offsets>  packetLength: "
									+ packetLength);
							
							System.arraycopy(verifyMatch, ((packetCount-1) * 1024), buffer, 3, packetLength);
							
							payload = new byte[packetLength];
							System.arraycopy(verifyMatch, ((packetCount-1) * 1024), payload, 0,
									packetLength);
						}
						
						byte[] crc = calculateCRC(payload);
						packetLength += 3;
						byte[] finalPacketsWithCRC = new byte[payload.length + 3];
						finalPacketsWithCRC[0] = RC; // seq number
						System.arraycopy(payload, 0, finalPacketsWithCRC, 1, payload.length); // data(without STX/ETX)
						finalPacketsWithCRC[finalPacketsWithCRC.length - 2] = crc[0];
						finalPacketsWithCRC[finalPacketsWithCRC.length - 1] = crc[1];

						// byte stuffing on entire packet
						finalPacketsWithCRC = stuffing(finalPacketsWithCRC);
						byte[] finalPackets = new byte[finalPacketsWithCRC.length + 4]; // 4 for STX and ETX byte arrays
						System.arraycopy(finalPacketsWithCRC, 0,
								finalPackets, 2, finalPacketsWithCRC.length);
						finalPackets[0] = 0x02;
						finalPackets[1] = 0x21;
						finalPackets[finalPackets.length - 2] = 0x1B;//27 ETX
						finalPackets[finalPackets.length - 1] = 0x03;//3
						if(help)
						    Log.d("Prowess SDK 2.5.5fFPS", "Last data packet :"+"\n" + HexString.bufferToHex(finalPackets));
						
						vFlushJunkData();// Flushinng the junk before sending new commands
						// The last packet goes through sendFPPackets2, which waits for an ACK
						// echoing RC, increments RC and returns the reply frame.
						responseBuffer = sendFPPackets2(new byte[][] { finalPackets }, RC, outSt, inSt);
							// Unstuffing the raw frame also drops its trailing 1B 03.
							responseBuffer=unStuff(responseBuffer);
						if(help)
							Log.d("Prowess SDK 2.5.5fFPS", "responseBuffer is :"+HexString.bufferToHex(responseBuffer));
					}
					else
					{
						/*
						 * Case of Intermediate Packets Not sending the packet with STX OR ETX
						 */
					   if(help)
						    Log.d("Prowess SDK 2.5.5fFPS", "Expecting Intermediate Packets n= "+ pos);
					   if(help)
						      Log.e("Prowess SDK 2.5.5fFPS", ">>>>>>>=============================");
						int offset6 = pos * 1024;
						byte[] payload = new byte[1024];// All rest bytes will be CRC'd
						
						System.arraycopy(verifyMatch, offset6, payload, 0,
								1024);

						packetLength = 1024;
						byte[] crc = calculateCRC(payload);
						packetLength += 3;
						byte[] finalPacketsWithCRC = new byte[payload.length + 3];
						
						finalPacketsWithCRC[0] = RC; // seq number
						System.arraycopy(payload, 0, finalPacketsWithCRC, 1, payload.length); // data(without STX/ETX)
						finalPacketsWithCRC[finalPacketsWithCRC.length - 2] = crc[0];
						finalPacketsWithCRC[finalPacketsWithCRC.length - 1] = crc[1];

						// byte stuffing on entire packet
						finalPacketsWithCRC = stuffing(finalPacketsWithCRC);
						byte[] finalPackets = new byte[finalPacketsWithCRC.length + 4]; // 4 for STX and ETX byte arrays
						System.arraycopy(finalPacketsWithCRC, 0,
								finalPackets, 2, finalPacketsWithCRC.length);
						finalPackets[0] = 0x02;
						finalPackets[1] = 0x01;
						finalPackets[finalPackets.length - 2] = 0x1B;
						finalPackets[finalPackets.length - 1] = 0x03;
						if(help)
						    Log.d("Prowess SDK 2.5.5fFPS", "Intermidiate data packet :"+ "\n"+ HexString.bufferToHex(finalPackets));

						vFlushJunkData();// Flushinng the junk before sending new commands
						send("FPS Mode", finalPackets, (byte) 0, outSt, inSt);
							
						RC++;	// Increasing seq number
						SystemClock.sleep(1500);
						byte[] res = receive(3, inSt);
						if(res[1] != -30)
						return -1;
						
					}
				}
				
			}
			else// if offset <= 1024
			{
				/*
				 * Case of Single Packet 
				 * Sending STX and ETX
				 */
				if(help)
				    Log.d("Prowess SDK 2.5.5fFPS", "Only One Packet");
				if(help)
				      Log.e("Prowess SDK 2.5.5fFPS", ">>>>>>>=============================");
				
				// A lone packet carries the whole command plus RC and checksum, typed 0x61, and
				// goes through sendFPPackets2 for its reply.
				packetLength = offset;
				System.arraycopy(verifyMatch, 0, buffer, 3, packetLength);
				
				byte[] payload = new byte[packetLength];

				System.arraycopy(verifyMatch, 0, payload, 0, packetLength);
				byte[] crc = calculateCRC(payload);

				packetLength += 3;
				byte[] finalPacketsWithCRC = new byte[payload.length + 3];

				finalPacketsWithCRC[0] = RC; // seq number
				System.arraycopy(payload, 0, finalPacketsWithCRC, 1, payload.length); // data(without STX/ETX)
				finalPacketsWithCRC[finalPacketsWithCRC.length - 2] = crc[0];
				finalPacketsWithCRC[finalPacketsWithCRC.length - 1] = crc[1];

				// byte stuffing on entire packet
				finalPacketsWithCRC = stuffing(finalPacketsWithCRC);
				byte[] finalPackets = new byte[finalPacketsWithCRC.length + 4]; // 4 for STX and ETX byte arrays
				System.arraycopy(finalPacketsWithCRC, 0,
						finalPackets, 2, finalPacketsWithCRC.length);
				finalPackets[0] = 0x02;
				finalPackets[1] = 0x61;
				finalPackets[finalPackets.length - 2] = 0x1B;//27 ETX
				finalPackets[finalPackets.length - 1] = 0x03;//3
				if(help)
				    Log.d("Prowess SDK 2.5.5fFPS", "First data packet :"+"\n" + HexString.bufferToHex(finalPackets));
				vFlushJunkData();// Flushinng the junk before sending new commands
				
				responseBuffer = sendFPPackets2(new byte[][] { finalPackets }, RC, outSt, inSt);
					responseBuffer=unStuff(responseBuffer);
					if(help)
					    Log.d("Prowess SDK 2.5.5fFPS", "responseBuffer is :"+HexString.bufferToHex(responseBuffer));
			}

			// ===================================================================================================================
			
			/*
			 * Parsing responseBuffer and Result of Verify Match
			 */
			if ((responseBuffer[2] == 0x1B && responseBuffer[5] == 0x05) || (responseBuffer[2] != 0x1B && responseBuffer[4] == 0x05))
			{					
				 // Two layouts are accepted for a status reply: 0x05 at index 5 when index 2 is
				 // 0x1B, else at index 4. 0xFA at index 6 or 7 then means timeout; a status reply
				 // without 0xFA returns 0, as no match.
				 if ((responseBuffer[6] == (byte)0xFA)||(responseBuffer[7] == (byte)0xFA))
				{
					 result = -4; // In case of FA Timeout
					 if(help)
					    Log.e("Prowess SDK 2.5.5fFPS", "Resbuff FA Timeout happened Verify Match : " + result);
					 return result;
				}
			}
			else if (responseBuffer[3] == 0x23)//Checking STX value ,For Verify Match, it should be 35
			{				
				// A result reply has 0x23 at index 3 and 0x03 at index 4; any other value at index
				// 4 leaves result 0.
				if (responseBuffer[4] == 0x03)//Cmd byte = 3,doesn't check if command is other then 3 
				{
					if((responseBuffer[7] == 0x01) && (responseBuffer[8] != (byte)0xFF)){
						// Index 8 counts from 0 and 0xFF means none, so index 0 returns 1 and
						// index 4 returns 5.
						result = responseBuffer[8] + 1;// Template count starts from 0,Starts from 1 for SDK
						if(help)
						    Log.d("Prowess SDK 2.5.5fFPS", "Resbuff Verify Match : " + result+", resbuf: "+responseBuffer[8]);
					}
					else{
						 result = 0;
						 if(help)
						    Log.d("Prowess SDK 2.5.5fFPS", "In else Verify DID NOT Match : " + result);
					}
					 
				}
				
				if(help)
				    Log.e("Prowess SDK 2.5.5fFPS", "Result of Verify Match : " + result);
			}
			else
				return - 2;
			
			return result;
		} catch (Exception e) {
			if(help)
			{
			    Log.d("Prowess SDK 2.5.5fFPS", ">>> Exception in Verify Match : " + e);
				e.printStackTrace();
			}
			// Every exception, including a failed write or a short read, returns -2.
			return -2;
		}
	}

	//--- Methods ---

	/*
	 * Sends the search template together with the reference templates to the
	 * unit for matching, split into packets of at most 1024 bytes.
	 * 
	 * Returns the number (starting at 1) of the matching reference template,
	 * 0 when none matches, -1 when the unit rejects a packet, -4 on a timeout
	 * and -2 on any other error.
	 */
	private int verifyMatchPkMat(byte[] searchTemplate,
			byte[][] referenceTempate, int noofTemplates, OutputStream outSt,
			InputStream inSt) {
		// fplBuff holds the whole command; j tracks the write position and later the packet
		// lengths.
		int result = 0;
		int noofPackets = 0;
		int remainPackets = 0;
		int totalLength = 0;
		int mylength = 0;
		byte[] checkSumBuff = null;

		byte[] executeCmd = null;
		int i = 0;
		int j = 0;
		int index = 0;

		/* Kept for reference; not sent by this method */
		byte[] mulSt = new byte[] { '@', (byte) 0x02, (byte) 0, (byte) 0,
				(byte) 0, (byte) 0x6e };
		byte[] mulEt = new byte[] { '@', (byte) 0x02, (byte) 0, (byte) 0xff,
				(byte) 0x01, (byte) 0x6e };

		byte[] resBuff = null;

		try {
			//--- Flush junk ---
			this.vFlushJunkData();

			//---
			int templateSize = searchTemplate.length;

			if (searchTemplate == null) {
				return -2;
			}
			if (noofTemplates <= 0 && noofTemplates >= 20) {
				return -2;
			}

			byte[] PktData = new byte[13500];
			// Room for 650 bytes per template, the search one included; a longer command throws
			// and returns -2.
			byte[] fplBuff = new byte[650 * (noofTemplates + 1)];
			if (fplBuff == null) {
				return -2;
			}

			/* Populate the 6 header bytes of the command */
			/* Note: the command length is calculated later */

			index = 0;

			// Command
			fplBuff[index++] = (byte) 0x23;

			// Command Length [2 bytes]
			fplBuff[index++] = (byte) 0x00;
			fplBuff[index++] = (byte) 0x00;

			// Sub-Command
			fplBuff[index++] = (byte) 0x05;
			fplBuff[index++] = (byte) 0x00;
			// PKMAT layout: the sub-command ends with 0x35, which also tags each template as 0x35,
			// its length LSB first and its data, with no inner header. A 512-byte search and one
			// 512-byte reference give 8 + 512 + 3 + 512 = 1035 bytes, sent as packets of 1024 and
			// 11.
			fplBuff[index++] = (byte) 0x35;

			/*
			 * Each template is written as the tag byte 0x35 followed by its
			 * length in 2 bytes and its data
			 */
			i = 0;
			j = 0;
			mylength = templateSize;

			/* Encode the 2 bytes of length and append it */
			checkSumBuff = getLen(mylength, false);
			fplBuff[index++] = checkSumBuff[0];
			fplBuff[index++] = checkSumBuff[1];
			j = index + j;

			/* Append Finger Print template to be verified. */
			for (i = 0; i < templateSize; i++) {
				fplBuff[j + i] = searchTemplate[i];
			}

			j = j + i;

			/*
			 * Update remaining list of buffers
			 */
			for (i = 0; i < noofTemplates; i++) {
				executeCmd = referenceTempate[i];

				index = j;
				fplBuff[index++] = (byte) 0x35;

				/* Encode the 2 bytes of length and append it */
				mylength = executeCmd.length;
				checkSumBuff = getLen(mylength, false);
				fplBuff[index++] = checkSumBuff[0];
				fplBuff[index++] = checkSumBuff[1];

				/* Append Finger Print template to be compared against */
				for (j = 0; j < executeCmd.length; j++) {
					fplBuff[index + j] = executeCmd[j];
				}

				index = index + j;
				j = index;
			}

			/*
			 * Command Length [2 bytes] = total length - the first 3 bytes of
			 * the command
			 */
			mylength = j - 3;
			// The total length excludes the first 3 bytes, so 1035 becomes 1032.
			checkSumBuff = getLen(mylength, false);
			fplBuff[1] = checkSumBuff[0];
			fplBuff[2] = checkSumBuff[1];

			totalLength = j;
			j = 0;

			if (help) {
				Log.e("Prowess SDK 2.5.5fFPS", "=============================");
			}

			if (help) {
				Log.e("Prowess SDK 2.5.5fFPS",
						"The real Verify Match Command length : "
								+ totalLength);
			}

			// Same packet split, packet types and ACK handling as verifyMatch.
			if (totalLength > 1024) {
				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS", "More than One Packet");
				}

				noofPackets = totalLength / 1024;
				remainPackets = totalLength % 1024;

				if (remainPackets != 0)
					noofPackets = noofPackets + 1;

				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS", "Total Packets: "
							+ noofPackets + ", : ");
				}

				if (help) {
					Log.e("Prowess SDK 2.5.5fFPS",
							">>>>>>>=============================");
				}

				for (i = 0; i < noofPackets; i++) {
					PktData = new byte[10500];
					if (i == 0) {
						if (help) {
							Log.d("Prowess SDK 2.5.5fFPS",
									"Expecting First Packet n=0 :" + i);
						}

						if (help) {
							Log.e("Prowess SDK 2.5.5fFPS",
									"=============================");
						}

						System.arraycopy(fplBuff, 0, PktData, 3, 1024);

						byte[] checkSumBuff1 = new byte[1024];
						System.arraycopy(fplBuff, 0, checkSumBuff1, 0, 1024);

						j = 1024;

						checkSumBuff = calculateCRC(checkSumBuff1);
						j = j + 3;
						int packetNo = 0;
						byte[] tmpcheckSumBuff1 = new byte[checkSumBuff1.length + 3];

						tmpcheckSumBuff1[packetNo++] = RC;
						System.arraycopy(checkSumBuff1, 0, tmpcheckSumBuff1,
								packetNo, checkSumBuff1.length);
						packetNo += checkSumBuff1.length;

						tmpcheckSumBuff1[tmpcheckSumBuff1.length - 2] = checkSumBuff[0];
						tmpcheckSumBuff1[tmpcheckSumBuff1.length - 1] = checkSumBuff[1];
						checkSumBuff1 = tmpcheckSumBuff1;
						byte[] checkSumBuffz = stuffing(checkSumBuff1);

						/* Frame the packet: STX, packet type, data, DLE, ETX */
						packetNo = 0;
						byte[] tmpcheckSumBuffz = new byte[checkSumBuffz.length + 4];
						tmpcheckSumBuffz[packetNo++] = 0x02;
						tmpcheckSumBuffz[packetNo++] = 'A';

						System.arraycopy(checkSumBuffz, 0, tmpcheckSumBuffz,
								packetNo, checkSumBuffz.length);
						packetNo += checkSumBuffz.length;
						tmpcheckSumBuffz[packetNo++] = DLE;
						tmpcheckSumBuffz[packetNo++] = (byte) 0x03;
						checkSumBuffz = tmpcheckSumBuffz;

						if (help) {
							Log.d("Prowess SDK 2.5.5fFPS",
									"First data packet :\n"
											+ HexString
													.bufferToHex(checkSumBuffz));
						}

						this.vFlushJunkData();

						send("FPS Mode", checkSumBuffz,
								(byte) 0x00, outSt, inSt);

						if (help) {
							Log.i("Prowess SDK 2.5.5fFPS", "Data is Sent.....");
						}

						// The sequence is advanced here because send() does not run getACKrNACK.
						RC = (byte) (RC + 1);

						SystemClock.sleep(1500);

						byte[] res = receive(3, inSt);
						// Only byte 1 is compared with 0xE2 (-30).
						if (res[1] != -30) {
							return -1;
						}
					} else if (i == noofPackets - 1) {
						if (help) {
							Log.d("Prowess SDK 2.5.5fFPS",
									"Expecting Last Packet n=noofPackets " + i);
						}

						if (help) {
							Log.e("Prowess SDK 2.5.5fFPS",
									">>>>>>>=============================");
						}

						byte[] checkSumBuff1 = null;

						if (help) {
							Log.i("Prowess SDK 2.5.5fFPS",
									"Current offsets> j: " + totalLength);
						}

						j = totalLength - (noofPackets - 1) * 1024;
						if (help) {
							Log.i("Prowess SDK 2.5.5fFPS",
									"Current offsets>  packetLength: "
											+ j);
						}

						if (remainPackets == 0) {
							System.arraycopy(fplBuff, (noofPackets - 1) * 1024,
									PktData, 3, j);
							checkSumBuff1 = new byte[j];
							System.arraycopy(fplBuff, (noofPackets - 1) * 1024,
									checkSumBuff1, 0, j);

						} else {
							System.arraycopy(fplBuff, (noofPackets - 1) * 1024,
									PktData, 3, j);

							checkSumBuff1 = new byte[j];
							System.arraycopy(fplBuff, (noofPackets - 1) * 1024,
									checkSumBuff1, 0, j);
						}

						checkSumBuff = calculateCRC(checkSumBuff1);
						j = j + 3;

						int packetNo = 0;
						byte[] tmpcheckSumBuff1 = new byte[checkSumBuff1.length + 3];
						tmpcheckSumBuff1[packetNo++] = RC;
						System.arraycopy(checkSumBuff1, 0, tmpcheckSumBuff1,
								packetNo, checkSumBuff1.length);
						packetNo += checkSumBuff1.length;
						tmpcheckSumBuff1[tmpcheckSumBuff1.length - 2] = checkSumBuff[0];
						tmpcheckSumBuff1[tmpcheckSumBuff1.length - 1] = checkSumBuff[1];
						checkSumBuff1 = tmpcheckSumBuff1;
						byte[] checkSumBuffz = stuffing(checkSumBuff1);

						/* Frame the packet: STX, packet type, data, DLE, ETX */
						packetNo = 0;
						byte[] tmpcheckSumBuffz = new byte[checkSumBuffz.length + 4];
						tmpcheckSumBuffz[packetNo++] = 0x02;
						tmpcheckSumBuffz[packetNo++] = '!';

						System.arraycopy(checkSumBuffz, 0, tmpcheckSumBuffz,
								packetNo, checkSumBuffz.length);
						packetNo += checkSumBuffz.length;
						tmpcheckSumBuffz[packetNo++] = DLE;
						tmpcheckSumBuffz[packetNo++] = (byte) 0x03;
						checkSumBuffz = tmpcheckSumBuffz;

						if (help) {
							Log.d("Prowess SDK 2.5.5fFPS",
									"Last data packet :\n"
											+ HexString
													.bufferToHex(checkSumBuffz));
						}

						this.vFlushJunkData();

						// Final packet: the reply frame comes back through sendFPPackets2 and is
						// unstuffed.
						resBuff = sendFPPackets2(new byte[][] { checkSumBuffz },
								RC, outSt, inSt);
						resBuff = unStuff(resBuff);

						if (help) {
							Log.d("Prowess SDK 2.5.5fFPS",
									"responseBuffer is :"
											+ HexString.bufferToHex(resBuff));
						}
					} else {
						if (help) {
							Log.d("Prowess SDK 2.5.5fFPS",
									"Expecting Intermediate Packets n= " + i);
						}

						if (help) {
							Log.e("Prowess SDK 2.5.5fFPS",
									">>>>>>>=============================");
						}

						j = 1024 * i;

						byte[] checkSumBuff1 = new byte[1024];
						System.arraycopy(fplBuff, j, checkSumBuff1, 0, 1024);

						j = 1024;

						checkSumBuff = calculateCRC(checkSumBuff1);
						j = j + 3;
						int packetNo = 0;
						byte[] tmpcheckSumBuff1 = new byte[checkSumBuff1.length + 3];
						tmpcheckSumBuff1[packetNo++] = RC;
						System.arraycopy(checkSumBuff1, 0, tmpcheckSumBuff1,
								packetNo, checkSumBuff1.length);
						packetNo += checkSumBuff1.length;
						tmpcheckSumBuff1[tmpcheckSumBuff1.length - 2] = checkSumBuff[0];
						tmpcheckSumBuff1[tmpcheckSumBuff1.length - 1] = checkSumBuff[1];
						checkSumBuff1 = tmpcheckSumBuff1;
						byte[] checkSumBuffz = stuffing(checkSumBuff1);

						/* Frame the packet: STX, packet type, data, DLE, ETX */
						packetNo = 0;
						byte[] tmpcheckSumBuffz = new byte[checkSumBuffz.length + 4];
						tmpcheckSumBuffz[packetNo++] = 0x02;
						tmpcheckSumBuffz[packetNo++] = (byte) 0x01;

						System.arraycopy(checkSumBuffz, 0, tmpcheckSumBuffz,
								packetNo, checkSumBuffz.length);
						packetNo += checkSumBuffz.length;
						tmpcheckSumBuffz[packetNo++] = DLE;
						tmpcheckSumBuffz[packetNo++] = (byte) 0x03;
						checkSumBuffz = tmpcheckSumBuffz;

						if (help) {
							Log.d("Prowess SDK 2.5.5fFPS",
									"Intermidiate data packet :\n"
											+ HexString
													.bufferToHex(checkSumBuffz));
						}

						this.vFlushJunkData();

						send("FPS Mode", checkSumBuffz,
								(byte) 0x00, outSt, inSt);

						RC = (byte) (RC + 1);

						SystemClock.sleep(1500);

						byte[] res = receive(3, inSt);
						if (res[1] != -30) {
							return -1;
						}
					}
				} // END of FOR from mulPackets
			} else {
				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS", "Only One Packet");
				}

				if (help) {
					Log.e("Prowess SDK 2.5.5fFPS",
							">>>>>>>=============================");
				}

				byte[] checkSumBuff1 = null;

				j = totalLength;

				System.arraycopy(fplBuff, 0, PktData, 3, j);

				checkSumBuff1 = new byte[j];
				System.arraycopy(fplBuff, 0, checkSumBuff1, 0, j);

				checkSumBuff = calculateCRC(checkSumBuff1);
				j = j + 3;

				int packetNo = 0;
				byte[] tmpcheckSumBuff1 = new byte[checkSumBuff1.length + 3];
				tmpcheckSumBuff1[packetNo++] = RC;
				System.arraycopy(checkSumBuff1, 0, tmpcheckSumBuff1, packetNo,
						checkSumBuff1.length);
				packetNo += checkSumBuff1.length;
				tmpcheckSumBuff1[tmpcheckSumBuff1.length - 2] = checkSumBuff[0];
				tmpcheckSumBuff1[tmpcheckSumBuff1.length - 1] = checkSumBuff[1];
				checkSumBuff1 = tmpcheckSumBuff1;
				byte[] checkSumBuffz = stuffing(checkSumBuff1);

				/* Frame the packet: STX, packet type, data, DLE, ETX */
				packetNo = 0;
				byte[] tmpcheckSumBuffz = new byte[checkSumBuffz.length + 4];
				tmpcheckSumBuffz[packetNo++] = 0x02;
				tmpcheckSumBuffz[packetNo++] = 'a';

				System.arraycopy(checkSumBuffz, 0, tmpcheckSumBuffz, packetNo,
						checkSumBuffz.length);
				packetNo += checkSumBuffz.length;
				tmpcheckSumBuffz[packetNo++] = DLE;
				tmpcheckSumBuffz[packetNo++] = (byte) 0x03;
				checkSumBuffz = tmpcheckSumBuffz;

				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS", "First data packet :\n"
							+ HexString.bufferToHex(checkSumBuffz));
				}

				this.vFlushJunkData();

				resBuff = sendFPPackets2(new byte[][] { checkSumBuffz },
						RC, outSt, inSt);
				resBuff = unStuff(resBuff);
				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS",
							"responseBuffer is :"
									+ HexString.bufferToHex(resBuff));
				}
			} // END of Else 1 packet
			// Same reply layouts as verifyMatch, but a timeout sets -4 and falls through to the
			// common return rather than returning at once.
			if (resBuff[2] == 0x1b && resBuff[5] == 0x05 || resBuff[2] != 0x1b
					&& resBuff[4] == 0x05) {

				if (resBuff[6] == (byte) 0xFA || resBuff[7] == (byte) 0xFA) {
					result = -4;
					if (help) {
						Log.e("Prowess SDK 2.5.5fFPS",
								"Resbuff FA Timeout happened Verify Match : "
										+ result);
					}
				}
			} else if (resBuff[3] == 0x23) {
				if (resBuff[4] == 0x03) {
					if (resBuff[7] == 0x01 && resBuff[8] != (byte) 0xff) {
						// 1-based index of the matching reference.
						result = resBuff[8] + 1;
						if (help) {
							Log.d("Prowess SDK 2.5.5fFPS",
									"Resbuff Verify Match : " + result
											+ ", resbuf: " + resBuff[8]);
						}
					} else {
						result = 0;
						if (help) {
							Log.d("Prowess SDK 2.5.5fFPS",
									"In else Verify DID NOT Match : " + result);
						}
					}
				}

				if (help) {
					Log.e("Prowess SDK 2.5.5fFPS", "Result of Verify Match : "
							+ result);
				}
			} else {
				// Any other reply, and any exception below, gives -2.
				result = -2;
			}
		} catch (Exception e) {
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS",
						">>> Exception in Verify Match : " + e);
				e.printStackTrace();
			}
			result = -2;
		}
		return result;
	}

	// --- Private Methods ---

	private static byte[] stuffing(byte b) {
		// Stuffs a single byte, used for the sequence byte of an ACK or NACK.
		byte[] data = { b };
		return stuffing(data);
	}

	/**
	 * Escapes 0x11 as 1B 12, 0x13 as 1B 14 and 0x1B as 1B 1B, copying all other bytes; {02, 13,
	 * 1B} becomes 02 1B 14 1B 1B.
	 */
	private static byte[] stuffing(byte[] data) {

		int i = 0, len = 0;
		// Sized exactly by getStuffedDataLen, so the writes below cannot overrun.
		byte[] stData = new byte[getStuffedDataLen(data)];

		try {

			for (i = 0; i < data.length; i++) {
				switch (data[i]) {
				case (byte) 0x11:// XON
					stData[len++] = (byte) 0x1B;
					stData[len++] = (byte) 0x12;

					break;
				case (byte) 0x13:// XOFF
					stData[len++] = (byte) 0x1B;
					stData[len++] = (byte) 0x14;

					break;
				case (byte) 0x1B:// DLE
					stData[len++] = (byte) 0x1B;
					stData[len++] = (byte) 0x1B;

					break;
				default:
					stData[len++] = data[i];
					break;
				}

			}
		} catch (Exception ignored) {

		}
		return stData;
	}

	/**
	 * Reverses stuffing: 1B 12, 1B 14 and 1B 1B become 11, 13 and 1B. A 1B followed by any other
	 * byte drops both, which is how a frame's trailing 1B 03 disappears.
	 */
	private static byte[] unStuff(byte[] data) {

		ByteBuffer unStuffedData = new ByteBuffer();

		try {
			for (int i = 0; i < data.length; i++) {
				switch (data[i]) {
				case (byte) 0x1B:

					// A 1B as the last byte makes data[i + 1] throw; the catch keeps what was
					// decoded so far.
					switch (data[i + 1]) {
					case (byte) 0x12:
						unStuffedData.appendByte((byte) 0x11);

						break;
					case (byte) 0x14:
						unStuffedData.appendByte((byte) 0x13);

						break;
					case (byte) 0x1B:
						unStuffedData.appendByte((byte) 0x1B);

						break;
					}
					i++;

					break;

				default:
					unStuffedData.appendByte(data[i]);
					break;
				}
			}
		} catch (Exception e) {
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS",
						"Exception while unstuffing: " + e);
			}
		}

		return unStuffedData.getBuffer();
	}

	/**
	 * Reads a 2 byte length from the buffer.
	 * 
	 * @param inBuff
	 *            the buffer to read from
	 * 
	 * @param pos
	 *            position of the first length byte
	 * 
	 * @param msbFirst
	 *            true when the most significant byte comes first
	 */
	@SuppressWarnings("unused")
	private static int getLen(byte[] inBuff, int pos, boolean msbFirst) {
		// For bytes {0x01, 0x02} at pos, msbFirst true gives 0x0102 = 258 and false gives
		// 0x0201 = 513.
		byte[] len = new byte[2];
		if (msbFirst) {
			len[0] = inBuff[pos];
			len[1] = inBuff[pos + 1];
		} else {
			len[0] = inBuff[pos + 1];
			len[1] = inBuff[pos];
		}
		// Going through the hex text, the result always lies between 0 and 65535.
		return Integer.parseInt(HexString.bufferToHex(len), 16);
	}

	/**
	 * A one-byte hex result is padded with a leading zero. With msbFirst false the two bytes are
	 * swapped, so 0x4A becomes {0x4A, 0x00}.
	 */
	private static byte[] getLen(int len, boolean msbFirst) {
		byte[] temp1 = new byte[2];

		// Callers read indexes 0 and 1, so the result must hold at least two bytes.
		temp1 = HexString.hexToBuffer(Integer.toHexString(len));

		if (temp1.length == 1) {
			temp1 = new byte[] { 0x00, temp1[0] };
		}

		if (!msbFirst) {
			byte temp = (byte) temp1[0];
			temp1[0] = temp1[1];
			temp1[1] = temp;
		}
		return temp1;
	}

	/**
	 * Table-driven 16-bit checksum starting from 00 00. For each byte the index is crc[1] XOR the
	 * byte, kept unsigned; crc[1] becomes crc[0] XOR LOOKUP2[index] and crc[0] becomes
	 * LOOKUP1[index]. Empty input returns 00 00, and callers place crc[0] first, then crc[1].
	 */
	private static byte[] calculateCRC(byte[] data) {

		byte[] crc = new byte[2];

		short crcIndex = 0;

		for (int i = 0; i < data.length; i++) {
			// The masks turn the signed XOR into 0 to 255, so the table index is never negative.
			crcIndex = (short) (0x00FF & ((crc[1] ^ data[i]) & 0xFF));
			crc[1] = (byte) (crc[0] ^ LOOKUP2[crcIndex]);
			crc[0] = LOOKUP1[crcIndex];

		}

		return crc;

	}

	/**
	 * Adds one byte for each 0x11, 0x13 or 0x1B; {11, 41} needs 3 bytes.
	 */
	private static int getStuffedDataLen(byte[] data) {

		int dLen = data.length;

		for (int i = 0; i < data.length; i++) {
			switch (data[i]) {
			case (byte) 0x11:
			case (byte) 0x13:
			case (byte) 0x1B:
				dLen += 1;
				break;
			default:
				break;
			}
		}
		return dLen;
	}

	// --------------------------------------------------------------------------//
	// Function: hasNextPacket() - Check particular ID Packet has Next Packet or
	// not
	// and returns a boolean value
	// Input: Packet ID
	// Output: boolean value
	// --------------------------------------------------------------------------//
	private static boolean hasNextPacket(byte pktId) {
		// Only LAST_DATA_PACKET_ID (0xA1) and SINGLE_DATA_PACKET_ID (0xE1) end a reply; every
		// other id, known or not, keeps the receive loops reading.
		boolean onNext = true;
		switch (pktId) {
		case (byte) 0xa1:
		case (byte) 0xe1:
			onNext = false;
			break;
		}
		return onNext;
	}

	/*
	 * receive(STX, ETX, inSt) Note: It reads only one packet, reads until DLE
	 * <ETX> is obtained and will not read further
	 */
	private byte[] receive(byte STX, byte ETX, InputStream inSt)
			throws Exception {
		// Reads one frame: skips bytes until STX, then reads until an ETX that follows an
		// unescaped DLE.
		ByteBuffer buff = new ByteBuffer();
		byte[] res = null;

		byte rd = 0;

		synchronized (inSt) {
			// Bytes before the STX, such as a stray ACK, are dropped.
			do {
				rd = readByte(inSt);
			} while (rd != STX);

			buff.appendByte(rd);

			byte prev = 0;
			byte pPrev = 0;
			while (true) {
				pPrev = prev;
				prev = rd;
				rd = readByte(inSt);
				buff.appendByte(rd);
				if (rd == ETX && prev == DLE) {
					if (pPrev == DLE) {
						/*
						 * An even number of DLEs before ETX means they are
						 * escaped data, so the packet goes on
						 */
						byte[] temp = buff.getBuffer();
						// Counts the DLEs before the last two. 1B 1B 03 gives a count of 0, which
						// is even, so the 03 is data after an escaped DLE and reading goes on; 1B
						// 1B 1B 03 gives 1, odd, so the frame ends.
						int i = temp.length - 4;
						int dleCount = 0;
						for (; temp[i] == DLE; i--) {
							dleCount++;
						}
						if (dleCount % 2 == 0) {
							continue;
						}
					}
					break;
				}
			}
		}

		res = buff.getBuffer();
		if (res.length == 0) {
			return null;
		}
		return res;
	}

	/** One byte of the stream; its end, where a link has dropped, throws instead of reading as FF. */
	private static byte readByte(InputStream inSt) throws IOException {
		int read = inSt.read();
		if (read == -1)
			throw new EOFException();
		return (byte) read;
	}

	/**
	 * Send.
	 * 
	 * @param modmsg
	 * 
	 * @param data
	 *            the data
	 * 
	 * @param resLen
	 *            the number of response bytes to read
	 * 
	 * @param outSt
	 * 
	 * @param inSt
	 *            the in st
	 * 
	 * @return the response, or null when none is read; a failed write throws
	 */
	private byte[] send(String modmsg, byte[] data, byte resLen,
			OutputStream outSt, InputStream inSt) {

		// Every call in this class passes resLen 0, so send only writes and flushes;
		// acknowledgements are read separately by receive(3, inSt).
		byte i = 0;
		byte rd = 0;
		ByteBuffer buff = new ByteBuffer();

		byte[] res = null;
		try {
			outSt.write(data);

			outSt.flush();

			if (help) {
				Log.e("Prowess SDK 2.5.5fFPS", ">>>>>>> Sent Length: "
						+ data.length);
			}

			if (help) {
				Log.e("Prowess SDK 2.5.5fFPS",
						"Sent data : " + HexString.bufferToHex(data));
			}

			if (resLen > 0) {
				for (i = 0; i < resLen; i++) {
					// A -1 at end of stream would be stored here as 0xFF.
					rd = (byte) inSt.read();

					buff.appendByte(rd);

				}
				res = buff.getBuffer();
				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS",
							"Response: " + HexString.bufferToHex(res));
				}

				return res;
			} else if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "Not reading any Response");
			}

		} catch (IOException e) {
			if (help) {
				Log.e("Prowess SDK 2.5.5fFPS", "...Exc in Sending: " + e);
			}
			// The caller would wait for the acknowledgement of a packet that was never sent.
			throw new RuntimeException(e);
		} catch (NumberFormatException nfe1) {
			if (help) {
				Log.e("Prowess SDK 2.5.5fFPS", "...no excep Exc in Sending: "
						+ nfe1);
			}
		} catch (Exception e1) {
			if (help) {
				Log.e("Prowess SDK 2.5.5fFPS", "...Exception Caught " + e1);
			}

		}
		// res stays null when no response is read; NumberFormatException and other non-IO
		// exceptions are only logged.
		return res;
	}

	/**
	 * Receive.
	 * 
	 * @param len
	 *            the number of bytes to read
	 * 
	 * @param inSt
	 *            the in st
	 * 
	 * @return the bytes read, or null when none are read
	 */
	private byte[] receive(int len, InputStream inSt) {
		// A null stream fails at once with RuntimeException, which the match methods turn into -2.
		if (inSt == null) {
			throw new RuntimeException("Device is not connected...");
		}
		ByteBuffer buff = new ByteBuffer();
		int count = 0;

		synchronized (inSt) {
			// The loop ends after len bytes are stored, or at the first read that throws, which
			// leaves only the bytes read before it.
			while (count < len) {
				try {
					// -1 at end of stream is stored as 0xFF and counted, so only an exception ends
					// this loop early.
					byte rd = (byte) inSt.read();

					buff.appendByte(rd);
					count++;
				} catch (Exception e) {
					if (help) {
						Log.d("Prowess SDK 2.5.5fFPS", "Exception is " + e);
					}
					break;
				}
			}
		}
		byte[] res = buff.getBuffer();
		if (res.length == 0) {
			return null;
		}

		if (help) {
			Log.d("Prowess SDK 2.5.5fFPS",
					"Response: " + HexString.bufferToHex(res));
		}
		return res;
	}
    

    
    
	
       
	  
    /**
     * Reads an ACK or NACK reply of three bytes from the stream; an escape
     * byte (0x1b) in the third position is followed by one more byte.
     * @return the bytes read, or null if nothing was read
     */
    
        
    private byte[] receiveACKrNACK(InputStream strm) throws Exception
	{

		// Reads exactly three bytes, plus a fourth when the third is 0x1B, since a stuffed
		// sequence byte takes two. Exceptions are logged and give null.
		byte res[] = null;
		
		try {
			ByteBuffer buffer = new ByteBuffer();
			int count = 0;
		 	if(help) Log.d("Prowess SDK 2.5.5fFPS", "inside in ACKrNAK: ");
		 		while (true)
		 		{   		  				
		 			synchronized(strm){		
		 				// As in receive(int), -1 at end of stream becomes 0xFF and counts as a
		 				// byte.
		 				byte rd = (byte) strm.read();
		 				buffer.appendByte(rd);
		 				count++;
		 				if (count != 3)
		 					continue;
		 				if (rd == 0x1b)
		 					buffer.appendByte((byte) strm.read());
		 			}
		 			res = buffer.getBuffer();
		 			if(help) Log.d("Prowess SDK 2.5.5fFPS", "ACKrNAK: "
						+ HexString.bufferToHex(res));
		 			if (res.length == 0)
		 				return null;
		 			return res;
		 		}
		} catch (Exception e) {
			if(help) Log.d("Prowess SDK 2.5.5fFPS", "Exc in ACKrNAK: " + e);
		}
		return res;
	}
    
	
       
    
    /**
	* wait().. to allow for some delay  
	*/      
	private void Wait(int noMili)
	{		
        try 
        {  		
        	// SystemClock.sleep does not stop early on interrupt, so the delay is always the full
        	// noMili ms.
        	SystemClock.sleep(noMili);       		
        } 
        catch (Exception e) 
        { 
        	e.printStackTrace();
        	returnCode=FAILURE;
        }
	}}

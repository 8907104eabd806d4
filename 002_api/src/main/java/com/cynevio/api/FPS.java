package com.cynevio.api;

import android.os.SystemClock;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Communicates with the fingerprint sensor.
 */
public class FPS {

	// Field declarations
	private byte[] res;
	private int returnCode = 0;
	private static final String TAG = "Prowess SDK 2.5.5fFPS";
	/**
	 * Copied once when the class loads; later changes to Setup.help are not seen here.
	 */
	private static volatile boolean help = Setup.help;
	private static final int NO_ERROR = 0;

	public static final int ENROLL_FAILED = -13;
	public static final int VERIFYMATCH_INVALID_RESPONSE = -7;
	public static final int INVALID_OPERATION = -8;
	public static final int FAILURE = -1;
	public static final int TIME_OUT = -2;
	public static final int PARAMETER_ERROR = -3;
	/**
	 * SUCCESS is -5, not 0, so callers must compare results against SUCCESS rather than NO_ERROR.
	 */
	public static final int SUCCESS = -5;
	public static final int INVALID_TEMPLATE_FORMAT = -35;
	public static final int FPS_ILLEGAL_LIBRARY = -50;
	public static final int FPS_DEMO_VERSION = -51;
	public static final int FPS_INACTIVE_PERIPHERAL = -52;
	public static final int FPS_INVALID_DEVICE_ID = -53;

	/**
	 * Finger placement codes run from 0 to 8; only FINGER_OK means the finger is placed well.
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

	private static byte RC = (byte) 0x01;
	private int totalSize = 2;
	private static int ER_COUNT = 0;
	private static byte[] fpTemplate = null;
	private static int totalPackets = 0;
	private static int currentPacket = 0;
	private byte[] respData = null;
	private byte[] resp1 = null;
	private int count = 0;
	private ByteBuffer buffer = null;
	private OutputStream outSt;
	private InputStream inSt;
	private byte FingerPosition;
	private byte bytequality = 0;

	private int iGlbFingerQuality = 0;
	boolean aSynchDataAvailable = false;
	/**
	 * These command arrays are static and mutable, so a write to one changes it for every FPS
	 * instance.
	 */
	private static byte[] ENROLL_INIT_ASYNC = new byte[] { 0x21, 0x13, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x01, 0x01, 0x00, (byte) 0xFF, 0x34, 0x04,
			0x00, (byte) 0xC1, 0x00, 0x00, 0x00, 0x38, 0x01, 0x00, 0x6E };

	private static byte[] ENROLL_PK_MAT_INIT_ASYNC = new byte[] { 0x21, 0x13,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x01, 0x00, 0x01, 0x34, 0x04,
			0x00, (byte) 0xC1, 0x00, 0x00, 0x00, 0x38, 0x01, 0x00, 0x03 };

	private static byte[] ENROLL_IMG_TEMPL_NEW = new byte[] { 0x21, 0x1C, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x01, 0x01, 0x00, (byte) 0xFF, 0x38, 0x01,
			0x00, 0x6E, 0x3D, 0x06, 0x00, 0x00, 0x3E, 0x02, 0x00, 0x3C, 0x00,
			0x34, 0x04, 0x00, (byte) 0xC1, 0x00, 0x00, 0x00 };

	Setup gSetup;
	private Timer junktimer;
	private TimerTask junktask;
	/**
	 * Drain window in milliseconds: the drain thread gets 200 ms before it is told to stop.
	 */
	private long junktimeOut = 200;
	/**
	 * Written by the Timer and catch block and read by the drain thread, so it must stay volatile.
	 */
	private volatile boolean toWaitForJunkAvailability = false;
	private AvailabilityJunkThread checkJunkDataIsAvailabe;

	/*
	 * Keeps draining stray bytes from the input stream until the junk
	 * timeout stops it.
	 */
	private class AvailabilityJunkThread extends Thread {
		@Override
		public void run() {
			try {
				int bytesRead = 0;
				int available = 0;

				while (true) {
					available = 0;
					// Polls every 50 ms until bytes are waiting or the stop flag is set.
					do {
						// Both the size check and the read hold the stream's monitor, so other
						// code locking inSt cannot interleave its reads with this drain.
						synchronized (inSt) {
							available = inSt.available();
						}
						SystemClock.sleep(50);
					} while (available == 0 && !toWaitForJunkAvailability);
					// Only the count taken before this pause is read below; bytes that arrive
					// meanwhile are left for the next pass.
					SystemClock.sleep(25);
					if (toWaitForJunkAvailability)
						break;

					bytesRead = 0;
					if (available > 0 && !toWaitForJunkAvailability) {
						// The drained bytes are thrown away; this thread only empties the stream.
						byte[] buff = new byte[available];
						synchronized (inSt) {
							bytesRead = inSt.read(buff);
						}
					}
					SystemClock.sleep(50);
				}

			} catch (Exception e) {
				// Any stream error also raises the stop flag, so the loop and anyone watching the
				// flag treat the drain as finished.
				toWaitForJunkAvailability = true;

				e.printStackTrace();
			}

			super.run();
		}

	}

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
		INVALID_MODE, Template_Mode, Compresed_Mode, Uncompressed_Mode, Wsq_Mode
	}

	private static boolean isCompresses = false;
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
	 * Volatile because the response timer's task runs on a different thread from the reader.
	 */
	private static volatile boolean toWaitFpsStopRecv = false;

	/**
	 * Stops the junk-draining thread once the junk timeout elapses.
	 */
	private TimerTask timeOutJunkTask() {
		TimerTask timer = new TimerTask() {
			@Override
			public void run() {

				checkJunkDataIsAvailabe.setUncaughtExceptionHandler(null);
				// SystemClock.sleep ignores interrupts, so the flag set below is what ends the
				// loop. The thread exits within about one 50 ms poll of the flag being set.
				checkJunkDataIsAvailabe.interrupt();
				checkJunkDataIsAvailabe = null;
				toWaitForJunkAvailability = true;

			}
		};
		return timer;
	}

	/**
	 * Starts the drain thread and schedules a single stop after junktimeOut. The stop flag is not
	 * cleared here, so if it is still true the new thread quits after its first poll. A start
	 * failure only shows up as returnCode FAILURE.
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
	 * Stops the drain early, before the timeout fires. Any exception is reported only through
	 * returnCode.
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

}

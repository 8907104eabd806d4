/*
 * Talks to a device through Setup's serial-port streams. Every public call first refreshes the
 * streams, checks activation and license, and switches the device into serial-port mode through
 * Setup before it writes or reads. A read arms a Timer and a waiter thread, then polls the
 * volatile responseReady and responseTimedOut flags every 500 ms, because other threads set them;
 * cancleTimer ends each wait. The outcome of every call is left in returnCode, which callers read
 * after a null or void result. A second timer and flusher thread serve the junk-flush wait, which
 * has its own flag.
 */
package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends data, reads binary data and scans bar codes over the serial port. The
 * caller provides the timeout and, for binary reads, the expected response
 * length.
 * */
public class SerialPortOld {

	/**
	 * Copied from Setup.help once, when the class loads; later changes to Setup.help are not seen
	 * here.
	 */
	static volatile boolean help = Setup.help;

	/**
	 * Tag for the debug messages that are logged only while help is true.
	 */
	private static final String Help_TAG = "Prowess SDK SerialPort";

	/**
	 * Default of one hour in milliseconds; each read call overwrites it with the caller's timeout
	 * before startTimer.
	 */
	private long timeoutMillis = 3600000;

	/**
	 * Created fresh by startTimer for each read and cancelled by cancleTimer; a cancelled
	 * java.util.Timer cannot schedule again, so it is always replaced rather than reused.
	 */
	private Timer timer;

	/**
	 * Scheduled once per read to run after timeoutMillis, and held only until cancleTimer drops
	 * it.
	 */
	private TimerTask timeoutTask;

	/**
	 * Gives every public call its activation and license state, the device mode code, the mode
	 * command and replacement streams.
	 */
	Setup setup;

	/**
	 * Every public call stores one of these codes in returnCode; callers read it after a null or
	 * void result.
	 */
	public static final int SP_SUCCESS = 0;
	public static final int SP_FAILED = -1;
	public static final int SP_NO_DATA = -2;
	public static final int SP_TIME_OUT = -6;

	public static final int SP_PARAM_ERROR = -7;

	/**
	 * Started by startTimer for each read; cancleTimer sets it to null without interrupting it.
	 */
	SerialAvailabilityWaiter thread;

	/**
	 * Refusal codes from checkStatus and from the full-mode test at the start of the data calls,
	 * all in the range -50 to -53.
	 */
	public static final int SP_ILLEGAL_LIBRARY = -50;
	public static final int SP_DEMO_VERSION = -51;
	public static final int SP_INACTIVE_PERIPHERAL = -52;
	public static final int SP_INVALID_DEVICE_ID = -53;

	/**
	 * Timer for the junk-flush window, built by startTimer1 and cancelled by cancleTimer1 in the
	 * same way timer serves the reads.
	 */
	private Timer timer1;

	private TimerTask timeoutTask1;

	/**
	 * Length in milliseconds of the window FlushJunkData waits before junkFlushd is forced true.
	 */
	private long timeoutMillis1 = 600;

	/**
	 * Volatile because the flusher thread and the junk task run on other threads while
	 * FlushJunkData polls it every 50 ms.
	 */
	volatile boolean junkFlushd = false;

	SerialJunkFlusher thread1;

	/**
	 * Package-visible, unlike outputStream; init_streams replaces both together.
	 */
	InputStream inputStream;

	private OutputStream outputStream;

	/**
	 * Written by the timer thread as well as by the caller, so its value after a call may come
	 * from either.
	 */
	public int returnCode = SP_FAILED;

	/**
	 * Stores the arguments as given; init_streams can later replace both streams with Setup's own.
	 */
	public SerialPortOld(Setup setup, OutputStream outSt,
			InputStream inSt) {
		try {
			// All three arguments are required; any null ends construction with an Exception.
			if (setup == null || outSt == null || inSt == null) {
				throw new Exception("Null Parameters");
			} else {
				this.inputStream = inSt;
				this.outputStream = outSt;
				this.setup = setup;
			}
		} catch (Exception e) {
			throw SerialPortOld.<RuntimeException>throwUnchecked(e);
		}

	}

	// Lets the checked exception leave the constructor unchanged.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException throwUnchecked(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Swaps in the streams Setup currently holds and clears its stream-changed flag, so later calls
	 * keep these streams until the flag is set again.
	 */
	private void init_streams() {
		inputStream = setup.getInput_stream_sp();
		outputStream = setup.getOutput_stream_sp();
		setup.setSerialPortStreamChanged(false);
		if (help)
			Log.d(Help_TAG, "IO streams Serial Port re initialized");
	}

	/**
	 * The peripheral switch is checked first, then activation, then the license mode; the first
	 * failure decides the code.
	 */
	synchronized private int checkStatus() {
		if (!setup.getSerialPortEnabled()) {
			return SP_INACTIVE_PERIPHERAL;
		}
		if (!setup.getActivated())
			return SP_ILLEGAL_LIBRARY;
		if (setup.getDeviceMode() == LicenseMode.DEVICE_LIST) {
			// Once verified, verifyDevice is not called again; only a result of 10 from it counts
			// as a match.
			if (setup.getDeviceVerified())
				return SP_SUCCESS;
			int Temp = setup.verifyDevice(null, outputStream, inputStream);
			if (Temp == 10)
				return SP_SUCCESS;
			else
				return SP_INVALID_DEVICE_ID;
		} else if (setup.getDeviceMode() == LicenseMode.FULL_VERSION)
			return SP_SUCCESS;
		else if (setup.getDeviceMode() == LicenseMode.DEMO_MODE)
			return SP_SUCCESS;
		else
			return SP_ILLEGAL_LIBRARY;
	}

	/**
	 * Runs the same checks as the data calls; when all pass, the code left by the previous call is
	 * returned unchanged.
	 */
	public int iGetReturnCode() {
		// The swap needs both Setup flags; init_streams then clears only the serial-port flag, so
		// the global stream-changed flag stays as Setup left it.
		if (setup.getStreamsChanged() && setup.getSerialPortStreamChanged())
			init_streams();

		int check = checkStatus();
		if (check != SP_SUCCESS)// license mode check
		{
			returnCode = check;
			return returnCode;
		}
		// device mode check
		if (setup.getModeCode() != Setup.modeSerialPort)
			if (setup.sendModeCommand(Setup.modeSerialPort, outputStream,
					inputStream) != Setup.resultOk) {
				// A failed switch stores SP_INACTIVE_PERIPHERAL, so from then on this call no
				// longer reports the code left by the previous call.
				returnCode = SP_INACTIVE_PERIPHERAL;
				return returnCode;
			}
		return returnCode;
	}

	/**
	 * Each read needs a new task, because a TimerTask that has been scheduled once cannot be
	 * scheduled again.
	 */
	private TimerTask createTimerTask() {

		return new SerialPortInterruptTask(this);
	}

	/**
	 * An exception here only sets SP_FAILED; the caller's loop still runs and then ends only when
	 * another thread sets one of the two flags.
	 */
	private void startTimer() {
		try {
			if (help)
				Log.d(Help_TAG, "Start Timer.........");
			// The waiter thread is set before the timer is scheduled, so the timeout task finds it
			// when it fires.
			thread = new SerialAvailabilityWaiter(this);
			thread.start();
			this.timer = new Timer();
			this.timeoutTask = createTimerTask();
			this.timer.schedule(timeoutTask, this.timeoutMillis);
		} catch (Exception e) {
			returnCode = SP_FAILED;
		}
	}

	/**
	 * Stops the timer but only drops the waiter thread without interrupting it. A second call
	 * during one read finds timer null, and the caught NullPointerException sets SP_FAILED, which
	 * the callers then overwrite with SP_TIME_OUT.
	 */
	private void cancleTimer() {
		try {
			if (help)
				Log.d(Help_TAG, "Cancel Timer.........");
			// Leaves responseReady true, so both read methods reset it before the next startTimer.
			this.timer.cancel();
			this.timeoutTask = null;
			this.timer = null;
			this.thread = null;
			this.responseReady = true;
		} catch (Exception ex) {
			returnCode = SP_FAILED;
		}
	}

	/**
	 * Volatile because other threads set it while a read loop polls it.
	 */
	volatile boolean responseReady = false;

	/**
	 * Only read in this class; once another thread sets it, the read loops cancel the timer and
	 * return SP_TIME_OUT.
	 */
	volatile boolean responseTimedOut = false;

	/**
	 * Checks run in this order: full mode, stream refresh, license, non-null streams, timeout and
	 * port mode. The first failure sets returnCode and returns null. On success the returned array
	 * is always exactly iRespLen long.
	 */
	public byte[] bReadBinaryData(long lTimeOut, int iRespLen) {
		if (!setup.getFullMode()) {
			returnCode = SP_DEMO_VERSION;
			return null;
		}

		if (setup.getStreamsChanged() && setup.getSerialPortStreamChanged())
			init_streams();

		int check = checkStatus();
		if (check != SP_SUCCESS)// license mode check
		{
			returnCode = check;
			return null;
		}

		if (inputStream == null || outputStream == null) {

			// Reached only when init_streams took null streams from Setup, because the constructor
			// refuses nulls.
			returnCode = SP_FAILED;
			return null;
		}

		// Zero or negative timeouts are rejected before any mode command is sent.
		if (lTimeOut < 1) {

			returnCode = SP_PARAM_ERROR;
			return null;
		}

		// The port must be in mode 5; switching counts as done only when sendModeCommand returns
		// 10.
		if (setup.getModeCode() != Setup.modeSerialPort)
			if (setup.sendModeCommand(Setup.modeSerialPort, outputStream,
					inputStream) != Setup.resultOk) {
				returnCode = SP_INACTIVE_PERIPHERAL;

				return null;

			}
		timeoutMillis = lTimeOut;

		// Clear both flags before startTimer; a previous call leaves responseReady true after
		// cancleTimer and may leave responseTimedOut true.
		responseReady = false;
		responseTimedOut = false;

		// A negative iRespLen throws here, outside the try, so no return code is set.
		byte[] bufferRead = new byte[iRespLen];

		try {

			// Flushes pending output and waits 50 ms before the timer starts, so this pause is not
			// counted against lTimeOut.
			outputStream.flush();
			Thread.sleep(50);

			startTimer();

			// The timeout flag is tested before each 500 ms sleep, so a timeout set during a sleep
			// is noticed on the next pass.
			do {
				if (help)
					Log.e(Help_TAG, "I am wating for input - Rcv : "
							+ responseTimedOut + ", Avi : " + responseReady);

				if (responseTimedOut) {
					cancleTimer();
					returnCode = SP_TIME_OUT;
					return null;
				}

				// Polling every 500 ms notices a change up to 500 ms late; a 1200 ms timeout
				// returns after about 1500 ms.
				SystemClock.sleep(500);

			} while (!responseReady);

			// The timer may fire between the last loop check and this cancel, so the timeout flag
			// is checked again.
			cancleTimer();
			if (responseTimedOut) {
				cancleTimer();
				returnCode = SP_TIME_OUT;

				return null;

			}
			/**
			 * Response check logic need to be added
			 */
			ByteBuffer byteBuffer = new ByteBuffer();

			// Extra 500 ms lets more of the reply arrive before the single read.
			Thread.sleep(500);
			// One read may fill fewer than iRespLen bytes; the whole buffer is still returned,
			// with unfilled bytes left zero.
			int readTemp = inputStream.read(bufferRead);

			if (help)
				Log.d("New Data", " Current read data length: " + readTemp);

			// SP_SUCCESS is set as soon as the single read returns without throwing.
			returnCode = SP_SUCCESS;
			return bufferRead;

		} catch (Exception e) {

			if (help)
				Log.d("Exception", "generated");
			// The stack trace is printed whether or not help is set.
			e.printStackTrace();

			// Keeps SP_TIME_OUT if the timer task set it; any other failure becomes SP_FAILED.
			if (returnCode != SP_TIME_OUT)
				returnCode = SP_FAILED;
			return null;
		}

	}

	/**
	 * Each flush needs a fresh junk task, for the same reason as in createTimerTask.
	 */
	private TimerTask createTimerTask1() {

		return new SerialPortJunkTimeoutTask(this);
	}

	/**
	 * Starts thread1 first and then a new timer whose task runs once after timeoutMillis1; any
	 * failure only sets SP_FAILED.
	 */
	private void startTimer1() {
		try {
			if (help)
				Log.i(Help_TAG, "Start Junk Timer.........");
			thread1 = new SerialJunkFlusher(this);
			thread1.start();
			this.timer1 = new Timer();
			this.timeoutTask1 = createTimerTask1();
			this.timer1.schedule(timeoutTask1, this.timeoutMillis1);
		} catch (Exception e) {
			returnCode = SP_FAILED;
		}
	}

	/**
	 * Unlike cancleTimer, this interrupts its worker thread. When thread1 is already null the
	 * interrupt throws first, so the timer is not cancelled and junkFlushd is not set, and the
	 * catch sets SP_FAILED.
	 */
	private void cancleTimer1() {
		try {
			if (help)
				Log.i(Help_TAG, "Cancel Junk Timer.........");
			thread1.interrupt();
			thread1 = null;
			this.timer1.cancel();
			this.timeoutTask1 = null;
			this.timer1 = null;
			this.thread1 = null;
			this.junkFlushd = true;
		} catch (Exception ex) {
			returnCode = SP_FAILED;
		}
	}

	/**
	 * Starts thread1 and waits until junkFlushd is set, by the 600 ms task or by cancleTimer1,
	 * then pauses 500 ms more.
	 */
	private void FlushJunkData() {

		try {
			if (help)
				Log.i(Help_TAG, "FlushJunkData");
			// Cleared before startTimer1, so a value left by an earlier flush cannot end this wait
			// at once.
			junkFlushd = false;
			startTimer1();
			/* DONT DECREASE TIME INTERVAL */
			do {

				if (help)
					Log.e(Help_TAG, "Waiting for Junk......!");

				Thread.sleep(50);

			} while (!junkFlushd);
			cancleTimer1();
			// The first call already set thread1 to null, so this one only reaches its catch and
			// sets SP_FAILED.
			cancleTimer1();

			if (help)
				Log.i(Help_TAG, "Just a sleep......!");
			Thread.sleep(500);

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including interruption, is logged and ignored; nothing is reported
			// through returnCode.
			return;
		}
	}

	/**
	 * Same checks and wait as bReadBinaryData, but reads at most 100 bytes and returns them as
	 * text.
	 */
	public String stScanBarCode(long lTimeOut) {

		if (!setup.getFullMode()) {
			returnCode = SP_DEMO_VERSION;
			return null;
		}

		if (setup.getStreamsChanged() && setup.getSerialPortStreamChanged())
			init_streams();

		int check = checkStatus();
		if (check != SP_SUCCESS)// license mode check
		{
			returnCode = check;
			return null;
		}

		if (inputStream == null || outputStream == null) {

			returnCode = SP_FAILED;
			return null;
		}

		if (lTimeOut < 1) {

			returnCode = SP_PARAM_ERROR;
			return null;
		}

		if (setup.getModeCode() != Setup.modeSerialPort)
			if (setup.sendModeCommand(Setup.modeSerialPort, outputStream,
					inputStream) != Setup.resultOk) {
				returnCode = SP_INACTIVE_PERIPHERAL;

				return null;

			}
		timeoutMillis = lTimeOut;

		responseReady = false;
		responseTimedOut = false;
		// One read fills at most these 100 bytes; any longer scan stays in the stream for a later
		// read.
		byte[] bufferRead = new byte[100];

		try {

			outputStream.flush();
			Thread.sleep(50);
			startTimer();

			do {
				if (help)
					Log.e(Help_TAG, "I am wating for input - Rcv : "
							+ responseTimedOut + ", Avi : " + responseReady);

				if (responseTimedOut) {
					cancleTimer();
					returnCode = SP_TIME_OUT;
					return null;
				}

				SystemClock.sleep(500);

			} while (!responseReady);

			cancleTimer();
			if (responseTimedOut) {
				cancleTimer();
				returnCode = SP_TIME_OUT;

				return null;

			}
			ByteBuffer byteBuffer = new ByteBuffer();

			Thread.sleep(500);
			int readTemp = inputStream.read(bufferRead);

			if (help)
				Log.d("New Data", " Current read data length: " + readTemp);

			// The whole 100-byte buffer is converted, including the bytes past readTemp, and trim
			// then removes the characters at both ends.
			String data = HexString.hexToString(HexString
					.bufferToHex((bufferRead)));
			returnCode = SP_SUCCESS;
			// trim() drops leading and trailing characters at or below U+0020, which includes NUL.
			return data.trim();

		} catch (Exception e) {

			if (help)
				Log.d("Exception", "generated");
			e.printStackTrace();

			if (returnCode != SP_TIME_OUT)
				returnCode = SP_FAILED;
			return null;
		}

	}

	/**
	 * stData is hex text; it is converted to bytes only after every check passes.
	 */
	public void vSendData(String stData) {

		if (!setup.getFullMode()) {
			returnCode = SP_DEMO_VERSION;
			return;
		}

		if (setup.getStreamsChanged() && setup.getSerialPortStreamChanged())
			init_streams();

		int check = checkStatus();
		if (check != SP_SUCCESS)// license mode check
		{
			returnCode = check;
			return;
		}

		// Unlike the read methods, this also refuses a null stData with SP_FAILED, before any mode
		// command is sent.
		if (inputStream == null || outputStream == null || stData == null) {
			returnCode = SP_FAILED;
			return;
		}
		if (setup.getModeCode() != Setup.modeSerialPort)
			if (setup.sendModeCommand(Setup.modeSerialPort, outputStream,
					inputStream) != Setup.resultOk) {
				returnCode = SP_INACTIVE_PERIPHERAL;

				return;
			}
		// Replaced by the parsed bytes; a NumberFormatException returns SP_PARAM_ERROR before
		// anything is written.
		byte[] data = new byte[0];
		try {
			data = HexString.hexToBuffer(stData);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			returnCode = SP_PARAM_ERROR;

			return;
		}

		try {
			// Any pending bytes are flushed ahead of this command's bytes; an IOException from
			// either call sets SP_FAILED.
			outputStream.flush();
			outputStream.write(data);

			returnCode = SP_SUCCESS;
			if (help)
				Log.d("Send Data",
						" " + "cmd" + HexString.bufferToHex((data)));

		} catch (IOException e) {
			returnCode = SP_FAILED;
			e.printStackTrace();

		}

	}

	/**
	 * Converts cmd through HexString, writes it, waits 500 ms and reads up to 10 reply bytes.
	 */
	private int sendCommand(String cmd) {
		int response = 0;
		byte[] bufferRead = new byte[10];
		byte[] cmdBuff = HexString.hexToBuffer(HexString.stringToHex(cmd));
		int res = 0;
		if (inputStream == null || outputStream == null) {
			return -1;
		}

		try {
			// Flush, a 50 ms pause, the write, a 500 ms pause, then one read: each command takes
			// about 550 ms even when no reply comes.
			outputStream.flush();
			SystemClock.sleep(50);
			outputStream.write(cmdBuff);
			SystemClock.sleep(500);
			// read returns the byte count, or -1 at end of stream, and response takes that value.
			res = inputStream.read(bufferRead);
			response = res;

		} catch (IOException e) {
			if (help)
				Log.d("serial port", "Exception Generated...!");
			e.printStackTrace();

		}
		if (response == -128) {

			returnCode = SP_SUCCESS;

			return 0;
		} else {
			returnCode = SP_FAILED;
			return -1;
		}

	}

	/**
	 * Returns null when nothing is waiting yet or the read fails; otherwise waits 500 ms and reads
	 * up to 100 bytes.
	 */
	private byte[] readResponse() {
		int res = 0;
		byte[] bufferRead = new byte[100];
		ByteBuffer byteBuffer = new ByteBuffer();
		try {
			// available() is tested before the 500 ms pause, so a reply that only starts arriving
			// after this check gives null.
			if (inputStream.available() == 0) {
				return null;
			}

			Thread.sleep(500);
			if (help)
				Log.d("Available bytes is :", "" + inputStream.available());
			res = inputStream.read(bufferRead);
			if (help)
				Log.d("New Data", " Current read data length: " + res);

		} catch (Exception e) {
			if (help)
				Log.d("Exception is ", e + "");
			return null;

		}

		if (help)
			Log.d("Response:", HexString.bufferToHex(bufferRead));

		// Returned whole; bytes past the read count stay zero.
		return bufferRead;

	}

	/**
	 * Writes the fixed five-byte frame and succeeds only if the first reply byte is 0x80.
	 */
	private int sendHandshake() {
		int response = 0;
		int res = 0;
		byte[] bufferRead = new byte[10];
		byte[] tmpHandshake = new byte[5];
		byte[] cmdBuff;
		tmpHandshake[0] = (byte) 0x8A;
		tmpHandshake[1] = (byte) 0xC9;
		tmpHandshake[2] = (byte) 0x90;
		tmpHandshake[3] = (byte) 0x04;
		tmpHandshake[4] = (byte) 0x5D;

		cmdBuff = tmpHandshake;

		if (help)
			Log.d("Serial port cmd",
					"cmd  " + HexString.bufferToHex((cmdBuff)));

		// The frame is logged before the stream check, so it appears in the log even when the
		// method returns -1.
		if (inputStream == null || outputStream == null) {
			return -1;
		}

		try {
			outputStream.flush();
			SystemClock.sleep(50);
			outputStream.write(cmdBuff);
			SystemClock.sleep(500);
			// Only bufferRead[0] decides the result below; res is only logged.
			res = inputStream.read(bufferRead);
			response = res;
			if (help)
				Log.d("Serial port cmd", "response" + res);
		} catch (IOException e) {
			if (help)
				Log.d("serial port", "Exception Generated...!");
			e.printStackTrace();

		}
		// -128 is 0x80 as a signed Java byte; after an IOException the buffer is still zero, so
		// this fails.
		if ((byte) bufferRead[0] == -128) {
			if (help)
				Log.d("Serial port buff", "m" + bufferRead[0]);

			returnCode = SP_SUCCESS;

			return 0;
		} else {
			returnCode = SP_FAILED;

			return -1;
		}

	}

	/**
	 * The reply is read but not checked; returns 0 unless a stream is missing.
	 */
	private int sendConfigCommand() {
		int response = 0;
		int res = 0;
		byte[] bufferRead = new byte[10];
		byte[] printerModeCommand = new byte[5];
		byte[] cmdBuff;
		printerModeCommand[0] = (byte) 0x8A;
		printerModeCommand[1] = (byte) 0xC9;
		printerModeCommand[2] = (byte) 0x92;
		printerModeCommand[3] = (byte) 0x04;
		printerModeCommand[4] = (byte) 0x5F;

		cmdBuff = printerModeCommand;

		if (inputStream == null || outputStream == null) {
			return -1;
		}

		try {
			outputStream.flush();

			SystemClock.sleep(50);
			outputStream.write(cmdBuff);
			SystemClock.sleep(500);
			res = inputStream.read(bufferRead);
		} catch (IOException e) {
			if (help)
				Log.d("serial port", "Exception Generated...!");
			e.printStackTrace();

		}
		// Returns 0 even when the write or the read threw.
		return 0;

	}

	/**
	 * Interruption ends the pause early and is swallowed; the thread's interrupt status stays
	 * cleared.
	 */
	private void sleep(int i) {
		try {
			Thread.sleep(i);
		} catch (InterruptedException e) {

		}
	}

}

/*
 * Drives a serial peripheral over a pair of shared streams supplied by a Setup object. The read,
 * send and scan calls each check mode and license state, switch the device into serial-port mode,
 * and do their write and/or read. On most paths they then switch the device back to printer/mag
 * mode and leave a status in returnCode, which callers read through iGetReturnCode. Reads are
 * bounded by timers: an AvailabilityThread polls inSt.available() and raises
 * toWaitForAvailability, a Timer interrupts it after timeOut, and a second complete timer limits
 * the byte-collecting loop. The calling thread busy-waits on these volatile flags, so they must be
 * reset before startTimer. A separate junk thread and timer discard pending input for a fixed
 * window.
 */
package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class SerialPort
{
	/**
	 * Provides the enabled and license checks, the current device mode, mode switching, and
	 * replacement streams whenever its stream-changed flags are set.
	 */
	Setup gSetup;
	/**
	 * Replaced by InitializeSerStreams when Setup reports new global streams; the worker threads
	 * lock on whichever object this holds when they poll it.
	 */
	private InputStream inSt;
	private OutputStream outSt;
	private static final String TAG  = "Prowess SDK 2.5.5f" + "SerialPort";
	/**
	 * Copied from Setup.help once, when the class is initialised, so later changes to Setup.help
	 * do not switch the debug logging here on or off.
	 */
	private static volatile boolean help = Setup.help;
	/**
	 * Status of the last call, read through iGetReturnCode; it starts at -1 (SP_FAILED) and is
	 * also written from the timer and availability threads, so a timeout can change it during a
	 * call.
	 */
	private int returnCode = -1;
	
	/**
	 * Zero means success and every failure is negative; SP_PARTIAL_DATA_RECEIVED is the one
	 * failure status that comes with a non-null result.
	 */
	public static final int SP_SUCCESS =                   0;
	public static final int SP_FAILED =                   -1;
	public static final int SP_NO_DATA =                  -2;
	public static final int SP_TIME_OUT =                 -6;
	public static final int SP_PARAM_ERROR =              -7;
	public static final int SP_PARTIAL_DATA_RECEIVED =    -8;
	public static final int SP_ILLEGAL_LIBRARY=          -50;
	public static final int SP_DEMO_VERSION =            -51;
	public static final int SP_INACTIVE_PERIPHERAL =     -52;
	public static final int SP_INVALID_DEVICE_ID =       -53;
	
	
	/**
	 * startTimer replaces this field and cancelTimer sets it to null.
	 */
	private Timer timer;
	/**
	 * Scheduled on timer to end the wait for the first incoming byte.
	 */
	private TimerTask task;
	/**
	 * Delay before timeOutTask fires; the default 60 * 60 * 1000 is 3,600,000 ms, but each read
	 * call overwrites it with its own lTimeOut first.
	 */
	private long timeOut = 60 * 60 * 1000 ;
	/**
	 * Set true when the first-byte wait has timed out, by timeOutTask or by an interrupted
	 * AvailabilityThread; caller threads poll it, hence volatile.
	 */
	private volatile boolean toWaitSerPortStopRecv = false;
	/**
	 * Set true by AvailabilityThread once inSt reports bytes or it is interrupted, and by
	 * cancelTimer; the wait loops spin until it turns true.
	 */
	private volatile boolean toWaitForAvailability = false;
	private AvailabilityThread checkDataIsAvailabe;
	
	/**
	 * Second timer bounding the whole exchange; when it fires, the byte-collecting loop stops with
	 * SP_PARTIAL_DATA_RECEIVED.
	 */
	private Timer timerComplete;
	private TimerTask taskComplete;
	/**
	 * Kept only so the complete-timeout task can log the delay it was started with.
	 */
	private volatile long timeOutComplete =0;
	private volatile boolean toWaitCompleteStopRecv = false;
	
	
	private Timer junktimer;
	private TimerTask junktask;
	/**
	 * Length of the junk flush window: 10 * 60 = 600 ms.
	 */
	private long junktimeOut = 10 * 60;
	/**
	 * When true, ends both vFlushJunkData's wait and the junk reader's loop.
	 */
	private volatile boolean toWaitForJunkAvailability = false;
	private AvailabilityJunkThread checkJunkDataIsAvailabe;
	
	/**
	 * The streams given here are used until Setup flags a stream change; after that the read and
	 * send calls take Setup's global streams instead.
	 */
	public SerialPort(Setup setup,OutputStream out , InputStream in)throws Exception
	{
		if(setup==null || out ==null || in==null)
		{
			throw new Exception("Null Parameters");
		}
		inSt  = in;
		outSt = out;
		gSetup = setup;
	}

	/**
	 * Only the serial-port flag is cleared afterwards, so the swap happens once per change while
	 * the global flag is left as Setup set it.
	 */
	private void InitializeSerStreams()
	{
		inSt = gSetup.getInpStGlb();
		outSt=gSetup.getOutstGlb();
		gSetup.setIOstSerPrtChanged(false);
		if(help)
			Log.d(TAG, "IO streams Serial Port re initialized");
	}
	
	/**
	 * Checks run in a fixed order and the first failure wins: peripheral enabled, then the
	 * isDemoMode test, then a device reset, then the license mode. In DEVICE_LIST mode an already
	 * verified device passes at once; otherwise iVerifyDevice must return 10, and any other value
	 * gives SP_INVALID_DEVICE_ID. A license mode outside the three handled gives
	 * SP_ILLEGAL_LIBRARY. Because the method is synchronized, two threads sharing one instance
	 * cannot run the reset and verification at the same time.
	 */
	private synchronized int iDoSerPortVerification()
	{
		if( gSetup.isSER_PORT() == false)
		{
			return SP_INACTIVE_PERIPHERAL;
		}	
	
		if(!gSetup.isDemoMode())
			return SP_ILLEGAL_LIBRARY;
		
		gSetup.doDeviceReset(outSt, inSt);
		
		if(gSetup.getCurrLicense() == LicenseMode.DEVICE_LIST)
		{
			if(gSetup.isDeviceVerified())
				return SP_SUCCESS;
			int res = gSetup.iVerifyDevice(null,outSt, inSt);
			if(res == 10)
				return SP_SUCCESS;
			return SP_INVALID_DEVICE_ID;
		}
		else if(gSetup.getCurrLicense() == LicenseMode.FULL_VERSION)
			return SP_SUCCESS;
		else if(gSetup.getCurrLicense() == LicenseMode.DEMO_MODE)
			return SP_SUCCESS;	
		
		return SP_ILLEGAL_LIBRARY;
	}
	
	/**
	 * Also swaps in new streams when Setup has flagged a change, so reading the status can have
	 * that side effect.
	 */
	public int iGetReturnCode()
	{
		if(gSetup.isIOstGlbChanged() && gSetup.isIOstSerPrtChanged())
			InitializeSerStreams();
		return this.returnCode;
	}
	
	
	/**
	 * Runs on the Timer thread once timeOut elapses. Interrupting AvailabilityThread makes its
	 * Thread.sleep throw, and that thread's catch sets the same flags. Setting
	 * toWaitSerPortStopRecv and SP_TIME_OUT here as well ends the caller's wait loop even if the
	 * interrupt is not seen.
	 */
	private TimerTask timeOutTask()
	{
	     TimerTask timer = new TimerTask()
		 {
		     	@Override
		     	public void run() 
		    	{
		     		if(help)
					Log.d(TAG, "Timer Task to interrupt thread.........");	
                    checkDataIsAvailabe.setUncaughtExceptionHandler(null);
                    checkDataIsAvailabe.interrupt();
                    checkDataIsAvailabe = null;
					toWaitSerPortStopRecv = true;
					returnCode = SP_TIME_OUT;
		    	}
		 };
		 return timer;
	}

	
	/**
	 * The availability thread is started before the timer that would interrupt it is created. An
	 * exception here only sets SP_FAILED; the caller's wait loop still runs on its flags.
	 */
	private void startTimer()
	{
	     try
	     {
	    	 if(help)
	    		 Log.d(TAG,"Start Timer.........");
	    	 checkDataIsAvailabe = new AvailabilityThread();
	    	 checkDataIsAvailabe.start();
		     timer = new Timer();
		     task  = this.timeOutTask();
		     timer.schedule(task, timeOut);
	     }
		 catch(Exception e)
		 {
			 this.returnCode = SP_FAILED;
			 
		 }
	}
	
	/**
	 * Stops the first-byte timer and sets toWaitForAvailability so any loop waiting on it exits.
	 * It drops the reference to AvailabilityThread without interrupting it. An exception is caught
	 * and sets SP_FAILED, which a caller that sets its own status afterwards overwrites.
	 */
	private void cancelTimer()
	{
	     try
	     {
	    	 if(help)
	    		 Log.d(TAG,"Cancel Timer.........");
		     timer.cancel();
		     task = null;
		     timer = null;
		     checkDataIsAvailabe = null;
		     this.toWaitForAvailability = true;
	     }
		 catch(Exception e)
		 {
			 this.returnCode = SP_FAILED;
			 
		 }
	}
	
	
	/**
	 * Fires once the whole-exchange budget is used up. It sets toWaitCompleteStopRecv, which the
	 * read loops check before each read, then calls cancelTimer. Its log line is written whether
	 * or not help is on.
	 */
	private TimerTask timeOutTaskComplete()
	{
	     TimerTask timerLocal = new TimerTask()
		 {
		     	@Override
		     	public void run() 
		    	{
			     		Log.v(TAG,
			     				" ### <<<<< <<<< "+timeOutComplete+" Complete Timeout Happened >>>> >>>>>");
			     		toWaitCompleteStopRecv = true;
			     		cancelTimer();
		    	}
		 };
		 return timerLocal;
	}
	
	
	/**
	 * Clears toWaitCompleteStopRecv first, so a flag left true by an earlier call does not end the
	 * new read loop at once. sError only feeds the log message, and an exception is ignored,
	 * leaving no complete timeout scheduled.
	 */
	private void startTimerComplete(long lTimeOut,String sError)
	{
	     try
	     {
	    	 toWaitCompleteStopRecv = false;
	    	 
		     timerComplete = new Timer();
		     taskComplete  = this.timeOutTaskComplete();
		     timeOutComplete = lTimeOut;
		     if(help)
		    	 Log.v(TAG,
		    			 " ### <<<<< <<<< "+sError+" Complete Timer Started "+timeOutComplete+" >>>> >>>>>");
		     timerComplete.schedule(taskComplete, lTimeOut);
	     }
		 catch(Exception e)
		 {
			 
			 
		 }
	}
	
	/**
	 * Timer.cancel drops the pending task, so after this runs the exchange can no longer be cut
	 * short; exceptions are ignored.
	 */
	private void cancelTimerComplete()
	{
	     try
	     {
		     timerComplete.cancel();
		     taskComplete = null;
		     timerComplete = null;
		     if(help)
		    	 Log.v(TAG,
		    			 " ### <<<<< <<<< "+"Complete Timer Canceled >>>> >>>>>");	    	 
	     }
		 catch(Exception e)
		 {
			 
			 
		 }
	}
	
	
	/** Func: bReadBinaryData()<br>
	 *  Description: This function reads or grabs the raw / binary data 
	 * from the attached serial peripheral.<br>
	 * <b>Parameters:</b><br>
	 * lTimeOut - time out in milliseconds, must be at least 1.<br>
	 * iRespLen - total number of bytes expected in response/reading.<br>
	 * @return Returns bytes as received or null.<br>
	 * i.e. in case of failure or error it returns 'null' value.<br> 
	 * <b> Return Values In Case of Failures:</b><br>
     * 	<table border=1>
	 *	<tr><th> [Error]Code</th><th> Constant</th><th> Description</th></tr>
	 * 	<tr><td> -50</td><td> SP_ILLEGAL_LIBRARY</td><td> Illegal library(No Valid License)</td></tr>
	 * 	<tr><td> -51</td><td> SP_DEMO_VERSION</td><td> Demo Version</td></tr>
	 * 	<tr><td> -52</td><td> SP_INACTIVE_PERIPHERAL</td><td> Barcode is not attached / enabled </td></tr>
	 *	<tr><td> -53</td><td> SP_INVALID_DEVICE_ID</td><td> Invalid Device Id</td></tr>
	 *	<tr><td>  -6</td><td> SP_TIME_OUT</td><td> This status is set when there is TIME OUT in reading the data from serial port.</td></tr>
	 * 	<tr><td>  -7</td><td> SP_PARAM_ERROR</td><td> Parameter passed is wrong (Less than one )</td></tr>
	 * </table>
	 */
    public byte[] bReadBinaryData(long lTimeOut,int iRespLen) 
    {
        // Guards run in this order and each returns null with its own status: full mode, stream
        // refresh, verification, null streams, lTimeOut below 1, then the switch into serial-port
        // mode.
        int i;
    	if(gSetup.isFullMode() == false)
		{
			returnCode = SP_DEMO_VERSION;
			return null;
		}
		if(gSetup.isIOstGlbChanged() && gSetup.isIOstSerPrtChanged())
			InitializeSerStreams();
		
    	if((i=iDoSerPortVerification()) != SP_SUCCESS)
    	{
    		returnCode = i;
    		return null;
    	}
		if(inSt == null || outSt == null )
		{
			returnCode = SP_FAILED;
			return null;
		}
		if(lTimeOut < 1)
		{
			this.returnCode = SP_PARAM_ERROR;
			return null;
		}
		
		if(gSetup.iGetCurrentMode() != Setup.modeSerialPort)
		{
			i = gSetup.iModeChange(Setup.modeSerialPort, outSt, inSt);
			if(i != Setup.resultOk)
			{
				returnCode = SP_INACTIVE_PERIPHERAL;
				return null;
			}
		}	
		
		int iExpectedData = 0;
    	
    	try
    	{
	    	// Both timers get the same lTimeOut and start together, so waiting for the first byte
	    	// and collecting the rest share one budget. For example, with lTimeOut 2000 and the
	    	// first byte at 1500 ms, about 500 ms remain before the read loop stops with
	    	// SP_PARTIAL_DATA_RECEIVED.
	    	timeOut = lTimeOut;
	    	// Both flags are reset before startTimer, since values left from an earlier call would
	    	// end or skip the wait at once.
	    	toWaitSerPortStopRecv = false;
	    	toWaitForAvailability = false;
    		
	    	// Nothing is written before this read; the flush only pushes out whatever earlier
	    	// writes left in outSt.
	    	outSt.flush();
	    	
	    	SystemClock.sleep(50);
	    	this.startTimer();

	    	
				startTimerComplete(lTimeOut," bReadBinaryData "); 
	    	
	    	//Verifying availabilty thread...
	    	do
	    	{
	    		// Phase one polls every 50 ms until AvailabilityThread sees data or the first-byte
	    		// timeout fires. On timeout, both timers are cancelled and the device goes back to
	    		// printer/mag mode before the call returns null with SP_TIME_OUT.
	    		if(help)
	    			Log.e(TAG,"I am wating for input "
	    						+"- Rcv : "+ this.toWaitSerPortStopRecv + ", Avi : "+this.toWaitForAvailability);
	    		if(this.toWaitSerPortStopRecv)
	    		{
	    			this.cancelTimer();
	    			this.cancelTimerComplete();
	    			returnCode = SP_TIME_OUT;
	    			if(gSetup.iGetCurrentMode() != Setup.modePrinterMag)
	    			{
	    				i = gSetup.iModeChange(Setup.modePrinterMag, outSt, inSt);
	    				if(i != Setup.resultOk)
	    				{
	    					returnCode = SP_INACTIVE_PERIPHERAL;
	    					return null;
	    				}
	    			}
	    			return null;
	    		}
	    		SystemClock.sleep(50);;
	    	}
	    	while(!this.toWaitForAvailability);
	    	
	    	// The check after the loop catches a timeout that ended it, since AvailabilityThread's
	    	// interrupt handler sets toWaitForAvailability together with toWaitSerPortStopRecv.
	    	this.cancelTimer();
	    	if(this.toWaitSerPortStopRecv)
	    	{
    			this.cancelTimer();
    			this.cancelTimerComplete();
    			returnCode = SP_TIME_OUT;
    			if(gSetup.iGetCurrentMode() != Setup.modePrinterMag)
    			{
    				i = gSetup.iModeChange(Setup.modePrinterMag, outSt, inSt);
    				if(i != Setup.resultOk)
    				{
    					returnCode = SP_INACTIVE_PERIPHERAL;
    					return null;
    				}
    			}
    			return null;
	    	}
	    	
	    	byte[] bBuffer;
	    	iExpectedData = iRespLen;
	    	// A negative iRespLen makes this allocation throw, ending in the catch with SP_FAILED;
	    	// with 0 the read loop is skipped.
	    	byte[] bRespBytes = new byte[iExpectedData];
	    	// Reads straight from inSt, so bytes past iRespLen stay there for the next read.
	    	InputStream lbis = inSt;
	    	ByteBuffer mainbuf = new ByteBuffer();
	    	int iLeftToRead = iExpectedData , iReadNow = 0;
	    	int cnt=0;
	    	// Phase two collects bytes until iRespLen have arrived or the complete timer fires.
	    	// Each read asks for at most iLeftToRead bytes, so it never takes more than requested.
	    	// For example, with iRespLen 10, a first read of 6 leaves 4, and the next buffer is 4
	    	// bytes long.
	    	while(iLeftToRead > 0)
	    	{
		    	int iAvailabe = lbis.available();
		    	if(help)
		    		Log.d(TAG,"> Reading...... "+iAvailabe);
		    	
		    	if(this.toWaitCompleteStopRecv)
		    	{
	    			this.cancelTimerComplete();
					returnCode = SP_PARTIAL_DATA_RECEIVED;
					if(help)
						Log.d(TAG,"> Incomplete data received "+cnt);
					break;
		    	}

		    	// Nothing is available yet, so the loop waits 30 ms and checks again; it ends only
		    	// on enough bytes or the complete timeout.
		    	if(iAvailabe == 0)
	    		{
	    			SystemClock.sleep(30);
	    					    		
	    			if(help)
	    				Log.d(TAG,"> Continuing as NO DATA Available "+iAvailabe);
	    			continue;
	    		}
	    		bBuffer = new byte[iLeftToRead];
	    		iReadNow = lbis.read(bBuffer);
	    		cnt += iReadNow;
	    		mainbuf.appendBytes(bBuffer, iReadNow);
	    		if(iReadNow > 0)
	    			iLeftToRead -= iReadNow;
	    		SystemClock.sleep(30);

	    		if(help)
	    			Log.i(TAG,">>> Expected  : " +iExpectedData +", Read Now : "+iReadNow);
	    		if(help)
	    			Log.d(TAG,">>> ReadSoFar : " +cnt + ", Read Again.......? "+iLeftToRead);
	    	}
	    	// bRespBytes starts zero-filled and the copy is capped at its length, so positions the
	    	// collected bytes do not reach stay 0. With iRespLen 10 and 6 bytes received,
	    	// positions 6 to 9 are 0 and the status is SP_PARTIAL_DATA_RECEIVED.
	    	this.cancelTimerComplete();
	    	bBuffer = mainbuf.getBuffer();
	    	i = bBuffer.length;
	    	if(i>bRespBytes.length)
	    		i=bRespBytes.length;
	    	System.arraycopy(bBuffer, 0, bRespBytes, 0, i);
	    	if(help)
	    		Log.d(TAG,"> Total Response : " + HexString.bufferToHex(bRespBytes, 0, i));
			// Printer/mag mode is restored before the success status is set, so a failed switch
			// returns null with SP_INACTIVE_PERIPHERAL even though the bytes were read.
			if(gSetup.iGetCurrentMode() != Setup.modePrinterMag)
			{
				i = gSetup.iModeChange(Setup.modePrinterMag, outSt, inSt);
				if(i != Setup.resultOk)
				{
					returnCode = SP_INACTIVE_PERIPHERAL;
					return null;
				}
			}
	    	// Keeps SP_PARTIAL_DATA_RECEIVED set in the loop; a read of all iRespLen bytes succeeds.
	    	if(iLeftToRead <= 0)
	    		returnCode = SP_SUCCESS;
	    	return bRespBytes;
    	}
    	catch(Exception e)
    	{
    		if(help)
    			Log.d(TAG," bReadBinary SP1 Exception generated");
    		e.printStackTrace();

    		// Keeps SP_TIME_OUT when a timer thread set it before the exception, so the caller
    		// still sees the timeout; any other failure becomes SP_FAILED.
    		if(returnCode != SP_TIME_OUT)
    			returnCode = SP_FAILED;
			if(gSetup.iGetCurrentMode() != Setup.modePrinterMag)
			{
				i = gSetup.iModeChange(Setup.modePrinterMag, outSt, inSt);
				if(i != Setup.resultOk)
				{
					returnCode = SP_INACTIVE_PERIPHERAL;
					return null;
				}
			}
    		return null;    		
    	}
		
    }
    
    
    
    /** Func: bSendReceiveBinaryData()<br>
     *  Description: This function sends raw / binary data to attached serial port and reads the response.<br>
     * <b>Parameters:</b><br>
     * Timeout<br>
     * Data to be send<br>
     * Expected response length<br>
     * @return Returns bytes as received or null.<br>
     * i.e. in case of failure or error it returns 'null' value.
     * <b> Return Values In Case of Failures:</b><br>
     * 	<table border=1>
     *	<tr><th> [Error]Code</th><th> Constant</th><th> Description</th></tr>
	 * 	<tr><td> -50</td><td> SP_ILLEGAL_LIBRARY</td><td> Illegal library(No Valid License)</td></tr>
	 * 	<tr><td> -51</td><td> SP_DEMO_VERSION</td><td> Demo Version</td></tr>
	 * 	<tr><td> -52</td><td> SP_INACTIVE_PERIPHERAL</td><td> Barcode is not attached / enabled </td></tr>
	 *	<tr><td> -53</td><td> SP_INVALID_DEVICE_ID</td><td> Invalid Device Id</td></tr>
     *  <tr><td>  -6</td><td> SP_TIME_OUT</td><td> This status is set when there is TIME OUT in reading the data from serial port.</td></tr>
     *  <tr><td>  -7</td><td> SP_PARAM_ERROR</td><td> Parameter passed is wrong (Less than one )</td></tr>
     * </table>
     */
 
	public byte[] bSendReceiveBinaryData(long lTimeOut,byte[] bDataToSend, int iRespLen)
	{
        // Same guards as bReadBinaryData, plus bDataToSend must be non-null and non-empty, or the
        // call returns SP_PARAM_ERROR.
        int i;
		if(gSetup.isFullMode() == false)
		{
			returnCode = SP_DEMO_VERSION;
			return null;
		}
		if(gSetup.isIOstGlbChanged() && gSetup.isIOstSerPrtChanged())
			InitializeSerStreams();
		
    	if((i=iDoSerPortVerification()) != SP_SUCCESS)
    	{
    		returnCode = i;
    		return null;
    	}
		if(inSt == null || outSt == null )
		{
			returnCode = SP_FAILED;
			return null;
		}
		if(lTimeOut < 1)
		{
			this.returnCode = SP_PARAM_ERROR;
			return null;
		}
		if(bDataToSend== null || bDataToSend.length==0)
		{
			this.returnCode = SP_PARAM_ERROR;
			return null;
		}
		if(gSetup.iGetCurrentMode() != Setup.modeSerialPort)
		{
			i = gSetup.iModeChange(Setup.modeSerialPort, outSt, inSt);
			if(i != Setup.resultOk)
			{
				returnCode = SP_INACTIVE_PERIPHERAL;
				return null;
			}
		}
		
    	timeOut = lTimeOut;
    	toWaitSerPortStopRecv = false;
    	toWaitForAvailability = false;
    	try
    	{
    		
	    	outSt.flush();
	    	// The request is written before the 50 ms pause and before the timers start, so
	    	// lTimeOut is measured from just after sending.
	    	outSt.write(bDataToSend);
	    	
	    	SystemClock.sleep(50);
	    	this.startTimer();
	    	
				startTimerComplete(lTimeOut," bReadBinaryData "); 
	    	
	    	//Verifying availabilty thread...
	    	do
	    	{
	    		if(help)
	    			Log.e(TAG,"I am wating for input "
	    						+"- Rcv : "+ this.toWaitSerPortStopRecv + ", Avi : "+this.toWaitForAvailability);
	    		// A first-byte timeout here returns without cancelling the complete timer or
	    		// switching back to printer/mag mode, so the device stays in serial-port mode.
	    		if(this.toWaitSerPortStopRecv)
	    		{
	    			this.cancelTimer();
	    			returnCode = SP_TIME_OUT;
	    			return null;
	    		}
	    		
	    		// Polls every 100 ms here, against 50 ms in bReadBinaryData.
	    		SystemClock.sleep(100);
	    	}
	    	while(!this.toWaitForAvailability);
	    	
	    	this.cancelTimer();
	    	if(this.toWaitSerPortStopRecv)
	    	{
    			this.cancelTimer();
    			returnCode = SP_TIME_OUT;
    			return null;
	    	}
	    	
	    	byte[] bBuffer;
	    	int iExpectedData = iRespLen;
	    	byte[] bRespBytes = new byte[iExpectedData];
	    	InputStream lbis = inSt;
	    	ByteBuffer mainbuf = new ByteBuffer();
	    	int iLeftToRead = iExpectedData , iReadNow = 0;
	    	int cnt=0;
	    	// Collects the reply as bReadBinaryData does: each read is capped at iLeftToRead, and
	    	// the loop stops on a full reply or on the complete timeout with
	    	// SP_PARTIAL_DATA_RECEIVED.
	    	while(iLeftToRead > 0)
	    	{
		    	int iAvailabe = lbis.available();
		    	if(help)
		    		Log.d(TAG,"> Reading...... "+iAvailabe);
		    	
		    	if(this.toWaitCompleteStopRecv)
		    	{
	    			this.cancelTimerComplete();
					returnCode = SP_PARTIAL_DATA_RECEIVED;
					if(help)
						Log.d(TAG,"> Incomplete data received "+cnt);
					break;
		    	}

		    	if(iAvailabe == 0)
	    		{
	    			SystemClock.sleep(30);
	    					    		
	    			if(help)
	    				Log.d(TAG,"> Continuing as NO DATA Available "+iAvailabe);
	    			continue;
	    		}
	    		bBuffer = new byte[iLeftToRead];
	    		iReadNow = lbis.read(bBuffer);
	    		cnt += iReadNow;
	    		mainbuf.appendBytes(bBuffer, iReadNow);
	    		if(iReadNow > 0)
	    			iLeftToRead -= iReadNow;
	    		SystemClock.sleep(30);

	    		if(help)
	    			Log.i(TAG,">>> Expected  : " +iExpectedData +", Read Now : "+iReadNow);
	    		if(help)
	    			Log.d(TAG,">>> ReadSoFar : " +cnt + ", Read Again.......? "+iLeftToRead);
	    	}
	    	this.cancelTimerComplete();
	    	bBuffer = mainbuf.getBuffer();
	    	i = bBuffer.length;
	    	if(i>bRespBytes.length)
	    		i=bRespBytes.length;
	    	System.arraycopy(bBuffer, 0, bRespBytes, 0, i);
	    	if(help)
	    		Log.d(TAG,"> Total Response : " + HexString.bufferToHex(bRespBytes, 0, i));
			if(gSetup.iGetCurrentMode() != Setup.modePrinterMag)
			{
				i = gSetup.iModeChange(Setup.modePrinterMag, outSt, inSt);
				if(i != Setup.resultOk)
				{
					returnCode = SP_INACTIVE_PERIPHERAL;
					return null;
				}
			}
	    	// SP_SUCCESS is set only when all iRespLen bytes arrived; otherwise the partial status
	    	// set in the loop stays.
	    	if(iLeftToRead <= 0)
	    		returnCode = SP_SUCCESS;
	    	return bRespBytes;
    	}
    	catch(Exception e)
    	{
    		if(help)
    			Log.d(TAG," bReadBinary SP1 Exception generated");
    		e.printStackTrace();
    		if(returnCode != SP_TIME_OUT)
    			returnCode = SP_FAILED;
			// The catch restores printer/mag mode, so an I/O error does not leave the device in
			// serial-port mode.
			if(gSetup.iGetCurrentMode() != Setup.modePrinterMag)
			{
				i = gSetup.iModeChange(Setup.modePrinterMag, outSt, inSt);
				if(i != Setup.resultOk)
				{
					returnCode = SP_INACTIVE_PERIPHERAL;
					return null;
				}
			}
    		return null; 
    	}
		
    }
    
	/** Func: stScanBarCode()<br>
	 *  Description: This function Reads or grabs the Barcode Data from the attached Bar Code reader.<br>
	 * <b>Parameters:</b><br>
	 * lTimeOut - time out in milliseconds, must be at least 1.<br>
	 * @return Returns Barcode as String Value.<br>
	 * i.e. in case of failure or error returns 'null' value.
     * <b> Return Values In Case of Failures:</b><br>
     * 	<table border=1>
	 *	<tr><th> [Error]Code</th><th> Constant</th><th> Description</th></tr>
	 * 	<tr><td> -50</td><td> SP_ILLEGAL_LIBRARY</td><td> Illegal library(No Valid License)</td></tr>
	 * 	<tr><td> -51</td><td> SP_DEMO_VERSION</td><td> Demo Version</td></tr>
	 * 	<tr><td> -52</td><td> SP_INACTIVE_PERIPHERAL</td><td> Barcode is not attached / enabled </td></tr>
	 *	<tr><td> -53</td><td> SP_INVALID_DEVICE_ID</td><td> Invalid Device Id</td></tr>
     *  <tr><td>  -6</td><td> SP_TIME_OUT</td><td> This status is set when there is TIME OUT in reading the data from serial port.</td></tr>
     *  <tr><td>  -7</td><td> SP_PARAM_ERROR</td><td> Parameter passed is wrong (Less than one )</td></tr>
	 * </table>
	 */
    public String stScanBarCode(long lTimeOut)
    { 
        // Same guard sequence as bReadBinaryData, but only the first-byte timer is used, so there
        // is no complete timeout once data appears.
        int i;
    	if(gSetup.isFullMode() == false)
		{
			returnCode = SP_DEMO_VERSION;
			return null;
		}
		if(gSetup.isIOstGlbChanged() && gSetup.isIOstSerPrtChanged())
			InitializeSerStreams();
		
    	if((i=iDoSerPortVerification()) != SP_SUCCESS)
    	{
    		returnCode = i;
    		return null;
    	}
		if(inSt == null || outSt == null )
		{
			returnCode = SP_FAILED;
			return null;
		}
		if(lTimeOut < 1)
		{
			this.returnCode = SP_PARAM_ERROR;
			return null;
		}
		if(gSetup.iGetCurrentMode() != Setup.modeSerialPort)
		{
			i = gSetup.iModeChange(Setup.modeSerialPort, outSt, inSt);
			if(i != Setup.resultOk)
			{
				returnCode = SP_INACTIVE_PERIPHERAL;
				return null;
			}
		}
		timeOut = lTimeOut;
    	toWaitSerPortStopRecv = false;
    	toWaitForAvailability = false;
    	int BytNo = 0;
		// Fixed 100-byte buffer: a scan longer than 100 bytes is cut, and the rest stays in inSt
		// for a later read.
		byte [] res = new byte[100];			
    	try
    	{
	    	outSt.flush();
	    	
	    	  SystemClock.sleep(50);
	    	  this.startTimer();
	    	   
	    	   do
	    	   {
	    		   if(help)
	    			   Log.e(TAG,"I am wating for input "
	    				   		+"- Rcv : "+ this.toWaitSerPortStopRecv + ", Avi : "+this.toWaitForAvailability);
	    		   if(this.toWaitSerPortStopRecv)
	    		   {
	    			   this.cancelTimer();
	    			   returnCode = SP_TIME_OUT;
	    				if(gSetup.iGetCurrentMode() != Setup.modePrinterMag)
	    				{
	    					i = gSetup.iModeChange(Setup.modePrinterMag, outSt, inSt);
	    					if(i != Setup.resultOk)
	    					{
	    						returnCode = SP_INACTIVE_PERIPHERAL;
	    						return null;
	    					}
	    				}
	    				return null;
	    		   }
	    		   SystemClock.sleep(100);
	    	   }
	    	   while(!this.toWaitForAvailability);
	    	   
	    	   this.cancelTimer();
	    	   if(this.toWaitSerPortStopRecv)
	    	   {
       			this.cancelTimer();
       			returnCode = SP_TIME_OUT;
       			if(gSetup.iGetCurrentMode() != Setup.modePrinterMag)
       			{
       				i = gSetup.iModeChange(Setup.modePrinterMag, outSt, inSt);
       				if(i != Setup.resultOk)
       				{
       					returnCode = SP_INACTIVE_PERIPHERAL;
       					return null;
       				}
       			}
       			return null;
	    	   }
	    	   
	    	   ByteBuffer mainbuf = new ByteBuffer();
	    			// After the first byte, the call waits 500 ms for the rest of the scan and
	    			// then takes one read; bytes arriving later are not part of this result.
	    			SystemClock.sleep(500);
	    	   	BytNo = inSt.read(res);
	    	   	
	    	   	
    				if(help)
    					Log.d("New Data", " Current read data length: "+BytNo);
	    	   	// Converts all 100 bytes of res, not only the BytNo that were read; trim then
	    	   	// strips characters up to U+0020 from both ends of the text.
	    	   	String readData = HexString.hexToString(HexString.bufferToHex(res));
	    	   	
	    	   	if(gSetup.iGetCurrentMode() != Setup.modePrinterMag)
 				{
 					i = gSetup.iModeChange(Setup.modePrinterMag, outSt, inSt);
 					if(i != Setup.resultOk)
 					{
 						returnCode = SP_INACTIVE_PERIPHERAL;
 						return null;
 					}
 				} 
	    	   	returnCode = SP_SUCCESS;
	    	   	return readData.trim();
    	   
    		}
    	catch(Exception e)
        {
        	if(help)
        		Log.d("Exception", "generated");
        	e.printStackTrace();
        	// The catch keeps a timer-set SP_TIME_OUT but does not switch the device back to
        	// printer/mag mode.
        	if(returnCode != SP_TIME_OUT)
        		returnCode = SP_FAILED;
            return null;
        }    
    }
    
    
    
    /**
     * Uses the same guards and first-byte wait as stScanBarCode, but polls every 500 ms. It then
     * does a single read into an iRespLen-byte array, which it returns whole with SP_SUCCESS
     * whatever count read reports. It never switches back to printer/mag mode, and an interrupt
     * during Thread.sleep ends in the catch with SP_FAILED.
     */
    private byte[] bReadBinaryData2(long lTimeOut,int iRespLen)
    {
        int i;
    	if(gSetup.isFullMode() == false)
		{
			returnCode = SP_DEMO_VERSION;
			return null;
		}
		if(gSetup.isIOstGlbChanged() && gSetup.isIOstSerPrtChanged())
			InitializeSerStreams();
		
    	if((i=iDoSerPortVerification()) != SP_SUCCESS)
    	{
    		returnCode = i;
    		return null;
    	}
		if(inSt == null || outSt == null )
		{
			returnCode = SP_FAILED;
			return null;
		}
		if(lTimeOut < 1)
		{
			this.returnCode = SP_PARAM_ERROR;
			return null;
		}
		if(gSetup.iGetCurrentMode() != Setup.modeSerialPort)
		{
			i = gSetup.iModeChange(Setup.modeSerialPort, outSt, inSt);
			if(i != Setup.resultOk)
			{
				returnCode = SP_INACTIVE_PERIPHERAL;
				return null;
			}
		}
		timeOut = lTimeOut;
    	toWaitSerPortStopRecv = false;
    	toWaitForAvailability = false;
    	int BytNo = 0;
		byte [] res = new byte[iRespLen];			
    	try
    	{
	    	outSt.flush();
	    	
	    	  Thread.sleep(50);
	    	  this.startTimer();
	    	   
	    	   do
	    	   {
	    		   if(help)
	    			   Log.e(TAG,"I am wating for input "
	    				   		+"- Rcv : "+ this.toWaitSerPortStopRecv + ", Avi : "+this.toWaitForAvailability);
	    		   if(this.toWaitSerPortStopRecv)
	    		   {
	    			   this.cancelTimer();
	    			   returnCode = SP_TIME_OUT;
	    			   return null;
	    		   }
	    		   SystemClock.sleep(500);
	    	   }
	    	   while(!this.toWaitForAvailability);
	    	   
	    	   this.cancelTimer();
	    	   if(this.toWaitSerPortStopRecv)
	    	   {
       			this.cancelTimer();
       			returnCode = SP_TIME_OUT;
       			return null;
	    	   }
	    	   
	    	   ByteBuffer mainbuf = new ByteBuffer();
	    			Thread.sleep(500);
	    	   	BytNo = inSt.read(res);
	    	   	
	    	   	if(help)
	    	   		Log.d("New Data", " Current read data length: "+BytNo);
	    	   	returnCode = SP_SUCCESS;
	    	   	return res;
    	   
    		}
    	catch(Exception e)
        {
        	if(help)
        		Log.d("Exception", "generated");
        	e.printStackTrace();
        	if(returnCode != SP_TIME_OUT)
        		returnCode = SP_FAILED;
            return null;
        }    
    }
    
    
    /** Func: vSendData()<br>
     *  Description: This function sends raw / binary data to attached serial port..<br>
     * <b>Parameters:</b><br>
     * stData - data to be sent, as a hex string<br>
     * The result is available through iGetReturnCode().<br>
     * <b> Return Values In Case of Failures:</b><br>
     * 	<table border=1>
     *	<tr><th> [Error]Code</th><th> Constant</th><th> Description</th></tr>
	 * 	<tr><td> -50</td><td> SP_ILLEGAL_LIBRARY</td><td> Illegal library(No Valid License)</td></tr>
	 * 	<tr><td> -51</td><td> SP_DEMO_VERSION</td><td> Demo Version</td></tr>
	 * 	<tr><td> -52</td><td> SP_INACTIVE_PERIPHERAL</td><td> Barcode is not attached / enabled </td></tr>
	 *	<tr><td> -53</td><td> SP_INVALID_DEVICE_ID</td><td> Invalid Device Id</td></tr>
     *  <tr><td>  -7</td><td> SP_PARAM_ERROR</td><td> Parameter passed is wrong (empty or not a hex string)</td></tr>
     * </table>
     */
    public void vSendData(String stData)
    {
        // Send-only: nothing is read back, and the outcome is left in returnCode.
        int i;
    	if(gSetup.isFullMode() == false)
		{
			returnCode = SP_DEMO_VERSION;
			return;
		}
		if(gSetup.isIOstGlbChanged() && gSetup.isIOstSerPrtChanged())
			InitializeSerStreams();
		
    	if((i=iDoSerPortVerification()) != SP_SUCCESS)
    	{
    		returnCode = i;
    		return;
    	}
		// A null stData is caught here as SP_FAILED, so the next check only ever rejects the empty
		// string, with SP_PARAM_ERROR.
		if(inSt == null || outSt == null || stData == null)
		{
			returnCode = SP_FAILED;
			return;
		}
		
		if(stData == null || stData.length()==0)
		{
			this.returnCode = SP_PARAM_ERROR;
			return;
		}
		if(gSetup.iGetCurrentMode() != Setup.modeSerialPort)
		{
			i = gSetup.iModeChange(Setup.modeSerialPort, outSt, inSt);
			if(i != Setup.resultOk)
			{
				returnCode = SP_INACTIVE_PERIPHERAL;
				return;
			}
		}		
		byte[] cmd = new byte[0];
		try
		{
			// A NumberFormatException from the hex parse means stData is not valid hex; the device
			// goes back to printer/mag mode and the status is SP_PARAM_ERROR.
			cmd = HexString.hexToBuffer(stData);	
		}
		catch(NumberFormatException e)
		{
			e.printStackTrace();
			returnCode = SP_PARAM_ERROR;
			if(gSetup.iGetCurrentMode() != Setup.modePrinterMag)
			{
				i = gSetup.iModeChange(Setup.modePrinterMag, outSt, inSt);
				if(i != Setup.resultOk)
				{
					returnCode = SP_INACTIVE_PERIPHERAL;
					return;
				}
			}
			return;
		}
		
		
		
		try {
			
			outSt.flush();
			outSt.write(cmd);
			
			// Mode is restored before the success status, so a failed switch reports
			// SP_INACTIVE_PERIPHERAL although cmd was already written.
			if(gSetup.iGetCurrentMode() != Setup.modePrinterMag)
			{
				i = gSetup.iModeChange(Setup.modePrinterMag, outSt, inSt);
				if(i != Setup.resultOk)
				{
					returnCode = SP_INACTIVE_PERIPHERAL;
					return ;
				}
			}
			returnCode = SP_SUCCESS;
			if(help)
				Log.d("Send Data", " cmd"+HexString.bufferToHex(cmd));
			return;
		} catch (IOException e) {
			returnCode = SP_FAILED;
			e.printStackTrace();
			return;
		}
    }    
    
    
    /**
     * Treats Data as text: it is hex-encoded and decoded again into bytes, written after a 50 ms
     * pause, and after a further 500 ms up to 10 reply bytes are read. Only a read result of -128
     * gives 0 with SP_SUCCESS; anything else gives -1 with SP_FAILED. An IOException is logged and
     * falls through to that check with result 0.
     */
    private int stSendDataOld(String Data)
    {
    	int result = 0; 
		byte[] bytebuff = new byte[10];
		byte[] cmd =  HexString.hexToBuffer(HexString.stringToHex(Data));
        if( inSt == null || outSt == null)
            return -1;
		try
		{
			outSt.flush();
			SystemClock.sleep(50);
	        outSt.write(cmd);
	        SystemClock.sleep(500);
	        result = inSt.read(bytebuff);  
		}
        catch(IOException e)
        {
        	if(help)
        		Log.d("serial port", "Exception Generated...!");   	
        	e.printStackTrace(); 
        }
		
        if(result == -128)
        {
        	returnCode = SP_SUCCESS;
        	return 0;
        }
        returnCode = SP_FAILED;
        return -1;
    }	
    
	/**
	 * Returns null at once if nothing is waiting in inSt. Otherwise it waits 500 ms for more
	 * bytes, does one read of up to 100 bytes, and returns the whole 100-byte array with unread
	 * positions zero; any exception also returns null.
	 */
	private byte[] receive()
	{
		int noOfBytes = 0;
		int readBytes = 0;
		byte [] res = new byte[100];			
		ByteBuffer mainbuf = new ByteBuffer();
		
		try
		{
	        if(inSt.available() == 0)
	        	return null;
	        Thread.sleep(500);
	        if(help)
	        	Log.d("Available bytes is :", inSt.available() + "");
	        
	        noOfBytes = 0x00<<4 | 0x0B;
	        int i = 0;
			readBytes = inSt.read(res);	
				
			if(help)
				Log.d("New Data", " Current read data length: "+readBytes);
		}
        catch(Exception e)
        {
        	if(help)
        		Log.d("Exception is ", e+"");
        	return null;
        	
        }
        if(help)
        	Log.d("Response:", HexString.bufferToHex(res)+"");
        return res;
	}	

	
	
	/**
	 * Writes a fixed five-byte command after a 50 ms pause, then after 500 ms reads up to 10 reply
	 * bytes. Success needs the first reply byte to be -128, which is 0x80 as a signed Java byte.
	 * An IOException leaves bytebuff zero-filled, so that case fails with SP_FAILED and -1.
	 */
	private int enterSerialPortMode()
	{
		int result = 0;
		byte[] bytebuff = new byte[10];
		byte[] cmd = new byte[]{(byte)0x8A, (byte)0xC9, (byte)0x90, (byte)0x04, (byte)0x5D}; 
			
		if(help)
			Log.d("Serial port cmd", "cmd  " + HexString.bufferToHex(cmd));
        if( inSt == null || outSt == null)
            return -1;
		try
		{
			outSt.flush();
			SystemClock.sleep(50);
	        outSt.write(cmd);
	        SystemClock.sleep(500);
	        result = inSt.read(bytebuff); 
	        
	        if(help)
	        	Log.d("Serial port cmd", "response" + result);
		}
        catch(IOException e)
        {
        	if(help)
        		Log.d("serial port", "Exception Generated...!");   	
        	e.printStackTrace(); 	
        }		
        if(bytebuff[0] == -128)
        {
        	
        	if(help)
        		Log.d("Serial port buff", "m" + bytebuff[0]);
        	returnCode = SP_SUCCESS;
        	return 0;
        }
        returnCode = SP_FAILED;
        return -1;
	}
	
	
	/**
	 * Same exchange as enterSerialPortMode with another command, but the reply is read and
	 * ignored: the result is 0 unless a stream is null, and returnCode is untouched.
	 */
	private int exitSerialPortMode()
	{
		int result = 0;
		byte[] bytebuff = new byte[10];
		byte[] cmd = new byte[]{(byte)0x8A, (byte)0xC9, (byte)0x92, (byte)0x04, (byte)0x5F}; 	
        if( inSt == null || outSt == null)
            return -1;
		try
		{
			outSt.flush();
			SystemClock.sleep(50);
	        outSt.write(cmd);
	        SystemClock.sleep(500);
	        result = inSt.read(bytebuff); 
		}
        catch(IOException e)
        {
        	if(help)
        		Log.d("serial port", "Exception Generated...!");   	
        	e.printStackTrace(); 	
        }		
		
		return 0;
	}
	

	/**
	 * Sleeps for i milliseconds; an interrupt ends the sleep early and is swallowed, and the
	 * thread's interrupt status is left cleared.
	 */
	private void delay(int i)
	{
		try
		{
			Thread.sleep(i);
		}
		catch(InterruptedException e)
		{
			
		}		
	}    
	

	/**
	 * Fires junktimeOut (600 ms) after startJunkTimer. It interrupts the junk reader and sets
	 * toWaitForJunkAvailability, which ends both the reader's loop and vFlushJunkData's wait.
	 */
	private TimerTask timeOutJunkTask()
	{
	     TimerTask timer = new TimerTask()
		 {
		     	@Override
		     	public void run() 
		    	{
		     		checkJunkDataIsAvailabe.setUncaughtExceptionHandler(null);
                    checkJunkDataIsAvailabe.interrupt();
                    checkJunkDataIsAvailabe = null;
					toWaitForJunkAvailability = true;
		    	}
		 };
		 return timer;
	}

	
	/**
	 * Starts the reader before scheduling the timer, so discarding begins at once; an exception
	 * only sets SP_FAILED.
	 */
	private void startJunkTimer()
	{
	     try
	     {
	    	 this.checkJunkDataIsAvailabe = new AvailabilityJunkThread();
	    	 this.checkJunkDataIsAvailabe.start();
		     this.junktimer = new Timer();
		     this.junktask  = this.timeOutJunkTask();
		     this.junktimer.schedule(this.junktask, this.junktimeOut);
	     }
		 catch(Exception e)
		 {
			 this.returnCode = SP_FAILED;
			 
		 }
	}
	
	/**
	 * Interrupts the reader, cancels the timer and sets the flag; any exception is caught and sets
	 * SP_FAILED.
	 */
	private void cancelJunkTimer()
	{
	     try
	     {
	    	 this.checkJunkDataIsAvailabe.interrupt();
	    	 this.checkJunkDataIsAvailabe = null;
		     this.junktimer.cancel();
		     this.junktask = null;
		     this.junktimer = null;
		     this.checkJunkDataIsAvailabe = null;
		     this.toWaitForJunkAvailability = true;
	     }
		 catch(Exception e)
		 {
			 this.returnCode = SP_FAILED;
			 
		 }
	}
	
	
	
	/**
	 * Discards whatever arrives on inSt for about 600 ms. The junk thread reads and drops bytes
	 * while this thread waits in 50 ms steps for toWaitForJunkAvailability; it then stops the
	 * timer and pauses another 50 ms.
	 */
	private void vFlushJunkData()
	{
		try
		{
			if(help)
				Log.i(TAG,"FlushJunkData");
			this.toWaitForJunkAvailability = false;
			this.startJunkTimer();
			do
			{
				SystemClock.sleep(50);
			}while(!this.toWaitForJunkAvailability);
		    this.cancelJunkTimer();
		    this.cancelJunkTimer();
		    SystemClock.sleep(50);

		}
		catch(Exception e)
		{
			e.printStackTrace();
			
		}
		return;
	}
	
	
	
		/**
		 * Each pass waits in 50 ms steps until bytes are available or the flag is set, pauses 25
		 * ms more, then reads and drops the count that was available. Because SystemClock.sleep
		 * ignores interrupts, the loop normally ends by seeing toWaitForJunkAvailability. An
		 * exception from the stream sets that flag too.
		 */
		private class AvailabilityJunkThread extends Thread
		{
		   @Override
		   	public void run() 
		   {
		       try
		       {
		    	   int available = 0;
   				   int readnow = 0;
		    	   while(true)
		    	   {
		    		   available = 0;
		    		   do
		    		   {
				    	   synchronized (inSt)
				    	   {
				    		   available = inSt.available();
				    	   }
				    	   SystemClock.sleep(50);
		    		   }
		    		   while((available == 0) && !toWaitForJunkAvailability);
		    		   
		    		   //Lets wait some more time assuming some data will be arrived.
		    		   SystemClock.sleep(25);
		    		   if(toWaitForJunkAvailability)
		    		   {
				    	    break;
		    		   }
		    		   else if(available > 0 && !toWaitForJunkAvailability)
		    		   {
		    			   byte[] junkData = new byte[available];
		    			   readnow = inSt.read(junkData);
		    		   }
		    		   SystemClock.sleep(50);
		    	   }
		    	   
		       	}
		       	catch(Exception e)
		       	{
					 if(help)
					Log.e(TAG,"SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				    toWaitForJunkAvailability = true;
				    
				    e.printStackTrace();
		       	}
		       super.run();
		   	}
		}
		
	
	/**
	 * Polls inSt.available() every 200 ms and sets toWaitForAvailability on the first nonzero
	 * count, so data is noticed up to 200 ms after it arrives. The interrupt from timeOutTask
	 * makes Thread.sleep throw InterruptedException, and the catch then reports a timeout through
	 * both flags and SP_TIME_OUT.
	 */
	class AvailabilityThread extends Thread
	{
	   @Override
	   	public void run() 
	   {
	       try
	       {
	    	   if(help)
	    		   Log.e(TAG,"Checking the availability.......!");
	    	   int available = 0;
	    	   do
	    	    {
	    		   	// Locks on the stream object, the same lock the junk reader takes while it
	    		   	// polls.
	    		   	synchronized (inSt)
	    		   	{
	    		   		available = inSt.available();
	    		   	}
	    	    	Thread.sleep(200);
	    	    }while(available==0);
	    	    toWaitForAvailability = true;
	    	    if(help)
	    	    	Log.d(TAG,"Something is Available.......: "+available);
	       	}
	       	catch(Exception e)
	       	{
				 if(help)
					Log.e(TAG,"SUCCESSFULLY INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				    toWaitForAvailability = true;
				    toWaitSerPortStopRecv = true;
		    		returnCode = SP_TIME_OUT;
				    e.printStackTrace();
	       	}
	       // Thread.run with no Runnable does nothing, so this call has no effect.
	       super.run();
	   	}
	}
}

/*
 * Drives a smart card in the reader's SAM slot over a pair of byte streams supplied by Setup,
 * covering power-up, power-down, card status and APDU exchange. Each public call first refreshes
 * the streams if Setup reports new ones, runs the license and peripheral checks and switches the
 * device into SAM mode if needed. It then hands a one-byte command code (0x12, 0x11, 0x17 or 0x15)
 * to a private worker. The worker wraps the code in a frame of NAD, PCB, length, payload and XOR
 * checksum, flushes stale input, writes the frame and waits for a reply under a 10-second timer.
 * Methods returning arrays report a data length or an error code through returnCode, read back
 * with iGetReturnCode. The PCB sequence bit and returnCode are state shared across calls and with
 * the timer threads.
 */
package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class SAM {
	private static final String TAG = "Prowess SDK 2.5.5fSam";
	
	/**
	 * Copied from Setup.help once, when the class is initialised, so later changes to Setup.help
	 * are not seen here; it gates all logging in this class.
	 */
	private static volatile boolean help = Setup.help;
	/**
	 * Handshake flag between vFlushJunkData, the junk-reading thread and its 300 ms timer task;
	 * true means the flush is over and every waiting loop may stop.
	 */
	private volatile boolean toWaitForJunkAvailability = false;
	
	String name;
	/**
	 * Sequence bit placed in byte 1 of each frame; it alternates between 0x00 and 0x40 after every
	 * frame built.
	 */
	private byte   curPCB_Pri         = 0;
	/**
	 * Address byte placed in byte 0 of each frame; resetPCBs restores it to 0x42.
	 */
	private byte   curNAD_Pri         = 0x42;

	private Timer timer;
	private TimerTask task;

	
	private long timeOut = 5000; // 5000 msec, 5 Seconds
	/**
	 * Last result: the byte count of data returned by a byte[] method, or a negative error code;
	 * sendrecv sets it to 6 and the timer thread to READ_TIME_OUT when a reply times out.
	 */
	private int returnCode = 0;

	/**
	 * Set by the timeout task to make sendrecv's wait loop give up.
	 */
	private volatile boolean toWaitPriSCStopRecv = false;
	
	 public static final int SUCCESS = 0;
	 public static final int PARAM_ERROR = -2;
	 public static final int READ_TIME_OUT = -1;
	 public static final int FAILURE = -3;
	 public static final int ILLEGAL_LIBRARY= -50;
	 public static final int DEMO_VERSION= -51;
	 public static final int INACTIVE_PERIPHERAL= -52;
	 public static final int INVALID_DEVICE_ID = -53;
	 
	 public static final int  INSERTED_BUT_NOT_POWERED= -11;
	 public static final int INSERTED_AND_POWERED = -12;
	 
	 private OutputStream outSt;
	 private InputStream inSt;
	 // Status bytes; the index i maps to the error code -(2000 + i)
	 private static final byte[] GBP_ERROR_CODES={
		     0x00,
		     0x01,
		     0x02,
		     0x03,
		     0x04,
		     0x05,
		     
		     0x10,
		     0x12,
		     0x13,
		     0x15,
		     0x1B,
		     0x1d,
		     (byte) 0xA0,
		     (byte) 0xA1,
		     (byte) 0xA2,
		     (byte) 0xA3,
		     (byte) 0xA4,
		     (byte) 0xA5,
		     (byte) 0xA6,
		     (byte) 0xA7,
		     (byte) 0xA8,
		     (byte) 0xB0,
		     (byte) 0xE4,
		     (byte) 0xE5,
		     (byte) 0xE7,
		     (byte) 0xF7,
		     (byte) 0xF8,
		     (byte) 0xFB
		 };
	 
	 /**
	  * Each constant is -(2000 + index) of its status byte in GBP_ERROR_CODES; for example 0x01 at
	  * index 1 gives -2001 and 0x10 at index 6 gives -2006.
	  */
	 public static final int UNKNOWN_DRIVER = -2001;
	 public static final int IMPOSSIBLE_OP_DRIVER = -2002;
	 public static final int INCORRECT_ARGUMENTS = -2003;
	 public static final int UNKNOWN_READER_CMD = -2004;
	 public static final int RESP_BUFFER_OVERFLOW = -2005;
	 public static final int WRONG_RES_UPON_RESET = -2006;
	 public static final int MSG_LEN_EXCEEDS = -2007;
	 public static final int BYTE_READING_ERR = -2008;
	 public static final int CARD_POWERED_DOWN = -2009;
	 public static final int CMD_INCORRECT_PARAM = -2010;
	 public static final int INCORRECT_TCK_BYTE = -2011;
	 public static final int CARD_RESET_ERROR = -2012;
	 public static final int PROTOCOL_ERROR = -2013;
	 public static final int CARD_MALFUNCTION = -2014;
	 public static final int PARITY_ERROR = -2015;
	 public static final int CARD_ABORTED = -2016;
	 public static final int READER_ABORTED = -2017;
	 public static final int RESYNCH_SUCCESS = -2018;
	 public static final int PROTOCOL_PARAM_ERR = -2019;
	 public static final int ALREADY_CARD_POWERED_DOWN = -2020;
	 public static final int PCLINK_CMD_NOT_SUPPORTED = -2021;
	 public static final int INVALID_PROCEDUREBYTE = -2022;
	 public static final int MORE_DATA_SENT_OR_RECV = -2023;
	 public static final int CARD_RESP_ERROR = -2024;
	 public static final int CARD_REMOVED = -2025;
	 public static final int CARD_CONSUMING_MORE_POWER = -2026;
	 public static final int NOT_INSERTED = -2027;
	 
	 private Setup gSetup;
	///--------------------------------------------------------------------------------------------- 
	 public SAM (Setup gSetup, OutputStream outStr, InputStream inpStr) throws Exception
	 {
		 
		 // Rejects missing collaborators up front; later calls still recheck the streams because
		 // initializeSamStreams replaces them with whatever Setup currently holds.
		 if (gSetup == null || outStr == null || inpStr == null) {
			 throw new Exception("Null Parameters");
		 }
		 
		 this.inSt = inpStr;
		 this.outSt = outStr;
		 this.gSetup = gSetup;
		 
	 }
	 
	///--------------------------------------------------------------------------------------------- 
	 private void initializeSamStreams() {
		 // Takes the streams Setup holds now and clears its SAM-changed flag, so the refresh
		 // happens once per change.
		 this.inSt  = gSetup.getInpStGlb();
		 this.outSt = gSetup.getOutstGlb();
		 gSetup.setIOstSamChanged(false);
		 if (help) Log.d(TAG, "IO streams SmartCard re initialized");
		 
	 }
	///--------------------------------------------------------------------------------------------     
	 private void resetPCBs() {
		 curPCB_Pri         = 0x00; //reset pcb
		 curNAD_Pri         = 0x42;
		 
	}
	///--------------------------------------------------------------------------------------------	 
	 private void togglePCB() {
		 if (curPCB_Pri == 0x00) {
			 curPCB_Pri = 0x40;
		 } else {
			 curPCB_Pri = 0x00;
		 }
		 
	 }
	///--------------------------------------------------------------------------------------------	  
	private void verifyPcbResetReqd() 
	{
		// After Setup records a reset, the sequence restarts at PCB 0x00 and NAD 0x42, flipped
		// once to 0x40 when Setup asks; both flags are cleared so this runs once per reset.
		// Callers run this before makeCommandFormatPri so the next frame carries the restored bit.
		if (gSetup.isSamResetCmdOccoured()) {
			resetPCBs();
			if (help) Log.d(TAG, "The PCBs are Reset....!") ;

			if (gSetup.isSamToggleRequired()) {
				togglePCB();
				gSetup.setSamToggleRequired(false);
				if (help) Log.d(TAG, "The PCBs are Toggled....!");
				
			}
			gSetup.setSamResetCmdOccoured(false);
		}
	}
	///--------------------------------------------------------------------------------------------
	private int iResetMode() {
		int x = -3;
		int selmode = Setup.modeSam;
		// Setup reports a successful mode switch with 0x0A; anything else maps to FAILURE.
		int i = gSetup.iModeChange(selmode, outSt, inSt);
		if (i == 0x0A) {
			x = 0;
		}else {
			x = -3;
		}
		
		return x;
	}
	///--------------------------------------------------------------------------------------------
	private synchronized int iDoSamVerification() 
	{
		// Returns at the first failing check: ILLEGAL_LIBRARY when isDemoMode is false,
		// INACTIVE_PERIPHERAL when the SAM peripheral is off, then a license-specific result.
		if (gSetup.isDemoMode() != true) {
    		return ILLEGAL_LIBRARY;
		}
		
		if (gSetup.isSAM() == false) {
       		return INACTIVE_PERIPHERAL;
		}		
		
		// Issued on every verification, before the license is inspected.
		gSetup.doDeviceReset(outSt, inSt);
		
		
		// DEVICE_LIST passes if Setup already verified the device or a fresh iVerifyDevice answers
		// 0x0A; FULL_VERSION and DEMO_MODE pass directly; any other license value ends as
		// ILLEGAL_LIBRARY.
		if (gSetup.getCurrLicense() == LicenseMode.DEVICE_LIST) {
			if (gSetup.isDeviceVerified()) {
				return SUCCESS;
			}
			
			int res = gSetup.iVerifyDevice(null, outSt, inSt);
			if (res == 0x0A) {
				return SUCCESS;
			} else {
				return INVALID_DEVICE_ID;
			}
			
		}
		else if (gSetup.getCurrLicense() == LicenseMode.FULL_VERSION) {
			return SUCCESS;
		}
		else if (gSetup.getCurrLicense() == LicenseMode.DEMO_MODE) {
			return SUCCESS;
		}
		
		return ILLEGAL_LIBRARY;
	}
	///--------------------------------------------------------------------------------------------
	public byte[] bPowerUpCommand(byte bLevel) {

		// Both flags must be set for the streams to be refreshed; initializeSamStreams clears only
		// the SAM flag.
		if (gSetup.isIOstGlbChanged() && gSetup.isIOstSamChanged()) {
			 initializeSamStreams();
		}
		
		// On any failure this method returns null and leaves the reason in returnCode.
		int tmp = iDoSamVerification();
		if (tmp != SUCCESS) {
			returnCode = tmp;
			return null;
		}
		
		if (gSetup.iGetCurrentMode() != Setup.modeSam) {
			int i = iResetMode();
			if (i != SUCCESS) {
				returnCode = INACTIVE_PERIPHERAL;
				return null;
			}
		}
		
		if (inSt == null || outSt == null) {
			returnCode = FAILURE;
			return null;
		} else {
			return iPowerUpCommand(outSt, inSt, bLevel);
		}
	}
	
	///--------------------------------------------------------------------------------------------   
	private byte[] iPowerUpCommand(OutputStream outSt, InputStream inSt, byte voltlvl) {
		
		byte[] cmd1;
		// A zero level sends the bare power-up byte 0x12; otherwise the level follows as one more
		// byte, for example level 5 gives 0x12 0x05.
		if (voltlvl == 0) {
			cmd1 = HexString.hexToBuffer("12");
		}else {
			cmd1 = HexString.hexToBuffer("12"+String.format("%02X", voltlvl));
		}
		byte res[] = new byte[300];//response buffer

		verifyPcbResetReqd();
		byte[] cmd = makeCommandFormatPri(cmd1);
		
		if (help) Log.d(TAG, "PowerUp Command:\n" + HexString.bufferToHex(cmd));
		
		// The timer must be cancelled right after sendrecv; a task left running would later set
		// returnCode to READ_TIME_OUT over the real result.
		startTimer(); // Start the timer

		//call the send recv
		int len = sendrecv(cmd, (byte) 2, outSt, inSt, res);

		//cancel the timer
		cancelTimer();
		// sendrecv leaves returnCode at 6 only when its wait loop saw the timeout flag; other
		// non-positive lengths are plain failures.
		if (len <= 0) {
			if(returnCode==6) {
				returnCode =  READ_TIME_OUT;
				return null;
			}
			returnCode = FAILURE;
			return null;
		} 
		if (help) Log.d(TAG, "PowerUp Respose is: "+res.length+"\n" +HexString.bufferToHex(res, 0, len));
		
		// Byte 3 of the reply is read as the status byte, so shorter replies are rejected.
		if (len < 4) {
			returnCode = FAILURE;
			return null;
		}
		
		int resErr = getResultStat(res[3]);
		// Status 0x00: the data is bytes 4 through len-2, dropping the status byte and the final
		// byte, and returnCode holds its length; for example len 10 returns 5 bytes.
		if(res[3] == 00 && len >= 5) // 00 Return Code Success
		{
			if (help) Log.d(TAG, "> Power UP 00 Received");
			byte[] bRespData = new byte[len - 5]; // Without any Return Codes
			System.arraycopy(res/* Source Array */, 4/* Source Position */, bRespData, 0/* Destination Position*/, len - 5 /*count */); 
			returnCode = (len - 5);
			return bRespData;
		} else if(res[3] != 00 && len == 5)
		{
			// A nonzero status in a five-byte reply becomes the error code from GBP_ERROR_CODES,
			// or FAILURE if the byte is not listed.
			if (help) Log.d(TAG, "> Power UP 00 NOT Received Only one byte Recd");
			returnCode = resErr;
			return null;
		}else if(res[3] != 00 )
		{
			// A nonzero status in a longer reply is returned as data starting at the status byte,
			// again without the final byte; for example len 8 returns 4 bytes beginning with the
			// status.
			if (help) Log.d(TAG, "> Power UP 00 NOT Received More than one byte Recd");
			byte[] bRespData = new byte[len - 4]; // Without any Return Codes
			System.arraycopy(res/* Source Array */, 3/* Source Position */, bRespData, 0/* Destination Position*/, len-4 /*count */); 
			returnCode = len - 4;
			return bRespData;
		}
		else
		{
			// Reached only when the status is 0x00 and len is 4.
			returnCode =  FAILURE;
			return null;
		}
	}
	///--------------------------------------------------------------------------------------------
	public int iPowerDown() //power down command
	{
		// Unlike bPowerUpCommand, stream presence is checked before verification, and the result
		// is returned directly rather than through returnCode.
		if (gSetup.isIOstGlbChanged()  && gSetup.isIOstSamChanged()) {
			 initializeSamStreams();
		}
		
		
		if( (inSt == null) || (outSt == null)) {
			return FAILURE;
		}else {
			
			int tmp = iDoSamVerification();
			if (tmp != SUCCESS) {
				return tmp;
			}
			
			if (gSetup.isSAM() == false ) {
				return INACTIVE_PERIPHERAL;
			}
			if (gSetup.iGetCurrentMode() != Setup.modeSam) {
				int i = iResetMode();
				if (i != SUCCESS) {
					return INACTIVE_PERIPHERAL;
				}
			}
			return iPowerDown(outSt, inSt);
		}	
	}
	///--------------------------------------------------------------------------------------------
	private int iPowerDown(OutputStream outSt, InputStream inSt)
	{

		// Power-down command code, framed like the others; its reply carries a status in byte 3.
		byte[] cmd1 = HexString.hexToBuffer("11");
		byte res[] = new byte[100];//response buffer

		if( (inSt == null) || (outSt == null)) {
			return FAILURE;
		}

		verifyPcbResetReqd();
		byte[] cmd = makeCommandFormatPri(cmd1);

		if( (inSt == null) || (outSt == null)) {
			return FAILURE;
		}
		
		startTimer(); // Start the timer

		//call the send recv
		int len = sendrecv(cmd, (byte) 2, outSt, inSt, res);

		//cancel the timer
		cancelTimer();
		if (len <= 0) {
			if(returnCode==6) {
				return READ_TIME_OUT;
			}
			return FAILURE;
		} 
		if (help) Log.d(TAG, "Respose is: "+res.length+"\n" +HexString.bufferToHex(res));
		
		// Status 0x00 means success and any other status maps through getResultStat; replies of
		// three bytes or fewer are FAILURE.
		if (len > 3 && res[3] == 0x00) {
			return 0;
		} else if (len > 3 && res[3] != 0x00) {
			int ret = getResultStat(res[3]);
			return ret;
		} else {
			return FAILURE;
		}
	}
	///--------------------------------------------------------------------------------------------
	public int iGetCardStatus() {
		if (gSetup.isIOstGlbChanged()   && gSetup.isIOstSamChanged()) {
			 initializeSamStreams();
		}
		
		int tmp = iDoSamVerification();
		if (tmp != SUCCESS) {
			return tmp;
		}

		if (gSetup.isSAM() == false ) {
			return INACTIVE_PERIPHERAL;
		}
		if (gSetup.iGetCurrentMode() != Setup.modeSam) {
			int i = iResetMode();
			if (i != SUCCESS) {
				return INACTIVE_PERIPHERAL;
			}
		}
		
		if( (inSt == null) || (outSt == null)) {
			return FAILURE;
		}else {
			return iGetCardStatus(outSt, inSt);
		}
	}
	///--------------------------------------------------------------------------------------------
	private int iGetCardStatus(OutputStream outSt, InputStream inSt)
	{
		// Card-status command code; the card state comes back in byte 4 of the reply.
		byte[] cmd1 = HexString.hexToBuffer("17");
		byte res[] = new byte[100];//response buffer
		
		if( (inSt == null) || (outSt == null)) {
			return PARAM_ERROR;
		}

		verifyPcbResetReqd();
		byte[] cmd = makeCommandFormatPri(cmd1);
		
		startTimer(); // Start the timer

		//call the send recv
		int len = sendrecv(cmd, (byte) 5, outSt, inSt, res);

		//cancel the timer
		cancelTimer();
		if (len <= 0) {
			if(returnCode==6) {
				return READ_TIME_OUT;
			}
			return FAILURE;
		} 
		if (help) Log.d(TAG, "Respose is: "+res.length+"\n" +HexString.bufferToHex(res));
		
		// Any state byte not listed below is reported as CARD_MALFUNCTION.
		if (len > 4) {
			if (res[4] == 0) {
				return NOT_INSERTED;
			}else if (res[4] == 4) {
				return INSERTED_BUT_NOT_POWERED;
			} else if (res[4] == 6 || res[4] == 7) {
				return INSERTED_AND_POWERED;
			}else if(res[4] == -94) { // 0xa2
				return CARD_MALFUNCTION;
			} else if(res[4] == -8) {  // 0xf8
				return CARD_CONSUMING_MORE_POWER;
			}else {
				return CARD_MALFUNCTION;
			}
		} else {
			return FAILURE;
		}
		
	}
	///--------------------------------------------------------------------------------------------
	public byte[] bSendReceiveApduCmd(String stApduCommand){
		
		// Checked before anything else, so outside full mode no I/O happens and returnCode becomes
		// DEMO_VERSION.
		if (gSetup.isFullMode()!= true) {
			returnCode = DEMO_VERSION;
			return null;
		}
		
		if (gSetup.isIOstGlbChanged()   && gSetup.isIOstSamChanged()) {
			 initializeSamStreams();
		}
		
		int tmp = iDoSamVerification();
		if (tmp != SUCCESS) {
			returnCode = tmp;
			return null;
		}

		if (gSetup.iGetCurrentMode() != Setup.modeSam) {
			int i = iResetMode();
			if (i != SUCCESS) {
				returnCode = INACTIVE_PERIPHERAL;
				return null;
			}
		}		
		
		if (inSt == null || outSt == null) {
			returnCode = FAILURE;
			return null;
		} 

		byte[] bApdu = new byte[0];
		try {
			// If hexToBuffer throws NumberFormatException on the text, the call ends with
			// PARAM_ERROR.
			bApdu = HexString.hexToBuffer(stApduCommand);
		} catch(NumberFormatException e) {
			if (help) e.printStackTrace();
			returnCode = PARAM_ERROR;
			return null;
		}		
		return bSendReceiveApduCmd(outSt, inSt, bApdu);
		
		
		
	}


	private byte[] bSendReceiveApduCmd(OutputStream outSt, InputStream inSt, byte[] bApduCommand){
		// The APDU bytes go back to hex so the 0x15 exchange code can be prepended; for example
		// APDU 00 A4 becomes payload 15 00 A4.
		String stApduCommand = HexString.bufferToHex(bApduCommand);

		byte[] cmd1 = HexString.hexToBuffer("15" + stApduCommand);
		byte [] cmd = new byte[0];//gbp command
		byte res [] = new byte[300];//response buffer
		int len = 0;
		
		verifyPcbResetReqd();
		cmd = makeCommandFormatPri(cmd1);
		SystemClock.sleep(100);

		try {
			startTimer(); // Start the timer
			//call the send recv
			len = sendrecv(cmd, (byte) 5, outSt, inSt, res);

			//cancel the timer
		cancelTimer();
		} catch (Exception e) {
			if (returnCode == 6) {
				returnCode = READ_TIME_OUT;
				return null;
			}
		}
		// Both negative results of sendrecv (-1 and -2) mean a timeout here; a zero length falls
		// through to the length check below and ends as FAILURE.
		if (len < 0) {
			returnCode =  READ_TIME_OUT;
			return null;
		}
		if (help) Log.d(TAG, "Respose is: "+res.length+", "  + HexString.bufferToHex(res, 0, len));
		
		if (len < 4) {
			returnCode = FAILURE;
			return null;
		}
		
		int resErr = getResultStat(res[3]);
		// The reply is split as in iPowerUpCommand: data after a 0x00 status, an error code for a
		// lone status, or the status plus data otherwise.
		if(res[3] == 00 && len >= 5) // 00 Return Code Success
		{
			if (help) Log.d(TAG, "> APDU 00 Received");
			byte[] bRespData = new byte[len - 5]; // Without any Return Codes
			System.arraycopy(res/* Source Array */, 4/* Source Position */, bRespData, 0/* Destination Position*/, len - 5 /*count */); 
			returnCode = (len - 5);
			return bRespData;
		} else if(res[3] != 00 && len == 5)
		{
			if (help) Log.d(TAG, "> APDU 00 NOT Received Only one byte Recd");
			returnCode = resErr;
			return null;
		}else if(res[3] != 00 )
		{
			if (help) Log.d(TAG, "> APDU 00 NOT Received More than one byte Recd");
			byte[] bRespData = new byte[len - 4]; // Without any Return Codes
			System.arraycopy(res/* Source Array */, 3/* Source Position */, bRespData, 0/* Destination Position*/, len-4 /*count */); 
			returnCode = (len - 4);
			return bRespData;
		}
		else
		{
			returnCode =  FAILURE;
			return null;
		}
		
		
	}
	///--------------------------------------------------------------------------------------------
	public int iGetReturnCode() {
		// Reflects the most recent call; a later call or a firing timeout task overwrites it.
		return returnCode;
	}
	///--------------------------------------------------------------------------------------------
	private int getResultStat(byte res) {
		// Linear search of the table, where the index found gives the code; for example 0xA2 at
		// index 14 gives -2014, CARD_MALFUNCTION, and unlisted bytes give FAILURE.
		for(int i=0;i< GBP_ERROR_CODES.length;i++){
			if(GBP_ERROR_CODES[i]==res){
				return -1* (2000+i);
			}
		}

		return FAILURE;
	}
	///--------------------------------------------------------------------------------------------
	private int sendrecv(byte data[], byte resLen, OutputStream outSt, InputStream inSt, byte resp[])
	{
		// Returns the number of bytes read into resp, -1 when the timeout flag stops the wait, -2
		// when an exception follows a timeout, and 0 for missing streams or other exceptions;
		// resLen only decides whether a read happens.
		int len=0;
		
		// Cleared so a timeout flag left from an earlier exchange does not end this one at once;
		// returnCode is reset so that only this exchange's timeout leaves 6 in it.
		toWaitPriSCStopRecv = false;
		
		this.returnCode = 0;
		
		if( (inSt == null) || (outSt == null)) {
			return 0;
		}

		try 
		{ 
			// Discards stale bytes first so the read below sees the reply to this frame; the flush
			// sleeps take roughly 600 ms or more, counted against the 10-second timer.
			vFlushJunkData();
			
			outSt.flush();
			SystemClock.sleep(50);
			outSt.write(data);
			SystemClock.sleep(100);

			if (help) Log.e(TAG, "Sent Data  : "+HexString.bufferToHex(data));
			
			// The junk thread also locks this stream object when calling available().
			synchronized (inSt) {
				// Spins without sleeping until bytes arrive or the timer task sets the flag.
				do {
					 if (toWaitPriSCStopRecv) {//flag to check whether time is out or not...
						 if (help) Log.e(TAG, ">>>Timeout Occourred");
						 returnCode = 6;
						 return -1;
					 } 
				 } while(inSt.available() <= 0);
				
				// Waits 400 ms so more of the reply can arrive, then keeps whatever one read
				// returns.
				if (resLen > 0) {
					SystemClock.sleep(400);
					len = inSt.read(resp);
				}
				
				if (help){ 
					if (len > 0) {
						Log.e(TAG, "Response is: "+resp.length+", "+HexString.bufferToHex(resp, 0, len));
					}
				}
			}
			return len;
		} 
		catch (Exception e)
		{
			if (help) Log.d(TAG, "Send Exception generated");
		
			if (returnCode == 6) {
				return -2;
			}
			return 0;
		}
	}

	/**
	 * Runs 300 ms after startJunkTimer: it stops the junk thread, drops its reference and sets the
	 * flag that releases vFlushJunkData's wait loop.
	 */
	private TimerTask timeOutJunkTask()
	{
		TimerTask timer = new TimerTask() {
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

	///--------------------------------------------------------------------------------------------
	private long junktimeOut = 300L; // 300 msec
	private Timer junktimer;
	private TimerTask junktask;
	///--------------------------------------------------------------------------------------------
	private void startJunkTimer() 
	{	
		try 
		{ 	
				
				// A new reader thread is started for every flush, and the timer bounds its life.
				checkJunkDataIsAvailabe =  new AvailabilityJunkThread();
				checkJunkDataIsAvailabe.start();
				junktimer = new Timer();
				junktask = timeOutJunkTask();				
				junktimer.schedule(junktask,junktimeOut);
		} 
		catch(Exception e)
		{
			returnCode = FAILURE;
		}
	}
	///--------------------------------------------------------------------------------------------
	private void cancelJunkTimer()
	{
		// Releases the junk timer and thread and forces the flag true; any exception here sets
		// returnCode to FAILURE.
		try 
		{
			checkJunkDataIsAvailabe.interrupt();
			checkJunkDataIsAvailabe = null;
			junktimer.cancel();
			junktask = null;
			junktimer = null;
			checkJunkDataIsAvailabe = null;
			toWaitForJunkAvailability = true;
		} 
		catch(Exception e)
		{
			returnCode = FAILURE; 
		}
	}
	
	///--------------------------------------------------------------------------------------------
	private AvailabilityJunkThread checkJunkDataIsAvailabe;
	/**
	 * Polls the stream every 50 ms and reads away whatever is available until the flag turns true
	 * or an exception ends it; the catch also sets the flag so vFlushJunkData stops waiting.
	 */
	private class AvailabilityJunkThread extends Thread
	{
		public void run() 
		{
			 try 
             { 
				  
				  do 
                  {
					   int available = 0;
					   
					   available = 0;
					   
					   do 
	                   {  
						   synchronized (inSt) {
						   	   available = inSt.available();
						   }
						   
					   	   SystemClock.sleep(50);
					   	   
	                   } while((available ==0)&&(toWaitForJunkAvailability == false));
					   
						SystemClock.sleep(25);
						// Check the timeout flag once more after the short sleep
						
						if(toWaitForJunkAvailability == true) {
	                		   break;					
						}

						int readnow = 0;
						// The flag is checked again so that no bytes are taken once the flush
						// window has closed.
						if(available > 0 && !toWaitForJunkAvailability) {
						   byte[] junkData = new byte[available];
						   readnow = inSt.read(junkData);
						}
						
                  	    SystemClock.sleep(50);
                  }
                  while(true);                           
              }
              catch(Exception e)
              {
           	   if(help){
           		   Log.e(TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
           	   }
           	   toWaitForJunkAvailability = true;
           	   e.printStackTrace();
             }
  			super.run();
		}		
	
	}
	///--------------------------------------------------------------------------------------------
	private void vFlushJunkData()
	{
		try 
		{
		   if(help)Log.i(TAG,"FlushJunkData");
		   // Must be false before the thread starts, since both the thread and the wait loop below
		   // end when it turns true.
		   toWaitForJunkAvailability = false;
		   startJunkTimer();
		   do 
		   {
				SystemClock.sleep(50); //other Thread is checking boolean values for Flushing Junk Data.
		   }while(toWaitForJunkAvailability != true);
		   cancelJunkTimer(); //to release resources
		   cancelJunkTimer();
		   // Extra 300 ms pause after the flush, before the frame is written.
		   SystemClock.sleep(300);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	///--------------------------------------------------------------------------------------------
	private byte[] makeCommandFormatPri(byte[] command) 
	{	
       // Builds NAD, PCB, LEN, payload and an XOR byte over the first size+3 bytes; a 256-byte
       // payload is cut to 255 so that LEN fits in one byte.
       int len = (command.length);
       if(len == 256){
         len--;
       }
       int size = len&0xff;
       if (help) Log.d(TAG, "makeCmdFmtPri Gbp i/p Size of Command : "+size+", ipLen: "+command.length+", crLen: "+len);
       byte[] bGbpProtocolData = new byte[size + 4];
       bGbpProtocolData[0] = curNAD_Pri;                                                  // NAD
       bGbpProtocolData[1] = curPCB_Pri;                                                  // PCB
       // LEN is the first byte HexString.hexToBuffer makes from the hex text of len.
       bGbpProtocolData[2] = HexString.hexToBuffer(Integer.toHexString(len))[0];         // LEN
       for (int i=0; i < size; i++) {
    	   bGbpProtocolData[i+3] = command[i];
       }
       bGbpProtocolData = findExOr(bGbpProtocolData,size+3);
       	// Flipping here advances the sequence bit for every frame built, whether or not the frame
       	// is sent or answered.
       	if (curPCB_Pri == 0x00) {
       		curPCB_Pri = 0x40;
		} else {
			curPCB_Pri = 0x00;
		}
       	
    	int outGngDataLen = size+4;
       	byte[] temp = new byte[outGngDataLen];
        System.arraycopy((byte[])bGbpProtocolData/* Source Array */, 0/* Source Position */, (byte[])temp, 0/* Destination Position*/, outGngDataLen /*count */); 
        return temp;

	} 
	///--------------------------------------------------------------------------------------------
	private static byte[] findExOr(byte[] protocol, int length) {// EOR
		// XORs bytes 0 to length-1 into protocol[length], in place; for example 0x42, 0x00, 0x12
		// give 0x50. The caller must leave that last slot free.
		byte exOr = 0x00;
		for (int i=0; i<length; i++) {
			exOr ^= protocol[i];
		}
		protocol[length] = exOr;
		return protocol;
	}
	///--------------------------------------------------------------------------------------------
	private TimerTask timeOutTask()
	{
		// Runs on the Timer's thread; the volatile flag makes the change visible to sendrecv's
		// spin loop, which then sets returnCode to 6.
		TimerTask timer = new TimerTask() {
			public void run()
			{
				
				if (help) Log.d(TAG, "Timeout Happened..........!");

				toWaitPriSCStopRecv = true;
				returnCode = READ_TIME_OUT;
				
			}
		};
		return timer;
	}
	///--------------------------------------------------------------------------------------------
	private void startTimer()
	{
		try 
		{
			if (help) Log.d(TAG, "Start the Timeout Timer");

			timer = new Timer();
			task = timeOutTask();				
			// The 10-second budget includes the junk flush and the fixed sleeps inside sendrecv,
			// not just the wait for the reply.
			timer.schedule(task,10000L);
		} 
		catch(Exception e)
		{
			returnCode = 0x0a;
		}
	}
	///--------------------------------------------------------------------------------------------

	private void cancelTimer()
	{
		try 
		{
			if (help) Log.d(TAG, "Cancel the Timeout Timer");

			// Cancelling here keeps the task from firing after the exchange has finished.
			timer.cancel();
			task = null;
			timer = null;
		} 
		catch(Exception e)
		{
			returnCode = 0x0a; 
		}
	}

	///--------------------------------------------------------------------------------------------
}

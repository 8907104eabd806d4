/*
 * Drives a serial peripheral and its Bluetooth link through baud-rate switching by writing fixed
 * byte commands to an output stream and matching the hex form of each reply. Each public operation
 * first checks mode flags on the shared Setup object. The peripheral operations then verify the
 * device, drain stale input with a helper thread and a 600 ms timer, and send commands through
 * sendrecv, which waits for input under a 5000 ms timer before sleeping and reading. Stream
 * references live both in this object and in Setup, and the two Bluetooth methods publish new
 * streams to Setup so later peripheral calls can re-read them. Progress text builds up in two
 * string fields readable through their getters.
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
 * Provides methods for switching BAUD rate of a Peripheral or Bluetooth.
 */

public class BaudChange {

  /**
     * To display apriori information about switching peripheral BAUD rate
     */
	private String sLogSwitchPeriphral="";
	
	/**
	 * to display apriori information about switching BT BAUD rate
     */
	private String sLogSwitchBT="";
	
	 /**
	  *	Returns BAUD Change values of Peripheral
	  * @return String apriori information about switching peripheral BAUD rate
	  */
	public String getLogSwitchPeriphral() {
		// Reset to a fresh heading at the start of each iSwitchPeripheral1152 call and appended to
		// at each step, so its last line shows the last step reached.
		return sLogSwitchPeriphral;
	}

	 /**
	  * Returns BAUD Change steps in string for switching Bluetooth to 115200 BAUD rate.
	  * @return String 
	  */
	public String getLogSwitchBT() {
		// Replaced, not appended, by each iSwitchBT1152 call that passes the guards and stream
		// checks; until then it keeps the text from the previous call.
		return sLogSwitchBT;
	}
	/**
	 * Successful result of BAUD Change operation 
	 */
	public static final int BC_SUCCESS=10;
	/**
	 * Failure in BAUD Change operation
	 */
	public static final int BC_FAILURE=-1;
	/**
	 *  if a stream parameter passed is null
	 */
	public static final int BC_PARAM_ERROR=-2;
	
	/**
	 * Returned by each of the four public int operations when gSetup.isDemoMode() is false, and by
	 * iDoCommVerification for any license mode other than the three it accepts.
	 */
	public static final int BC_ILLEGAL_LIBRARY=-50;
	/**
	 * Returned when the demo-mode check passes but gSetup.isFullMode() is false; both checks must
	 * pass before any I/O starts.
	 */
	public static final int BC_DEMO_VERSION=-51;
	/**
	 * Returned by iDoCommVerification when gSetup.isPRI_MAG() is false, before any other check.
	 */
	public static final int BC_INACTIVE_PERIPHERAL=-52;
	/**
	 * Returned when the device-list license is active and iVerifyDevice does not return
	 * BC_SUCCESS.
	 */
	public static final int BC_INVALID_DEVICE_ID=-53;
	
	public static final int BC_DO_PERIPHERAL_CHANGE=-11;

	static final String TAG="Prowess SDK 2.5.5f"+"BaudChange";
	/**
	 * Copied once from Setup.help when the class is initialised; every log call here is gated on
	 * this copy, so later changes to Setup.help are not seen.
	 */
	volatile static boolean help=Setup.help;

	static final int COM_FAIL=-123;
	static final int COM_DEMO_MODE=-51;
	
	/**
	 * Streams used by the command exchanges; set by the constructor, replaced by
	 * InitializeBaudStreams or by the two Bluetooth methods.
	 */
	InputStream inSt 	= null;
	OutputStream outSt 	= null;
	Setup gSetup=null;
	
	private static final byte[] SCModePri={(byte)0x8A, (byte)0xC9, (byte)0x93, 0x04, 0x5e};
	private static final byte[] SCModeSec={(byte)0x8A, (byte)0xC9, (byte)0x94, 0x04, 0x59};
	private static final byte[] SCBaudChangeF6={0x42,0x0,0x2,(byte)0xa,0x0,0x4A};
	private static final byte[] SCBaudChangeE6={0x42,0x40,0x2,(byte)0xa,0x0,(byte)0x0a};
	
	private static final byte[] FpsMode={(byte)0x8a, (byte)0xc9, (byte)0x91, 0x04, 0x5c};

	private static final byte[] FpsBaudChange={0x2, 0x61, 0x0, (byte)0xee, 13, 0x0, 6, (byte)0xa, 0x0, 0x0, (byte)0xC2, 0x1, 0x0, (byte)0x08, 0x1, 0x0, 0x2, 0x0, 0x0, (byte)0xfd, (byte)0x3B, (byte)0x1B, 0x3};
	private static final byte[] FpsBaudChangeAck={2,(byte)0x62,0};
	private static final byte[] PrnMode={(byte)0x8a, (byte)0xc9, (byte)0x92, 0x04, 0x5f};
	private static final byte[] PrnBaudChange={(byte)0x8a, (byte)0xc7, 0x04};

	
	private static final byte[] BTBaudChange1={(byte)0xaa,(byte)0xaa,(byte)0xaa,(byte)0xaa,(byte)0xaa,(byte)0xaa,(byte)0xaa,(byte)0xaa};
    private static final byte[] BTBaudChange2={ 1 , 5};
    private static final byte[] BTBaudChange2Reset={ 1 , 1};
    private static final byte[] BTBaudChange3={ 0 , (byte)0x80};
    private static final byte[] RESETBaudChange={(byte)0x8a, (byte)0xc8, 0x04};
    private static final byte[] TEST_PRINT={(byte)0x8a, (byte)0xc1, 0x04};
    
    
    /**
     * Timer and task that end the input drain after junktimeOut milliseconds; created in
     * startJunkTimer and dropped in cancelJunkTimer.
     */
    private Timer junktimer;
    private TimerTask junktask;
    private long junktimeOut=600;
    
    private volatile boolean toWaitForJunkAvailability=false;
    /**
     * Cleared at the start of vFlushJunkData; the wait loop there ends only once another thread
     * sets it true, since nothing inside the loop does.
     */
    volatile boolean junkDone=false;
            
    /**
     * Reads and discards any pending input until it is stopped by the junk timer.
     */
    private class AvailabilityJunkThread extends Thread{
    	public AvailabilityJunkThread(){
    		super();
    	}
    	public void run(){
		try {
			if(help)Log.e(TAG, "Checking the JUNK availability.......!");
			int available=0;
			do{
				available=0;
			  do{
				if(help)Log.i(TAG, "Check availability : "+available);
				synchronized (inSt) {
					available=inSt.available();
				}
				if(help)Log.i(TAG, "Current JUNK availabile : "+available);
				SystemClock.sleep(50);
			  }while((available==0)&&!toWaitForJunkAvailability);
			  SystemClock.sleep(25);
			if(help)Log.i(TAG,"toWaitForJunkAvailability: "+toWaitForJunkAvailability);
			if(toWaitForJunkAvailability){
				if(help)Log.i(TAG,"Just another try to kill the thread..!");
				break;
				
			}
			int readnow=0;
			if(available>0 && ! toWaitForJunkAvailability){
				
				byte[] junkData=new byte[available];
				
					readnow=inSt.read(junkData);
				if(help)Log.i(TAG,"Something Junk is Available.......: "+available+ ", and read: "+readnow);
			}
			SystemClock.sleep(50);
			
		  }while(true);
		} catch (Exception e) {
			if(help)Log.e(TAG,"SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
			toWaitForJunkAvailability=true;
			e.printStackTrace();
		}
		
		super.run();
	}
}
    /**
     * Drain thread started by startJunkTimer and interrupted and nulled by cancelJunkTimer.
     */
    BaudJunkThread checkJunkDataIsAvailabe;
    
	private TimerTask timeOutJunkTask(){
		TimerTask timer=new TimerTask() {
			
			@Override
			public void run() {
				if(help)Log.d(TAG,"Timer Task to interrupt thread.........");
				
				checkJunkDataIsAvailabe.setUncaughtExceptionHandler(null);
				checkJunkDataIsAvailabe.interrupt();
				checkJunkDataIsAvailabe=null;
				toWaitForJunkAvailability=true;
			}
		};
		return timer; 
	}
    /**
     * Response timeout task and its delay in milliseconds, armed by startTimer before each command
     * write.
     */
    private TimerTask task;
    private long timeOut=5000;
   
    /**
     * Each instance has its own timer and stop flag.
     */
    private Timer timer;
  
   /**
    * Set to make the wait loops in sendrecv and identityCmd give up; both methods clear it before
    * writing a command and return a failure value once they see it true.
    */
   volatile boolean toWaitCommStopRecv=false;
	/**
	 * Rejects any null argument with a plain Exception, so a built instance starts with non-null
	 * streams and Setup. Clearing the baud-changed flag means InitializeBaudStreams will not run
	 * until that flag is set true again.
	 */
	public BaudChange(Setup setup,OutputStream out,InputStream in) throws Exception{
		if((setup!=null)
			&& (out!=null) 
			&& (in!=null))
			{
			inSt =in;
			outSt=out;
			gSetup=setup;
	  		gSetup.setIOstBaudChChanged(false);
			}
		else {
			throw new Exception("Null Parameters");
		}
		
	}
	
	/**
	 * Pulls the current global streams from Setup into this object and clears the baud-changed
	 * flag; callers run it only when both the global and baud-changed flags are set, so each
	 * stream change is picked up once.
	 */
	private void InitializeBaudStreams(){
		inSt 	= gSetup.getInpStGlb();
  		outSt 	= gSetup.getOutstGlb();
  		gSetup.setIOstBaudChChanged(false);
		if(help){
			Log.d(TAG, "IO streams Baud-Change re initialized");
		}
	}
	

	/**
	 * Gatekeeper run before each peripheral operation: it checks the peripheral flag, then the
	 * demo flag, then resets the device over the current streams and judges the license mode. Only
	 * device-list mode touches the device further, running a verification when the device is not
	 * yet verified; full and demo modes pass straight through and any other mode is refused.
	 * Synchronized on this, like sendrecv.
	 */
	private synchronized int iDoCommVerification(){
		if(!gSetup.isPRI_MAG())
			return BC_INACTIVE_PERIPHERAL;
		if(!gSetup.isDemoMode()){
			//BAud change functionality only available in Demo Version of library
			return BC_ILLEGAL_LIBRARY;
		}
		// The reset is sent before the license is inspected, so it happens even when the method
		// then returns BC_ILLEGAL_LIBRARY for an unknown mode.
		gSetup.doDeviceReset(outSt,inSt);
		if(gSetup.getCurrLicense()==LicenseMode.DEVICE_LIST){
			if(gSetup.isDeviceVerified()){
	
				return BC_SUCCESS;
			}else {
				// attempt to verify the device with a Verification Operation
				int res=gSetup.iVerifyDevice(null, outSt ,inSt);
				if(res==BC_SUCCESS){
					return BC_SUCCESS;
				}
				else{
					
					return BC_INVALID_DEVICE_ID;
				}
			}
		}else if(gSetup.getCurrLicense()==LicenseMode.FULL_VERSION){
			return BC_SUCCESS;
		}else if(gSetup.getCurrLicense()==LicenseMode.DEMO_MODE){
			//library is in Demo Mode
			return BC_SUCCESS;
		}else {
			return BC_ILLEGAL_LIBRARY;
		}
	}
	/**
	 * Starts the drain thread and schedules BaudInterruptTask after 600 ms; both receive this
	 * object so they can reach its fields. Any exception during start-up is swallowed.
	 */
	private void startJunkTimer(){
		try{
		if(help)Log.i(TAG, "Start Junk Timer.........");
		checkJunkDataIsAvailabe=new BaudJunkThread(this);
		checkJunkDataIsAvailabe.start();
		junktimer = new Timer();
		junktask=new BaudInterruptTask(this);
		junktimer.schedule(junktask, junktimeOut);
		}catch(Exception e){
		}
	}
	/**
	 * Interrupts the drain thread, cancels the timer and marks the drain done. Every step sits in
	 * one try, so if the thread reference is already null the NullPointerException skips the rest,
	 * including setting junkDone.
	 */
	private void cancelJunkTimer(){
		try{
		if(help)Log.i(TAG, "Cancel Junk Timer.........");
		checkJunkDataIsAvailabe.interrupt();
		checkJunkDataIsAvailabe=null;
		junktimer.cancel();
		junktask=null;
		junktimer=null;
		checkJunkDataIsAvailabe=null;
		junkDone=true;
		}catch(Exception e){
		}
	}
	
	/**
	 * Discards stale input before a command sequence so replies are not mixed with leftover bytes.
	 * It starts the drain, polls every 50 ms until another thread sets junkDone, tears the drain
	 * down, then pauses 500 ms.
	 */
	private void vFlushJunkData(){
		try{
			if(help)Log.i(TAG,"FlushJunkData");
			junkDone=false;
			startJunkTimer();
			do{
				if(help)Log.e(TAG,"Waiting for Junk......!");
				SystemClock.sleep(50);
			}while(!junkDone);
			
			cancelJunkTimer();
			cancelJunkTimer();
			
			if(help)Log.i(TAG,"Just a sleep......!");
			SystemClock.sleep(500);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

	private TimerTask timeOutTask(){
		TimerTask timer=new TimerTask() {
			
			@Override
			public void run() {
				if(help)Log.d(TAG,"<<<<<<<<<<<<<<<< Timeout Happened >>>>>>>>>>>>>>>");
				toWaitCommStopRecv=true;
				cancelTimer();
			}
		};
		return timer; 
	}

	/**
	 * Arms a fresh 5000 ms timer for one exchange, passing this to BaudTimeoutTask; startTimer and
	 * cancelTimer are paired around each wait in sendrecv and identityCmd.
	 */
	private void startTimer(){
		try{
			timer = new Timer();
			task=new BaudTimeoutTask(this);
			if(help)Log.d(TAG,"<<<<<<<<<<<<<<<< Timer Started >>>>>>>>>>>>>>>");
			timer.schedule(task, timeOut);
		}catch(Exception e){
		}
	}
	/**
	 * The swallowed exception makes this a no-op when no timer is armed or when it is called
	 * twice.
	 */
	void cancelTimer(){
		try{
			timer.cancel();
			task=null;
			timer=null;
			if(help)Log.d(TAG,"<<<<<<<<<<<<<<<< Timer Canceled >>>>>>>>>>>>>>>");
		}catch(Exception e){
		}
	}
	/**
	 * Sends one command and optionally reads one reply; the parameters shadow the fields of the
	 * same names. With Resp true it busy-waits until bytes are available or toWaitCommStopRecv
	 * turns true, returning null in the latter case; with Resp false it writes, sleeps and returns
	 * null. req chooses the pause before reading: BC_SUCCESS gives 1500 ms, any other value 500
	 * ms.
	 */
	private synchronized byte[] sendrecv(byte[] cmd,OutputStream outSt,InputStream inSt,boolean Resp,int req){
		int len=0;
		// Fixed 25-byte buffer read in a single call, so a longer reply leaves its remaining bytes
		// in the stream.
		byte[] bytebuff=new byte[25];
		try {
			if(help)Log.d(TAG,"Command is "+HexString.bufferToHex(cmd));
				// Cleared before the timer starts so a stop flag left over from an earlier
				// exchange cannot end this wait at once.
				toWaitCommStopRecv=false;
				outSt.flush();
				SystemClock.sleep(50);
				startTimer();
				outSt.write(cmd);
				// Holds the input stream's monitor for the whole wait and read, the same lock
				// identityCmd takes.
				synchronized (inSt) {
					// wait for a response until data arrives or the timer expires
					while(Resp){
						if(toWaitCommStopRecv){
							cancelTimer();
							return null;
						}
						if(inSt.available()>0){
							break;
						}
					}
					cancelTimer();
					if(req==BC_SUCCESS){
						SystemClock.sleep(1500);
						if(help)Log.d(TAG,"LONG SLEEP");
					}else{
						SystemClock.sleep(500);
						if(help)Log.d(TAG,"SHORT SLEEP");
					}
					
					if(Resp){
						len=inSt.read(bytebuff);
					}
				}
				if(Resp){
					if(help)Log.d(TAG,"Response is : "+len + " : "+HexString.bufferToHex(bytebuff,0,len));
				}
				else{
					if(help)Log.d(TAG,"Response is not Expected");
				}
		} catch (IOException e) {
			if(help)Log.d(TAG, "sendrecv IOException generated");
		}
		
		// Only the first len bytes of the buffer are passed on, through a hex round trip.
		byte[] Mbyte= null;
		if(Resp){
			String stTmp=HexString.bufferToHex(bytebuff,0,len);
			Mbyte=HexString.hexToBuffer(stTmp);
		}
		return Mbyte;
	}
	/**
	 * Flushes stale input, writes a four-byte query, waits under the same timer and stop flag as
	 * sendrecv, and reads up to 10 bytes. The result is byte 4 of the reply as an unsigned value
	 * from 0 to 255, or -1 (equal to BC_FAILURE) on a null stream, a timeout or an IOException.
	 * For example a reply byte 4 of (byte)0xA3 gives 163; a reply shorter than five bytes leaves
	 * byte 4 at its initial 0.
	 */
	private int identityCmd(OutputStream outSt,InputStream inSt){
		int result=0;
	
		if(help)Log.d(TAG, "Inside identity command");
		// The flush takes no streams and runs before the null check on the parameters.
		vFlushJunkData();
		byte[] bytebuff=new byte[10];
		byte[] cmd={(byte)0x8A,(byte)0xcd,(byte)0x95,(byte)0x04};
			byte Resp;
		if(outSt==null || inSt==null )
			return -1;
			toWaitCommStopRecv=false;
		try{
			
			outSt.flush();
			if(help)Log.d(TAG, "Identity command "+HexString.bufferToHex(cmd));
			startTimer();
			SystemClock.sleep(50);
			outSt.write(cmd);
			SystemClock.sleep(500);
			synchronized (inSt) {
				do{
					if(toWaitCommStopRecv){
						cancelTimer();
						return BC_FAILURE;
					}
				}while(inSt.available()<=0);
				cancelTimer();
				result=inSt.read(bytebuff);
			}
			
			if(help)Log.d("response of","identity command"+HexString.bufferToHex(bytebuff));
		}catch(IOException e){
			 if(help)Log.d(TAG, "Exception Generated...!" );
			 return-1;
		}

		int res=0;
		// Masking with 0x00ff undoes sign extension, so a byte of (byte)0x80 yields 128 rather
		// than -128.
		Resp=bytebuff[4];
		res|=0x00ff&Resp;
		if(help)Log.d(TAG,"Response of identity command : "+Integer.toHexString(res));
		return res;
	}
	/**
	 * Returns the peripheral to its reset rate: guards, picks up new global streams, verifies the
	 * device, drains input, makes sure the printer mode is current, then sends the reset command
	 * with the 1500 ms pause. Only a reply whose hex is exactly 80 counts as success, and it marks
	 * both reset flags on Setup.
	 */
	public int iResetPeripheral9600(){
		if(help)Log.d(TAG, "Doing RESET BAUD Change Peripheral to 9600..........!");
		if(!gSetup.isDemoMode()){
			//BAud change functionality only available in Demo Version of library
			return BC_ILLEGAL_LIBRARY;
		}
		if( ! (gSetup.isFullMode())){
			return BC_DEMO_VERSION;
		}
		// Re-reads the streams from Setup only when both flags are set, for example after a
		// Bluetooth method published new streams and the baud-changed flag is also set.
		if(gSetup.isIOstGlbChanged() && gSetup.isIOstBaudChChanged()){
				InitializeBaudStreams();
		}
//		Identify Device status.
		int tmp=iDoCommVerification();
		if(tmp!=BC_SUCCESS){
			return tmp;
		}
		byte Resp[];
		vFlushJunkData();
		
		try{
			int iRespMode=10;
					
			// When the printer mode is already current no change is sent, and iRespMode keeps its
			// starting value 10 for the check below.
			if(gSetup.iGetCurrentMode()!=Setup.modePrinterMag){
				iRespMode=gSetup.iModeChange(Setup.modePrinterMag, outSt, inSt);//switch to Printer Mode
			}
			if(iRespMode!=Setup.resultOk){
				return BC_FAILURE;
			}
			 Resp= sendrecv(RESETBaudChange,outSt,inSt,true, BC_SUCCESS);
			String stResp=HexString.bufferToHex(Resp);
			if(help)Log.d(TAG,"BAUD Change 9600 OVER..........! "+stResp);
			if(stResp.equals("80")){
				 gSetup.setScrResetCmdOccoured(true);
				 gSetup.setSamResetCmdOccoured(true);
				return BC_SUCCESS;
			}else{
				return BC_FAILURE;
			}
		}catch(NullPointerException e){
			return BC_FAILURE;
		}
		
	}
	/**
	 * Sends nothing to the device: after the guards and a null check on the given streams it
	 * adopts them here, publishes them to Setup with the global-changed flag set, and returns
	 * BC_SUCCESS.
	 */
	public int iResetBT9600(OutputStream outSt,InputStream inSt){
		if(help)Log.d(TAG, "Doing RESET BAUD Change Bluetooth to 9600..........!");
		if(!gSetup.isDemoMode()){
			//BAud change functionality only available in Demo Version of library
			return BC_ILLEGAL_LIBRARY;
		}	
		if( ! (gSetup.isFullMode())){ 
			return BC_DEMO_VERSION;
		}
		
		try{
			if(outSt==null || inSt==null)
				return BC_PARAM_ERROR;
		}catch(Exception e){
			return BC_PARAM_ERROR;
		}
		this.outSt=outSt;
		this.inSt=inSt;
		gSetup.setInpStGlb(inSt);
  		gSetup.setOutstGlb(outSt);
  		gSetup.setIOstGlbChanged(true);
		try{
			int k=ok;
			return BC_SUCCESS;
		}catch(NullPointerException e){
			return BC_FAILURE;
		}
	}
	/**
	 * Step counter left by the last iSwitchPeripheral1152 run; iSwitchBT1152 continues its log
	 * numbering from it. Being static, it is shared by every instance.
	 */
	static int ok=0;
	/**
	 * Moves the attached peripherals to the faster rate in a fixed order: printer mode and
	 * identity query, reset, then primary smartcard, FPS, secondary smartcard, SAM and finally
	 * printer, each middle stage run only when its identity bit is set. Only a failed guard or
	 * verification, a failed identity query, a reset reply whose first byte is not 0x80, or a
	 * NullPointerException return early; failures inside the later stages are recorded in
	 * sLogSwitchPeriphral while the method still returns BC_SUCCESS.
	 */
	public int iSwitchPeripheral1152(){
		if(help)Log.d(TAG, "Doing BAUD Change to 115200..........!");
		sLogSwitchPeriphral="BAUD Change to 115200\n";
		if(!gSetup.isDemoMode()){
			//BAud change functionality only available in Demo Version of library
			return BC_ILLEGAL_LIBRARY;
		}
		if( ! (gSetup.isFullMode())){
			return BC_DEMO_VERSION;
		}
		if(gSetup.isIOstGlbChanged() && gSetup.isIOstBaudChChanged()){
				InitializeBaudStreams();
		}
		
		int tmp=iDoCommVerification();
		if(tmp!=BC_SUCCESS){
			return tmp;
		}
		int k=0;
		vFlushJunkData();
		byte[] Resp;
		try{
			if(help)Log.e(TAG,": "+(++k)+" : Printer Mode Command ");
			int iRespMode=10;
			sLogSwitchPeriphral+="Sending Printer Mode Command\n";
			// The printer-mode reply is read but not checked.
			sendrecv(PrnMode,outSt,inSt,true, 0);
			
			sLogSwitchPeriphral+="Sending Identity Command\n";
			int iPeripheralsNow=(int)identityCmd(outSt,inSt);
			// Hex text of the identity value for the log; for 163 the text is A3 padded by spaces.
			String s=String.format(" %2X ",iPeripheralsNow);
			
			
			if(iPeripheralsNow<0){
				sLogSwitchPeriphral+="Identity Command Failed\n";
				if(help)Log.e(TAG,"Periphrals Identification failed "+iPeripheralsNow);
				return BC_FAILURE;
			}else{
				
				sLogSwitchPeriphral+=("Identity Command Resp "+s+"\n");
			}
			SystemClock.sleep(500);
			if(help)Log.e(TAG,": "+(++k)+" : Send Reset Command ");
			sLogSwitchPeriphral+="Sending Reset Command\n";
			byte[] ResetResp= sendrecv(RESETBaudChange,outSt,inSt,true, BC_SUCCESS);
			// A null ResetResp throws a NullPointerException here, which the catch below turns
			// into BC_FAILURE.
			if(ResetResp[0]==(byte)0x80){
				sLogSwitchPeriphral+="Reset Command Success\n";
				if(help)Log.e(TAG,"Reset of Periphrals Done.......");
			}else{
				sLogSwitchPeriphral+="Reset Command Failed\n";
				if(help)Log.e(TAG,"Reset of Periphrals Failed");
				return BC_FAILURE;
			}
			 gSetup.setScrResetCmdOccoured(true);
			 gSetup.setSamResetCmdOccoured(true);
			 // Setup's mode field is set to PRINTER_MAG_MODE directly, without a mode-change
			 // exchange.
			 gSetup.mode=OperationMode.PRINTER_MAG_MODE;
			 
			 String stSCBaudResp="";
			 if(help)Log.e(TAG,": "+(++k)+" : Primary Smartcard Mode Change");
			// Logging-only bit tests on the identity value, using the same bits that gate the
			// stages below: bit 5 SAM, bit 2 secondary smartcard, bit 1 primary smartcard, bit 0
			// FPS. For example 0x23 (binary 100011) sets bits 5, 1 and 0, so the primary
			// smartcard, FPS and SAM stages run and the secondary one is skipped.
			if( (((iPeripheralsNow>>5)&(0x01))==1)){
				//SC presence detected
				if(help)Log.d(TAG, "Sam Reader is Present");
			}
			if( (((iPeripheralsNow>>2)&(0x01))==1)){
				//SC presence detected
				if(help)Log.d(TAG, "Secondary Smartcard Reader is Present");
			}
			if( (((iPeripheralsNow>>1)&(0x01))==1)){
				//SC presence detected
				if(help)Log.d(TAG, "Primary Smartcard Reader is Present");
			}
			if( (((iPeripheralsNow)&(0x01))==1)){
				//Fps presence detected
				if(help)Log.d(TAG, "FPS is Present");
			}
			if( (((iPeripheralsNow>>1)&(0x01))==1)){//PSC present
				//PSC
				sLogSwitchPeriphral+="Sending PSC Mode Command\n";
				if(help)Log.d(TAG, "Primary Smartcard Reader is Present");
				if(gSetup.iGetCurrentMode()!=Setup.modePrimarySmartCard){
					sLogSwitchPeriphral+="PSC Mode Success\n";
					iRespMode=gSetup.iModeChange(Setup.modePrimarySmartCard, outSt, inSt);
				}
				// When the mode was already current, iRespMode carries over from the previous
				// step, which at first is the starting 10.
				if(iRespMode==Setup.resultOk){//if mode changes.
					sLogSwitchPeriphral+="PSC Mode Success\n";
					if(help)Log.e(TAG,": "+(++k)+" : Smartcard BAUD Change");
					sLogSwitchPeriphral+="Sending PSC Baud Change\n";
					// Tries the F6 command first and accepts either F6 or E6 as the reply; only
					// otherwise sends the E6 command once more. Success sets the smartcard toggle
					// flag on Setup, and failure of both tries does not stop the sequence.
					Resp=sendrecv(SCBaudChangeF6,outSt,inSt,true, 0);
					
					if(Resp!=null){
						stSCBaudResp=HexString.bufferToHex(Resp);
						if(help)Log.i(TAG, "<><>><><><><><<>>: Smartcard BAUD Change Resp: "+stSCBaudResp);
						if(stSCBaudResp.equals("F6") || stSCBaudResp.equals("E6") ){
								
							gSetup.setScrToggleRequired(true);
							if(help)Log.e(TAG,"SC Baud change successful verification Ack");
							sLogSwitchPeriphral+="PSC Baud Change Success\n";
						}else{
							sLogSwitchPeriphral+="PSC Baud Change Try Again\n";
							Resp=sendrecv(SCBaudChangeE6,outSt,inSt,true, 0);
							if(Resp!=null){
								stSCBaudResp=HexString.bufferToHex(Resp);
								if(stSCBaudResp.equals("E6") || stSCBaudResp.equals("F6") ){
								
									sLogSwitchPeriphral+="PSC Baud Change Success\n";
									gSetup.setScrToggleRequired(true);
									if(help)Log.e(TAG,"SC Baud change successful verification Ack");
								}
							}
						}
					}
				}
			}
			
			if(help)Log.e(TAG,": "+(++k)+" : FPS Mode Change");
			// cnt=1 allows two mode-change attempts with a 1000 ms pause between them: the first
			// failure decrements cnt to 0 and sleeps, the second finds cnt at 0 and breaks;
			// success breaks at once.
			int cnt=1;
			if( (((iPeripheralsNow)&(0x01))==1)){
				if(help)Log.d(TAG, "FPS is Present");
				//FPS
				do{
					if(gSetup.iGetCurrentMode()!=Setup.modeFps)
						{
						sLogSwitchPeriphral+="<"+cnt+">Sending FPS Mode Command\n";
						iRespMode=gSetup.iModeChange(Setup.modeFps, outSt, inSt);
						}
					if(iRespMode==Setup.resultOk){
						break;
					}
					if(cnt>0){
						cnt--;
						SystemClock.sleep(1000);
					}else{
						break;
					}
				}while(true);
				
				
				if(iRespMode==10){//if mode changes. 
					sLogSwitchPeriphral+="FPS Mode Success\n";
				if(help)Log.e(TAG,": "+(++k)+" : FPS BAUD Change");
				sLogSwitchPeriphral+="Sending FPS Baud Change\n";
				// The reply is reported as a verified acknowledgement only when its hex equals the
				// fixed expected string, but that outcome does not change the flow.
				Resp=sendrecv(FpsBaudChange,outSt,inSt,true, BC_SUCCESS);
				if(Resp!=null){
					sLogSwitchPeriphral+="FPS Baud Change Success\n";
					String stFpsBaudResp=HexString.bufferToHex(Resp);
					String stfr="02E20002E100EE010000801B121B03";
					if(stFpsBaudResp.equals(stfr)){
						
						if(help)Log.e(TAG,"FPS Baud change successful verification Ack");
					}
				}
				if(help)Log.e(TAG,": "+(++k)+" : FPS Ack");
				sLogSwitchPeriphral+="Sending FPS Ack\n";
				// With Resp false sendrecv writes, sleeps 1500 ms and returns without reading.
				sendrecv(FpsBaudChangeAck,outSt,inSt,false, BC_SUCCESS);
				}
			}
			
			if(help)Log.e(TAG,": "+(++k)+" : Secondary Smartcard Mode Change");
				if( (((iPeripheralsNow>>2)&(0x01))==1)){
					// second Smartcard 
					sLogSwitchPeriphral+="Sending SSC Mode Command\n";
					if(help)Log.d(TAG, "Secondary Smartcard Reader is Present");
					
					if(gSetup.iGetCurrentMode()!=Setup.modeSecondarySmartCard)
						iRespMode=gSetup.iModeChange(Setup.modeSecondarySmartCard, outSt, inSt);
					if(iRespMode==Setup.resultOk){//if mode changes.
						sLogSwitchPeriphral+="SSC Mode Success\n";
						if(help)Log.e(TAG,": "+(++k)+" : Smartcard BAUD Change");
						sLogSwitchPeriphral+="Sending SSC Baud Change\n";
						// Same two-try F6 then E6 exchange as the primary smartcard stage.
						Resp=sendrecv(SCBaudChangeF6,outSt,inSt,true, 0);
						if(Resp!=null){
							stSCBaudResp=HexString.bufferToHex(Resp);
							if(help)Log.i(TAG, "<><>><><><><><<>>: Smartcard BAUD Change Resp: "+stSCBaudResp);
							if(stSCBaudResp.equals("F6") || stSCBaudResp.equals("E6")){
								gSetup.setScrToggleRequired(true);
								sLogSwitchPeriphral+="SSC Baud change success\n";
								if(help)Log.e(TAG,"SC Baud change successful verification Ack");
							}else{
								sLogSwitchPeriphral+="SSC Baud change again\n";
								Resp=sendrecv(SCBaudChangeE6,outSt,inSt,true, 0);
								if(Resp!=null){
									stSCBaudResp=HexString.bufferToHex(Resp);
									if(stSCBaudResp.equals("E6") || stSCBaudResp.equals("F6") ){
										sLogSwitchPeriphral+="SSC Baud change success\n";
										gSetup.setScrToggleRequired(true);
										if(help)Log.e(TAG,"SC Baud change successful verification Ack");
									}
								}
							}
						}
					}
				}
			
			String stSAMBaudResp="";
			if( (((iPeripheralsNow>>5)&(0x01))==1)){
				sLogSwitchPeriphral+="Sending SAM Mode Command\n";
				//SAM presence detected
				if(help)Log.d(TAG, "SAM Reader is Present");
				if(gSetup.iGetCurrentMode()!=Setup.modeSam)
					iRespMode=gSetup.iModeChange(Setup.modeSam, outSt, inSt);
				if(iRespMode==Setup.resultOk){//if mode changes.
					sLogSwitchPeriphral+="SAM Mode Success\n";
					if(help)Log.e(TAG,": "+(++k)+" : SAM BAUD Change");
					sLogSwitchPeriphral+="Sending SAM Baud Change\n";
					// Same two-try exchange, but success sets the SAM toggle flag instead of the
					// smartcard one.
					Resp=sendrecv(SCBaudChangeF6,outSt,inSt,true, 0);
					if(Resp!=null){
						stSAMBaudResp=HexString.bufferToHex(Resp);
						if(help)Log.i(TAG, "<><>><><><><><<>>: SAM BAUD Change Resp: "+stSAMBaudResp);
						if(stSAMBaudResp.equals("F6") || stSAMBaudResp.equals("E6")){
							sLogSwitchPeriphral+="SAM Baud change success\n";
							gSetup.setSamToggleRequired(true);
							if(help)Log.e(TAG,"SAM Baud change successful verification Ack");
						}else{
							sLogSwitchPeriphral+="SAM Baud change again\n";
							Resp=sendrecv(SCBaudChangeE6,outSt,inSt,true, 0);
							if(Resp!=null){
								stSAMBaudResp=HexString.bufferToHex(Resp);
								if(stSAMBaudResp.equals("E6") || stSAMBaudResp.equals("F6") ){ 
									sLogSwitchPeriphral+="SAM Baud change success\n"; 
									gSetup.setSamToggleRequired(true);
									if(help)Log.e(TAG,"SAM Baud change successful verification Ack");
								}
							}
						}
					}
				}
			}
			if(help)Log.e(TAG,": "+(++k)+" : Printer Mode Change");
			sLogSwitchPeriphral+="Sending Printer Mode Command\n";
			// The printer stage runs whatever the identity bits say, and its reply is read but not
			// checked.
			if(gSetup.iGetCurrentMode()!=Setup.modePrinterMag)
				iRespMode=gSetup.iModeChange(Setup.modePrinterMag, outSt, inSt);
			if(iRespMode==Setup.resultOk){//if mode changes.
				sLogSwitchPeriphral+="Printer Mode Success\n";
				if(help)Log.e(TAG,": "+(++k)+" : Printer BAUD Change");
				sLogSwitchPeriphral+="Sending Printer Baud Change\n";
				sendrecv(PrnBaudChange,outSt,inSt,true, 0);
				
				sLogSwitchPeriphral+="Printer Baud Change Complete\n";
			}
			
			if(help)Log.d(TAG,"Bluetooth BAUD Change process of peripherals is over please disconnect and reconnect the BT connection");
			// Stores the number of logged steps, 12 when every stage reaches its baud command, so
			// iSwitchBT1152 continues the numbering.
			ok=k;
			sLogSwitchPeriphral+="Baud Change PROCESS Complete\n";
			return BC_SUCCESS;
			
		}catch(NullPointerException e){
			e.printStackTrace();
			return BC_FAILURE;
		}
	}

	/**
	 * Moves the Bluetooth link to the faster rate after the same guards as iResetBT9600, adopting
	 * the given streams into this object and Setup. The first command must get a reply whose hex
	 * is exactly AAAA for the second and third commands to be sent; their replies are only
	 * compared for logging. A null first reply returns BC_FAILURE, while any other first reply
	 * skips the rest and still returns BC_SUCCESS.
	 */
	public int iSwitchBT1152(OutputStream outSt,InputStream inSt){
		if(help)Log.d(TAG, "Doing BAUD Change..........!");
		if(!gSetup.isDemoMode()){
			//BAud change functionality only available in Demo Version of library
			return BC_ILLEGAL_LIBRARY;
		}
		if( ! (gSetup.isFullMode())){
			return BC_DEMO_VERSION;
		}
		
		try{
			if(outSt==null || inSt==null)
				return BC_PARAM_ERROR;
		}catch(Exception e){
			return BC_PARAM_ERROR;
		}
		this.outSt=outSt;
		this.inSt=inSt;
		gSetup.setInpStGlb(inSt);
  		gSetup.setOutstGlb(outSt);
  		gSetup.setIOstGlbChanged(true);
		// Log step numbers continue from the static ok left by the last peripheral switch.
		int k=ok;
		// Any NullPointerException in this sequence is caught below and returned as BC_FAILURE.
		try{
			if(help)Log.e(TAG,": "+(++k)+" : Bluetooth BAUD Change");
			sLogSwitchBT="Bluetooth BAUD Change\n";
			sLogSwitchBT+="Sending BT Baud Change 8-aa cmd\n";
			byte[] bResp1=sendrecv(BTBaudChange1,outSt,inSt,true, BC_SUCCESS);
			if(bResp1==null){
				sLogSwitchBT+="BT Baud Change 8-aa cmd Failed\n";
				if(help)Log.e(TAG,"1st BT baud change failed");
				return BC_FAILURE;
			}else{
				String stResp1=HexString.bufferToHex(bResp1);
				if(stResp1.equals("AAAA")){
					sLogSwitchBT+="BT Baud Change 8-aa cmd SUCCESS\n";
					if(help)Log.e(TAG,"<<<<<<<<<<<<<<<< 1 First Ack Received >>>>>>>>>>>>>>>>>>>>");
					if(help)Log.e(TAG,": "+(++k)+" : Bluetooth BAUD Change");
					sLogSwitchBT+="Sending BT Baud Change 2nd 0105 cmd\n";
					byte[] Resp2=sendrecv(BTBaudChange2,outSt,inSt,true, BC_SUCCESS);
					
					String stResp2=HexString.bufferToHex(Resp2);
					if(stResp2.equals("0100")){
						sLogSwitchBT+="BT Baud Change 2nd 0105 cmd Ack RECEIVED 0x01 0x00\n";
						
						if(help)Log.e(TAG,"<<<<<<<<<<<<<<<< 2 Second Ack Received >>>>>>>>>>>>>>>>>>>>");
					}
					if(help)Log.e(TAG,": "+(++k)+" : Bluetooth BAUD Change");
					sLogSwitchBT+="Sending BT Baud Change 3rd 0080 cmd\n";
					byte[] Resp3=sendrecv(BTBaudChange3,outSt,inSt,true, BC_SUCCESS);
					String stResp3=HexString.bufferToHex(Resp3);
					if(stResp3.equals("0000")){
						sLogSwitchBT+="BT Baud Change 3rd 0080 cmd Ack RECEIVED 0x00 0x00\n";
						if(help)Log.e(TAG,"<<<<<<<<<<<<<<<< 3 Third Ack Received >>>>>>>>>>>>>>>>>>>>");
					}
				}
			}
			if(help)Log.d(TAG,"Bluetooth BAUD Change process is OVER ");
			sLogSwitchBT+="BT Baud Change OVER\n";
			return BC_SUCCESS;
		}catch(NullPointerException e){
			e.printStackTrace();
			return BC_FAILURE;
		}
	}

}

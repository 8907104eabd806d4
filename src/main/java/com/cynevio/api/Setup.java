/*
 * Manages a device SDK's licence state and switches the connected peripheral device between its
 * functions. blActivateLibrary decrypts a licence file into lines, reads the licence type and the
 * peripheral byte (the byte goes through parsePeripherals), shows a dialog and records demo or
 * full state. Drivers then call sendModeCommand to move the device into the function they need,
 * verifyDevice to check the device id against the licensed list, and resetDevice once. Each
 * command exchange writes a byte frame and then polls the input stream until bytes arrive or the
 * static noResponse flag turns true, cancelling the Timer armed by startTimer either way. Shared
 * stream fields and per-driver "stream changed" flags let each driver notice that the global
 * streams were replaced.
 */
package com.cynevio.api;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Setup {
	/**
	 * Every path through blActivateLibrary sets this true, including the failure paths; isDemoMode
	 * returns it.
	 */
	private boolean activated = false;
	/**
	 * True only after a Full_Version, Device_List or Validity licence whose peripheral field
	 * parsed.
	 */
	private boolean fullMode = false;
	/**
	 * The peripheral flags are set only by parsePeripherals, one per bit of the licence's
	 * peripheral byte, and are cleared only when that parse throws.
	 */
	private boolean fpsEnabled = false;
	private boolean primarySmartCardEnabled = false;
	private boolean secondarySmartCardEnabled = false;
	private boolean gpsEnabled = false;
	private boolean contactlessEnabled = false;
	private boolean barcodeEnabled = false;
	private boolean printerMagEnabled = false;
	private boolean serialPortEnabled = false;
	
	/**
	 * Numeric mode codes taken by sendModeCommand and returned by getModeCode; no code 6 is
	 * defined, and any unlisted code makes sendModeCommand return resultFailed.
	 */
	static final int modePrinterMag = 1;
	static final int modeFps = 2;
	static final int modePrimarySmartCard = 3;
	static final int modeSecondarySmartCard = 4;
	static final int modeSerialPort = 5;
	static final int modeContactless = 7;
	static final int modeSam = 8;
	/**
	 * Results: resultOk is 10, resultFailed is 0, and the negative codes are errors.
	 */
	static final int errorInvalidMode = -25;
	static final int resultOk = 10;
	static final int resultFailed = 0;
	static final int errorNotEnabled = -52;
	
	static final String sdkNamePrefix = "Prowess SDK ";
	/**
	 * The device function last confirmed by a 0x80 reply, or set by activation or reset; while it
	 * is INVALID_MODE, getModeCode returns errorInvalidMode.
	 */
	OperationMode mode = OperationMode.INVALID_MODE;
	
	/**
	 * Not changed by activation here; only the setter writes it.
	 */
	private boolean deviceListMode = false;
	private boolean validityMode = false;
	boolean primarySmartCardActive = false;
	boolean secondarySmartCardActive = false;
	
	/**
	 * Guard that keeps resetDevice from sending its two frames more than once until
	 * setDeviceReset(false) is called.
	 */
	private volatile boolean deviceReset = false;
	/**
	 * Holds the same bytes as the printer-mode frame in sendModeCommand, so resetDevice can enter
	 * printer mode without its reply check.
	 */
	private static final byte[] printerModeCommand = {(byte)0x8A,(byte)0xC9,(byte)0x92,0x04,0x5F};
	private static final byte[] resetCommand = {(byte)0x8A,(byte)0xC8,(byte)0x04};	
	
	/**
	 * Static, so every Setup instance shares one Timer; startTimer replaces it and cancelTimer
	 * cancels it and sets it to null.
	 */
	private static Timer timer;
	private TimerTask timerTask;
	/**
	 * Delay before the scheduled timeout task runs. It starts only after the fixed sleeps, so the
	 * sleeps add to it.
	 */
	private long timeoutMs = 1500;
	/**
	 * Polled by the wait loops in sendModeCommand and sendCommand, and cleared before each command
	 * so an earlier timeout cannot end a new wait at once.
	 */
	static volatile boolean noResponse = false;
	
	private volatile boolean deviceVerified = false;
	private InputStream responseStream = null;
	private static String cachedSetupText = "";
	
	static final String logTag = "Prowess SDK Setup";
	
	/**
	 * Stays DEMO_MODE until activation picks another type.
	 */
	LicenseMode deviceMode = LicenseMode.DEMO_MODE;
	/**
	 * The licence stream begins with this many bytes of IV for the cipher.
	 */
	private static final int aesBlockSize= 16;
	private String setupInfo = "";
	private volatile boolean libraryActivated = false; // Set once activation has succeeded
	Context context;
	/**
	 * Static debug switch; when it is false most log lines are skipped, but some Log.d and Log.i
	 * calls run regardless.
	 */
	static volatile boolean help = false;
	

	private static final String versionString = "2.3.6";
	private static final String demoMessage = "The Prowess SDK library being used by this Application is a demo version only.\n"
			+ "Rights reserved by Acme Devices Inc.";
	private static final String sdkName = "Prowess SDK";
	private static final String demoLicenseMessage = "This License is a Demo Version of Prowess SDK\nPartially Activated";
	private static final String fullVersionMessage = "This is a Full Version of Prowess SDK";
	private static final String illegalVersionMessage = "This is an Illegal Version of Prowess SDK and is Inactivated";	
	
	/**
	 * Replaced by the whole decrypted licence line array, header lines included; verifyDevice
	 * compares the device version against every entry.
	 */
	String[] deviceList = new String[0];
	/**
	 * decryptLicense turns this string into the AES key through the platform default charset; its
	 * byte length must be 16, 24 or 32 or cipher init throws.
	 */
	private static String aesKey = "YOUR_16_BYTE_KEY";
	
	/**
	 * Global streams handed to drivers through the getters below; this class only stores and
	 * returns them.
	 */
	InputStream inputStream = null;
	OutputStream outputStream = null; 

	boolean scrResetOccurred = false;
	boolean scrToggleRequired = false;
	/**
	 * Set true through setStreamsChanged, which also raises every per-driver flag below; each
	 * driver clears its own flag.
	 */
	boolean streamsChanged = false;
	boolean fpsStreamChanged = false;
	boolean smartCardStreamChanged = false;
	boolean featureSetC = false;
	boolean magCardStreamChanged = false;
	boolean serialPortStreamChanged = false;
	boolean contactlessStreamChanged = false;
	boolean baudChangeStreamChanged = false;
	boolean samStreamChanged = false;
	boolean primaryNadPcb = false;
	boolean secondaryNadPcb = false;
	boolean samToggleRequired = false;
	boolean samResetOccurred = false;
	
	int pendingCount;
	/**
	 * sendModeCommand replaces this with the frame it chose, so the frame can be logged and
	 * written after the switch.
	 */
	byte[] pendingCommand = new byte[10];				
	
	boolean getActivated() {
		return activated;
	}
	void setActivated(boolean activated) {
		this.activated = activated;
	}

	boolean getFullMode() {
		return fullMode;
	}
	void setFullMode(boolean fullMode) {
		this.fullMode = fullMode;
	}

	boolean getFpsEnabled() {
		return fpsEnabled;
	}

	boolean getPrimarySmartCardEnabled() {
		return primarySmartCardEnabled;
	}

	boolean getSecondarySmartCardEnabled() {
		return secondarySmartCardEnabled;
	}

	boolean getGpsEnabled() {
		return gpsEnabled;
	}

	boolean getContactlessEnabled() {
		return contactlessEnabled;
	}

	boolean getBarcodeEnabled() {
		return barcodeEnabled;
	}

	boolean getPrinterMagEnabled() {
		return printerMagEnabled;
	}

	boolean getSerialPortEnabled() {
		return serialPortEnabled;
	}

	void setDeviceListMode(boolean deviceListMode) {
		this.deviceListMode = deviceListMode;
	}
	
	boolean getDeviceListMode() {
		return deviceListMode;
	}
	
	void setValidityMode(boolean validityMode) {
		this.validityMode = validityMode;
	}
	
	boolean getValidityMode() {
		return validityMode;
	}
	
	void setPrimarySmartCardActive(boolean primarySmartCardActive) {
		this.primarySmartCardActive = primarySmartCardActive;
	}

	boolean getPrimarySmartCardActive() {
		return primarySmartCardActive;
	}

	void setSecondarySmartCardActive(boolean secondarySmartCardActive) {
		this.secondarySmartCardActive = secondarySmartCardActive;
	}

	boolean getSecondarySmartCardActive() {
		return secondarySmartCardActive;
	}

	/**
	 * A new instance has no reset done and no activation; mode stays INVALID_MODE until
	 * blActivateLibrary or resetDevice sets it.
	 */
	public Setup() {
		this.deviceReset = false;
		this.libraryActivated = false;
		if(this.libraryActivated==true)
		{
			throw new NullPointerException();	
		}			
	}
	
	/**
	 * Maps the current mode enum to its numeric code; INVALID_MODE and any unlisted value leave
	 * the default, -25. Right after activation the mode is PRINTER_MAG_MODE, so this returns 1.
	 */
	int getModeCode()
	{
		int code = errorInvalidMode;
		switch(mode) 
		{
		case PRINTER_MAG_MODE:
			code = modePrinterMag;
			break;
		case PRIMARY_SMARTCARD_MODE:
			code = modePrimarySmartCard;
			break;
		case FPS_MODE:
			code = modeFps;
			break;
		case SERIAL_PORT_MODE:
			code = modeSerialPort;
			break;
		case SECONDARY_SMARTCARD_MODE:
			code = modeSecondarySmartCard;
			break;
		case CONTACTLESS_MODE:
			code = modeContactless;
			break;
		case SAM_MODE:
			code = modeSam;
			break;
		}
		return code;
	}
	
	/**
	 * Asks the device to switch function and returns resultOk, errorNotEnabled (-52), or
	 * resultFailed (0) for an unknown code, no reply, an IOException or a reply not starting with
	 * 0x80. Printer mode checks its licence flag first. The other modes first check whether they
	 * are already current, so a current mode returns resultOk even when its flag is off.
	 */
	synchronized int sendModeCommand(int mode, OutputStream outputStream, InputStream inputStream)
	{
		int result = resultFailed;
		// Each frame is 0x8A, 0xC9, a mode byte, 0x04 and a check byte; for printer mode, 0xC9 XOR
		// 0x92 is 0x5B, and XOR 0x04 gives the 0x5F at the end.
		byte[] printerMode = {(byte)0x8A,(byte)0xC9,(byte)0x92,0x04,0x5F};
		byte[] fpsMode = {(byte)0x8A,(byte)0xC9,(byte)0x91,0x04,0x5C};
		byte[] primarySMMode = {(byte)0x8A,(byte)0xC9,(byte)0x93,0x04,0x5E};  	
		byte[] secondarySMMode = {(byte)0x8A,(byte)0xC9,(byte)0x94,0x04,0x59};  
		byte[] serialPortMode = {(byte)0x8A,(byte)0xC9,(byte)0x90,0x04,0x5D};  
		// The mode bytes 0x95 and 0x96 of these two are taken to follow the others; the check
		// byte is the XOR of bytes 1 to 3, as in the five above.
		byte[] contactlessMode = {(byte)0x8A,(byte)0xC9,(byte)0x95,0x04,0x58};
		byte[] samMode = {(byte)0x8A,(byte)0xC9,(byte)0x96,0x04,0x5B};
		
		switch(mode)
		{
		case modePrinterMag:
			if(!getPrinterMagEnabled())
			{
	    		return errorNotEnabled;
			}
			if(this.mode==OperationMode.PRINTER_MAG_MODE)
			{
				return resultOk;
			}
			pendingCommand = printerMode;
			break;
		case modePrimarySmartCard:
			if(this.mode==OperationMode.PRIMARY_SMARTCARD_MODE)
			{
				return resultOk;
			}
			if(!getPrimarySmartCardEnabled())
			{
	    		return errorNotEnabled;
			}
			pendingCommand = primarySMMode;
			break;
		case modeSecondarySmartCard:
			if(this.mode==OperationMode.SECONDARY_SMARTCARD_MODE)
			{
				return resultOk;
			}
			if(!getSecondarySmartCardEnabled())
			{
	    		return errorNotEnabled;
			}
			pendingCommand = secondarySMMode;
			break;      
		case modeFps:
			if(this.mode==OperationMode.FPS_MODE)
			{
				return resultOk;
			}
			if(!getFpsEnabled())
			{
	    		return errorNotEnabled;
			}
			pendingCommand = fpsMode;
			break;
		case modeSerialPort:
			if(this.mode==OperationMode.SERIAL_PORT_MODE)
			{
				return resultOk;
			}
			if(!getSerialPortEnabled())
			{
	    		return errorNotEnabled;
			}
			pendingCommand = serialPortMode;
			break;
		case modeContactless:
			if(this.mode==OperationMode.CONTACTLESS_MODE)
			{
				return resultOk;
			}
			if(!getContactlessEnabled())
			{
	    		return errorNotEnabled;
			}
			pendingCommand = contactlessMode;
			break;
		case modeSam:
			if(this.mode==OperationMode.SAM_MODE)
			{
				return resultOk;
			}
			// SAM access depends on licence bit 5 through isSAM, the same bit that sets
			// barcodeEnabled.
			if(!isSAM())
			{
	    		return errorNotEnabled;
			}
			pendingCommand = samMode;
			break;
		default:
			return resultFailed;
		}
		// Ten bytes are read at most, and only the first is examined.
		byte[] inBuffer = new byte[10];
		try
		{
			noResponse = false;
			// The flush and short pause let earlier output drain before the mode frame goes out.
			outputStream.flush();
			SystemClock.sleep(50);
			if(help)Log.d(logTag, "Mode change  command: " + HexString.bufferToHex(pendingCommand));
			outputStream.write(pendingCommand);
			// Holding the stream's lock keeps any other code that synchronizes on the same stream
			// from taking the reply between the wait and the read.
			synchronized(inputStream) {
				// The timer starts only after this sleep, so the longest wait is about 2500 + 1500
				// = 4000 ms for FPS and 500 + 1500 = 2000 ms for the other modes.
				if(mode==modeFps)
				{
					SystemClock.sleep(2500);
				}
				else
				{
					SystemClock.sleep(500);
				}
					
 				startTimer();
				// wait until data arrives or the timer reports a timeout
				while( true )
				{
					if(noResponse)
					{
						cancelTimer();
						if(help)Log.d(logTag, "Mode Change No Response ");					
						return result;
					}
					if(inputStream.available() > 0)
					{
						break;
					}
				}
				
				cancelTimer();
				// The byte count is not checked; if nothing usable arrived, inBuffer[0] stays 0
				// and the switch counts as failed.
				inputStream.read(inBuffer);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			if(help)Log.d(logTag, "Mode change Exception is Generated.....!");							
			return result;
		}
		
		// Only a 0x80 first byte changes the stored mode. The smart card cases also swap the
		// active flags, so at most one of primary and secondary is active.
		if(inBuffer[0]== (byte)0x80)
		{
			switch(mode)
			{
			case modePrinterMag:
				this.mode = OperationMode.PRINTER_MAG_MODE;
				if(help)Log.d(logTag, "check current mode command: " + mode+this.mode);		
				break;
			case modePrimarySmartCard:
				this.mode = OperationMode.PRIMARY_SMARTCARD_MODE;
				primarySmartCardActive = true;
				secondarySmartCardActive = false;
				if(help)Log.d(logTag, "check current mode command: " + mode+this.mode);		
				break;
			case modeSecondarySmartCard:
				this.mode = OperationMode.SECONDARY_SMARTCARD_MODE;
				primarySmartCardActive = false;
				secondarySmartCardActive = true;
				if(help)Log.d(logTag, "check current mode command: " + mode+this.mode);		
				break;
			case modeFps:
				this.mode = OperationMode.FPS_MODE;
				if(help)Log.d(logTag, "check current mode command: " + mode+this.mode);		
				break;
			case modeSerialPort:
				this.mode = OperationMode.SERIAL_PORT_MODE;
				if(help)Log.d(logTag, "check current mode command: " + mode+this.mode);		
				break;
			case modeContactless:
				this.mode = OperationMode.CONTACTLESS_MODE;
				break;
			case modeSam:
				this.mode = OperationMode.SAM_MODE;
				break;
			}
			result = resultOk;
		}
		return result;
	}
	
	boolean getDeviceReset() {
		return deviceReset;
	}

	void setDeviceReset(boolean deviceReset) {
		this.deviceReset = deviceReset;
	}
	
	/**
	 * Runs at most once while deviceReset is false: it sends the printer-mode frame without
	 * waiting, then the reset frame, waiting for a reply. It marks the device reset and sets the
	 * mode to printer whether or not replies came.
	 */
	void resetDevice(OutputStream outputStream, InputStream inputStream)
	{
		byte[] response;
		
		if(help)Log.d(logTag, "doDeviceReset");
		if(getDeviceReset())
		{		
			// This line logs even when help is false.
			Log.d(logTag, "Already Reset");
			return;
		}
		else
		{
			if(help)Log.d(logTag, "Resetting");			
		}
		
		// With response false, sendCommand returns null, so this log branch never runs.
		response = sendCommand(printerModeCommand, outputStream, inputStream, false);
		if(response!=null)
		{
			if(help)Log.d(logTag, "Printer Mode: " + HexString.bufferToHex(response));
		}
		
		response = sendCommand(resetCommand, outputStream, inputStream, true);
		if(response!=null)
		{
			if(help)Log.d(logTag, "Reset Deivce : " + HexString.bufferToHex(response));
		}		
		// Set even when the reset frame got no reply, so a later call will not retry.
		setDeviceReset(true);
		if(help)Log.d(logTag, "Device is Reset");
		this.mode = OperationMode.PRINTER_MAG_MODE;		
	}

	private TimerTask createTimerTask() {
		return new SetupTimeoutTask(this);
	}
	
	/**
	 * Each call makes a new Timer in the static field and schedules a fresh SetupTimeoutTask after
	 * timeoutMs; any exception is swallowed.
	 */
	private void startTimer() {
		try
		{
			timer = new Timer();
			this.timerTask = createTimerTask();
			
			if(help)Log.d(logTag, "<<<<<<<<<<<<<<<< Timer Started >>>>>>>>>>>>>>>");

			timer.schedule(this.timerTask, this.timeoutMs);
		}
		catch(Exception e) {
		}
	}

	/**
	 * Timer.cancel also drops the pending task. A second call finds timer null, and the resulting
	 * exception is caught, so repeated calls have no effect.
	 */
	final void cancelTimer() {
	   try {
		    timer.cancel();
			this.timerTask = null;
			timer = null;
			if(help)Log.d(logTag, "<<<<<<<<<<<<<<<< Timer Canceled >>>>>>>>>>>>>>>");
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * Writes a frame and, when response is true, returns up to 25 reply bytes; it returns null on
	 * timeout or when no reply is expected. Unlike sendModeCommand, the timer starts before the
	 * write. After the wait it sleeps 500 ms so more of the reply can arrive, then reads once.
	 */
	private synchronized byte[] sendCommand(byte[] pendingData, OutputStream outputStream, InputStream inputStream, boolean response)
	{
		// A local that hides the pendingCount field; the field is left unchanged.
		int pendingCount = 0;
		byte[] pendingResponse = new byte[25];
		
		try
		{
			if(help) Log.d(logTag, "Command is "+HexString.bufferToHex(pendingData));
			noResponse = false;
			outputStream.flush();
			SystemClock.sleep(50);
 			startTimer();
			outputStream.write(pendingData);
			synchronized(inputStream) {
				// without an expected response the loop is left at once
				while(true)
				{
					if(noResponse)
					{
						cancelTimer();
						if(help) Log.d(logTag, "No Response ");
						return null;	
					}
					if(!response || inputStream.available() > 0) 
					{
						break;
					}
				}
				
				cancelTimer();
				// This pause also runs when no reply is expected, so every call takes at least
				// about 550 ms.
				SystemClock.sleep(500);
				if(response)
					pendingCount += inputStream.read(pendingResponse);
			}
			if(pendingCount>0 && response)
			{
				// A further one-second pause follows any reply before returning.
				Thread.sleep(1000);
				if(help) Log.d(logTag, "Response is : "+pendingCount+" : " +HexString.bufferToHex(pendingResponse, 0 , pendingCount));
			}
			else
			{
				if(help) Log.d(logTag, "Response is not Expected");
			}
		}
		catch(Exception e)
		{
			if(help){Log.e(logTag, "sendrecv Exception Generated : " + e);e.printStackTrace();}
		}
		if(response)
		{
			// Passes only the first pendingCount bytes of the 25-byte buffer through HexString, so
			// unused trailing zeros are not part of the hex text.
			return HexString.hexToBuffer(HexString.bufferToHex(pendingResponse,0,pendingCount));
		}
		else
		{
			return null;
		}
	}
	
	boolean getDeviceVerified() {
		return deviceVerified;
	}
	void setDeviceVerified(boolean deviceVerified) {
		this.deviceVerified = deviceVerified;
	}	
	
	LicenseMode getDeviceMode() {
		return deviceMode;
	}
	void setDeviceMode(LicenseMode deviceMode) {
		this.deviceMode = deviceMode;
	}
	
	/**
	 * Returns resultOk at once once verified; demo and full licences set verified during
	 * activation, and Device_List clears it. Otherwise it forces printer mode, queries the device
	 * id and compares it with each deviceList line. A failed mode switch returns errorNotEnabled
	 * whatever its cause.
	 */
	synchronized int verifyDevice(String setupText, OutputStream outputStream, InputStream inputStream)
	{
		if(getDeviceVerified())
		{
			return resultOk;
		}
		if(inputStream==null||outputStream==null)		
		{
			return resultFailed;
		}
		else
		{
    		this.responseStream = inputStream;     		
		}
		
		// A four-byte query with no check byte, unlike the mode frames.
		byte[] versionCheck = {(byte)0x8A,(byte)0xCD,(byte)0x99,0x04};
		byte[] pendingResponse = new byte[30];
		int offset = 0;
		String version = "";
		
		if(getModeCode()!=modePrinterMag)
		{
			if(sendModeCommand(modePrinterMag, outputStream, inputStream)!=resultOk)
			{
				return errorNotEnabled;	
			}
		}
		try
		{
			
			outputStream.flush();
			SystemClock.sleep(100);
			outputStream.write(versionCheck);
			SystemClock.sleep(1000);
			synchronized(inputStream) {
				// One read after a one-second pause; any bytes that come later are left in the
				// stream.
				offset += inputStream.read(pendingResponse);
			}
			if(help)Log.d(logTag, "Response 1 is "+HexString.bufferToHex(pendingResponse,0,offset));
			byte[] deviceId= new byte[30];
		    // Always copies 20 bytes from index 3, which fits the 30-byte buffer however few bytes
		    // arrived; unread positions stay zero.
		    System.arraycopy(pendingResponse, 3, deviceId, 0, 20);				
		    if(help)Log.d(logTag, "Response 2 is "+HexString.bufferToHex(deviceId));
		    // Zero bytes become U+0000 characters, which trim removes along with spaces.
		    String setupArr = new String(deviceId);
		    if(help)Log.d(logTag, "Response 3 is "+setupArr.trim());
		    setupArr = setupArr.trim();
			// Keeps the text after the first colon, so "ID:AB12" gives "AB12"; with no colon,
			// indexOf gives -1 and the whole trimmed text is kept.
			version = setupArr.substring(setupArr.indexOf(":")+1);
		}
		catch (IOException e)
		{
			if(help)Log.d(logTag, "Exception Generated...!");
			e.printStackTrace();
			return resultFailed;
		}
		
		boolean matched = false;
		String[] setupArr = deviceList;	
		
		if(help)Log.d(logTag, ">>>> The device is : " + version);
		for(int i= 0;i < setupArr.length;i++)
		{
			if(version.equals(setupArr[i].trim()))
			{
				matched = true;
				setDeviceVerified(true);
				if(help)Log.d(logTag, "The impress device "+setupArr[i]+ " is verified");
				break;
			}
		}
		
		if(matched)
		{
			if(help)Log.d(logTag, "The impress device "+version +" is verified");
			setDeviceVerified(true);
			return resultOk;
		}
		else
		{
			if(help)Log.d(logTag, "The impress device "+version +" is NOT verified");		
			return resultFailed;
		}
	}
	
	/**
	 * Reads a 16-byte IV, then decrypts the rest with AES in CFB8 mode without padding, so
	 * plaintext and ciphertext have the same length. It returns the text split on newlines, with
	 * the first eight lines reduced to their values.
	 */
	private static String [] decryptLicense(InputStream fis, String secretKey) throws Exception {
		StringBuffer strBuffer = new StringBuffer();
    	byte [] iv = new byte[aesBlockSize];
    	fis.read(iv);		
    	if(help) Log.d(logTag, ">>> Decrypting");
    	Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
    	// getBytes uses the platform default charset to form the key.
    	SecretKeySpec skey = new SecretKeySpec(secretKey.getBytes(), "AES");
    	IvParameterSpec ivSpec = new IvParameterSpec(iv);
    	cipher.init(Cipher.DECRYPT_MODE, skey, ivSpec);
    	CipherInputStream cis = new CipherInputStream(fis, cipher);
      
    	byte[] buffer = new byte[1024];
    	int len;
    	while((len = cis.read(buffer)) >= 0) 
    	{
    		// Each chunk of up to 1024 bytes is converted to text on its own, in the default
    		// charset.
    		strBuffer.append(new String(buffer, 0, len));
    	}
    	String decryptedString = strBuffer.toString();
    	if(help) Log.d(logTag, "Decoded Data : \n"+decryptedString);
    	String[] tempStringDecryptedLines = decryptedString.split("\n");
    	if(help) Log.d(logTag, "Decoded Data Lines: "+tempStringDecryptedLines.length);
    	for(int i=0;i<tempStringDecryptedLines.length;i++)
    	{
    		// the first eight lines are "key: value" pairs
    		if(i<8)
    		{
    			// Keeps the part after the first colon, trimmed: "Status: Dont_Disp_AlertBox"
    			// becomes "Dont_Disp_AlertBox". A line without a colon is only trimmed, and lines
    			// from 8 on are left untouched.
    			tempStringDecryptedLines[i]= tempStringDecryptedLines[i].substring(tempStringDecryptedLines[i].indexOf(":")+1).trim();
    		}
    		if(help) Log.d(logTag, "Data i : " + (i+1) +" : " + tempStringDecryptedLines[i].trim());
    	}	
    	if(help) Log.d(logTag, ">>> Decrypting Over "+tempStringDecryptedLines.length);
		return tempStringDecryptedLines;
  	}

	/**
	 * Public entry point: returns true at once after a successful activation. It accepts only a
	 * caller named onCreate, reads and decrypts the licence, sets the licence type and peripheral
	 * flags, and shows a dialog. libraryActivated is set only on the two success paths, so any
	 * false result lets a later call try again.
	 */
	public boolean blActivateLibrary(Context context, int iRawFileId) 
	{
	    this.context = context;
		if(this.libraryActivated) // If Activation Already Done
		{
			return true;
		}
		// Index 3 is taken to be the method that called this one, and that method must be named
		// onCreate.
		String strMethodName =  Thread.currentThread().getStackTrace()[3].getMethodName();

	    if(!strMethodName.equals(("onCreate"))) // Should Activate Only onCreate()
	    {
			if(help)Log.e(logTag, "Not in onCreate Method, Library is not Activated");
	        return false;
	    }	    
	    else
	    {
			if(help)Log.d(logTag, "onCreate Method Verified");
	    }
	    
	    try 
	    {
	    	InputStream raw;
	    	InputStream fis;             
	   		// The bundled raw resource is opened first, and the external file below replaces it
	   		// when that file can be opened.
	   		raw = context.getResources().openRawResource(iRawFileId); 
	   		fis = new BufferedInputStream(raw);	   		

	   		// Support for External License
	   		File sdcard = Environment.getExternalStorageDirectory();
	   		try 
	   		{
				if(help)Log.e(logTag, "Location : "+sdcard+"/Prowess/ExtLicense");
	   			fis = new BufferedInputStream(new FileInputStream(sdcard+"/Prowess/ExtLicense"));
				if(help)Log.e(logTag, "<<<<<<<<<<External License Detected>>>>>>>>>>>");
	   		}
	   		catch (FileNotFoundException e) 
	   		{
				if(help)Log.e(logTag, "<<<<<<<<<<External License Not Present>>>>>>>>>>>");				
			}
	   		if(help)Log.d(logTag, "Enq/Deq Just Started....!");
	   		// Any failure while decrypting or reading, including a licence with fewer lines than
	   		// the indexes below, goes to the final catch, which falls back to demo state.
	   		String [] setupArray = decryptLicense(fis, aesKey);
	           
	   		deviceList = setupArray;
	   		if(help)Log.d(logTag,"Setup 0 Library: "+setupArray[0]);
	   		if(help)Log.d(logTag,"Setup 1 Cutomer Name: "+setupArray[1]);
	   		if(help)Log.d(logTag,"Setup 2 Customer Address: "+setupArray[2]);
	   		if(help)Log.d(logTag,"Setup 3 Customer City: "+setupArray[3]);
	   		if(help)Log.d(logTag,"Setup 4 Status Alert Box: "+setupArray[4]);
	   		if(help)Log.d(logTag,"Setup 5 Demo/Full Versoin: "+setupArray[5]);
	   		if(help)Log.d(logTag,"Setup 6 Peripherals: "+setupArray[6]);
	   		if(help)Log.d(logTag,"Setup 7 Version: "+setupArray[7]+"\n");

	   		boolean boolAlerBox = true, boolFullVersion = false, boolDemoVersion = false;

	   		if(setupArray[0].equals("Prowess_Licence"))
	   		{
	   			if(help)System.out.println("Proper Library");
	   			if(setupArray[4].equals("Dont_Disp_AlertBox"))
	   			{
	   				boolAlerBox = false;
	   			}

	   			if(setupArray[5].equals("Demo_Version"))
				{
					boolDemoVersion = true;
					setDeviceMode(LicenseMode.DEMO_MODE);
					setDeviceVerified(true);
				}
	   			if(setupArray[5].equals("Full_Version") || setupArray[5].equals("Device_List")||setupArray[5].equals("Validity"))
	   			{
	   				boolFullVersion = true;
	   				if(setupArray[5].equals("Full_Version"))
					{
						setDeviceMode(LicenseMode.FULL_VERSION);
						setDeviceVerified(true);
					}
	   				else if(setupArray[5].equals("Device_List"))
	   				{
	   					setDeviceMode(LicenseMode.DEVICE_LIST);
	   					setDeviceVerified(false);
	   				    String info = "";
	   					String fullVersionText = sdkName+" is Licensed to " 
	   							+ setupArray[1] + " " + setupArray[3];
	   					if(!fullVersionText .contains("Acme"))
	   					{
	   						fullVersionText = fullVersionText + " " +
	   							"Issued by Acme Devices Inc. Sampletown";
	   					}
	   					info += "\nLicensed to connect with below devices\n\n";

	   					for(int i=9;i<setupArray.length;i++)
	   					{
	   						info = info.concat(setupArray[i].trim()+"\n");
	   					}
	   					Log.i(logTag, fullVersionText);
	   					Log.i(logTag, info);
			   		}
				}
				if(parsePeripherals(setupArray[6]))
				{
					String msg = ""; 
					if(boolAlerBox)
					{
						String name = setupArray[1];
						String city = setupArray[3];
						if(help)Log.d(logTag, "Setup Show Aleart Box");
						if(help)Log.d(logTag, "Setup Name: "+name);
						if(help)Log.d(logTag, "Setup City: "+city);
						// msg starts with a fixed vendor line and adds the demo text for a demo
						// licence. A full licence keeps only that line, and a licence that is
						// neither is replaced by the illegal-version text.
						msg += "Acme Devices Inc. "+"\n";
						if(boolDemoVersion)
						{
							msg += demoLicenseMessage;
						}
						else if(!boolFullVersion)
						{
							msg = illegalVersionMessage;
						}

			   			if(help)Log.d(logTag, ">>>>>>>>>>>>>>> Msg Preparation ????");

						String text = "";
						String title = "";
						if(boolFullVersion)
						{
							if(help)Log.d(logTag, ">>>>>>>>>>>>>>> In Full mode");
							// The device list added to text is not shown; the dialog below
							// receives title.
							if(setupArray[5].equals("Device_List"))
							{
								setDeviceMode(LicenseMode.DEVICE_LIST);
								
	   							if(help)Log.d(logTag, ">>>>>>>>>>>>>>> Type Device_List ");
								title += "Acme Devices Inc. "+"\n";
								text += "\nLicensed to connect with below devices\n\n";
								for(int i=9;i<setupArray.length;i++)
								{
									text = text.concat(setupArray[i].trim()+"\n");
								}
							}
	   							
						}												
						String tempStr = versionString;
						tempStr = "Version: "+tempStr;
			   			// For Device_List the dialog body is the title string built above,
			   			// otherwise msg; the heading is "Version: " plus versionString either way.
			   			if(getDeviceMode() == LicenseMode.DEVICE_LIST)
			   			{
							showSupportDialog(context, tempStr, title);
			   			}
			   			else
			   			{		
							showSupportDialog(context, tempStr, msg);
							Log.i(logTag, msg);
			   			}
					}
					int demoLicense = 0, fullLicense =  0;
					if(boolDemoVersion)
					{
						demoLicense = 1;

					}
					if(boolFullVersion)
					{
						fullLicense = 1;
					}

					// demo licence without a full licence
					int isAuthentic = demoLicense & (fullLicense == 0 ? 1 : 0);
					
					if(isAuthentic!=0)
					{

						if(help)Log.d(logTag, "Setup Running in Demo Mode "+msg);
						setDeviceMode(LicenseMode.DEMO_MODE);
						setDeviceVerified(true);
						setActivated(true);
						setFullMode(false);

						if(help)Log.d(logTag, "Setup Hi.demo......... "+activated);
					}
					else
					{
						if(fullLicense==0)
						{
							setActivated(true);
							setDeviceMode(LicenseMode.DEMO_MODE);
							setDeviceVerified(true);								
							setFullMode(false);

							if(help)Log.d(logTag, "Setup Improper Library1");
							return false;
						}

						if(help)Log.d(logTag, "Setup Running in Full Mode "+msg );
						setFullMode(true);
						setActivated(true);

						if(help)Log.d(logTag, "Setup Hi.full......... "+fullMode);
					}
					// Only the two success paths reach here; libraryActivated makes later calls
					// return true at once.
					this.mode = OperationMode.PRINTER_MAG_MODE;
					this.libraryActivated = true;
					return true;
				}
				else
				{
					setActivated(true);
					setFullMode(false);

					return false;
				}

			}
			else
			{
				if(help)Log.d(logTag, "Setup Improper License String");
				setActivated(true);
				setFullMode(false);
				setDeviceMode(LicenseMode.DEMO_MODE);
				setDeviceVerified(true);
				showDialog(context, sdkName, demoMessage);
				return false;
			}
	   	} 
	    catch (Exception e) 
	    {
			// Any exception leaves demo state with a fixed peripheral set: byte 0xC7 has bits 0,
			// 1, 2, 6 and 7 set, enabling FPS, both smart cards, printer and magnetic card, and
			// serial port.
			setActivated(true);
			setFullMode(false);
			setDeviceMode(LicenseMode.DEMO_MODE);
			parsePeripherals("8FC7");
			setDeviceVerified(true);
			showDialog(context, sdkName, demoMessage);
			if(help){ Log.d(logTag, "Setup Activation Exception");e.printStackTrace();}
	    	return false;
		} 
	}
	
	/**
	 * Decodes the hex text and reads only its second byte, bit 0 to bit 7 each enabling one
	 * peripheral flag. A successful parse never clears a flag, so repeated parses add to earlier
	 * ones. Any exception, such as text giving fewer than two bytes, clears all eight flags and
	 * returns false.
	 */
	private boolean parsePeripherals(String x)
	{
		try
		{
			if(help)Log.d(logTag, "Setup Input: "+x);				
			String dev ="Enabled Periphrals : \n";
			byte[] arr = HexString.hexToBuffer(x);
			byte byte2 = arr[1];
			if((byte2 & (1<<0))!=0)
			{
				dev += "FPS \n";
				fpsEnabled = true;
			}
			if((byte2 & (1<<1))!=0)
			{
				dev += "Primary SmartCard \n";
				primarySmartCardEnabled = true;
			}
			if((byte2 & (1<<2))!=0)
			{
				dev += "Secondary SmartCard \n";
				secondarySmartCardEnabled = true;
			}
			if((byte2 & (1<<3))!=0)
			{
				dev += "GPS \n";
				gpsEnabled = true;
			}

			if((byte2 & (1<<4))!=0)
			{
				dev += "ContactLess Card \n";
				contactlessEnabled = true;
			}
			if((byte2 & (1<<5))!=0)
			{
				dev += "BarCode Scanner \n";				
				barcodeEnabled = true;
			}
			if((byte2 & (1<<6))!=0)
			{
				dev += "Printer and Magnetic Card \n";				
				printerMagEnabled = true;
			}
			if((byte2 & (1<<7))!=0)
			{
				dev += "Peripheral Serial Port \n";				
				serialPortEnabled = true;
			}
			if(help)Log.d(logTag, "Setup Dev: "+dev);
			return true;
		}
		catch(Exception e)
		{
			serialPortEnabled = false;
			secondarySmartCardEnabled = false;
			primarySmartCardEnabled = false;
			printerMagEnabled = false;
			gpsEnabled = false;
			fpsEnabled = false;
			contactlessEnabled = false;
			barcodeEnabled = false;
			return false;
		}
	}
	
	/**
	 * Shows a non-cancelable alert with an embedded icon and an OK button handled by
	 * SetupCancelListener. Android dialogs need a thread with a Looper, which the onCreate caller
	 * supplies.
	 */
	private void showDialog(Context context, String title, String msg)
	{
		Context mContext = context;
    	// PNG icon as hex
    	String imageString = "89504E470D0A1A0A0000000D49484452000000240000002408020000006E620FCF0000000373424954050605330B8D80000005AB494441544889BD973F681B591EC7BF1B5EE027D0C133B818C116799062674971635244E2B658C16EA1C0C2DADCC1D95C11442A7395778B8B538521D5944EB5F116BBC8CDE22D16ECE638A550D0140A3307393C01072B85610409E88105F3033F78578C2CC992ECD8DCB13FC48FE1CD9BF779BF3FEFF77BFAC45A8BDF4BC435E7738FE33E77BB838800000BC51209592A2E91299170FE2F301D1EEFA63AECEA08458681EB54178A1555F4489408F28A2B7D640A9B5EFCA1D17ED78061069474DDC59AE7AC20074C8AF938EF938B63C6CDE367C987861EA4241600AA3875CF592392DD77DDB0151E1C1EB046F236AEDCAD6426BBFF55B5FC4515E252AA9D27FDD3A3E7712DE8B89B4D15846E235ECEB2236B6D1446E57B55220240822040428E9E1D476DFE63333BC9E6AE69AD9D63596F1037DED40166EE030525ABAB77B6B4E695E595E68B260962C3671A6C30F50CA0F9A25DFE93F771CBD22C0A422F08BD205441C7DD3BDCB0D6469D88882030B609133681CE46C67A776777D6B273B0ECF428E8787EA8365B4E10BABBC9FA98846124CE518920208B92882647F2E7C64F8DCB608DD7AB41E8FA2D2708DDE771CDDA2C3BE97B773D08CCEE3DD792E4B4C534D651184DAE3FCE9BB8B79D0EE27ED65F282CB0E1FBB71F03E43FF5E357F1F9380DB55C949FBB9F6759561085E6CB8958F258AFFC75E5E8F0689C9C2317365E2F072D3708DDA0A5760FEBD6DAAC9F911865DD384EE5BBE5A813596BEDE9D9D727D67FE293A0FC37697DF0349876639436FCD00D42D76F29BFA50EDEEF596BD7FFBE2EA504818AE348AC3F5CBF28B3DBCDF69874B63FF7B63B7C7D7A96FA3BFF59EB7392FB015858BFFB2F003060C344C40C02D8300CE238A69BC4A74C05E28CE90F677E031368FBC7EDED9FB78723673E8FC2C8BBE7C14000D0A69B991E1B0648B3AE7EBA3674F1C87B04000402A3F64D6D141B08CCC6728A4482F6F7F7BD7B1E1BBE0100AC35A74492A1A52029D505D50630D0039DEB7C5D292409728A0E3313E690D870FB653BF7AD0090E83604E9414F16A5662651BA1046A37A419AF5581B3D3763739DBE4F010C2D23011826926C20852CCC56F409B968C54B74F226018304DD00D0374C20364C00B3A64B3BC57549B9CEBB810050A2520C96F93BA2BE4925DC3C42300090675A3EB2F1FD46411400D04D1A56003009E28C87BBB9497CCA003293154401378727010202000907823473EE7D3DE8A188F865BCF4C5D2E4EEA494DDC3AEFFD4BFCCF02939DFDB6E00507209204904C352C8741001908E9CF286D67AFB87ED8FAEAF7BFAFED7F7593330DD456F0000A45B5CCA3DAB99D341CCA6A76EA9D2ADD214EFBB47DFF5DEF52E87D5BEADB5C37649959257C9D4AB1C06B5589579361269EEE6C6F98FFCD9687B65EF221E6BAE942BDD37DDBCD62C9597767ED839376354D9B63A553F549B4DC70FD556A76CADCD4E32754B61545531AEB0AB7F5E6DB7DAA36FA338AA3FA8635E0F5AFD7675541BC7B0A3FE9EDF5241A8365B8E1FAA83F7BBD6DABDDFF626EA3D4D74E7AB6AFF893FBF79EE26F5CDA61384CA6F395B9D72FFF4C85A5B7FB09E9FBC6B31725D7F509F5CFFFCB5204B9FBFAE052D15846ED071770FEBD666D6DAFADFEA93BD43922441435D9444E44807188E8F6656BFACDAF317AD990BCF49B41597375B2A88DD20548D64B59F1D596BEB0FEB73F64E44828632D9C98836BEDF986D7873EE8DE9C9C1F3B8B6F5DADD8A5DBFA51AC97266D33C7EEE6D779237DB9701D4BEAA0DFBF88CCCBF11B3E9ED1F3FEEEA66DE3524A9CAA7EBEEE23280E63F9B3BBFECB45FB493B7C9E4A9F0FEE855BFACAEFD65CDBB37EFC608E0F2EB7777B0DF3C7E06EE6B66004A566B9F3D268CFFAA24FF4E78C0EE1D97245D04B8226C880C8F9F1D7C68F60609098281EBD4DCC59A9215E04A806BC186C8AE6EC7BD5F538EF26E4920252BA5A2AB162B302469810DE7A7F0924D5C1176C6343DCD693A48D8F4D34142020C2A912210154B0BA2E4142F0CD8B561FFA3FC17F26EDC58405B2F180000000049454E44AE426082";
    	byte[] imageBytes = HexString.hexToBuffer(imageString);
    	Bitmap decodedByte = null;
    	decodedByte = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    	Resources res = mContext.getResources();
    	BitmapDrawable bmd1 = new BitmapDrawable(res, decodedByte);
    	AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
    	ad.setTitle(title);
    	ad.setIcon(bmd1);
    	ad.setMessage(msg).setCancelable(false).setPositiveButton(
            "OK", new SetupCancelListener(this));
    	ad.create().show();
	}
	
	/**
	 * Shows a scrolling black dialog without a title bar: an image row loaded from the class
	 * resource "support", a right-aligned heading and left-aligned body text. It then hands the
	 * dialog to a DialogDismissThread started at once.
	 */
	private void showSupportDialog(final Context context, String title, String msg)
	{
		URL http =  Setup.class.getResource("support");
		InputStream improperFileImageInput = null;
		Bitmap bitmap = null;
		try
		{
			improperFileImageInput = http.openStream();
			// An IOException is only logged here, leaving bitmap null and the image view empty.
			bitmap = BitmapFactory.decodeStream(improperFileImageInput);
			improperFileImageInput.close();
		}
		catch (IOException e)
		{
			if(help)Log.i("Prowess SDK Setup", "Image 1 Error");
			e.printStackTrace();
		}
		
		final Dialog tempDialog = new Dialog(context);
		// The title feature must be requested before setContentView below, or Android throws.
		tempDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		container.setGravity(Gravity.CENTER_HORIZONTAL);
		container.setPadding(5, 5, 5, 5);
		container.setBackgroundColor(Color.BLACK);
		
		ScrollView tv = new ScrollView(context);
		tv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		
		LinearLayout imageLayout = new LinearLayout(context);
		imageLayout.setOrientation(LinearLayout.HORIZONTAL);
		imageLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		imageLayout.setGravity(Gravity.LEFT);
		
		ImageView view1 = new ImageView(context);
		view1.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		view1.setImageBitmap(bitmap);
		view1.setScaleType(ScaleType.FIT_XY);
		imageLayout.addView(view1);
		container.addView(imageLayout);
		
		LinearLayout headingLayout = new LinearLayout(context);
		headingLayout.setOrientation(LinearLayout.HORIZONTAL);
		headingLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		headingLayout.setGravity(Gravity.RIGHT);
		headingLayout.setPadding(5, 5, 5, 5);
		TextView headingTV = new TextView(context);
		headingTV.setTextColor(Color.WHITE);
		headingTV.setText(title);
		headingTV.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		headingLayout.addView(headingTV);
		container.addView(headingLayout);
		
		LinearLayout contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.HORIZONTAL);
		contentLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		contentLayout.setGravity(Gravity.LEFT);
		contentLayout.setPadding(5, 5, 5, 5);
		TextView contentTV = new TextView(context);
		contentTV.setTextColor(Color.WHITE);
		contentTV.setText(msg);
		contentTV.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		contentLayout.addView(contentTV);
		container.addView(contentLayout);

		tv.addView(container);
		tempDialog.setContentView(tv, new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		tempDialog.show();
		
		Thread watcher = new DialogDismissThread(this, tempDialog);
		watcher.start();
	}
	
	InputStream getInputStream()
	{
		return inputStream;
	}
	void setInputStream(InputStream inputStream)
	{
		this.inputStream = inputStream;
	}
	
	OutputStream getOutputStream()
	{
		return outputStream;
	}
	void setOutputStream(OutputStream outputStream)
	{
		this.outputStream = outputStream;
	}
	
	boolean getStreamsChanged()
	{
		return streamsChanged;
	}
	/**
	 * True raises every per-driver flag, featureSetC included; false clears only the global flag
	 * and leaves the per-driver flags as they were.
	 */
	void setStreamsChanged(boolean streamsChanged)
	{
		this.streamsChanged = streamsChanged;
		if(streamsChanged)
		{
			fpsStreamChanged = true;
			smartCardStreamChanged = true;
			featureSetC = true;
			magCardStreamChanged = true;
			serialPortStreamChanged = true;
			contactlessStreamChanged = true;
			baudChangeStreamChanged = true;
			samStreamChanged = true;
		}
	}
	
	boolean getFpsStreamChanged()
	{
		return fpsStreamChanged;
	}
	
	void setFpsStreamChanged(boolean fpsStreamChanged)
	{
		this.fpsStreamChanged = fpsStreamChanged;
	}

	boolean getSmartCardStreamChanged()
	{
		return smartCardStreamChanged;
	}
	
	void setSmartCardStreamChanged(boolean smartCardStreamChanged)
	{
		this.smartCardStreamChanged = smartCardStreamChanged;
	}

	boolean getFeatureSetC()
	{
		return featureSetC;
	}
	
	void setFeatureSetC(boolean featureSetC)
	{
		this.featureSetC = featureSetC;
	}

	boolean getMagCardStreamChanged()
	{
		return magCardStreamChanged;
	}
	
	void setMagCardStreamChanged(boolean magCardStreamChanged)
	{
		this.magCardStreamChanged = magCardStreamChanged;
	}

	boolean getSerialPortStreamChanged()
	{
		return serialPortStreamChanged;
	}
	
	void setSerialPortStreamChanged(boolean serialPortStreamChanged)
	{
		this.serialPortStreamChanged = serialPortStreamChanged;
	}

	// The names that the 2.5.5f drivers call, over the same state as the names above.

	int iGetCurrentMode() {
		return getModeCode();
	}
	int iModeChange(int mode, OutputStream outputStream, InputStream inputStream) {
		return sendModeCommand(mode, outputStream, inputStream);
	}
	/**
	 * Returns the activated flag, which is true after every activation outcome, full licences
	 * included.
	 */
	boolean isDemoMode() {
		return getActivated();
	}
	boolean isFullMode() {
		return getFullMode();
	}
	LicenseMode getCurrLicense() {
		return getDeviceMode();
	}
	boolean isDeviceVerified() {
		return getDeviceVerified();
	}
	int iVerifyDevice(String setupText, OutputStream outputStream, InputStream inputStream) {
		return verifyDevice(setupText, outputStream, inputStream);
	}
	void doDeviceReset(OutputStream outputStream, InputStream inputStream) {
		resetDevice(outputStream, inputStream);
	}

	/**
	 * These pairs read and write the same two stream fields as getInputStream and setInputStream.
	 */
	InputStream getInpStGlb() {
		return inputStream;
	}
	void setInpStGlb(InputStream inputStream) {
		this.inputStream = inputStream;
	}
	OutputStream getOutstGlb() {
		return outputStream;
	}
	void setOutstGlb(OutputStream outputStream) {
		this.outputStream = outputStream;
	}
	InputStream getInput_stream_sp() {
		return inputStream;
	}
	OutputStream getOutput_stream_sp() {
		return outputStream;
	}

	boolean isIOstGlbChanged() {
		return streamsChanged;
	}
	/**
	 * Goes through setStreamsChanged, so true reaches every per-driver flag; the setters below
	 * each change one flag only.
	 */
	void setIOstGlbChanged(boolean changed) {
		setStreamsChanged(changed);
	}
	boolean isIOstFPScnrChanged() {
		return fpsStreamChanged;
	}
	void setIOstFPScnrChanged(boolean changed) {
		fpsStreamChanged = changed;
	}
	boolean isIOstSmtCrdChanged() {
		return smartCardStreamChanged;
	}
	void setIOstSmtCrdChanged(boolean changed) {
		smartCardStreamChanged = changed;
	}
	boolean isIOstMagCrdChanged() {
		return magCardStreamChanged;
	}
	void setIOstMagCrdChanged(boolean changed) {
		magCardStreamChanged = changed;
	}
	boolean isIOstSerPrtChanged() {
		return serialPortStreamChanged;
	}
	void setIOstSerPrtChanged(boolean changed) {
		serialPortStreamChanged = changed;
	}
	boolean isIOstClscrChanged() {
		return contactlessStreamChanged;
	}
	void setIOstClscrChanged(boolean changed) {
		contactlessStreamChanged = changed;
	}
	boolean isIOstBaudChChanged() {
		return baudChangeStreamChanged;
	}
	void setIOstBaudChChanged(boolean changed) {
		baudChangeStreamChanged = changed;
	}
	boolean isIOstSamChanged() {
		return samStreamChanged;
	}
	void setIOstSamChanged(boolean changed) {
		samStreamChanged = changed;
	}

	boolean isFPS() {
		return fpsEnabled;
	}
	boolean isPRI_SC() {
		return primarySmartCardEnabled;
	}
	boolean isSEC_SC() {
		return secondarySmartCardEnabled;
	}
	boolean isPRI_MAG() {
		return printerMagEnabled;
	}
	boolean isSER_PORT() {
		return serialPortEnabled;
	}
	boolean isCL_SC() {
		return contactlessEnabled;
	}
	/** The SAM is licence peripheral bit 5, the bit that parsePeripherals reads as barcode. */
	boolean isSAM() {
		return barcodeEnabled;
	}
	/**
	 * Reflects the last successful smart card mode switch in sendModeCommand.
	 */
	boolean isPriMode() {
		return primarySmartCardActive;
	}
	boolean isSecMode() {
		return secondarySmartCardActive;
	}

	/**
	 * No method in this class changes these flags except their own setters.
	 */
	boolean isPriNadPcb() {
		return primaryNadPcb;
	}
	void setPriNadPcb(boolean pending) {
		primaryNadPcb = pending;
	}
	boolean isSecNadPcb() {
		return secondaryNadPcb;
	}
	void setSecNadPcb(boolean pending) {
		secondaryNadPcb = pending;
	}
	boolean isScrResetCmdOccoured() {
		return scrResetOccurred;
	}
	void setScrResetCmdOccoured(boolean occurred) {
		scrResetOccurred = occurred;
	}
	boolean isScrToggleRequired() {
		return scrToggleRequired;
	}
	void setScrToggleRequired(boolean required) {
		scrToggleRequired = required;
	}
	boolean isSamResetCmdOccoured() {
		return samResetOccurred;
	}
	void setSamResetCmdOccoured(boolean occurred) {
		samResetOccurred = occurred;
	}
	boolean isSamToggleRequired() {
		return samToggleRequired;
	}
	void setSamToggleRequired(boolean required) {
		samToggleRequired = required;
	}
}

/*
 * Drives a smart card reader over Setup's streams. Each public call refreshes the streams, checks
 * license and slot flags through Setup, sends the slot mode command when needed, then builds a
 * reader command or an APDU. buildIsoFrame or buildEmvFrame wraps the bytes with that slot's PCB
 * counters and an XOR checksum, transceive sends them while a 10-second timer runs, and byte 3 of
 * the reply is mapped to a result. refreshCardState runs before every framing step because Setup
 * can switch slots or reset counters between calls. One int carries data lengths, positive card
 * states and negative codes.
 */
package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The PCB counters, slot flags, timers and scratch frame are per-instance state that every framed
 * command changes; only checkReaderReady is synchronized.
 */
public class SmartCardOld {

	/**
	 * Copied from Setup.help once when this class is initialized; later changes to Setup.help are
	 * not seen here.
	 */
	static volatile boolean help = Setup.help; // true means that the help related messages will be print to the Log

	/**
	 * Scratch area shared by both frame builders and overwritten on every build. The returned
	 * frame is a fresh copy, so it never aliases this buffer.
	 */
	byte[] frameBuffer = new byte[259];
	/**
	 * The first frame byte is pcbInitA, and pcbToggleA alternates between 0x00 and 0x40 after each
	 * ISO frame. The reader and this object must agree on the current toggle value.
	 */
	private byte pcbToggleA = 0x00;	
	private byte pcbInitA = 0x42;
	
	/**
	 * Secondary slot counterparts of the ISO counters, advanced only by buildEmvFrame and
	 * togglePcbB.
	 */
	private byte pcbToggleB = 0x00;
	private byte pcbInitB = 0x42;
	
	String cardName;
	
	
	/** The timer functionality of the Smartcard*/
	//Timer Declarations
	private Timer timeoutTimer;
	/**
	 * Made by newTimeoutTask for each exchange and scheduled once, 10 s after startTimeoutTimer
	 * runs.
	 */
	private TimerTask timeoutTask;
	@SuppressWarnings("unused")
	private long waitMillis = 5000;
	/**
	 * Set to 0x06 by transceive on timeout and to 0x0A when the timeout timer cannot be started or
	 * cancelled. Callers test only for 0x06.
	 */
	int errorCode = 0;
	/**
	 * Volatile because another thread sets it while transceive spins on the input stream;
	 * transceive clears it at the start of each exchange, so a value from an earlier exchange
	 * never carries over.
	 */
	volatile boolean timedOut = false;

	/**
	 * At most one of isoMode and emvMode is true at a time, and refreshCardState can overwrite
	 * both before each command.
	 */
	private boolean isoMode = true;
	private boolean emvMode = false;
	
	/**Defining all the constants that will be used throughout the driver*/
	/**Error Codes */
	private static final String logTag = "Prowess SDK Smartcard";

	
	private static final String paramErrorKey = "SMARTCARD_PARAM_ERROR";
	/**
	 * Callers get these codes, data lengths or the positive card states below in one int. Only
	 * negative values are errors, and 0 means both success and an empty data reply.
	 */
	public static final int SC_SUCCESS = 0;
	/**
	 * The same -2 also comes back for null streams inside the builders, for malformed hex strings,
	 * for unknown file or reader types and for response buffers that are too small.
	 */
	public static final int PARAM_ERROR = -2;
	public static final int SC_FAILURE = -3;

	/**
	 * checkReaderReady also returns this value as the literal -50.
	 */
	public static final int SC_ILLEGAL_LIBRARY = -50;
	/**
	 * Every file and record command, iSetOperatingMode and iSendReceiveApduCommand return this as
	 * their first check whenever setup reports that full mode is off.
	 */
	public static final int SC_DEMO_VERSION = -51;
	/**
	 * Returned when Setup's mode code names a slot whose flag is off, when an unselected slot is
	 * requested, or when the slot mode command is not answered with success.
	 */
	public static final int SC_INACTIVE_PERIPHERAL = -52;
	public static final int SC_INVALID_DEVICE_ID = -53;
	/**
	 * The send methods also return this value as the literal -1 on timeout or a negative transfer
	 * result.
	 */
	public static final int READ_TIME_OUT = -1;
	
	
	/**
	 * Returned by the power and status builders when refreshCardState leaves neither slot mode
	 * set. sendApduCommand and sendOperatingModeCommand return PARAM_ERROR in that same case.
	 */
	public static final int NOT_IN_SMARTCARD_MODE = -5;
	
	

	/**
	 * These are the definitions for the preferred modes of the smart card reader...
	 */
	public static final int SC_ISO_MODE = 0x15;
	/**
	 * iSetOperatingMode accepts only these two values and refuses anything else with PARAM_ERROR,
	 * after its gates but before framing or sending.
	 */
	public static final int SC_EMV_MODE = 0x16;

	/**
	 * The states, card is in, its status will always tell one of the following
	 * cases. The code will return one of the following codes.
	 */
	public static final int SC_INSERTED_BUT_NOT_POWERED = 0x0B;
	/**
	 * getCardStatusCommand maps reply byte 0x04 to this state, and 0x06 or 0x07 to
	 * SC_INSERTED_AND_POWERED; positive states never collide with the negative error codes.
	 */
	public static final int SC_INSERTED_AND_POWERED = 0x0C;
	/**
	 * Reported when byte 4 of the status reply is 0xF8.
	 */
	public static final int SC_HIGH_POWER_USAGE = 0x0E;

	/**
	 * Types of the file in terminal memory which data is required to be erased,
	 * these are the possible options while deleting a file.
	 */
	public static final int SC_MASTER_FILE = 0x01;
	/**
	 * Same value as SC_MASTER_FILE, so the file commands handle both through the SC_MASTER_FILE
	 * case.
	 */
	public static final int SC_CURRENT_FILE = 0x01;
	public static final int SC_DEDICATED_FILE_NAME = 0x02;
	public static final int SC_DEDICATED_FILE_ID = 0x03;
	/**
	 * Any type value other than these four, or 0x01, makes the file builders return PARAM_ERROR
	 * without sending.
	 */
	public static final int SC_ELEMENTARY_FILE_ID = 0x04;

	/**
	 * Defining the types of operation modes like, secondary smart card reader and primary smart card reader
	 */
	
  /** Possible smart card Readers of the reader */
	public static final int SC_PrimarySCReader = -32;
	/**
	 * iSelectSCReader accepts only these two values; any other value gets PARAM_ERROR after the
	 * reader check.
	 */
	public static final int SC_SecondarySCReader = -33;

	/**
	 * These are the INS bytes of APDUs built by buildAndSendApdu, always sent with CLA 0.
	 */
	private static final byte insSelectFile = (byte) 0xA4;
	private static final byte insCreateFile = (byte) 0xE0;
	private static final byte insDeleteFile = (byte) 0xE4;
	private static final byte insActivateFile = (byte) 0x44;
	/**
	 * 04 is an octal literal with the value 4.
	 */
	private static final byte insDeactivateFile = (byte) 04;

	/**
	 * The binary commands put a file id or short file id in P1 and an offset in P2; the record
	 * commands put the record number in P1.
	 */
	private static final byte insReadBinary = (byte) 0xB0;
	private static final byte insWriteBinary = (byte) 0xD0;
	private static final byte insUpdateBinary = (byte) 0xD6;
	private static final byte insEraseBinary = (byte) 0x0E;

	private static final byte insReadRecord = (byte) 0xB2;
	private static final byte insWriteRecord = (byte) 0xD2;
	private static final byte insUpdateRecord = (byte) 0xDC;
	private static final byte insAppendRecord = (byte) 0xE2;
	
	/**
	 * reinitStreams replaces it together with inStream; every public call passes both into the
	 * private builders rather than letting the builders read the fields.
	 */
	private OutputStream outStream;
	InputStream inStream;

	/**************************** Card Response Code *****************************
	 * Defining error codes	
	
	 */
	final private static String errorNames[] = { 
		"SUCCESSFUL_COMMAND",				                         // 0x00 (Data operation in card successful)
		"UNKNOWN_DRIVER",				                           	// 0x01 (Unknown Driver)
		"IMPOSSIBLE_OP_DRIVER",                                    	// 0x02 (Impossible Operation driver)
		"INCORRECT_ARGUMENTS",	                               	    // 0x03 (Illegal argument in parameters of function call)
		"UNKNOWN_READER_COMMAND",                            	   	// 0x04 (Unknown Reader command)
		"RESP_BUFFER_OVERFLOW",		                            	// 0x05 (Buffer overflow occurred)
		"WRONG_RES_UPON_RESET",                                 	// 0x06 (Wrong response to RESET)
		"MSG_LENGTH_EXCEEDS",	                        			// 0x07 (Message length exceeds the limit)
		"BYTE_READING_ERROR",		                           		// 0x08 (Byte reading error)
		"CARD_POWERED_DOWN", 			                           	// 0x09 (Card is powered down)
		"CMD_INCORRECT_PARAM", 			                           	// 0x0A (Illegal parameter in the command)
		"INCORRECT_TCK_BYTE", 	                              		// 0x0B (Incorrect TCK byte/error in reponses)
		"CARD_RESET_ERROR",	                                		// 0x0C (After RESET, card error is signalled)
		"PROTOCOL_ERROR",	                              			// 0x0D (Protocol Error)
		"CARD_MALFUNCTION",			                           	 	// 0x0E (Card Malfunction)
		"PARITY_ERROR",			                       				// 0x0F (Parity Error)
		"CARD_ABORTED",              	              	   	// 0x10 (Card is aborted)
		"READER_ABORTED",			                            // 0x11 (Reader is aborted)
		"RESYNCH_SUCCESS",			                            // 0x12 (Resynch is successful)
		"PROTOCOL_PARAM_ERROR",				                    // 0x13 (Protocol parameters error)
		"ALREADY_CARD_POWERED_DOWN",                          	// 0x14 (Card is already powered down)
		"PCLINK_CMD_NOT_SUPPORTED",     			             	// 0x15 (PCLINK command is not supported)
		"INVALID_PROCEDUREBYTE",		                        // 0x16 (Invalid Procedure Byte) by card
		"MORE_DATA_SENT_OR_RECV",					     		// 0x17 (More Data is Sent or received by terminal)
		"CARD_RESPONSE_ERROR",								   	// 0x18 (Card Error Response)
		"CARD_REMOVED",									 		// 0x19 (Card is Removed)
		"CARD_CONSUMING_MORE_POWER",							// 0x1A (Card is consuming more power)
		"ERR_BAD_ARGUMENT",										// 0x1B (Bad argument found)
	};

	/**We could have a better mechanism to map the driver errors with the real errors. But due to the small number of
	 * 'Error Codes' by the driver, this hard coded method is used.
	 */
	final private static byte[] statusCodes = { 
		0x00,		0x01, 		0x02,		0x03,		0x04,		0x05,		0x10, 		
		0x12, 		0x13, 		0x15, 		0x1B, 		0x1D,  		
		(byte)0xA0, (byte)0xA1, (byte)0xA2, (byte)0xA3,
		(byte)0xA4, (byte)0xA5, (byte)0xA6,	(byte)0xA7, (byte)0xA8, 
		(byte)0xB0, (byte)0xE4, (byte)0xE5, (byte)0xE7, (byte)0xF7,
		(byte)0xF8, (byte)0xFB};

	/**These are the possible error codes that can be returned by the driver */
	/**The following codes are defined on the basis of the Driver's responses in the Command byte*/

	public static final int UNKNOWN_DRIVER = -2001;
	/**
	 * Each driver code equals -(2000 + i) for status byte statusCodes[i]. For example, status 0x05
	 * sits at index 5 and gives RESP_BUFFER_OVERFLOW, -2005.
	 */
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
	/**
	 * Also returned directly by getCardStatusCommand, not only through statusToErrorCode.
	 */
	public static final int CARD_MALFUNCTION = -2014;
	public static final int PARITY_ERROR = -2015;
	public static final int CARD_ABORTED = -2016;
	public static final int READER_ABORTED = -2017;
	/**
	 * Statuses mapped here, even RESYNCH_SUCCESS, still come back as negative results, because
	 * sendApduCommand passes every unhandled nonzero status byte through statusToErrorCode.
	 */
	public static final int RESYNCH_SUCCESS = -2018;
	public static final int PROTOCOL_PARAM_ERR = -2019;
	public static final int ALREADY_CARD_POWERED_DOWN = -2020;
	public static final int PCLINK_CMD_NOT_SUPPORTED = -2021;
	public static final int INVALID_PROCEDUREBYTE = -2022;
	public static final int MORE_DATA_SENT_OR_RECV = -2023;
	public static final int CARD_RESP_ERROR = -2024;
	public static final int CARD_REMOVED = -2025;
	public static final int CARD_CONSUMING_MORE_POWER = -2026;
	/**
	 * Equals -(2000 + 27), the same number statusToErrorCode returns for the last statusCodes
	 * entry.
	 */
	public static final int SC_NOT_INSERTED = -2027;
	
	
	/**
	 * Supplies activation and license checks, the mode code, slot flags, one-shot reset flags and
	 * replacement streams; the constructor sets it once.
	 */
	private Setup setup;
	/** Constructor of the class, requiring:
	 * 
	 * @param inSt The Input Stream of the reader
	 * @param outSt The Output Stream of the reader
	 * @param ftdiSetup Setup classes object
	 */

	private boolean powerPending = false;

	/**
	 * All three arguments must be non-null. Otherwise a checked java.lang.Exception is thrown even
	 * though the constructor declares none.
	 */
	public SmartCardOld(Setup ftdiSetup, OutputStream outSt, InputStream inSt) {
		if (ftdiSetup == null || outSt == null || inSt == null) {
			// We have a null argument; the checked exception is thrown without being declared
			throw SmartCardOld.<RuntimeException>sneakyThrow(new Exception("Null Parameters"));
		}
		
			// The fields are assigned only after all three arguments pass the null check above.
			inStream = inSt;
			outStream = outSt;
			setup = ftdiSetup;
			// Starts in the ISO slot; refreshCardState may switch slots before the first frame is
			// built.
			isoMode = true;
			// Forces the first command to send the slot mode command before talking to the card.
			powerPending = true;
			emvMode = false;		
	}
	
	
	
	/**
	 * Replaces both streams with setup's current ones and clears its stream-changed flag, so the
	 * callers' check runs this only once per flag raise.
	 */
	private void reinitStreams()
	{		
		
		inStream = setup.getInputStream();
		outStream = setup.getOutputStream();
		setup.setSmartCardStreamChanged(false);
		
		if (help)
			Log.d(logTag, "IO streams SmartCard re initialized");
	}
	
	/**
	 * Sets the ISO slot's counters back so that its next frame begins 42 00; refreshCardState
	 * calls this when Setup raises the device-list flag.
	 */
	void resetIsoCounters()
	{
		pcbInitA = (byte) 0x42;
		pcbToggleA = 0x00;
	}

	/**
	 * Counterpart for the secondary slot, called when Setup raises the validity flag; the next EMV
	 * frame begins 42 00.
	 */
	void resetEmvCounters()
	{
		pcbInitB = (byte) 0x42;
		pcbToggleB = 0x00;
	}

	
	/**
	 * Consumes one-shot flags from setup. The slot flags decide the mode, and each reset flag is
	 * set back to false after use, so a counter reset happens once per flag raise.
	 */
	private void refreshCardState()
	{
		
		
		
		// The primary slot is tested first, so when Setup reports both slots active the ISO slot
		// is used and the secondary flags are never consulted.
		if (setup.getPrimarySmartCardActive() )
		{
			isoMode = true;
			emvMode = false;
			// Here getDeviceListMode serves as a one-shot request to reset the ISO counters, and
			// it is cleared right after the reset so the next call leaves the counters alone.
			if (setup.getDeviceListMode() )
			{
				resetIsoCounters();
				setup.setDeviceListMode(false);
			}
		}
		
		else if (setup.getSecondarySmartCardActive())
		{
			isoMode = false;
			emvMode = true;
			// Likewise, getValidityMode serves as a one-shot request to reset the secondary
			// counters, cleared as soon as it is honoured.
			if (setup.getValidityMode())
			{
				resetEmvCounters();
				setup.setValidityMode(false);
			}
		}
		else
		{
			// Neither slot active leaves both modes false, so the command builders return
			// NOT_IN_SMARTCARD_MODE or PARAM_ERROR without sending anything.
			isoMode = false;
			emvMode = false;
		}
		
	
		// A reader reset resets both counter pairs. If a toggle is also required, both toggles
		// then start at 0x40 instead of 0x00.
		if ( setup.isScrResetCmdOccoured() )
		{
			resetPcbCounters();
			
			if (help)
				Log.d(logTag, "The PCBs are Reset....!");
			
			// Example: after the reset the counters are 42/00 in both slots. With the toggle flag
			// set, both become 42/40, so the next ISO frame starts 42 40.
			if (setup.isScrToggleRequired() )
			{
				togglePcbA();
				togglePcbB();
				setup.setScrToggleRequired(false);
				
				if (help)
					Log.d(logTag, "The PCBs are Toggled....!");
			}
			// The reset flag is cleared only after any toggle has been applied, so one reset
			// request from Setup produces exactly one counter reset.
			setup.setScrResetCmdOccoured(false);
		}
	}
	
	
	/**
	 * Sends mode code 0x03 for the ISO slot or 0x04 for the secondary slot. If neither flag is
	 * set, it returns SC_INACTIVE_PERIPHERAL without sending anything.
	 */
	private int checkSlotReady()
	{
		
		int modeCode;
		// isoMode wins when both flags are set, which matches refreshCardState; that method never
		// sets both.
		if ( isoMode )
		{
			modeCode = Setup.modePrimarySmartCard;
		}
		else
		if (emvMode )
		{
			modeCode = Setup.modeSecondarySmartCard;
		}
		else
			return SC_INACTIVE_PERIPHERAL;
		
		// the reader answers 10 when the slot has been selected
		if (setup.sendModeCommand(modeCode, outStream, inStream) != Setup.resultOk )
		{
			// Every caller turns this SC_FAILURE into SC_INACTIVE_PERIPHERAL and returns without
			// building a command.
			return SC_FAILURE;
		}
		else
		{	
			// This is the only place powerPending is cleared, so a failed mode command leaves it
			// set and the next call retries.
			powerPending = false;
			return SC_SUCCESS;
		}
		
	}

	/**
	 * Returns 0 when the reader may be used, SC_INVALID_DEVICE_ID when device verification fails,
	 * and -50 (SC_ILLEGAL_LIBRARY) when not activated or the license mode is unrecognized.
	 */
	private synchronized int checkReaderReady()
	{
		
		// A library that is not activated is refused before the device reset is sent, so that case
		// costs no exchange.
		if (setup.getActivated() == false )
		{
			return -50; // not verified
		}
		
		// The device is reset on every check, before the license mode is read, so each public
		// command costs a reset exchange.
		setup.resetDevice( outStream, inStream);
		
		if ( setup.getDeviceMode() == LicenseMode.DEVICE_LIST )
		{
			if (setup.getDeviceVerified() )
				return SC_SUCCESS;	
			else
			{
				// The reply 10 means the device was accepted. Only getDeviceVerified decides
				// whether this exchange is skipped later.
				if ( setup.verifyDevice( null, outStream, inStream) != 10 )
					return SC_INVALID_DEVICE_ID;
				else
					return SC_SUCCESS;
			}
		}
		else if ( setup.getDeviceMode() == LicenseMode.FULL_VERSION )
		{
			// Full and demo licenses both pass here alike; the file and record commands test
			// getFullMode separately.
			return SC_SUCCESS;
		}
		else if ( setup.getDeviceMode() == LicenseMode.DEMO_MODE )
		{
			return SC_SUCCESS;
		}
		// Same value as SC_ILLEGAL_LIBRARY.
		return -50;
	}

	
	/**
	 * Selects the smart card reader to be used.
	 * Type of operation mode:
	 * 		SC_PrimarySCReader - For ISO operation Mode
	 * 		SC_SecondarySCReader - For EMV Operation Mode
	 * 
	 */
	
	public int iSelectSCReader(int iReaderType) {
		
		// The swap needs both Setup flags; reinitStreams clears only the smart-card flag and
		// leaves the global one as Setup set it.
		if (setup.getStreamsChanged()  && setup.getSmartCardStreamChanged() )
		{
			reinitStreams();
		}
		
		// A nonzero result is -50 or SC_INVALID_DEVICE_ID and is returned to the caller unchanged.
		int iVerify = checkReaderReady();
		if (iVerify != 0)
			return iVerify;	
		
		// Only local flags change here and nothing is sent. powerPending makes the next card
		// command select the slot on the reader.
		switch(iReaderType)
		{
		case SC_SecondarySCReader:
			// Here the secondary slot is gated by its enabled flag, whereas the command methods
			// test getSecondarySmartCardActive for it.
			if (setup.getSecondarySmartCardEnabled() ==  false )
				return SC_INACTIVE_PERIPHERAL;
			
			//Setting the mode now.
			isoMode = false;
			emvMode = true;
			// powerPending makes the next command send the slot mode command even when Setup's
			// mode code already names a smart card slot.
			powerPending = true;
			return SC_SUCCESS;
		case SC_PrimarySCReader:
			if (setup.getPrimarySmartCardEnabled() == false )
				return SC_INACTIVE_PERIPHERAL;
			//Setting the mode now.
			isoMode = true;
			emvMode = false;
			powerPending = true;	
			return SC_SUCCESS;
		}
		// Unknown reader types get PARAM_ERROR, but only after the device reset in
		// checkReaderReady has already happened.
		return PARAM_ERROR;
	}
	
	/**
	 * Active the power of the smart card and send its information in the response buffer
	 * @param bLevel the level byte sent with the power up command
	 * @return 0 for success and error code (0 to -27) and read time out for failure.
	 */
	
	public int iSCPowerUpCommand(byte bLevel) {
		

		// The order here is stream refresh, reader check, slot flags, slot mode command, then null
		// streams; iSCPowerDown tests the slot flags first instead.
		if (setup.getStreamsChanged()  && setup.getSmartCardStreamChanged() )
			reinitStreams();
		
		
		int iVerify = checkReaderReady();
		if (iVerify != 0)
			return iVerify;		
		
		
		// Both tests read the mode code that Setup keeps from its last mode command, not this
		// object's isoMode or emvMode.
		if (setup.getModeCode() == Setup.modePrimarySmartCard && setup.getPrimarySmartCardEnabled() == false )
			return SC_INACTIVE_PERIPHERAL;
					
		if (setup.getModeCode() == Setup.modeSecondarySmartCard && setup.getSecondarySmartCardActive() == false )
			return SC_INACTIVE_PERIPHERAL;
		
		// By De Morgan this is powerPending || the mode code is neither 0x03 nor 0x04. In either
		// case the slot mode command is sent first, and its failure becomes
		// SC_INACTIVE_PERIPHERAL.
		if ( !(!powerPending  && ( (setup.getModeCode() == Setup.modePrimarySmartCard) || (setup.getModeCode() == Setup.modeSecondarySmartCard)) ) )
		{			
			if (checkSlotReady() != SC_SUCCESS )			
				return SC_INACTIVE_PERIPHERAL;
		}
	
			
		
		// A null stream gives SC_FAILURE here; powerUpCommand repeats the test and also gives
		// SC_FAILURE.
		if (inStream == null || outStream == null)
			return SC_FAILURE;

		
		return powerUpCommand(outStream, inStream, bLevel);

	}

	/**
	 * Sends reader command 0x12 followed by bLevel. For example, bLevel 0x01 gives the two bytes
	 * 12 01, which become a 6-byte frame.
	 */
	private int powerUpCommand(OutputStream outputStream,
			InputStream inputStream, byte bLevel) {

		/** Communication parameters */
		int iRetVal = 0 ;

		/** The Byte buffer that will hold the command */
		byte[] commandHex = null;
		/** The Byte buffer that will hold the response */
		byte[] responseBuffer = null;

		/** The HEX String of the Command */
		String hexCommand = "12" + String.format("%02X",bLevel);

		/** Converting the string command into Hex Binary Buffer */
		commandHex = HexString.hexToBuffer(hexCommand);

		// 100 bytes is the most that the single read in transceive can place here for this reply.
		responseBuffer = new byte[100];

		if( (inputStream == null) || (outputStream == null))
		{
			return SC_FAILURE;
		}		

		// Runs after the command bytes exist and before framing, so a slot switch or counter reset
		// raised by Setup applies to this very frame.
		refreshCardState();
		
		if ( isoMode )
		{
			// With counters 42/00 and bLevel 0x01 the frame is 42 00 02 12 01 53, because 0x42 ^
			// 0x00 ^ 0x02 ^ 0x12 ^ 0x01 = 0x53.
			commandHex = buildIsoFrame(commandHex);
		}
		else if (emvMode )
		{
			commandHex = buildEmvFrame(commandHex);
		}
		else
		{
			// Reached when refreshCardState found neither slot active; nothing is sent and neither
			// toggle advances.
			return NOT_IN_SMARTCARD_MODE;
		}


		if (help)
			Log.d(logTag, "PowerUp Command:\n" + HexString.bufferToHex(commandHex));
		
		// Each exchange gets a new timer, started just before transceive and cancelled just after
		// it, whatever transceive returned.
		startTimeoutTimer();
		iRetVal =  transceive(commandHex, (byte) 0x02, outputStream, inputStream, responseBuffer);
		cancelTimeoutTimer();

		// A reply frame holds at least 5 bytes; fewer is a failed or timed-out exchange.
		if ( iRetVal < 5 )
			return ( iRetVal == READ_TIME_OUT ) ? READ_TIME_OUT : SC_FAILURE;
		
		if (help)
			Log.d(logTag, "Respose is: " + responseBuffer.length + "\n" + HexString.bufferToHex(responseBuffer,0,iRetVal) );

		// Byte 3 of the reply is the reader status. 0x00 means success, and other values map
		// through statusToErrorCode.
		if ( responseBuffer[3] != 0x00 )
			return statusToErrorCode(responseBuffer[3]);
		else if ( responseBuffer[3] == 0x00 )
			return SC_SUCCESS;
		else
			return SC_FAILURE;
		
	}

	/**
	 * Power down the smart card.
	 * @return 0 for success and error code (0 to -27) and read time out for failure
	 */
	public int iSCPowerDown() {

		/***************************** Checking the Parameters ******************************/
		if ( (setup.getModeCode() == Setup.modePrimarySmartCard) && setup.getPrimarySmartCardEnabled() == false )
			return SC_INACTIVE_PERIPHERAL;
					
		// Unlike power-up, the slot flags are tested before the stream refresh and before
		// checkReaderReady, so they use the mode code as it stands when the call begins.
		if ( (setup.getModeCode() == Setup.modeSecondarySmartCard) && setup.getSecondarySmartCardActive() == false )
			return SC_INACTIVE_PERIPHERAL;

		if (setup.getStreamsChanged()  && setup.getSmartCardStreamChanged() )
			reinitStreams();
				
		// Null streams are refused before checkReaderReady sends its reset.
		if (outStream == null || inStream == null )
			return SC_FAILURE;
		
		
		int iVerify = checkReaderReady();
		if (iVerify != 0)
			return iVerify;		
		

		if ( !(!powerPending  && ( (setup.getModeCode() == Setup.modePrimarySmartCard) || (setup.getModeCode() == Setup.modeSecondarySmartCard)) ) )
		{			
			// Taken when powerPending is set, for example after iSelectSCReader, or when Setup's
			// mode code names neither smart card slot.
			if (checkSlotReady() != SC_SUCCESS ) 
			return SC_INACTIVE_PERIPHERAL;				
		}
		
		
		return powerDownCommand(outStream, inStream);
	}

	
	
	/**
	 * Sends the one-byte reader command 0x11 and interprets reply byte 3 as in powerUpCommand.
	 */
	private int powerDownCommand(OutputStream outputStream,
			InputStream inputStream) {

		/** The Byte buffer that will hold the command */
		byte[] commandHex = null;
		/** The Byte buffer that will hold the response */
		byte[] responseBuffer = null;

		/** The HEX String of the Command */
		
		String hexCommand = "11";

		/** Converting the string command into Hex Binary Buffer */
		commandHex = HexString.hexToBuffer(hexCommand);

		int responseBufferLen = 100;
		responseBuffer = new byte[responseBufferLen];

		if( (inputStream == null) || (outputStream == null))
		{
			return SC_FAILURE;
		}		

		// Placed as in powerUpCommand, before the frame builders read and advance the PCB
		// counters.
		refreshCardState();
		
		if ( isoMode )
		{
			commandHex = buildIsoFrame(commandHex);
		}
		else
			if (emvMode )
		{
			commandHex = buildEmvFrame(commandHex);
		}
		else
		{
			return NOT_IN_SMARTCARD_MODE;
		}


		if ( (inputStream == null) || (outputStream == null))
		{
			return SC_FAILURE;
		}

	
		startTimeoutTimer();
		int iRetVal = transceive(commandHex, (byte) 0x02, outputStream, inputStream, responseBuffer);
		cancelTimeoutTimer();
		
		if (help)
			Log.d(logTag, "Respose is: " + responseBuffer.length + "\n" + HexString.bufferToHex(responseBuffer));

			// With 3 or fewer bytes read, including the -1 timeout, byte 3 is still zero from
			// allocation. Both tests then fail, so the result is SC_FAILURE, not READ_TIME_OUT.
			if (iRetVal > 3 && responseBuffer[3] == 0x00)
			{
				return SC_SUCCESS;
			}
			else if ( responseBuffer[3] != 0x00 )
			{
				return statusToErrorCode(responseBuffer[3]);
			}
			else
					return SC_FAILURE;
			

	}

	/**
	 * Get the current status of the Card
	 * @return response return the state of the card as mentioned below. Or Err if the command was not successful.
	 * The received code might tell one of the following states of the card:
	 * 
	 * SC_INSERTED_BUT_NOT_POWERED:  This SC_code tells that the card has been inserted into the reader but it is not powered yet.
	 * SC_INSERTED_AND_POWERED: This SC_code tells that the card has been inserted into the reader and its power is on.
	 * SC_HIGH_POWER_USAGE:	This SC_Code tells that the card is drawing more than required power.
	 * 
	 */

	public int iSCGetCardStatus()
	{
		// The checks run in iSCPowerDown's order, except that the null-stream test comes last,
		// after any slot mode command.
		if ( (setup.getModeCode() == Setup.modePrimarySmartCard) && setup.getPrimarySmartCardEnabled() == false )
			return SC_INACTIVE_PERIPHERAL;
					
		if ( (setup.getModeCode() == Setup.modeSecondarySmartCard) && setup.getSecondarySmartCardActive() == false )
			return SC_INACTIVE_PERIPHERAL;

		if (setup.getStreamsChanged()  && setup.getSmartCardStreamChanged() )
			reinitStreams();
				
		int iVerify = checkReaderReady();
		if (iVerify != 0)
			return iVerify;		

		// Taken after iSelectSCReader or when Setup's mode code names no smart card slot; a failed
		// switch leaves powerPending set so the next call tries again.
		if ( !(!powerPending  && ( (setup.getModeCode() == Setup.modePrimarySmartCard) || (setup.getModeCode() == Setup.modeSecondarySmartCard)) ) )
		{			
			if (checkSlotReady() != SC_SUCCESS ) 
			return SC_INACTIVE_PERIPHERAL;			
		}

		
		
		
		
		
		if (inStream == null || outStream == null)
			return SC_FAILURE;

	
	
		return getCardStatusCommand(outStream, inStream);
	}

	/**
	 * Getting the status of the smart card.
	 * @param outputStream Required for sending command to Device
	 * @param inputStream Required to Receive response to Device
	 * @return Status of the card i.e. if the card is inserted or not
	 */	
	
	private int getCardStatusCommand(OutputStream outputStream,
			InputStream inputStream) {

		/** The Byte buffer that will hold the command */
		byte[] commandHex = null;
		/** The Byte buffer that will hold the response */
		byte[] responseBuffer = null;
		
		/** The HEX String of the Command */
		String hexCommand = "17";

		/** Converting the string command into Hex Binary Buffer */
		commandHex = HexString.hexToBuffer(hexCommand);

		responseBuffer = new byte[100];

		// Null streams give PARAM_ERROR here, while the power builders give SC_FAILURE in the same
		// case.
		if (inputStream == null || outputStream == null)
			return PARAM_ERROR;

		// Called before framing so that a slot switch or counter reset pending in Setup takes
		// effect for this status request.
		refreshCardState();
		
		if ( isoMode )
		{
			commandHex = buildIsoFrame(commandHex);
		}
		else
			if (emvMode )
		{
			commandHex = buildEmvFrame(commandHex);
		}
		else
		{
			return NOT_IN_SMARTCARD_MODE;
		}


	
		// Reader command 0x17 asks for card status. Reply byte 4 holds the state, and the result
		// shares the int range with errors: states are positive, errors negative.
		startTimeoutTimer();
		int iRetVal = transceive(commandHex, (byte) 0x05, outputStream, inputStream, responseBuffer);
		cancelTimeoutTimer();
		
		if (help)
			Log.d(logTag, "Respose is: " + responseBuffer.length + "\n" + HexString.bufferToHex(responseBuffer));

		
		// The state sits in byte 4, so at least 5 bytes are needed; a -1 timeout also falls
		// through to SC_FAILURE.
		if (iRetVal > 4)
		{
			if (responseBuffer[4] == 0x00)
			{
				// No card gives -2027, which lies in the same negative range as the driver errors.
				return SC_NOT_INSERTED;
			}
			else if (responseBuffer[4] == 0x04)
			{
				return SC_INSERTED_BUT_NOT_POWERED;
			}
			else if (responseBuffer[4] == 0x06 || responseBuffer[4] == 0x07)
			{
				// Both 0x06 and 0x07 in byte 4 mean the card is inserted and powered.
				return SC_INSERTED_AND_POWERED;
			}
			else if (responseBuffer[4] == (byte) 0xA2)
			{
				return CARD_MALFUNCTION;
			}
			else if (responseBuffer[4] == (byte) 0xF8)
			{
				return SC_HIGH_POWER_USAGE;
			}		
			else
			{
				// Any byte 4 value not listed above is reported as CARD_MALFUNCTION.
				return CARD_MALFUNCTION;
			}
		}
		else
			return SC_FAILURE;
	}
	
	/******************************************************************************************/
	
	/**
	 * This function is used to Delete a File
	 * @param iTypeFile Type of File to be Deleted
	 * @param stFileName Name of File to be Deleted
	 * @param bResponseBuffer buffer array to store response and length
	 * @return int return status if the data was successfully erased or not
	 */		
	public int iSCDeleteFile(int iTypeFile, String stFileName,
			byte[] bResponseBuffer) {

		// Every file and record command is refused with SC_DEMO_VERSION unless setup reports full
		// mode. The check comes before any stream or device access.
		if (setup.getFullMode() == false)
		{
			return SC_DEMO_VERSION;
		}
		
		
		// The slot tests use Setup's current mode code; the secondary slot is tested with
		// getSecondarySmartCardActive, not with its enabled flag.
		if ( (setup.getModeCode() == Setup.modePrimarySmartCard) && setup.getPrimarySmartCardEnabled() == false )
			return SC_INACTIVE_PERIPHERAL;
					
		if ( (setup.getModeCode() == Setup.modeSecondarySmartCard) && setup.getSecondarySmartCardActive() == false )
			return SC_INACTIVE_PERIPHERAL;

		if (setup.getStreamsChanged()  && setup.getSmartCardStreamChanged() )
			reinitStreams();
		
		// Runs a device reset before the request is built, so even a request later refused for its
		// file type or bad hex costs one reset exchange.
		int iVerify = checkReaderReady();
		if (iVerify != 0)
			return iVerify;		
		
		if ( !(!powerPending  && ( (setup.getModeCode() == Setup.modePrimarySmartCard) || (setup.getModeCode() == Setup.modeSecondarySmartCard)) ) )
		{			
			if (checkSlotReady() != SC_SUCCESS ) 
			return SC_INACTIVE_PERIPHERAL;			
		}

		if (outStream == null || inStream == null)
			return SC_FAILURE;
		
		// bResponseBuffer goes through unchanged to sendApduCommand, which refuses buffers shorter
		// than 256 bytes with PARAM_ERROR.
		return deleteFileCommand(outStream, inStream, iTypeFile, stFileName,
											bResponseBuffer);

	}

	/**
	 * P2 is always 0x04 and P1 depends on the file type: 0x00 for master file or DF id, 0x04 for
	 * DF name, 0x02 for EF id. For example, a DF name "A000" gives "00E4040402A00000".
	 */
	private int deleteFileCommand(OutputStream outputStream,
			InputStream inputStream, int fileType, String fileName,
			byte[] responseBuffer) {

		// INS ( insDeleteFile - E4 ) P1 P2 Lc ( file identification data ) [ Le ]		
		byte cmd = (byte) 0x00; // P1 for Select File/Command
		
		// P2 P1 is as per below table:		
		byte param2 = (byte) 0x04; // P2 for Select File/Command
		byte le = (byte) 0x00;
		byte bLC = 0;
				
		//The data or byte Array of the file name...
		byte[] data = new byte[0];
	
		// Tested before fileName is parsed, so null streams return PARAM_ERROR even when the name
		// is malformed.
		if (inputStream == null || outputStream == null)
			return PARAM_ERROR;
		
		try 
		{
		
			// A null or empty name gives Lc 0 and a header-plus-Le APDU. A NumberFormatException
			// during the hex conversion becomes PARAM_ERROR.
			if (fileName != null && !fileName.equals("")) 
			{
				// A NumberFormatException from this conversion is caught below and becomes
				// PARAM_ERROR; nothing has been sent to the card by then.
				data = HexString.hexToBuffer(fileName);
				bLC = (byte) data.length;
			}
			switch (fileType) 
			{
			case SC_MASTER_FILE:
				cmd = (byte) 0x00; // P1 for Select File/Command
				param2 = (byte) 0x04; // P2 for Select File/Command
				return buildAndSendApdu(insDeleteFile, cmd, param2, bLC, data,
						le, outputStream, inputStream, 	responseBuffer);

			// Only P1 changes between the cases; P2 stays at 0x04 from its declaration.
			case SC_DEDICATED_FILE_NAME:
				cmd = (byte) 0x04; // P1 for Select File/Command					
				return buildAndSendApdu(insDeleteFile, cmd, param2, bLC, data,
						le, outputStream, inputStream, responseBuffer);

			case SC_DEDICATED_FILE_ID:
				cmd = (byte) 0x00; // P1 for Select File/Command
				return buildAndSendApdu(insDeleteFile, cmd, param2, bLC, data,
						le, outputStream, inputStream, responseBuffer);
				

			// An EF id "0101" gives 00 E4 02 04 02 01 01 00.
			case SC_ELEMENTARY_FILE_ID:
				cmd = (byte) 0x02; 
				return buildAndSendApdu(insDeleteFile, cmd, param2, bLC, data,
						le, outputStream, inputStream, responseBuffer);
				
			// An unknown type returns without sending, but only after the caller's device reset
			// and any slot mode command have already happened.
			default:
				return PARAM_ERROR;
			}
		} catch (NumberFormatException e) {
			return PARAM_ERROR;
		}
		
	}

	/************************************************************************************************/
	
	/**
	 * The Function selects a specific File, specified by:
	 * @param iTypeFile	The type of file to be selected
	 * @param stFileName The name of file to be selected
	 * 
	 * @return status code of the operation
	 */	
	public int iSCSelectFile(int iTypeFile, String stFileName,
			byte[] bResponseBuffer) {

		
		// Same gates as iSCDeleteFile, in the same order, before selectFileCommand builds an APDU
		// with INS 0xA4.
		if (setup.getFullMode() == false)
		{
			return SC_DEMO_VERSION;
		}
		
		
		if ( (setup.getModeCode() == Setup.modePrimarySmartCard) && setup.getPrimarySmartCardEnabled() == false )
			return SC_INACTIVE_PERIPHERAL;
					
		if ( (setup.getModeCode() == Setup.modeSecondarySmartCard) && setup.getSecondarySmartCardActive() == false )
			return SC_INACTIVE_PERIPHERAL;

		if (setup.getStreamsChanged()  && setup.getSmartCardStreamChanged() )
			reinitStreams();
		
		int iVerify = checkReaderReady();
		if (iVerify != 0)
		return iVerify;		
		
		if ( !(!powerPending  && ( (setup.getModeCode() == Setup.modePrimarySmartCard) || (setup.getModeCode() == Setup.modeSecondarySmartCard)) ) )
		{			
			if (checkSlotReady() != SC_SUCCESS ) 
			return SC_INACTIVE_PERIPHERAL;			
		}
		
		if (outStream == null || inStream == null)
			return SC_FAILURE;

		return selectFileCommand(outStream, inStream, iTypeFile, stFileName,
				 bResponseBuffer);
	}

	

	/**
	 * Same P1/P2 scheme as deleteFileCommand with INS 0xA4. For example, EF id "0101" gives
	 * "00A4020402010100".
	 */
	private int selectFileCommand(OutputStream outputStream,
			InputStream inputStream, int fileType, String fileName,
			byte[] responseBuffer)  {

		// INS ( insSelectFile - A4 ) P1 P2 ( file identification data ) [ Le ]		
		byte cmd = (byte) 0x00; // P1 for Select File/Command
		
		// P2 P1 is as per below table:		
		byte param2 = (byte) 0x04; // P2 for Select File/Command		
		byte le = (byte) 0x00;
		byte bLC = 0;
		
			//The data or byte Array of the file name...
		byte[] data = new byte[0];	

		// Null streams give PARAM_ERROR before the name is parsed.
		if (inputStream == null || outputStream == null)
			return PARAM_ERROR;

		try {
			
			if (fileName != null && !fileName.equals("")) 
			{
				data = HexString.hexToBuffer(fileName);
				bLC = (byte) data.length;
			}
			
			switch (fileType)
			{
			case SC_MASTER_FILE:		
				cmd = (byte) 0x00; 													// P1 for Select File/Command
				param2 = (byte) 0x04; 												// P2 for Select File/Command
				return buildAndSendApdu(insSelectFile, cmd, param2, bLC, data,
						le, outputStream, inputStream, responseBuffer);

						
			// A DF name "A000" gives 00 A4 04 04 02 A0 00 00.
			case SC_DEDICATED_FILE_NAME:
				cmd = (byte) 0x04; 										// P1 for Select File/Command
				return buildAndSendApdu(insSelectFile, cmd, param2, bLC, data,
							le, outputStream, inputStream, responseBuffer);			

		
			case SC_DEDICATED_FILE_ID:
				cmd = (byte) 0x00; 										// P1 for Select File/Command
				return  buildAndSendApdu(insSelectFile, cmd, param2, bLC, data,
									le, outputStream, inputStream, responseBuffer);
			

			case SC_ELEMENTARY_FILE_ID:
	
				cmd = (byte) 0x02; 										// P1 for Select File/Command
				return  buildAndSendApdu(insSelectFile, cmd, param2, bLC, data,
									le, outputStream, inputStream, responseBuffer);					
			
				
			// Unknown types are refused before anything is written to the reader, and no toggle is
			// advanced.
			default:
				return PARAM_ERROR;
			}
			
		} catch (NumberFormatException e) {
			return PARAM_ERROR;
		}
	
	}

	/************************************************************************************************/
		
/**
 * The function activates the selected file.
 * @param iTypeFile The type of file to be Activated
 * @param stFileName The name of the File to be Activated
 * @param bResponseBuffer response any response by terminal will be saved here
 * 
 * @return Integer: if the file is activated or not.
 */
	public int iSCActivateFile(int iTypeFile, String stFileName,
								byte[] bResponseBuffer) {

		// Activation uses the same gates as the other file commands and refuses with
		// SC_DEMO_VERSION first when full mode is off.
		if (setup.getFullMode() == false)
		{
			return SC_DEMO_VERSION;
		}
		
		
		if ( (setup.getModeCode() == Setup.modePrimarySmartCard) && setup.getPrimarySmartCardEnabled() == false )
			return SC_INACTIVE_PERIPHERAL;
					
		if ( (setup.getModeCode() == Setup.modeSecondarySmartCard) && setup.getSecondarySmartCardActive() == false )
			return SC_INACTIVE_PERIPHERAL;

		if (setup.getStreamsChanged()  && setup.getSmartCardStreamChanged() )
			reinitStreams();
		
		int iVerify = checkReaderReady();
		if (iVerify != 0)
			return iVerify;		
		
		if ( !(!powerPending  && ( (setup.getModeCode() == Setup.modePrimarySmartCard) || (setup.getModeCode() == Setup.modeSecondarySmartCard)) ) )
		{			
			if (checkSlotReady() != SC_SUCCESS ) 
			return SC_INACTIVE_PERIPHERAL;			
		}
		

		if (outStream == null || inStream == null)
			return SC_FAILURE;

		return activateFileCommand(outStream, inStream, iTypeFile, stFileName,
								 bResponseBuffer);

	}

	/**
	 * Same P1/P2 scheme as deleteFileCommand with INS 0x44.
	 */
	private int activateFileCommand(OutputStream outputStream,
			InputStream inputStream, int fileType, String fileName,
			byte[] responseBuffer) {

		// INS ( insActivateFile - 44 ) P1 P2 Lc ( file identification data ) [ Le ]		
		byte cmd = (byte) 0x00; 		// P1 for Select File/Command
		
		// P2 P1 is as per below table:		
		byte param2 = (byte) 0x04; 	// P2 for Select File/Command
		byte le = (byte) 0x00;			// Le if present		
		byte bLC = 0;
		
			//The data or byte Array of the file name...
		byte[] data = new byte[0];	

		if (inputStream == null || outputStream == null)
			return PARAM_ERROR;

		try {
			if (fileName != null && !fileName.equals("")) {
				data = HexString.hexToBuffer(fileName);
				bLC = (byte) data.length;
			}
			
			switch (fileType)
			{
				
			// This case leaves P2 at its declared 0x04 without setting it again, so the APDU
			// matches the one built for the DF id case.
			case SC_MASTER_FILE:
				cmd = (byte) 0x00; 		// P1 for Select File/Command
				return  buildAndSendApdu(insActivateFile, cmd, param2, bLC, data,
										le, outputStream, inputStream, responseBuffer);

			// A DF name "A000" gives 00 44 04 04 02 A0 00 00.
			case SC_DEDICATED_FILE_NAME:
				cmd = (byte) 0x04; 									// P1 for Select File/Command
				return buildAndSendApdu(insActivateFile, cmd, param2, bLC, data,
								le, outputStream, inputStream, responseBuffer);
			
			case SC_DEDICATED_FILE_ID:
			cmd = (byte) 0x00; 										// P1 for Select File/Command
			return buildAndSendApdu(insActivateFile, cmd, param2, bLC, data,
								le, outputStream, inputStream, responseBuffer);
		
			case SC_ELEMENTARY_FILE_ID:
				cmd = (byte) 0x02; 						
				return  buildAndSendApdu(insActivateFile, cmd, param2, bLC, data,
									le, outputStream, inputStream, responseBuffer);
				
			default:
				return PARAM_ERROR;
			}
			
		} catch (NumberFormatException e) {
			return PARAM_ERROR;
		}
	}

	/************************************************************************************************/
	
/**
 * The function deactivates the selected file.
 * @param iTypeFile The type of file to be Deactivated
 * @param stFileName The name of the File to be Deactivated
 * @param bResponseBuffer required to Store response to caller
 * 
 * @return Integer: if the file is deactivated or not.				
 */
	
	public int iSCDeactivateFile(int iTypeFile, String stFileName,
									byte[] bResponseBuffer) {

		
		// Deactivation is gated exactly like activation and differs only in the INS byte its
		// builder uses.
		if (setup.getFullMode() == false)
		{
			return SC_DEMO_VERSION;
		}
		
		
		if ( (setup.getModeCode() == Setup.modePrimarySmartCard) && setup.getPrimarySmartCardEnabled() == false )
			return SC_INACTIVE_PERIPHERAL;
					
		if ( (setup.getModeCode() == Setup.modeSecondarySmartCard) && setup.getSecondarySmartCardActive() == false )
			return SC_INACTIVE_PERIPHERAL;

		if (setup.getStreamsChanged()  && setup.getSmartCardStreamChanged() )
			reinitStreams();
		
		int iVerify = checkReaderReady();
		if (iVerify != 0)
			return iVerify;		
		
		if ( !(!powerPending  && ( (setup.getModeCode() == Setup.modePrimarySmartCard) || (setup.getModeCode() == Setup.modeSecondarySmartCard)) ) )
		{			
			if (checkSlotReady() != SC_SUCCESS ) 
			return SC_INACTIVE_PERIPHERAL;			
		}
		
		
		if (outStream == null || inStream == null)
			return SC_FAILURE;

		return deactivateFileCommand(outStream, inStream, iTypeFile,
				stFileName,	bResponseBuffer);

	}

	
	//Deactivate is in this case; similar to Activate command.
	private int deactivateFileCommand(OutputStream outputStream,
										InputStream inputStream, int fileType, String fileName,
										byte[] responseBuffer) {

		// INS ( insDeactivateFile - 04 ) P1 P2 Lc ( file identification data ) [ Le ]		
		byte cmd = (byte) 0x00; 	// P1 for Select File/Command
		
		// P2 P1 is as per below table:		
		byte param2 = (byte) 0x04; 	// P2 for Select File/Command
		// Same P1/P2 scheme as deleteFileCommand with INS 4.
		byte le = (byte) 0x00;			// Le if present
		byte bLC = 0;
		
			//The data or byte Array of the file name...
		byte[] data = new byte[0];	

		if (inputStream == null || outputStream == null)
			return PARAM_ERROR;

		try {
			
			if (fileName != null && !fileName.equals("")) 
			{
				data = HexString.hexToBuffer(fileName);
				bLC = (byte) data.length;
			}
			
			switch (fileType)
			{
				
			case SC_MASTER_FILE:
				cmd = (byte) 0x00; 	
				return buildAndSendApdu(insDeactivateFile, cmd, param2, bLC, data,
											le, outputStream, inputStream, responseBuffer);
				
			// A DF name "A000" gives 00 04 04 04 02 A0 00 00; an empty name gives 00 04 04 04 00.
			case SC_DEDICATED_FILE_NAME:
				cmd = (byte) 0x04; 
				return buildAndSendApdu(insDeactivateFile, cmd, param2, bLC, data,
											le, outputStream, inputStream, responseBuffer);				
			
			case SC_DEDICATED_FILE_ID:
				cmd = (byte) 0x00; 
				return buildAndSendApdu(insDeactivateFile, cmd, param2, bLC, data,
											le, outputStream, inputStream, responseBuffer);				
	
			case SC_ELEMENTARY_FILE_ID:
	
				cmd = (byte) 0x02; 
				return buildAndSendApdu(insDeactivateFile, cmd, param2, bLC, data,
											le, outputStream, inputStream, responseBuffer);				
				
			default:
				return PARAM_ERROR;
			}
			
		} catch (NumberFormatException e) {
			return PARAM_ERROR;
		}
	}

	/************************************************************************************************/
	
/**
 *  	This function is used to Create a File. The type of file which has to be created will be
 *		taken from the information saved in the FileDetails.
 * 
 * @param stFileDetails Name of File to be Created
 * @param bResponseBuffer To store response
 * 
 * @return Integer: If the file has created successfully or not 
 */
	public int iSCCreateFile(String stFileDetails, byte[] bResponseBuffer) {

		
		// stFileDetails is a hex string holding the whole create data field; its content is not
		// checked here.
		if (setup.getFullMode() == false)
		{
			return SC_DEMO_VERSION;
		}
		
		
		if ( (setup.getModeCode() == Setup.modePrimarySmartCard) && setup.getPrimarySmartCardEnabled() == false )
			return SC_INACTIVE_PERIPHERAL;
					
		if ( (setup.getModeCode() == Setup.modeSecondarySmartCard) && setup.getSecondarySmartCardActive() == false )
			return SC_INACTIVE_PERIPHERAL;

		if (setup.getStreamsChanged()  && setup.getSmartCardStreamChanged() )
			reinitStreams();
		
		
		int iVerify = checkReaderReady();
		if (iVerify != 0)
			return iVerify;		
		
		if ( !(!powerPending  && ( (setup.getModeCode() == Setup.modePrimarySmartCard) || (setup.getModeCode() == Setup.modeSecondarySmartCard)) ) )
		{			
			if (checkSlotReady() != SC_SUCCESS ) 
			return SC_INACTIVE_PERIPHERAL;			
		}
		
		
		if (outStream == null || inStream == null)
			return SC_FAILURE;

		return createFileCommand(outStream, inStream, stFileDetails, bResponseBuffer);

	}
	
	/**
	 * P1 and P2 are both 0 and the whole fileDetails hex string is the data field. Le 0x00 still
	 * follows it.
	 */
	private int createFileCommand(OutputStream outputStream,
			InputStream inputStream, String fileDetails, byte[] responseBuffer) {

		// INS ( insCreateFile - E0 ) P1 P2 Lc ( file identification data ) [ Le ]
		// Value of fields...
		
		int cmd = 0x00;        				// P1 for Create File/Command		
		int param2 = 0x00;        			// P2 for Create File/Command
		int le = 0;
		int bLC = 0;						//The calculated Length of the command field

					
		byte[] data = new byte[0];	

		if (inputStream == null || outputStream == null)
			return PARAM_ERROR;

		try {
			
			// A null or empty string gives the five-byte APDU 00 E0 00 00 00, header plus Le.
			if (fileDetails != null && !fileDetails.equals("")) 
			{
				data = HexString.hexToBuffer(fileDetails);
				// The byte cast keeps a 200-byte field as -56 in the int bLC, and the cast back to
				// byte at the call restores 0xC8.
				bLC = (byte) data.length;
			}
			return buildAndSendApdu((byte) insCreateFile, (byte) cmd, (byte) param2, (byte) bLC, data, (byte) le,
					outputStream, inputStream, responseBuffer);

		} catch (NumberFormatException e) {
			return PARAM_ERROR;
		}
	}

	/************************************************************************************************/
	
/**
 * 		Read data from a binary file.
 * @param blShortFileId -  specifies how to select the file to be read boolean 
 * @param P1 if true, the Short File Identifier of the elementary file to be read. 
 * 			 if false, P1 is the File Identifier or path to be read
 * @param P2 P2 is an offset within the file. For short File Identifiers P2 specifies the offset of the first byte to be read. 
 * 			 When without short File Identifier, P1 + P2 specify the offset of the first byte to be read.
 * @param le is the maximum number of bytes to be read
 * @param bResponseBuffer - buffer array to store response and length
 * 
 * @return response - data returned by terminal if read successfully 
 */
	public int iSCReadBinary(boolean blShortFileId, byte P1, byte P2, byte le,
			byte[] bResponseBuffer) {

		
		// P1, P2 and le pass through unchecked; readBinaryCommand flips P1's top bit only when
		// blShortFileId is true.
		if (setup.getFullMode() == false)
		{
			return SC_DEMO_VERSION;
		}
		
		
		if ( (setup.getModeCode() == Setup.modePrimarySmartCard) && setup.getPrimarySmartCardEnabled() == false )
			return SC_INACTIVE_PERIPHERAL;
					
		if ( (setup.getModeCode() == Setup.modeSecondarySmartCard) && setup.getSecondarySmartCardActive() == false )
			return SC_INACTIVE_PERIPHERAL;

		if (setup.getStreamsChanged()  && setup.getSmartCardStreamChanged() )
			reinitStreams();
		
		
		int iVerify = checkReaderReady();
		if (iVerify != 0)
		return iVerify;		
		
		if ( !(!powerPending  && ( (setup.getModeCode() == Setup.modePrimarySmartCard) || (setup.getModeCode() == Setup.modeSecondarySmartCard)) ) )
		{			
			if (checkSlotReady() != SC_SUCCESS ) 
			return SC_INACTIVE_PERIPHERAL;			
		}
		

		if (outStream == null || inStream == null)
			return SC_FAILURE;
		
		return readBinaryCommand(outStream, inStream, blShortFileId, P1, P2,
									le, bResponseBuffer);

	}

	/**
	 * No data is sent, so the APDU is 00 B0 P1 P2 Le.
	 */
	private int readBinaryCommand(OutputStream outputStream,
									InputStream inputStream, 
									boolean bBlShortFileId, byte P1, byte P2, byte le,
									byte[] responseBuffer) {

		// CLA INS P1 P2 Le
		 // Lc field is absent in case of Read Binary (only Le)
		byte lc = 0x00;						//The calculated Length of the command field

		// No data means Lc 0, so the APDU is header plus Le: P1 0x01, P2 0x00 and Le 0x10 give 00
		// B0 01 00 10, or 00 B0 81 00 10 with blShortFileId.
		byte[] data = new byte[0];	

		if (inputStream == null || outputStream == null)
			return PARAM_ERROR;

		// Subtracting 0x80 in byte arithmetic toggles the top bit: 0x01 becomes 0x81, and 0x81
		// becomes 0x01.
		if (bBlShortFileId) // if it is true
			P1 -= 0x80; // flips b8 of P1 for Short File Identifier addressing
		return buildAndSendApdu((byte) insReadBinary, (byte) P1, (byte) P2,
				(byte) lc, data, (byte) le, outputStream, inputStream, responseBuffer);
	}
	
	/******************************************************************************************/

/**
 * Reads a record(s) from a file
 * @param bRecNo This can specify a particular record or either the first, last, next or previous record 
 * @param P2 It specifies how to read the file
 * @param le  reads only one record up to a maximum of Le bytes and returns the data
 * @param bResponseBuffer buffer array to store response and length
 * @return length of the response or an error code
 */
	public int iSCReadRecord(byte bRecNo, byte P2, byte le,
			byte[] bResponseBuffer) {

	
		
		// bRecNo, P2 and le are not checked; any byte values reach the APDU.
		if (setup.getFullMode() == false)
		{
			return SC_DEMO_VERSION;
		}
		
		if ( (setup.getModeCode() == Setup.modePrimarySmartCard) && setup.getPrimarySmartCardEnabled() == false )
			return SC_INACTIVE_PERIPHERAL;
					
		if ( (setup.getModeCode() == Setup.modeSecondarySmartCard) && setup.getSecondarySmartCardActive() == false )
			return SC_INACTIVE_PERIPHERAL;

		if (setup.getStreamsChanged()  && setup.getSmartCardStreamChanged() )
			reinitStreams();
		
		
		int iVerify = checkReaderReady();
		if (iVerify != 0)
		return iVerify;		
		
		if ( !(!powerPending  && ( (setup.getModeCode() == Setup.modePrimarySmartCard) || (setup.getModeCode() == Setup.modeSecondarySmartCard)) ) )
		{			
			if (checkSlotReady() != SC_SUCCESS ) 
			return SC_INACTIVE_PERIPHERAL;			
		}
		

		if (outStream == null || inStream == null)
			return SC_FAILURE;

		return readRecordCommand(outStream, inStream, bRecNo, P2, le, bResponseBuffer);

	}

	/**
	 * The APDU is 00 B2 recNo P2 Le with no data field.
	 */
	private int readRecordCommand(OutputStream outputStream,
			InputStream inputStream, byte recNo, byte P2, byte le,
			byte[] responseBuffer) {

	
		// CMD INS(insReadRecord - B2) P1(recNo) P2 le
		//If the le field is absent there is no Lc field and Data field
		byte lc = 0x00; // The calculated Length of the command field

		byte[] data = new byte[0];	

		if (inputStream == null || outputStream == null)
			return PARAM_ERROR;
		
		// Record 2 with P2 0x04 and Le 0 gives 00 B2 02 04 00.
		return buildAndSendApdu((byte) insReadRecord, (byte) recNo, (byte) P2,
				(byte) lc, data, (byte) le, outputStream, inputStream, responseBuffer);
	}

	/************************************************************************************************/

/**
 * Writes bytes in a transparent elementary file. Writing continues at the first byte of the specified file until the last byte sent.
 * @param blShortFileId specifies whether the Short File Identifier is used or not
 * @param P1 The Short File Identifier, if bShortFileidentifier is set to true else it is File Identifier or path
 * @param P2 P1 + P2 or P2 indicate the offset of the first byte to be written
 * @param stBinaryData The data of the file being written
 * @param bResponseBuffer buffer array to store response and length
 * 
 * @return length of the response or an error code
 */
	public int iSCWriteBinary(boolean blShortFileId, byte P1, byte P2,
			String stBinaryData, byte[] bResponseBuffer) {


		
		// A malformed stBinaryData is detected only in writeBinaryCommand, after the device reset
		// and any slot mode command.
		if (setup.getFullMode() == false)
		{
			return SC_DEMO_VERSION;
		}
		
		
		if ( (setup.getModeCode() == Setup.modePrimarySmartCard) && setup.getPrimarySmartCardEnabled() == false )
			return SC_INACTIVE_PERIPHERAL;
					
		if ( (setup.getModeCode() == Setup.modeSecondarySmartCard) && setup.getSecondarySmartCardActive() == false )
			return SC_INACTIVE_PERIPHERAL;

		if (setup.getStreamsChanged()  && setup.getSmartCardStreamChanged() )
			reinitStreams();
		
		
		int iVerify = checkReaderReady();
		if (iVerify != 0)
			return iVerify;		
		
		if ( !(!powerPending  && ( (setup.getModeCode() == Setup.modePrimarySmartCard) || (setup.getModeCode() == Setup.modeSecondarySmartCard)) ) )
		{			
			if (checkSlotReady() != SC_SUCCESS ) 
			return SC_INACTIVE_PERIPHERAL;			
		}
		
		
		if (outStream == null || inStream == null)
			return SC_FAILURE;
		

		return writeBinaryCommand(outStream, inStream, blShortFileId, P1, P2, stBinaryData, bResponseBuffer);

	}

	/**
	 * Builds 00 D0 P1 P2 Lc data 00 from the hex string; a null or empty string gives header plus
	 * Le only.
	 */
	private int writeBinaryCommand(OutputStream outputStream,
			InputStream inputStream, boolean _blShortFileId, byte _P1, byte P2,
			String stBinaryData, byte[] responseBuffer) {

		// CMD  INS(insWriteBinary - D0) P1File Idetifier, P2 Offset, Lc(length of bytes to be written), data bytes
		int byteLength = 0x00; // The calculated Length

		byte[] data = new byte[0];	

		if (inputStream == null || outputStream == null)
			return PARAM_ERROR;

		try {
			
			if (stBinaryData != null && !stBinaryData.equals("")) {
				data = HexString.hexToBuffer(stBinaryData);

				if (help)
					Log.d(logTag, "The stBinaryData Length is: " + data.length);

				// Lc is a single byte; the mask in buildAndSendApdu restores lengths 128 to 255.
				byteLength = (byte) data.length;

				// Length of The Bytes to be Written
				if (help)
					Log.d(logTag, "The Lc Length is: " + ((byte) byteLength) +" : " + String.format("%d - %02X", (byte) byteLength, (byte) byteLength));
			}

			// The same top-bit flip as in readBinaryCommand: P1 0x02 is sent as 0x82.
			if (_blShortFileId) // if it is true
				_P1 -= 0x80; // flips b8 of P1 for Short File Identifier addressing


			// Le 0 is still appended after the data.
			return buildAndSendApdu((byte) insWriteBinary, (byte) _P1, (byte) P2,
					(byte) byteLength, data, (byte) 0, outputStream,
					inputStream, responseBuffer);

		} catch (NumberFormatException e) {
			return PARAM_ERROR;
		}
	}
	/*******************************************************************************************/
	
/**
 * Write bytes referenced by their record number in a linear variable-length 
 * or cyclic file.
 * @param bRecNo	The record number or one of the identifiers 
 * @param P2		It specifies how to write the file
 * @param stBinaryData The data of the file being written
 * @param bResponseBuffer buffer array to store response and length
 * 
 * @return length of the response or an error code
 */
	public int iSCWriteRecord(byte bRecNo, byte P2, String stBinaryData,
			byte[] bResponseBuffer) {

		
		
		// Write Record is gated like the other record commands; only writeRecordCommand differs
		// from them, by its INS byte.
		if (setup.getFullMode() == false)
		{
			return SC_DEMO_VERSION;
		}
		
		if ( (setup.getModeCode() == Setup.modePrimarySmartCard) && setup.getPrimarySmartCardEnabled() == false )
			return SC_INACTIVE_PERIPHERAL;
					
		if ( (setup.getModeCode() == Setup.modeSecondarySmartCard) && setup.getSecondarySmartCardActive() == false )
			return SC_INACTIVE_PERIPHERAL;

		if (setup.getStreamsChanged()  && setup.getSmartCardStreamChanged() )
			reinitStreams();
		
		
		int iVerify = checkReaderReady();
		if (iVerify != 0)
			return iVerify;		
		
		if ( !(!powerPending  && ( (setup.getModeCode() == Setup.modePrimarySmartCard) || (setup.getModeCode() == Setup.modeSecondarySmartCard)) ) )
		{			
			if (checkSlotReady() != SC_SUCCESS )
				return SC_INACTIVE_PERIPHERAL;			
		}
		
		
		
		if (outStream == null || inStream == null)
			return SC_FAILURE;
		
		
		return writeRecordCommand(outStream, inStream, bRecNo, P2, stBinaryData, bResponseBuffer);

	}

	/**
	 * The APDU is 00 D2 recNo P2 Lc data 00.
	 */
	private int writeRecordCommand(OutputStream outputStream,
			InputStream inputStream, byte recNo, byte P2, String binaryData,
			byte[] responseBuffer)  {

		// CMD  INS(insWriteRecord - D2) P1(recNo) P2 Lc (data bytes)
		
		int lc = 0;

		byte[] data = new byte[0];	

		if (inputStream == null || outputStream == null)
			return PARAM_ERROR;

		try {
			
			if (binaryData != null && !binaryData.equals("")) {
				data = HexString.hexToBuffer(binaryData);
				lc = (byte) data.length;
			}
			// Record 1, P2 0x04 and data "AABB" give 00 D2 01 04 02 AA BB 00.
			return buildAndSendApdu((byte) insWriteRecord, (byte) recNo, (byte) P2,
					(byte) lc, data, (byte) 0, outputStream, inputStream,
					responseBuffer);

		} catch (NumberFormatException e) {
			return PARAM_ERROR;
		}	
	}
	
	/*******************************************************************************************/

	/**
	 * Update data bytes in a transparent elementary file Updating continues 
	 * at the first byte of the specified file until the last byte sent.
	 * @param blShortFileId specifies whether the Short File Identifier is used or not
	 * @param P1 If the Short File Identifier is false, P1 is the File Identifier or path
	 * @param P2 P1 and/or 2 specify the offset of the first byte to be updated.
	 * @param stBinaryData The data of the file being written
	 * @param bResponseBuffer buffer array to store response and length
	 * 
	 * @return length of the response or an error code
	 */
	public int iSCUpdateBinary(boolean blShortFileId, byte P1, byte P2,
			String stBinaryData, byte[] bResponseBuffer) {

		
		// Update Binary takes the same arguments and passes the same gates as iSCWriteBinary; only
		// the INS byte sent differs.
		if (setup.getFullMode() == false)
		{
			return SC_DEMO_VERSION;
		}
		
		
		if ( (setup.getModeCode() == Setup.modePrimarySmartCard) && setup.getPrimarySmartCardEnabled() == false )
			return SC_INACTIVE_PERIPHERAL;
					
		if ( (setup.getModeCode() == Setup.modeSecondarySmartCard) && setup.getSecondarySmartCardActive() == false )
			return SC_INACTIVE_PERIPHERAL;

		if (setup.getStreamsChanged()  && setup.getSmartCardStreamChanged() )
			reinitStreams();
		
		
		int iVerify = checkReaderReady();
		if (iVerify != 0)
			return iVerify;		
		
		if ( !(!powerPending  && ( (setup.getModeCode() == Setup.modePrimarySmartCard) || (setup.getModeCode() == Setup.modeSecondarySmartCard)) ) )
		{			
			if (checkSlotReady() != SC_SUCCESS ) 
			return SC_INACTIVE_PERIPHERAL;			
		}
		
		
		if (outStream == null || inStream == null)
			return SC_FAILURE;

		return updateBinaryCommand(outStream, inStream, blShortFileId, P1, P2, stBinaryData, bResponseBuffer);

	}

	/**
	 * Same layout as writeBinaryCommand with INS 0xD6.
	 */
	private int updateBinaryCommand(OutputStream outputStream,
			InputStream inputStream, boolean _blShortFileId, byte _P1, byte P2,
			String stBinaryData, byte[] responseBuffer)  {

		// CMD  INS(insUpdateBinary - D6) P1File Idetifier, P2 Offset, Lc(length of bytes to be written), data bytes
		int bLC = 0x00;  						// The calculated Length

		byte[] data = new byte[0];		

		if (inputStream == null || outputStream == null)
			return PARAM_ERROR;

		try {
			if (stBinaryData != null && !stBinaryData.equals("")) 
			{
				data = HexString.hexToBuffer(stBinaryData);
				bLC = (byte) data.length;
			}
			// Short file id addressing flips P1's top bit, as in writeBinaryCommand.
			if (_blShortFileId) 
				_P1 -= 0x80; // flips b8 of P1 for Short File Identifier addressing
			return buildAndSendApdu((byte) insUpdateBinary, (byte) _P1, (byte) P2,
					(byte) bLC, data, (byte) 0, outputStream, inputStream,
					responseBuffer);

		} catch (NumberFormatException e) {
			return PARAM_ERROR;
		}
	}

	/*******************************************************************************************/
	
	/**
	 * Update bytes referenced by their record number in a linear variable-length 
	 * or cyclic file.
	 * @param bRecNo		The record number or one of the identifiers 
	 * @param P2			the conditions under which the selected file is to be accessed
	 * @param stBinaryData 	The data of the file being written
	 * @param bResponseBuffer buffer array to store response and length
	 * 
	 * @return int return status if the operation was successful or not
	 */
	public int iSCUpdateRecord(byte bRecNo, byte P2, String stBinaryData,
			byte[] bResponseBuffer) {

		

		// Update Record is gated like iSCWriteRecord; updateRecordCommand builds the same layout
		// with its own INS byte.
		if (setup.getFullMode() == false)
		{
			return SC_DEMO_VERSION;
		}
		
		
		if ( (setup.getModeCode() == Setup.modePrimarySmartCard) && setup.getPrimarySmartCardEnabled() == false )
			return SC_INACTIVE_PERIPHERAL;
					
		if ( (setup.getModeCode() == Setup.modeSecondarySmartCard) && setup.getSecondarySmartCardActive() == false )
			return SC_INACTIVE_PERIPHERAL;

		if (setup.getStreamsChanged()  && setup.getSmartCardStreamChanged() )
			reinitStreams();
		
		
		int iVerify = checkReaderReady();
		if (iVerify != 0)
			return iVerify;		
		
		if ( !(!powerPending  && ( (setup.getModeCode() == Setup.modePrimarySmartCard) || (setup.getModeCode() == Setup.modeSecondarySmartCard)) ) )
		{			
			if (checkSlotReady() != SC_SUCCESS ) 
			return SC_INACTIVE_PERIPHERAL;			
		}
		
		
		if (outStream == null || inStream == null)
			return SC_FAILURE;
		
		return updateRecordCommand(outStream, inStream, bRecNo, P2, stBinaryData, bResponseBuffer);

	}

	/**
	 * Same layout as writeRecordCommand with INS 0xDC.
	 */
	private int updateRecordCommand(OutputStream outputStream,
			InputStream inputStream, byte recNo, byte P2, String binaryData,
			byte[] responseBuffer)  {

		// CMD  INS(insUpdateRecord - DC) P1(recNo) P2 Lc (data bytes)
		
		int lc = 0;

		byte[] data = new byte[0];		

		if (inputStream == null || outputStream == null)
			return PARAM_ERROR;

		try {
			if (binaryData != null && !binaryData.equals("")) 
			{
				data = HexString.hexToBuffer(binaryData);
				lc = (byte) data.length;
			}


			// Record 3, P2 0x04 and data "01" give 00 DC 03 04 01 01 00.
			return buildAndSendApdu((byte) insUpdateRecord, (byte) recNo, (byte) P2,
					(byte) lc, data, (byte) 0, outputStream, inputStream,
					responseBuffer);

		} catch (NumberFormatException e) {
			return PARAM_ERROR;
		}	
	}
	
	/*******************************************************************************************/
	
	/**
	 * Update bytes in a transparent elementary file by replacing current
	 * data by FFH bytes without indicating the number of bytes to be reset.
	 * @param blShortFileId whether this ShortFileIdentifier bit is used (or not)
	 * @param P1 If the Short File Identifier is false, P1 is the File Identifier or path
	 * @param P2 P1 and/or 2 specify the offset of the first byte to be updated.
	 * @param stBinaryData The data of the file being written
	 * @param bResponseBuffer buffer array to store response and length
	 * 
	 * @return int return status if the data was successfully erased or not
	 */	
	public int iSCEraseBinary(boolean blShortFileId, byte P1, byte P2,
			String stBinaryData, byte[] bResponseBuffer) {
		
		
		// stBinaryData becomes the data field of the erase APDU as given; its content is not
		// checked here.
		if (setup.getFullMode() == false)
		{
			return SC_DEMO_VERSION;
		}
		
		
		if ( (setup.getModeCode() == Setup.modePrimarySmartCard) && setup.getPrimarySmartCardEnabled() == false )
			return SC_INACTIVE_PERIPHERAL;
					
		if ( (setup.getModeCode() == Setup.modeSecondarySmartCard) && setup.getSecondarySmartCardActive() == false )
			return SC_INACTIVE_PERIPHERAL;

		if (setup.getStreamsChanged()  && setup.getSmartCardStreamChanged() )
			reinitStreams();
		
		
		int iVerify = checkReaderReady();
		if (iVerify != 0)
			return iVerify;		
		
		if ( !(!powerPending  && ( (setup.getModeCode() == Setup.modePrimarySmartCard) || (setup.getModeCode() == Setup.modeSecondarySmartCard)) ) )
		{			
			if (checkSlotReady() != SC_SUCCESS ) 
			return SC_INACTIVE_PERIPHERAL;			
		}
		
		
		if (outStream == null || inStream == null)
			return SC_FAILURE;

		return eraseBinaryCommand(outStream, inStream, blShortFileId, P1, P2, stBinaryData, bResponseBuffer);

	}

	/**
	 * The stLength hex string is sent as the data field, with Lc equal to its byte count.
	 */
	private int eraseBinaryCommand(OutputStream outputStream,
			InputStream inputStream, boolean _blShortFileId, byte _P1,
			byte _P2, String stLength, byte[] responseBuffer)  {

		// CMD  INS(insEraseBinary - 0E) P1File Idetifier, P2 Offset, Lc(length of bytes to be erased), data bytes
		int lc = 0x00;  						// The calculated Length
		
		byte[] data = new byte[0];	

		if (inputStream == null || outputStream == null)
			return PARAM_ERROR;

		try {
			
			if (stLength != null && !stLength.equals("")) 
			{
				data = HexString.hexToBuffer(stLength);
				lc = (byte) data.length;
			}

			
			// Short file id addressing flips P1's top bit, so 0x05 becomes 0x85.
			if (_blShortFileId) // if it is true
				_P1 -= 0x80; // flips b8 of P1 for Short File Identifier addressing
			
			// With an empty stLength the APDU is 00 0E P1 P2 00, header plus Le.
			return buildAndSendApdu((byte) insEraseBinary, (byte) _P1, (byte) _P2,
					(byte) lc, data, (byte) 0, outputStream, inputStream, responseBuffer);

		} catch (NumberFormatException e) {
			return PARAM_ERROR;
		}
	}
	
	/*******************************************************************************************/

	/**
	 * Append a record at the end of the linear variable-length
	 *	or cyclic file.
	 * @param P1 The Short File Identifier coded in b8 to b4 of P1
	 * @param P2 the conditions under which the selected file is to be accessed
	 * @param stBinaryData The data of the file being written
	 * @param bResponseBuffer buffer array to store response and length
	 * 
	 * @return int return status if the operation was successful or not
	 */	
	public int iSCAppendRecord(byte P1, byte P2, String stBinaryData,
			byte[] bResponseBuffer) {

		// P1 is used as given; unlike the binary commands, there is no short file id flag that
		// flips it.
		if (setup.getFullMode() == false)
		{
			return SC_DEMO_VERSION;
		}
		
		if ( (setup.getModeCode() == Setup.modePrimarySmartCard) && setup.getPrimarySmartCardEnabled() == false )
			return SC_INACTIVE_PERIPHERAL;
					
		if ( (setup.getModeCode() == Setup.modeSecondarySmartCard) && setup.getSecondarySmartCardActive() == false )
			return SC_INACTIVE_PERIPHERAL;

		if (setup.getStreamsChanged()  && setup.getSmartCardStreamChanged() )
			reinitStreams();
		
		
		int iVerify = checkReaderReady();
		if (iVerify != 0)
			return iVerify;
		
		if ( !(!powerPending  && ( (setup.getModeCode() == Setup.modePrimarySmartCard) || (setup.getModeCode() == Setup.modeSecondarySmartCard)) ) )
		{			
			if (checkSlotReady() != SC_SUCCESS ) 
			return SC_INACTIVE_PERIPHERAL;			
		}
		
		
		
		if (outStream == null || inStream == null)
			return SC_FAILURE;
		
		

		return appendRecordCommand(outStream, inStream, P1, P2, stBinaryData,
				bResponseBuffer);

	}

	/**
	 * P1 is passed through unchanged. The APDU is 00 E2 P1 P2 Lc data 00.
	 */
	private int appendRecordCommand(OutputStream outputStream,
			InputStream inputStream, byte _P1, byte _P2, String stBinaryData,
			byte[] responseBuffer)  {

		// CMD  INS(insAppendRecord - E2) P1 P2 Lc (data bytes)
		
		int lc = 0;

		byte[] data = new byte[0];		

		if (inputStream == null || outputStream == null)
			return PARAM_ERROR;

		try {
			
			if (stBinaryData != null && !stBinaryData.equals("")) {
				data = HexString.hexToBuffer(stBinaryData);
				lc = (byte) data.length;
			}

			// P1 0x08, P2 0x00 and data "AA" give 00 E2 08 00 01 AA 00.
			return buildAndSendApdu((byte) insAppendRecord, (byte) _P1, (byte) _P2,
					(byte) lc, data, (byte) 0, outputStream, inputStream,
					responseBuffer);

		} catch (NumberFormatException e) {
			return PARAM_ERROR;
		}

	}

/*********************************************************************************************/

	private int buildAndSendApdu(byte ins, byte _P1, byte _P2, byte lc, byte[] data,
										byte le, OutputStream outputStream, InputStream inputStream, byte[] responseBuffer) {

		// Gathers the APDU bytes before they are turned into hex text for sendApduCommand.
		ByteBuffer commandBuffer = new ByteBuffer();
		String stCommand;

		// CLA is always 0, so every APDU built here is 00 INS P1 P2 followed by the optional
		// fields.
		int CLA = 0;
	
		byte[] cmdHeader = new byte[] { (byte) CLA, ins, _P1, _P2};
		
		// The mask turns the signed bytes into 0..255, so lc = (byte) 200 = -56 becomes 200 again.
		// Neither value can be negative afterwards, so Le is always appended. A data length of 256
		// wraps to Lc 0 and is sent as a header plus Le only.
		int iLc =  0x000000FF & ((int) lc);
		int iLe =  0x000000FF & ((int) le);
		
		if (inputStream == null || outputStream == null) {
			return PARAM_ERROR;

		}

		if ((iLc < 0) && (iLe < 0) ) 				// if Lc and Le both, are absent
		{

			commandBuffer.appendBytes(cmdHeader);
		} 
		else if ((iLc <= 0)	 && (iLe >= 0)) 		// if Lc is absent, only Le is added
		{

			// Reached when Lc is 0, as for Read Binary: 00 B0 P1 P2 Le.
			commandBuffer.appendBytes(cmdHeader);
			commandBuffer.appendByte(le);
		}
		else if ((iLc > 0) && (iLe < 0)) 			// if Lc is present but Le is absent
		{
			commandBuffer.appendBytes(cmdHeader);		// adding CLA(1 byte) INS(1 byte) P1(1 byte) P2(1 byte)
			commandBuffer.appendByte(lc);
			commandBuffer.appendBytes(data);
		} else if ((iLc > 0 ) && (iLe >= 0)) 		// if both Lc and Le are present
		{
			
			// Reached when Lc is 1 to 255: header, Lc, data and Le, in that order.
			commandBuffer.appendBytes(cmdHeader);
			commandBuffer.appendByte(lc);
			commandBuffer.appendBytes(data);
			commandBuffer.appendByte(le);
		} else {
			return PARAM_ERROR;
		} 

		byte[] commandBytes = commandBuffer.getBuffer();

		stCommand = HexString.bufferToHex(commandBytes);
		
		if (help)
			Log.d(logTag, "Command Sent:\n<" + stCommand + ">");



		// The APDU travels as a hex string and is parsed again by sendApduCommand, which prefixes
		// the reader command byte 0x15.
		return sendApduCommand(outputStream, inputStream, stCommand,
				responseBuffer);
	}

	
	/********************************************************************************************/
	
/**
 * Set operating mode of card after the power activation.
 * @param iMode The operating mode (SC_ISO_MODE or SC_EMV_MODE)
 * @return 0 for success or an error code
 */

		
	public int iSetOperatingMode(int iMode)
	{
		// Full mode is required here too, and the same slot, stream and reader gates run before
		// iMode is examined.
		if (setup.getFullMode() == false)
		{
			return SC_DEMO_VERSION;
		}
		
		if ( (setup.getModeCode() == Setup.modePrimarySmartCard) && setup.getPrimarySmartCardEnabled() == false )
			return SC_INACTIVE_PERIPHERAL;
					
		if ( (setup.getModeCode() == Setup.modeSecondarySmartCard) && setup.getSecondarySmartCardActive() == false )
			return SC_INACTIVE_PERIPHERAL;

		
		if (setup.getStreamsChanged()  && setup.getSmartCardStreamChanged() )
			reinitStreams();
		
		
		int iVerify = checkReaderReady();
		if (iVerify != 0)
			return iVerify;		

		if ( !(!powerPending  && ( (setup.getModeCode() == Setup.modePrimarySmartCard) || (setup.getModeCode() == Setup.modeSecondarySmartCard)) ) )
		{			
			if (checkSlotReady() != SC_SUCCESS ) 
			return SC_INACTIVE_PERIPHERAL;			
		}
		
		
		
		if ( (outStream == null) || (inStream == null) )
			return SC_FAILURE;
		
		// Only 0x15 (SC_ISO_MODE) and 0x16 (SC_EMV_MODE) are accepted. They become reader strings
		// "170047" and "170045".
		if  ( (iMode == 0x15) || (iMode == 0x16) )
		{
			String stCommand = "";
			// 270 bytes passes the 260-byte minimum checked by sendOperatingModeCommand.
			byte[] responseBuffer = new byte[270];
			// Only the first data byte of the reply is compared below.
			int iresponeNeeded = 1;
			
			if (iMode == 0x15)
				stCommand = "1700" + String.format("%02X", 0x47);
			
			else if(iMode == 0x16)
				stCommand = "1700" + String.format("%02X", 0x45);
			
			// sendOperatingModeCommand frames the string itself, so this call advances the current
			// slot's toggle.
			int iRetval = sendOperatingModeCommand(outStream, inStream, stCommand, responseBuffer);
			
			// Negative codes pass straight through. A zero-length reply returns 0, the same value
			// as SC_SUCCESS.
			if ( iRetval < 1)
			{
				return iRetval;
			}
			else
			{
				
				if (help)
					Log.d(logTag, "Resp: " + HexString.bufferToHex(responseBuffer, 0, iresponeNeeded));
				
				// The first data byte as two-digit hex text, such as "47", which is compared as a
				// string.
				String stResp = HexString.bufferToHex(responseBuffer, 0, iresponeNeeded);
				
				// Either echo byte is accepted regardless of which mode was requested.
				if (stResp.equals("47") || stResp.equals("45"))
				{

					
					if (help)
						Log.d(logTag, "Resp:.......... " + stResp);
					
					return SC_SUCCESS;
				}
				else
					return SC_FAILURE;
			}
		}
		
		else
			return PARAM_ERROR;
	}
	
	/**
	 * Same exchange as sendApduCommand except that the string is framed without the 0x15 prefix.
	 * The caller's buffer must hold at least 260 bytes.
	 */
	private int sendOperatingModeCommand(OutputStream outputStream,	InputStream inputStream, String stCommand, byte[] responseBuffer)
	{
		// Called with "170047" or "170045", which become the three bytes 17 00 47 or 17 00 45
		// before framing.
		byte[] baCmdHex= HexString.hexToBuffer(stCommand);
		
		if (help)
			Log.d(logTag, "b " + isoMode);
		
		if (help)
			Log.d(logTag, "b " + HexString.bufferToHex(baCmdHex));

		refreshCardState();
		
		if ( isoMode)
		{
			baCmdHex = buildIsoFrame(baCmdHex);					
		}
		else
		if (emvMode )
		{
			baCmdHex = buildEmvFrame(baCmdHex);
		}
		else
			return PARAM_ERROR;




		
		if (help)
			Log.d(logTag, "b " + HexString.bufferToHex(baCmdHex));
		

		if (inputStream == null || outputStream == null)
			return PARAM_ERROR;
		

		// Checked after framing, so a short buffer is refused without sending, although the slot's
		// toggle has already advanced.
		if( responseBuffer.length < 260)				// Basic Error Handling
		{
			return PARAM_ERROR;
		}
		
		
		if (help)
			Log.d(logTag, "d " + baCmdHex);
		
	
		int iRetVal = 0;
		// Holds up to 300 bytes of raw reply from one read; only the data part reaches
		// responseBuffer.
		byte[] reportBuf = new byte[300];

		// As in sendApduCommand, this pause comes before the timer starts, so the 10 s limit
		// covers only transceive.
		SystemClock.sleep(200);
		
		try {
			
		startTimeoutTimer();	
		iRetVal = transceive(baCmdHex, (byte) 0x07, outputStream, inputStream, reportBuf);
		cancelTimeoutTimer();
		
		
		} catch (Exception e) {
			// errorCode is 0x06 only when transceive saw timedOut during this exchange.
			if (errorCode == 0x06)
				return -1;
		}

		if (iRetVal < 0)
			return -1;
		// A failed exchange reads 0 bytes; a reply frame has at least 5.
		if (iRetVal < 5)
			return SC_FAILURE;
		
		if (help)
			Log.d(logTag, "Respose is: " + reportBuf.length + "\n" + HexString.bufferToHex(reportBuf,0,iRetVal));						


		int ret = statusToErrorCode(reportBuf[3]);
		
		if ( reportBuf[3] == 0x00 )
		{
			// This skips the 4 leading reply bytes and the trailing one, e.g. a 9-byte reply
			// copies 4 bytes.
			System.arraycopy( reportBuf, 4, responseBuffer, 0, iRetVal - 5);
			return iRetVal-5;
		}
		else if (reportBuf[3] == (byte)0xE7 && reportBuf[4] == 0x61 )
		{
			// more response data is waiting, fetch it with GET RESPONSE
			SystemClock.sleep(200);
			// A fresh 270-byte buffer passes sendApduCommand's 256-byte minimum; its data is
			// copied over afterwards.
			int responseLength = 270;
			byte[] responseBufferNew = new byte[responseLength]; 
			// GET RESPONSE here asks for Le 0x14, i.e. 20 bytes, while sendApduCommand asks for
			// 0xFF.
			String stApduCommand = "00C0000014";
			int rv = sendApduCommand(outputStream, inputStream, stApduCommand, responseBufferNew);
			
			// A zero or negative rv is returned without copying, so responseBuffer keeps whatever
			// it held before.
			if (rv > 0)
				System.arraycopy(responseBufferNew, 0, responseBuffer, 0, rv);
			
			return rv;
			
		}
		else if ( reportBuf[3] != 0x00 )
		{
			// Error replies still copy their data part, but the mapped error code is returned
			// instead of a length.
			System.arraycopy( reportBuf, 4, responseBuffer, 0, iRetVal - 5);
			return ret;
		}
		else
			return SC_FAILURE;
		
	}

	
	
	/**
	 * General Function for sending commands to the Smart Card. This is a single function for every type of smart card command.
	 * This function is used if you have the smart card command and you do not want to use any interface function.
	 * Just put your command in stApduCommand and response will be returned in responseBuffer.
	 * If you command needs Le field, then you need to put the Length of the response in Le and the response buffer with that much space.
	 * If Le is not needed keep it 0, but make sure you have a big response buffer to store all the response.
	 * 
	 * @param stApduCommand 	The Smart Card command
	 * @param bRespData			Buffer containing ICC Response
	 * 
	 * @return  Integer: 		length of the Response
	 */
	public int iSendReceiveApduCommand(String stApduCommand, byte[] bRespData)
	{
		// stApduCommand is a raw APDU in hex without the reader prefix. bRespData must hold at
		// least 256 bytes, and the result is the data length or a negative code.
		if (setup.getFullMode() == false)
		{
			return SC_DEMO_VERSION;
		}
		
		// The slot tests come before the stream refresh and the reader check, as in iSCPowerDown.
		if ( (setup.getModeCode() == Setup.modePrimarySmartCard) && setup.getPrimarySmartCardEnabled() == false )
			return SC_INACTIVE_PERIPHERAL;
					
		if ( (setup.getModeCode() == Setup.modeSecondarySmartCard) && setup.getSecondarySmartCardActive() == false )
			return SC_INACTIVE_PERIPHERAL;

		if (setup.getStreamsChanged() && setup.getSmartCardStreamChanged() )
			reinitStreams();
		
		
		int iVerify = checkReaderReady();
		if (iVerify != 0)
			return iVerify;		
		
		if ( !(!powerPending  && ( (setup.getModeCode() == Setup.modePrimarySmartCard) || (setup.getModeCode() == Setup.modeSecondarySmartCard)) ) )
		{			
			if (checkSlotReady() != SC_SUCCESS ) 
			return SC_INACTIVE_PERIPHERAL;			
		}

		if (outStream == null || inStream == null)
			return SC_FAILURE;
		// For example, "00B0000010" becomes the reader bytes 15 00 B0 00 00 10 inside
		// sendApduCommand, before framing.
		return sendApduCommand(outStream, inStream, stApduCommand, bRespData);
		
	}
	
	
/*****************************************Smart Card Send & Receive Functions **************************************/
	/**
	 * <p>
	 * This method transceives the APDU command and gets the response from the
	 * card.
	 * </p>
	 * 
	 * 
	 * @param responseBuffer Response Buffer to be returned to the caller
	 * @return length of the response or an error code
	 */
	
	private int sendApduCommand(OutputStream outputStream,	InputStream inputStream, String stCommand, byte[] responseBuffer) {
		
		// Wraps an APDU hex string in reader command 0x15 and a slot frame, then unpacks the
		// reply. The reply's byte 3 is the status, the data starts at byte 4, and the last byte is
		// not copied. A 9-byte reply therefore yields 4 data bytes and returns 4.
		byte cardCommand[]= null;
		
		// Converting the string of Command to Hex
		cardCommand = HexString.hexToBuffer("15" + stCommand);
		// The frame's one-byte length holds at most 255 command bytes.
		if ( cardCommand.length > 255 )
			return PARAM_ERROR;
		
		// This must run before framing because it can switch slots and reset or toggle the PCB
		// counters used by the frame builders.
		refreshCardState();
		
		if ( isoMode )
		{
			cardCommand = buildIsoFrame(cardCommand);					
		}
		else if (emvMode )
		{
			// With counters 42/00, the command 15 00 B0 00 00 10 becomes 42 00 06 15 00 B0 00 00
			// 10 F1 in this slot.
			cardCommand = buildEmvFrame(cardCommand);
		}
		else
		{
			// No slot is active: refused before anything is sent and without advancing a toggle.
			return PARAM_ERROR;
		}

		
		if (inputStream == null || outputStream == null)
			return PARAM_ERROR;
		

		// The caller's buffer must hold at least 256 bytes; smaller buffers get PARAM_ERROR before
		// anything is sent.
		if( responseBuffer.length < 256)				// Basic Error Handling
		{
			return PARAM_ERROR;
		}
		
		int iRetVal = 0;
		// Receives the raw reply; responseBuffer gets iRetVal - 5 bytes starting at offset 4.
		byte[] reportBuf = new byte[300];

		// This pause happens before the timeout timer starts, so it is not counted in the 10 s
		// limit.
		SystemClock.sleep(200);
		

		
		try {
			
		// Start and cancel bracket transceive as a whole, so the junk-flush waits inside it count
		// toward the 10 s limit.
		startTimeoutTimer();	
		iRetVal = transceive(cardCommand, (byte) 0x07, outputStream, inputStream, reportBuf);
		cancelTimeoutTimer();
		
		
		} catch (Exception e) {
			if (errorCode == 0x06)
				return -1;
		}
			
		// -1 is READ_TIME_OUT from transceive's timeout path; PARAM_ERROR (-2) after a timeout
		// also lands here and becomes -1.
		if (iRetVal < 0)
			return -1;
		// A failed exchange reads 0 bytes; a reply frame has at least 5.
		if (iRetVal < 5)
			return SC_FAILURE;
				
		if (help)
			Log.d(logTag, "Respose is: " + reportBuf.length + "\n" + HexString.bufferToHex(reportBuf,0,iRetVal));
		

		// Computed before the branches, so even a success status passes through the table lookup.
		// Only the last branch uses the result.
		int ret = statusToErrorCode(reportBuf[3]);
		
		if ( reportBuf[3] == 0x00 )
		{
			System.arraycopy( reportBuf, 4, responseBuffer, 0, iRetVal - 5);
			return iRetVal-5;
		}
		else if (reportBuf[3] == (byte)0xE7 && reportBuf[4] == 0x61 )
		{
			// more response data is waiting, fetch it with GET RESPONSE
			SystemClock.sleep(200);
			int responseLength = 270;
			byte[] responseBufferNew = new byte[responseLength]; 
			// Status 0xE7 with 0x61 next means more response data is waiting. GET RESPONSE with Le
			// 0xFF is sent through this same method, so it is framed again and advances the PCB
			// toggle a second time.
			String stApduCommand = "00C00000FF";
			int rv = sendApduCommand(outputStream, inputStream, stApduCommand, responseBufferNew);
			
			if (rv > 0)
				System.arraycopy(responseBufferNew, 0, responseBuffer, 0, rv);
			
			return rv;
			
		}
		else if ( reportBuf[3] == (byte)0xE7 )
		{
			// Status 0xE7 without 0x61 is handled like success: the data part is copied and its
			// length returned, not CARD_RESP_ERROR.
			System.arraycopy( reportBuf, 4, responseBuffer, 0, iRetVal - 5);
			return iRetVal - 5;
		}
		else if ( reportBuf[3] != 0x00 )
		{
			// Other nonzero statuses also copy the data part but return the mapped code; status
			// 0x05, for example, gives -2005.
			System.arraycopy( reportBuf, 4, responseBuffer, 0, iRetVal - 5);
			return ret;
		}
		
		else
			return SC_FAILURE;

	}

	
	/**
	 * 
	 Converting the Status Bytes to some Relevant Name
	 * @param status SW1 Status Byte for the error
	 * @return errorNames Name of Error based on SW1 value
	 */
	private String getStatusName(byte status) {
		// Returns the table name with the status appended, e.g. status 0x01 gives
		// "UNKNOWN_DRIVER_01". Bytes missing from the table give "".
		for (int i = 0; i < statusCodes.length; i++) {
			if (statusCodes[i] == status) {
				return errorNames[i] + String.format("_%02X", statusCodes[i]);
			}
		}

		return "";
	}

	
	/**
	 * Converting the Status Bytes to Illegal Path or other non-Driver Errors
	 * @param status SW1 Status Byte for the error
	 * @return Err Error code for the calling code
	 * 
	 */
	
	private int statusToErrorCode(byte status) {
		// statusCodes and errorNames are parallel arrays of 28 entries. A status at index i
		// becomes -(2000 + i): index 1 gives -2001 (UNKNOWN_DRIVER) and index 14 gives -2014.
		// Bytes missing from the table give SC_FAILURE.
		for (int i = 0; i < statusCodes.length; i++) {
			if (statusCodes[i] == status) {
				return -1 * (2000 + i);
			}
		}

		return SC_FAILURE; // returning some non driver error to caller of
													// API
	}

	/**
	 * A fresh task each time, because a TimerTask can be scheduled only once.
	 */
	private TimerTask newJunkTask() {
		return new SmartCardInterruptTask(this);
	}

	/**
	 * Starts the junk thread and a one-shot task 300 ms later. A failure leaves errorCode at
	 * SC_FAILURE.
	 */
	private void startJunkTimer() {
		try {

			if (help)
				Log.i(logTag, "Start Junk Timer.........");
			
			// The flusher thread starts before the timer, and both the thread and the task receive
			// this object.
			junkThread = new SmartCardJunkFlusher(this);
			junkThread.start();		
					
			junkTimer = new Timer();
			junkTask = newJunkTask();
			junkTimer.schedule(junkTask, junkDelayMillis);
			
		} catch (Exception e) {
			errorCode = SC_FAILURE;
		}
	}

	/**
	 * Stops the junk thread and timer and marks the flush done. A call that finds them already
	 * null ends in the catch and sets errorCode to SC_FAILURE.
	 */
	private void cancelJunkTimer() {

		try {

			if (help)
				Log.i(logTag, "Cancel Junk Timer.........");
			
			// If junkThread is already null, the NullPointerException here skips the rest, so
			// junkFlushed is not set and the timer is not cancelled.
			junkThread.interrupt();
			junkThread = null;

			junkTimer.cancel();
			junkTask = null;
			junkTimer = null;
			junkThread = null;
			
			junkFlushed = true;
			
		} catch (Exception e) {
			errorCode = SC_FAILURE;
		}
	}

	
	private Timer junkTimer;
	private TimerTask junkTask;
	private long junkDelayMillis = 300;
	/**
	 * Volatile because the junk thread and task run on other threads while flushJunkData polls it.
	 */
	volatile boolean junkFlushed = false;
	SmartCardJunkFlusher junkThread;
	
	/**
	 * Clears junkFlushed and polls every 50 ms until another thread or cancelJunkTimer sets it,
	 * then waits 500 ms more. Exceptions are only printed.
	 */
	private void flushJunkData() {

		try {
			
			if (help)
				Log.i(logTag, "FlushJunkData");
			
			// Cleared before the thread starts, so a value left by the previous flush cannot end
			// this wait at once.
			junkFlushed = false;
			
				
			startJunkTimer();
				
			// Nothing in this method sets junkFlushed, so this loop depends on the junk thread or
			// task ending the wait.
			do {
				if (help)
					Log.e(logTag, "Waiting for Junk......!");
					
					Thread.sleep(50);
			}while (junkFlushed == false);
			
			cancelJunkTimer();
			// The first call already set junkThread to null, so this one ends in its catch and
			// sets errorCode to SC_FAILURE; transceive's callers test errorCode only for 0x06.
			cancelJunkTimer();
			
			if (help)
				Log.i(logTag, "Just a sleep......!");
			Thread.sleep(500);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends one framed command and reads one reply. It returns the byte count read, READ_TIME_OUT
	 * (-1) when timedOut is seen, PARAM_ERROR when an exception follows a timeout, and 0 for null
	 * streams or any other exception before the read.
	 */
	private int transceive(byte[] command, byte responseTime,
			OutputStream outputStream, InputStream inputStream,
			byte[] responseBuffer) {

		int responseLength = 0;

		

		// Both flags are cleared for every exchange, so errorCode 0x06 seen by a caller belongs to
		// this exchange only.
		timedOut = false;
		errorCode = 0;

		if (inputStream == null || outputStream == null)
			return 0;

		try {

			// Clearing out the inputstream for existing Junk Data
			flushJunkData();
			
			// The minimum fixed delay per exchange is 50 + 200 ms here plus 500 ms after flushing
			// and 500 ms before reading, about 1.25 s, not counting the junk wait.
			outputStream.flush();
			SystemClock.sleep(50);
			outputStream.write(command);
			SystemClock.sleep(200);
			
			
			if (help)
				Log.d(logTag, "Sent Data:" + HexString.bufferToHex(command));

			
			// Holding the stream's monitor keeps other code that synchronizes on the same stream
			// from reading between the wait and the read.
			synchronized (inputStream) {
				// This loop spins without sleeping until bytes are available or timedOut becomes
				// true. This method clears timedOut and never sets it, so without a running
				// timeout timer a silent reader keeps this thread here.
				do {
						// Checked before each available() call, so a timeout set during the spin
						// is returned on the next pass.
						if (timedOut) {
							if (help)
								Log.d(logTag, "Timeout Occourred");
							
							errorCode = 0x06; // Timeout Error Code
							return READ_TIME_OUT;
						}
	
						// If there is something in the input Stream buffer then loop
						// will stop...
				} while (inputStream.available() <= 0);
				
				// Only the sign of responseTime matters; every caller passes a positive value.
				// Zero or negative skips the read and returns 0.
				if (responseTime > 0)
				{
					// Let the full data get accomodated in the input stream
					SystemClock.sleep(500);
					
					// Now read the available data into the response Buffer
					responseLength = inputStream.read(responseBuffer);
				}// If the response time is negative or zero

			}// Synchronized inputs

		} catch (Exception e) {
			if (help)
				Log.d(logTag, "Send Exception generated");
		
			// If a time out occurred
			if (errorCode == 0x06)
				return PARAM_ERROR;
		}

		// 0 means the read was skipped or an exception happened without a timeout; callers treat
		// anything under 5 as a failed exchange.
		return responseLength;
	}

	
	/**
	 * Returns both slots to pcbInit 0x42 and toggle 0x00.
	 */
	private void resetPcbCounters() {
		pcbToggleA = 0x00;
		pcbInitA = 0x42;
		
		pcbToggleB = 0x00;
		pcbInitB = 0x42;		
	}

	
	/**
	 * Also flipped after every ISO frame in buildIsoFrame; this extra flip comes only from
	 * refreshCardState.
	 */
	private void togglePcbA() {
		if(pcbToggleA == 0x00)
			pcbToggleA = 0x40;
		else
			pcbToggleA = 0x00;
	}

	/**
	 * Secondary-slot counterpart of togglePcbA, called only from refreshCardState; buildEmvFrame
	 * flips the same field after each frame.
	 */
	private void togglePcbB() {
		if(pcbToggleB == 0x00)
			pcbToggleB = 0x40;
		else
			pcbToggleB = 0x00;
	}
	
	
	/**
	 * Builds the ISO slot frame: [pcbInitA, pcbToggleA, length, command..., XOR checksum], dataLen
	 * + 4 bytes. For example, command {0x11} with counters 0x42/0x00 gives 42 00 01 11 52, because
	 * 0x42 ^ 0x00 ^ 0x01 ^ 0x11 = 0x52.
	 */
	private byte[] buildIsoFrame(final byte[] commandBuffer) {
		
		byte[] frameCommand = null;
		
		// sendApduCommand refuses commands over 255 bytes before framing, so for its frames
		// dataLen equals the command length.
		int dataLen = commandBuffer.length&0x000000FF;
		
		
		frameBuffer[0] = (byte) pcbInitA;
		frameBuffer[1] = (byte) pcbToggleA;

		// Unlike buildEmvFrame, which casts dataLen, this takes the first byte HexString makes
		// from Integer.toHexString of the length, such as the text "1f" for 31.
		frameBuffer[2] = HexString.hexToBuffer(Integer.toHexString(commandBuffer.length))[0];
		
		
		// frameBuffer holds 259 bytes, the largest frame that the one-byte length allows: 255
		// command bytes, 3 header bytes and the checksum.
		for (int k = 0; k < dataLen; k++)
			frameBuffer[k + 3] = commandBuffer[k];

		// The checksum covers indices 0 to dataLen + 2 and is stored at index dataLen + 3. The
		// copy below therefore takes dataLen + 4 bytes.
		frameBuffer = appendChecksum(frameBuffer, dataLen + 3);
		
		
		//Toggle next time....
		if(pcbToggleA == 0x00)
			pcbToggleA = (byte) 0x40;
		else
			pcbToggleA = 0x00; 			
		
		
		
		// Create new frame without the extra leading zeros in front of buffer
		frameCommand = new byte[dataLen + 4];
		System.arraycopy(frameBuffer, 0, frameCommand, 0, (dataLen + 4) );

		return frameCommand;

	}

	
	/**
	 * Same frame layout as buildIsoFrame but with the secondary slot's counters.
	 */
	private byte[] buildEmvFrame(final byte[] commandBuffer) {
		
		byte[] frameCommand = null;
		
		int dataLen = commandBuffer.length&0x000000FF;
		
		frameBuffer[0] = (byte) pcbInitB;
		frameBuffer[1] = (byte) pcbToggleB;

		// A plain cast: six command bytes give the length byte 0x06.
		frameBuffer[2] = (byte) dataLen;
		
		for (int k = 0; k < dataLen; k++)
			frameBuffer[k + 3] = commandBuffer[k];

		frameBuffer = appendChecksum( frameBuffer, dataLen + 3 );
		
		//Toggle next time....
		if(pcbToggleB == 0x00)
			pcbToggleB = (byte) 0x40;
		else
			pcbToggleB = 0x00; 			
		
		// Create new frame without the extra leading zeros in front of buffer
		frameCommand = new byte[dataLen + 4];
		System.arraycopy(frameBuffer, 0, frameCommand, 0, (dataLen + 4) );

		return frameCommand;

	}
	
	
	/**
	 * XORs the first len bytes and writes the result into frame[len]. The array is modified in
	 * place and returned, so it must be at least len + 1 long.
	 */
	private static byte[] appendChecksum(final byte[] frame,final int len) {

		// XOR ignores order; the toggled frame 42 40 01 11 gets 0x42 ^ 0x40 ^ 0x01 ^ 0x11 = 0x12.
		byte checksum = (byte) 0x00;

		for (int k = 0; k < len; k++)
			checksum = (byte) ( (byte) checksum ^ frame[k] );

		frame[len] = (byte) checksum;

		return frame;

	}// appendChecksum
	
	
	/**
	 * sleep for ms milliseconds
	 * 
	 * @param ms
	 */
	private void sleepMillis(final int ms) {
		
		try {
 
		    Thread.sleep(ms);
 
		} catch (InterruptedException e) {
		    e.printStackTrace();
		    
		}
		
	}// sleepMillis?	
	
	
	/****************************** Timer Classes for Timeout *****************************************/
	private TimerTask newTimeoutTask() {
		// A new task for each exchange; a TimerTask already scheduled on a Timer cannot be
		// scheduled again.
		return new SmartCardTimeoutTask(this);
	}

	/**
	 * Each call creates a new java.util.Timer with its own background thread and schedules the
	 * task 10 s (1000 * 10 ms) ahead. The matching cancel is what stops that thread.
	 */
	private void startTimeoutTimer() {
		try {
			if (help)
				Log.d(logTag, "Start the " + "Timeout Timer");

			// Each start replaces the field, so a timer started without a matching cancel can no
			// longer be reached from here.
			timeoutTimer = new Timer();
			timeoutTask = newTimeoutTask();
			
			timeoutTimer.schedule(timeoutTask, 1000 * 10);
		}

		catch (Exception e) {

			errorCode = 0x0A;
		}
	}

	/**
	 * Cancels the timer and drops both references. If no timer was started, the catch sets
	 * errorCode to 0x0A.
	 */
	private void cancelTimeoutTimer() {

		try {
			if (help)
				Log.d(logTag, "Cancel " + "the Timeout Timer");

			timeoutTimer.cancel();
			timeoutTask = null;
			timeoutTimer = null;
		} catch (Exception e) {

			errorCode = 0x0A;
		}
	}	

	// Throws any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so a checked exception leaves without being
		// declared.
		throw (T) thrown;
	}

}// SmartCard

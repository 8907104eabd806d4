/*
 * Drives a fingerprint scanner over a pair of byte streams. Each public method refreshes the
 * streams if Setup reports a change, checks licence and peripheral state, and switches the device
 * into FPS mode. It then builds a framed, byte-stuffed, CRC-checked command, waits for a short ACK
 * and reads the reply packets, ACKing or NAKing each after its own CRC check. Results come back as
 * return values or in returnCode, which iGetReturnCode reads. Capture results stay in fields that
 * bGetMinutiaeData and bGetImageData read later, so those calls must follow a capture. The
 * sequence number, template list, page counters and both command templates are static and shared
 * by all instances.
 */
package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class FPSOld {
	/**
	 * Reply to the last template verification, kept on the instance after the call. The verify
	 * workers test byte 3 for the timeout marker before they test for null, so a null reply from a
	 * missing ACK ends in their catch as FAILURE.
	 */
	byte[] verifyResponse = null;

	private static final String LOG_TAG = "Prowess SDK FPS";
	/**
	 * Copied from Setup.help once, when this class initializes; later changes to Setup.help are
	 * not seen here.
	 */
	private static volatile boolean help = Setup.help;
	/**
	 * returnCode starts here and resetState restores it. 0 is none of the result codes, so
	 * iGetReturnCode gives 0 until some operation stores a code.
	 */
	private static final int DEFAULT_STATE = 0;
	/**
	 * Positive, unlike the other error codes. Only enrollFingerprint stores it: for a reply with
	 * the timeout marker, or for a mode other than 0 or 1.
	 */
	private static final int ENROLL_ERROR_CODE = 13;

	/* Return codes for the operations in this class */
	public static final int VERIFYMATCH_INVALID_RESPONSE = -7;
	/**
	 * -1 is also runMatchCommand's result for a missing ACK on an intermediate piece.
	 * matchTemplates returns that -1 but stores VERIFYMATCH_INVALID_RESPONSE, so in that case the
	 * return value and iGetReturnCode differ.
	 */
	public static final int FAILURE = -1;
	/**
	 * Stored for a reply carrying 0xFA at the marker offset. runMatchCommand also returns this
	 * value for rejected input or an unrecognised reply, and matchTemplates then reports it as -1
	 * with FAILURE stored.
	 */
	public static final int TIME_OUT = -2;
	/**
	 * Given for a timeout outside 0..120, an enroll finger count other than 0 or 1, or a caller
	 * buffer shorter than the captured frame. Only enrollCapture also stores it in returnCode.
	 */
	public static final int PARAMETER_ERROR = -3;
	/**
	 * SUCCESS is negative, so results cannot be tested with ">= 0". Capture methods return a
	 * positive buffer length on success, and match methods a positive index.
	 */
	public static final int SUCCESS = -5;
	public static final int FPS_ILLEGAL_LIBRARY = -50;
	/**
	 * Used before any I/O by the image-capture, image-verify, match and data-retrieval methods
	 * when Setup is not in full mode. bFpsCaptureTemplate, iFpsVerifyTemplate and the async and
	 * return-code methods make no such test.
	 */
	public static final int FPS_DEMO_VERSION = -51;
	/**
	 * Used both when Setup reports the scanner disabled and when the FPS mode command does not get
	 * Setup.resultOk.
	 */
	public static final int FPS_INACTIVE_PERIPHERAL = -52;
	/**
	 * Comes only from checkDeviceState, in DEVICE_LIST mode, when verifyDevice does not answer 10.
	 */
	public static final int FPS_INVALID_DEVICE_ID = -53;
	/**
	 * Position codes returned by iGetCurrentFingerPosition, which passes the device byte through
	 * unchanged, so values outside 0..8 can come back too. NO_FINGER shares 0 with DEFAULT_STATE.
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
	 * Reply to the last packet written by one of the sendPackets methods. Each write clears it
	 * first, so when the ACK check fails the method returns null rather than an older reply.
	 */
	private byte[] pendingResponse;

	/**
	 * Document length parsed from the header of a first packet. It starts at 2, keeps its last
	 * value when parsing fails, and feeds only the page counters.
	 */
	private int totalLength = 2;
	/**
	 * Static: shared by all instances and advanced by checkAck and runMatchCommand.
	 */
	private static byte sequenceNumber = (byte) 1;

	/**
	 * Static: filled by parseTemplateHeader and cleared only by verifyStoredTemplates.
	 */
	private static Vector templateList = new Vector(1);

	/**
	 * Consecutive CRC failures in the response being read. It is static and reset when a read
	 * method starts and after each good packet, so the limit of three NAKs applies to each run of
	 * bad packets.
	 */
	private static int retryCount = 0;
	/**
	 * Template body cut from the latest first packet by parseTemplateHeader; the same array is
	 * queued in templateList.
	 */
	private static byte[] packetBuffer;

	/**
	 * Progress counters updated while a response is read: pageCount is totalLength / 1024 + 1 and
	 * currentPage is the number of the last packet buffered. Being static, reads on separate
	 * instances overwrite each other's values.
	 */
	private static int pageCount = 0;
	private static int currentPage = 0;
	
	/**
	 * Raw, still-stuffed frame kept by readCaptureData. bGetMinutiaeData and extractMinutiae read
	 * lengths at fixed offsets in it, so those offsets count STX and the type byte.
	 */
	private byte[] captureResponse=null;
	/**
	 * Payload of the last non-first packet of the latest readResponse exchange. It is also that
	 * exchange's return value, so enrollCapture gives the caller the same array that
	 * bGetMinutiaeData later slices.
	 */
	private byte[] templateData=null;
	
	private boolean responsePending = false;
	private int captureCount=0;
	/**
	 * Unstuffed payloads of the latest image capture, read by bGetImageData. Null until the first
	 * capture, and replaced by a new buffer at each capture start, each first packet and each
	 * capture timeout.
	 */
	private ByteBuffer imageBuffer=null;

	/**
	 * Room for 100 entries. The match methods write one entry after resetState, and getMessageLog
	 * returns the array as it is, with unused slots null.
	 */
	private String[] messageLog;
	private int messageCount;

	/**
	 * Streams from the constructor, used until Setup flags a change. The public methods then call
	 * refreshStreams, and every later exchange uses Setup's streams.
	 */
	private OutputStream outputStream;
	private InputStream inputStream;
	
	/**
	 * Last position and quality bytes parsed by readResponse. They are never reset, so they keep
	 * the previous exchange's values and read 0 before any such packet arrives.
	 */
	private byte fingerPosition;
	private byte fingerQuality;

	/*
	 * byte[] to hold enroll commands
	 */
	private static byte[] enrollCommand = new byte[] { (byte) 0x21, // 0
			(byte) 0x13, // 1
			(byte) 0x00, // 2
			(byte) 0x00, // 3
			(byte) 0x00, // 4 TIMEOUT
			(byte) 0x00, // 5
			(byte) 0x00, // 6
			(byte) 0x01, // 7
			(byte) 0x01, // 8
			(byte) 0x00, // 9
			(byte) 0xFF, // 10
			(byte) 0x34, // 11
			(byte) 0x04, // 12
			(byte) 0x00, // 13
			(byte) 0xC1, // 14
			(byte) 0x00, // 15
			(byte) 0x00, // 16
			(byte) 0x00, // 17
			(byte) 0x38, // 18
			(byte) 0x01, // 19
			(byte) 0x00, // 20
			(byte) 0x6E // 21
	};

	/*
	 * byte[] to hold capture commands
	 */
	private static byte[] captureCommand = new byte[] { (byte) 0x21, // 0
			(byte) 0x18, // 1
			(byte) 0x00, // 2
			(byte) 0x00, // 3
			(byte) 0x00, // 4 TIMEOUT
			(byte) 0x00, // 5
			(byte) 0x00, // 6
			(byte) 0x01, // 7
			(byte) 0x01, // 8
			(byte) 0x00, // 9
			(byte) 0xFF, // 10
			(byte) 0x34, // 11
			(byte) 0x04, // 12
			(byte) 0x00, // 13
			(byte) 0xC1, // 14
			(byte) 0x00, // 15
			(byte) 0x00, // 16
			(byte) 0x00, // 17
			(byte) 0x3D, // 18
			(byte) 0x06, // 19
			(byte) 0x00, // 20
			(byte) 0x00, // 21
			(byte) 0x3E, // 22
			(byte) 0x02, // 23
			(byte) 0x00, // 24
			(byte) 0x3C, // 25
			(byte) 0x00 // 26
	};

	/**
	 * Frames start with STX and end with ESC then ETX. stuffBytes escapes ESC but never STX or
	 * ETX, so an unpaired ESC in front of ETX marks a real end, and readFramedResponse tests for
	 * that pair.
	 */
	private static final byte STX_BYTE = 0x02;
	private static final byte ETX_BYTE = 0x03;
	private static final byte ESC_BYTE = 0x1B;
	/**
	 * An ACK reply is STX, this byte, then the stuffed sequence number; checkAck accepts nothing
	 * else as an ACK.
	 */
	private static final byte ACK_PREFIX_BYTE = (byte) 0xE2;
	private static final byte NAK_PREFIX_BYTE = (byte) 0xE4;
	/**
	 * 'a' is 0x61, the type byte that buildCommand, both verify builders and a single-piece match
	 * frame write as a literal.
	 */
	private static final byte MATCH_COMMAND_BYTE = (byte) ('a');
	/**
	 * Opcode of the first packet of a reply. The read loops run parseTemplateHeader on its payload
	 * and restart their packet count.
	 */
	private static final byte DATA_FLAG_BYTE = (byte) 0xC1;
	private static final byte SUBCOMMAND_BYTE = (byte) 0x81;
	private static final byte END_FLAG_A1 = (byte) 0xA1;
	private static final byte END_FLAG_E1 = (byte) 0xE1;
	/**
	 * A first payload byte of 'q' keeps a read loop going even under an end opcode. readResponse
	 * and readEnrollResponse do not buffer that packet.
	 */
	private static final byte END_FLAG_BYTE = (byte) ('q');

	/**
	 * Static, and read after the capture returns: buildCaptureCommand takes byte 25 from it and
	 * extractMinutiae takes its parse layout. The last capture path run by any instance therefore
	 * decides both.
	 */
	private static boolean uncompressedMode = false;
	/**
	 * Chooses how bGetMinutiaeData slices the kept data. The public capture methods reset it
	 * first, and the capture workers set a real mode only after a reply without the timeout
	 * marker.
	 */
	private ImageMode captureMode = ImageMode.INVALID_MODE;

	Setup setup;
	/**
	 * Turned on only by vSetAsyncInstance after its device checks, and off at the end of every
	 * readResponse exchange; readCaptureData leaves it alone.
	 */
	boolean asyncEnabled = false;

	/**
	 * 256-entry table indexed in computeCrc by the input byte XOR crc[1]; the entry becomes the
	 * new crc[0].
	 */
	private static final byte[] crcHighTable = new byte[] {
			(byte) 0x00, (byte) 0x21, (byte) 0x42, (byte) 0x63, (byte) 0x84,
			(byte) 0xA5, (byte) 0xC6, (byte) 0xE7, (byte) 0x08, (byte) 0x29,
			(byte) 0x4A, (byte) 0x6B, (byte) 0x8C, (byte) 0xAD, (byte) 0xCE,
			(byte) 0xEF, (byte) 0x31, (byte) 0x10, (byte) 0x73, (byte) 0x52,
			(byte) 0xB5, (byte) 0x94, (byte) 0xF7, (byte) 0xD6, (byte) 0x39,
			(byte) 0x18, (byte) 0x7B, (byte) 0x5A, (byte) 0xBD, (byte) 0x9C,
			(byte) 0xFF, (byte) 0xDE, (byte) 0x62, (byte) 0x43, (byte) 0x20,
			(byte) 0x01, (byte) 0xE6, (byte) 0xC7, (byte) 0xA4, (byte) 0x85,
			(byte) 0x6A, (byte) 0x4B, (byte) 0x28, (byte) 0x09, (byte) 0xEE,
			(byte) 0xCF, (byte) 0xAC, (byte) 0x8D, (byte) 0x53, (byte) 0x72,
			(byte) 0x11, (byte) 0x30, (byte) 0xD7, (byte) 0xF6, (byte) 0x95,
			(byte) 0xB4, (byte) 0x5B, (byte) 0x7A, (byte) 0x19, (byte) 0x38,
			(byte) 0xDF, (byte) 0xFE, (byte) 0x9D, (byte) 0xBC, (byte) 0xC4,
			(byte) 0xE5, (byte) 0x86, (byte) 0xA7, (byte) 0x40, (byte) 0x61,
			(byte) 0x02, (byte) 0x23, (byte) 0xCC, (byte) 0xED, (byte) 0x8E,
			(byte) 0xAF, (byte) 0x48, (byte) 0x69, (byte) 0x0A, (byte) 0x2B,
			(byte) 0xF5, (byte) 0xD4, (byte) 0xB7, (byte) 0x96, (byte) 0x71,
			(byte) 0x50, (byte) 0x33, (byte) 0x12, (byte) 0xFD, (byte) 0xDC,
			(byte) 0xBF, (byte) 0x9E, (byte) 0x79, (byte) 0x58, (byte) 0x3B,
			(byte) 0x1A, (byte) 0xA6, (byte) 0x87, (byte) 0xE4, (byte) 0xC5,
			(byte) 0x22, (byte) 0x03, (byte) 0x60, (byte) 0x41, (byte) 0xAE,
			(byte) 0x8F, (byte) 0xEC, (byte) 0xCD, (byte) 0x2A, (byte) 0x0B,
			(byte) 0x68, (byte) 0x49, (byte) 0x97, (byte) 0xB6, (byte) 0xD5,
			(byte) 0xF4, (byte) 0x13, (byte) 0x32, (byte) 0x51, (byte) 0x70,
			(byte) 0x9F, (byte) 0xBE, (byte) 0xDD, (byte) 0xFC, (byte) 0x1B,
			(byte) 0x3A, (byte) 0x59, (byte) 0x78, (byte) 0x88, (byte) 0xA9,
			(byte) 0xCA, (byte) 0xEB, (byte) 0x0C, (byte) 0x2D, (byte) 0x4E,
			(byte) 0x6F, (byte) 0x80, (byte) 0xA1, (byte) 0xC2, (byte) 0xE3,
			(byte) 0x04, (byte) 0x25, (byte) 0x46, (byte) 0x67, (byte) 0xB9,
			(byte) 0x98, (byte) 0xFB, (byte) 0xDA, (byte) 0x3D, (byte) 0x1C,
			(byte) 0x7F, (byte) 0x5E, (byte) 0xB1, (byte) 0x90, (byte) 0xF3,
			(byte) 0xD2, (byte) 0x35, (byte) 0x14, (byte) 0x77, (byte) 0x56,
			(byte) 0xEA, (byte) 0xCB, (byte) 0xA8, (byte) 0x89, (byte) 0x6E,
			(byte) 0x4F, (byte) 0x2C, (byte) 0x0D, (byte) 0xE2, (byte) 0xC3,
			(byte) 0xA0, (byte) 0x81, (byte) 0x66, (byte) 0x47, (byte) 0x24,
			(byte) 0x05, (byte) 0xDB, (byte) 0xFA, (byte) 0x99, (byte) 0xB8,
			(byte) 0x5F, (byte) 0x7E, (byte) 0x1D, (byte) 0x3C, (byte) 0xD3,
			(byte) 0xF2, (byte) 0x91, (byte) 0xB0, (byte) 0x57, (byte) 0x76,
			(byte) 0x15, (byte) 0x34, (byte) 0x4C, (byte) 0x6D, (byte) 0x0E,
			(byte) 0x2F, (byte) 0xC8, (byte) 0xE9, (byte) 0x8A, (byte) 0xAB,
			(byte) 0x44, (byte) 0x65, (byte) 0x06, (byte) 0x27, (byte) 0xC0,
			(byte) 0xE1, (byte) 0x82, (byte) 0xA3, (byte) 0x7D, (byte) 0x5C,
			(byte) 0x3F, (byte) 0x1E, (byte) 0xF9, (byte) 0xD8, (byte) 0xBB,
			(byte) 0x9A, (byte) 0x75, (byte) 0x54, (byte) 0x37, (byte) 0x16,
			(byte) 0xF1, (byte) 0xD0, (byte) 0xB3, (byte) 0x92, (byte) 0x2E,
			(byte) 0x0F, (byte) 0x6C, (byte) 0x4D, (byte) 0xAA, (byte) 0x8B,
			(byte) 0xE8, (byte) 0xC9, (byte) 0x26, (byte) 0x07, (byte) 0x64,
			(byte) 0x45, (byte) 0xA2, (byte) 0x83, (byte) 0xE0, (byte) 0xC1,
			(byte) 0x1F, (byte) 0x3E, (byte) 0x5D, (byte) 0x7C, (byte) 0x9B,
			(byte) 0xBA, (byte) 0xD9, (byte) 0xF8, (byte) 0x17, (byte) 0x36,
			(byte) 0x55, (byte) 0x74, (byte) 0x93, (byte) 0xB2, (byte) 0xD1,
			(byte) 0xF0 };

	/**
	 * Indexed the same way; the entry XOR the old crc[0] becomes the new crc[1].
	 */
	private static final byte[] crcLowTable = new byte[] { (byte) 0x00,
			(byte) 0x10, (byte) 0x20, (byte) 0x30, (byte) 0x40, (byte) 0x50,
			(byte) 0x60, (byte) 0x70, (byte) 0x81, (byte) 0x91, (byte) 0xA1,
			(byte) 0xB1, (byte) 0xC1, (byte) 0xD1, (byte) 0xE1, (byte) 0xF1,
			(byte) 0x12, (byte) 0x02, (byte) 0x32, (byte) 0x22, (byte) 0x52,
			(byte) 0x42, (byte) 0x72, (byte) 0x62, (byte) 0x93, (byte) 0x83,
			(byte) 0xB3, (byte) 0xA3, (byte) 0xD3, (byte) 0xC3, (byte) 0xF3,
			(byte) 0xE3, (byte) 0x24, (byte) 0x34, (byte) 0x04, (byte) 0x14,
			(byte) 0x64, (byte) 0x74, (byte) 0x44, (byte) 0x54, (byte) 0xA5,
			(byte) 0xB5, (byte) 0x85, (byte) 0x95, (byte) 0xE5, (byte) 0xF5,
			(byte) 0xC5, (byte) 0xD5, (byte) 0x36, (byte) 0x26, (byte) 0x16,
			(byte) 0x06, (byte) 0x76, (byte) 0x66, (byte) 0x56, (byte) 0x46,
			(byte) 0xB7, (byte) 0xA7, (byte) 0x97, (byte) 0x87, (byte) 0xF7,
			(byte) 0xE7, (byte) 0xD7, (byte) 0xC7, (byte) 0x48, (byte) 0x58,
			(byte) 0x68, (byte) 0x78, (byte) 0x08, (byte) 0x18, (byte) 0x28,
			(byte) 0x38, (byte) 0xC9, (byte) 0xD9, (byte) 0xE9, (byte) 0xF9,
			(byte) 0x89, (byte) 0x99, (byte) 0xA9, (byte) 0xB9, (byte) 0x5A,
			(byte) 0x4A, (byte) 0x7A, (byte) 0x6A, (byte) 0x1A, (byte) 0x0A,
			(byte) 0x3A, (byte) 0x2A, (byte) 0xDB, (byte) 0xCB, (byte) 0xFB,
			(byte) 0xEB, (byte) 0x9B, (byte) 0x8B, (byte) 0xBB, (byte) 0xAB,
			(byte) 0x6C, (byte) 0x7C, (byte) 0x4C, (byte) 0x5C, (byte) 0x2C,
			(byte) 0x3C, (byte) 0x0C, (byte) 0x1C, (byte) 0xED, (byte) 0xFD,
			(byte) 0xCD, (byte) 0xDD, (byte) 0xAD, (byte) 0xBD, (byte) 0x8D,
			(byte) 0x9D, (byte) 0x7E, (byte) 0x6E, (byte) 0x5E, (byte) 0x4E,
			(byte) 0x3E, (byte) 0x2E, (byte) 0x1E, (byte) 0x0E, (byte) 0xFF,
			(byte) 0xEF, (byte) 0xDF, (byte) 0xCF, (byte) 0xBF, (byte) 0xAF,
			(byte) 0x9F, (byte) 0x8F, (byte) 0x91, (byte) 0x81, (byte) 0xB1,
			(byte) 0xA1, (byte) 0xD1, (byte) 0xC1, (byte) 0xF1, (byte) 0xE1,
			(byte) 0x10, (byte) 0x00, (byte) 0x30, (byte) 0x20, (byte) 0x50,
			(byte) 0x40, (byte) 0x70, (byte) 0x60, (byte) 0x83, (byte) 0x93,
			(byte) 0xA3, (byte) 0xB3, (byte) 0xC3, (byte) 0xD3, (byte) 0xE3,
			(byte) 0xF3, (byte) 0x02, (byte) 0x12, (byte) 0x22, (byte) 0x32,
			(byte) 0x42, (byte) 0x52, (byte) 0x62, (byte) 0x72, (byte) 0xB5,
			(byte) 0xA5, (byte) 0x95, (byte) 0x85, (byte) 0xF5, (byte) 0xE5,
			(byte) 0xD5, (byte) 0xC5, (byte) 0x34, (byte) 0x24, (byte) 0x14,
			(byte) 0x04, (byte) 0x74, (byte) 0x64, (byte) 0x54, (byte) 0x44,
			(byte) 0xA7, (byte) 0xB7, (byte) 0x87, (byte) 0x97, (byte) 0xE7,
			(byte) 0xF7, (byte) 0xC7, (byte) 0xD7, (byte) 0x26, (byte) 0x36,
			(byte) 0x06, (byte) 0x16, (byte) 0x66, (byte) 0x76, (byte) 0x46,
			(byte) 0x56, (byte) 0xD9, (byte) 0xC9, (byte) 0xF9, (byte) 0xE9,
			(byte) 0x99, (byte) 0x89, (byte) 0xB9, (byte) 0xA9, (byte) 0x58,
			(byte) 0x48, (byte) 0x78, (byte) 0x68, (byte) 0x18, (byte) 0x08,
			(byte) 0x38, (byte) 0x28, (byte) 0xCB, (byte) 0xDB, (byte) 0xEB,
			(byte) 0xFB, (byte) 0x8B, (byte) 0x9B, (byte) 0xAB, (byte) 0xBB,
			(byte) 0x4A, (byte) 0x5A, (byte) 0x6A, (byte) 0x7A, (byte) 0x0A,
			(byte) 0x1A, (byte) 0x2A, (byte) 0x3A, (byte) 0xFD, (byte) 0xED,
			(byte) 0xDD, (byte) 0xCD, (byte) 0xBD, (byte) 0xAD, (byte) 0x9D,
			(byte) 0x8D, (byte) 0x7C, (byte) 0x6C, (byte) 0x5C, (byte) 0x4C,
			(byte) 0x3C, (byte) 0x2C, (byte) 0x1C, (byte) 0x0C, (byte) 0xEF,
			(byte) 0xFF, (byte) 0xCF, (byte) 0xDF, (byte) 0xAF, (byte) 0xBF,
			(byte) 0x8F, (byte) 0x9F, (byte) 0x6E, (byte) 0x7E, (byte) 0x4E,
			(byte) 0x5E, (byte) 0x2E, (byte) 0x3E, (byte) 0x0E, (byte) 0x1E };

	/**
	 * All three arguments are required. A null one throws the checked Exception through
	 * sneakyThrow, so no throws clause is declared.
	 */
	public FPSOld(Setup setup, OutputStream outputStream, InputStream inputStream) {
		// messageLog is allocated here and again by resetState. The constructor sends nothing to
		// the device.
		this.messageLog = new String[100];
		try {
			if (setup == null || outputStream == null || inputStream == null) {
				throw new Exception("Null Parameters");
				
			}
			this.inputStream = inputStream;
			this.outputStream = outputStream;
			this.setup = setup;
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	/* Function just to refresh the IO streams of this object */
	private void refreshStreams() {
		// Clears only the FPS flag and leaves getStreamsChanged as it is, so the callers' combined
		// test stays false until Setup raises the FPS flag again.
		inputStream = setup.getInputStream();
		outputStream = setup.getOutputStream();

		setup.setFpsStreamChanged(false);
		if (help)
			Log.d(LOG_TAG, "IO streams FPS re initialized");
	}

	/* Reset the state of this object */
	private void resetState() {
		// Called at the start of matchTemplates, matchManyTemplates and enrollFingerprint, so
		// returnCode and the message log describe only the current operation. matchManyTemplates
		// runs it twice: once itself and once through enrollFingerprint.
		this.returnCode = DEFAULT_STATE;
		this.messageLog = new String[100];
		this.messageCount = 0;
	}

	/**
	 * Latest result, read by iGetReturnCode. Several paths return a code without storing it: the
	 * image-capture workers, and SUCCESS and FAILURE from the image-verify workers. After those,
	 * iGetReturnCode may show an older value.
	 */
	private int returnCode = DEFAULT_STATE;

	/**
	 * An inactive peripheral returns before anything is sent. An unactivated licence only records
	 * FPS_ILLEGAL_LIBRARY, and the device is still reset. In DEVICE_LIST mode an unverified device
	 * must get 10 from verifyDevice, the value every Setup call here is treated as succeeding
	 * with. Any other mode gives FPS_ILLEGAL_LIBRARY.
	 */
	private synchronized int checkDeviceState() {
		if (!setup.getFpsEnabled()) {
			return FPS_INACTIVE_PERIPHERAL;
		}
		if (!setup.getActivated()) {
			// No early return here. In full or demo mode the method still gives SUCCESS, the
			// operation runs with this code already stored, and any code the operation stores
			// later replaces it.
			this.returnCode = FPS_ILLEGAL_LIBRARY;
		}
		// Every call that passes the disabled test sends a device reset, whatever the licence
		// mode, so each public method begins with a reset on the current streams.
		setup.resetDevice(this.outputStream, this.inputStream);
		if (setup.getDeviceMode() == LicenseMode.DEVICE_LIST) {
			// A device that Setup already reports as verified skips the verifyDevice exchange.
			if (setup.getDeviceVerified()) {
				return SUCCESS;
			}
			if (setup.verifyDevice(null, outputStream, inputStream) == 10) {
				return SUCCESS;
			} else {
				return FPS_INVALID_DEVICE_ID;
			}
		} else if (setup.getDeviceMode() == LicenseMode.FULL_VERSION) {
			return SUCCESS;
		} else if (setup.getDeviceMode() == LicenseMode.DEMO_MODE) {
			return SUCCESS;
		}
		// Reached only for a licence mode other than the three above.
		return FPS_ILLEGAL_LIBRARY;
	}
	/**
	 * this API Capture Finger Print image internally at time of this API call
	 * having config parameter to control the image capturing process return
	 * byte[] of encoded image.
	 */
	public byte[] bFpsCaptureTemplate(FpsConfig config) {
		// The refresh runs before checkDeviceState so the reset and the mode command use Setup's
		// current streams.
		if (setup.getStreamsChanged() && setup.getFpsStreamChanged()) {
			refreshStreams();
		}

		int checkLibrary = checkDeviceState();
		if (checkLibrary != SUCCESS) {
			this.returnCode = checkLibrary;

			return null;
		}

		// This null test follows checkDeviceState, which has already passed the streams to Setup
		// for the reset.
		if (inputStream == null || outputStream == null) {
			this.returnCode = FAILURE;

			return null;
		}

		// check whether FPS mode is enabled if not enable it.
		if (setup.getModeCode() != Setup.modeFps) {
			// Mode code 2 is FPS mode; only a reply of 10 to the mode command is accepted.
			if (setup.sendModeCommand(Setup.modeFps, outputStream, inputStream) != Setup.resultOk) {
				this.returnCode = FPS_INACTIVE_PERIPHERAL;

				return null;
			}
		}
		// enrollCapture sets Template_Mode only for a reply without the timeout marker, so after a
		// failed call bGetMinutiaeData cannot slice an earlier capture's data.
		this.captureMode = ImageMode.INVALID_MODE; // Reset
		
		// Capture FP
		return enrollCapture(outputStream, inputStream, config);
	}

	/**
	 * Accepts noOfFinger 0 or 1 and a timeout of 0..120; anything else gives PARAMETER_ERROR.
	 * Returns the raw enroll frame, and 0xFA at byte 3 counts as a timeout.
	 */
	private byte[] enrollCapture(OutputStream outputStream,
			InputStream inputStream, FpsConfig config) {
		byte enrollResponse[] = new byte[0];
		// fingerMode feeds the timeout test below. If either fails, the call ends in
		// PARAMETER_ERROR before any I/O, and bytes 4 and 7 of the shared enrollCommand stay
		// untouched.
		boolean fingerMode = (config.getNoOfFinger() == 0) || (config.getNoOfFinger() == 1);
		/* check for finger mode within range */
		
		boolean timeOut = (fingerMode && (config.getTimeOut() >= 0)) && (config.getTimeOut() <= 120);
		
		if (timeOut == true) {
			// Placeholder only. response is replaced by the reply from sendEnrollCommand, which is
			// readResponse's templateData: the unstuffed payload of the last non-first packet.
			byte[] response = new byte[1024];

			try {

				// Finger count 0 maps to mode 0 and 1 to mode 3, which buildEnrollCommand turns
				// into byte 7 values 0x01 and 0x03.
				int fingerMode1 = (config.getNoOfFinger() == 0) ? 0 : 3;

			
				// Byte 4 is zero when the timeout is 0, otherwise config.byTimeOut.
				if (config.getTimeOut() > 0)
					enrollCommand[4] = config.byTimeOut;
				else
					enrollCommand[4] = 0;
			
				// Because the reply is an unstuffed payload with the sequence already removed, the
				// byte-3 test below counts from the payload, not from a raw frame as the capture
				// paths' byte-6 test does.
				response = sendEnrollCommand(outputStream, inputStream,
						fingerMode1);

				if(help)
				Log.d(LOG_TAG,
						"Data is " + HexString.bufferToHex(response));

				if (HexString.bufferToHex(response, 3, 1).equalsIgnoreCase(
						"FA")) {
					if(help)
						Log.d(LOG_TAG,"Enroll FPS Failed");
					this.captureMode=ImageMode.INVALID_MODE;
					returnCode=TIME_OUT;
					return null;

				} else {
					if(help)
						Log.d(LOG_TAG,"Enroll FPS Success");
					// Template_Mode makes bGetMinutiaeData later drop the first 12 bytes of
					// templateData, which is this same response array.
					this.captureMode=ImageMode.Template_Mode;
					returnCode=SUCCESS;

				}

			} catch (Exception e) {
				// Stream errors rethrown unchecked by sendPackets and readResponse end here too;
				// all give FAILURE and null.
				if(help)
					Log.d(LOG_TAG,
						"Exception in Capture " + e);
				this.captureMode=ImageMode.INVALID_MODE;
				returnCode=FAILURE;
				return null;

			}
			if (help)
				Log.d(LOG_TAG,
						"Recv fpscapture" + HexString.bufferToHex(response));

			returnCode=SUCCESS;
			return response;

		} else {
			if(help)
				Log.d(LOG_TAG,"Parameter Error ");
		
			this.captureMode=ImageMode.INVALID_MODE;
			returnCode=PARAMETER_ERROR;
			return null;
		}

	}

	/**
	 * this API Capture Finger Print image internally at time of this API call
	 * having byte[] parameter will return compressed image of
	 * finger print and config parameter to control the image
	 * capturing process. API will return number of bytes read.
	 */
	public int iGetFingerImageCompressed(byte[] bDatabuf,FpsConfig config) {
		
		// The full-mode test runs first, before any refresh or I/O. Its code is returned but not
		// stored in returnCode, and the uncompressed variant behaves the same way.
		if(! setup.getFullMode())
		{
			return FPS_DEMO_VERSION;
		}
		
		if (setup.getStreamsChanged() && setup.getFpsStreamChanged()) {
			refreshStreams();
		}

		int checkLibrary = checkDeviceState();
		if (checkLibrary != SUCCESS) {
			return checkLibrary;
		}

		if (inputStream == null || outputStream == null) {
			return FAILURE;
		}

		// check whether FPS mode is enabled if not enable it.
		if (setup.getModeCode() != Setup.modeFps) {
			if (setup.sendModeCommand(Setup.modeFps, outputStream, inputStream) != Setup.resultOk) {
				return FPS_INACTIVE_PERIPHERAL;
			}
		}
		this.captureMode=ImageMode.INVALID_MODE; // Reset
		
		// Capture FP
		return captureImageCompressed(outputStream, inputStream,bDatabuf, config);
	}
	/**
	 * The response must fit in outbuffer; a shorter buffer gives PARAMETER_ERROR. On success the
	 * return is outbuffer.length, not the number of bytes received.
	 */
	private int captureImageCompressed(OutputStream outputStream,
			InputStream inputStream,byte[] outbuffer, FpsConfig config) {
		if(help)
			Log.d(LOG_TAG, "FP1 ");
		
		byte[] imgCompResponse = null;
		byte[] imgCompByte=new byte[0]; 
		// Set before the command is built because buildCaptureCommand reads it. It stays set after
		// return and later steers extractMinutiae as well.
		uncompressedMode=true;

		/* check for finger mode within range */
		boolean timeOut = (config.getTimeOut() >= 0 && config.getTimeOut() <=120);
		if (timeOut == true) {

			try {
				if (config.getTimeOut() > 0)
					captureCommand[4] = config.byTimeOut;
				else
					captureCommand[4] = 0;
				
				/*
				 * Send capture command for reading image data compressed
				 * 
				 * Response received for capture image function
				 */
				imgCompResponse = readTemplateResponse(
						outputStream, inputStream);
				if(help)
					Log.d(LOG_TAG,
							"Data is " + HexString.bufferToHex(imgCompResponse));

				// In capture frames the 0xFA timeout marker sits at byte 6; the enroll frame uses
				// byte 3.
				if (HexString.bufferToHex(imgCompResponse, 6, 1).equalsIgnoreCase(
						"FA")) {
					if(help)
						Log.d(LOG_TAG,"Capture FPS with image compressed Failed");
					// Drops whatever readCaptureData collected during this timed-out exchange.
					imageBuffer=new ByteBuffer();
					this.captureMode=ImageMode.INVALID_MODE;
					return TIME_OUT;

				} else {
					if(help)
						Log.d(LOG_TAG,"Capture FPS with image compressedSuccess");
					this.captureMode=ImageMode.Compresed_Mode;
					
				}
				

			} catch (Exception e) {
				if(help)
					Log.d(LOG_TAG, "Exception is  " + e);
				this.captureMode=ImageMode.INVALID_MODE;
				return FAILURE;
			}
			try{
				if(help)
					Log.d(LOG_TAG, "am in try2 "+imgCompResponse.length);
				// Copies the whole raw, still-stuffed frame into outbuffer. A buffer shorter than
				// the frame makes arraycopy throw; a longer one keeps its old bytes past the
				// frame.
				System.arraycopy(imgCompResponse, 0, outbuffer, 0,imgCompResponse.length);
			}catch(Exception e){
				e.printStackTrace();
				if(help)
					Log.d(LOG_TAG,"Parameter Error  ARRAY OUT BOUND");
				return PARAMETER_ERROR;
			}
			
		if(help)
				Log.d(LOG_TAG,"recv fpscapture" + HexString.bufferToHex(outbuffer));

			return outbuffer.length;

		} else {
			if(help)
				Log.d(LOG_TAG,"Parameter error");
			this.captureMode=ImageMode.INVALID_MODE;
			return PARAMETER_ERROR;
		}

	} 

	/**
	 * this API Capture Finger Print image internally at time of this API call
	 * having byte[] parameter will return uncompressed image ie. raw image of
	 * finger print and config parameter to control the image
	 * capturing process. API will return number of bytes read.
	 */
	public int iGetFingerImageUnCompressed(byte[] bDatabuf,FpsConfig config) {
		
		if(! setup.getFullMode())
		{
			return FPS_DEMO_VERSION;
		}
		
		if (setup.getStreamsChanged() && setup.getFpsStreamChanged()) {
			refreshStreams();
		}

		int checkLibrary = checkDeviceState();
		if (checkLibrary != SUCCESS) {
			return checkLibrary;
		}

		if (inputStream == null || outputStream == null) {
			return FAILURE;
		}

		// check whether FPS mode is enabled if not enable it.
		if (setup.getModeCode() != Setup.modeFps) {
			if (setup.sendModeCommand(Setup.modeFps, outputStream, inputStream) != Setup.resultOk) {
				return FPS_INACTIVE_PERIPHERAL;
			}
		}
		this.captureMode=ImageMode.INVALID_MODE; // Reset
	
		// Capture FP
		return captureImageUncompressed(outputStream, inputStream, bDatabuf, config);

	}
	

	/**
	 * Same flow as captureImageCompressed, except that uncompressedMode is set false, so
	 * buildCaptureCommand writes the other byte-25 value. readCaptureResponse and
	 * readTemplateResponse are identical, so the two exchanges differ only in that byte.
	 */
	private int captureImageUncompressed(OutputStream outputStream,
			InputStream inputStream,byte[] outbuffer, FpsConfig config) {
		
		byte[] imgUncompResponse = new byte[0];
		uncompressedMode=false;

		/* check for finger mode within range */
		boolean timeOut = (config.getTimeOut() >= 0 && config.getTimeOut() <= 120);
		if (timeOut== true) {
			

			try {
				if (config.getTimeOut() > 0)
					captureCommand[4] = config.byTimeOut;
				else
					captureCommand[4] = 0;
			
				/*
				 * Send capture command for reading image data un compressed
				 * 
				 * Response received for capture image function
				 */
				imgUncompResponse = readCaptureResponse(
						outputStream, inputStream);
				if (help)
					Log.d(LOG_TAG,
							"Data is  " + HexString.bufferToHex(imgUncompResponse));
				if (HexString.bufferToHex(imgUncompResponse,6,1).equalsIgnoreCase("FA")){
					if (help)
						Log.d(LOG_TAG,	"Uncompressed Enroll FPS Timeout");
					this.captureMode=ImageMode.Uncompressed_Mode;
					imageBuffer=new ByteBuffer();
					this.captureMode=ImageMode.INVALID_MODE;
					return TIME_OUT;
				} else {
					if(help)
						Log.d(LOG_TAG,"Uncompressed Enroll FPS Success");
				}
				this.captureMode=ImageMode.Uncompressed_Mode;
				
				
			} catch (Exception e) {
				if (help)
					Log.d(LOG_TAG, "Exception is 2 " + e);
				this.captureMode=ImageMode.INVALID_MODE;
				return FAILURE;
			}
		
			try{
				System.arraycopy(imgUncompResponse, 0, outbuffer, 0,imgUncompResponse.length);
			}catch(Exception e){
				e.printStackTrace();
				if(help)
					Log.d(LOG_TAG,"Parameter Error  ARRAY OUT BOUND");
				return PARAMETER_ERROR;
			}
		
			if(help)
			Log.d(LOG_TAG,"recv fpscapture" + HexString.bufferToHex(outbuffer));
			return outbuffer.length;

		} else {
			if(help)
				Log.d(LOG_TAG,"Parameter error");
			this.captureMode=ImageMode.INVALID_MODE;
			return PARAMETER_ERROR;
		}

	}


	/**
	 * this API will Match value with currently present template on verification
	 * device with verification device where pass template as well as
	 * verification device will be of same standard in byte[].
	 */
	public int iFpsVerifyTemplate(byte[] bFpdata,FpsConfig config) {
		// Streams and template are tested before the refresh and device check, the reverse of the
		// other public methods. A null template stores FAILURE without touching the device.
		if (inputStream == null || outputStream == null || bFpdata==null) {
			this.returnCode = FAILURE;
			return FAILURE;
		}

		if (setup.getStreamsChanged() && setup.getFpsStreamChanged()) {
			refreshStreams();
		}

		int checkLibrary = checkDeviceState();
		if (checkLibrary != SUCCESS) {
			this.returnCode = checkLibrary;
			return checkLibrary;
		}

		// check whether FPS mode is enabled if not enable it.
		if (setup.getModeCode() != Setup.modeFps) {
			if (setup.sendModeCommand(Setup.modeFps, outputStream, inputStream) != Setup.resultOk) {
				this.returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}

		// Verify Template
		return verifyTemplate(outputStream, inputStream, bFpdata, config);

	}

	private int verifyTemplate(OutputStream outputStream,
			InputStream inputStream, byte[] bFpdata, FpsConfig config) {
		boolean response = false;

		/* check for finger mode within range */
		boolean timeOut = (config.getTimeOut() >= 0 && config.getTimeOut() <=120);
		try {

			if (timeOut == true) {
				if (help)
					Log.d(LOG_TAG, "fpdata is : "
							+ HexString.bufferToHex(bFpdata));

				// bFpdata holds a little-endian template length at bytes 10..11 and the template
				// from byte 12. For example 0x20, 0x01 copies 288 bytes, 12 to 299.
				int length = readLength(bFpdata, 10, false);
				if (help)
					Log.d(LOG_TAG, "Length is " + length);

				// A length beyond what bFpdata holds after byte 12 makes arraycopy throw, and the
				// catch gives FAILURE.
				byte[] template = new byte[length];
				System.arraycopy(bFpdata, 12, template, 0, length);
				if (help)
					Log.d(LOG_TAG,
							"Template: " + HexString.bufferToHex(template));
				Vector v = new Vector();
				v.addElement(template);

				// Uses buildVerifyCommand's 8-byte-header layout; the two image-verify paths use
				// the compact layout.
				verifyResponse = sendVerifyTemplates(v, outputStream,
						inputStream, config);

				// A fixed one-second pause precedes the reply tests. An interrupt sets returnCode
				// to FAILURE, which the outcome below then replaces.
				sleepMillis(1000);

				// -6 is 0xFA as a signed byte, the timeout marker. A match needs byte 4 equal to
				// 1.
				if (verifyResponse[3] == -6) {
					this.returnCode = TIME_OUT ;
					return TIME_OUT;
				} else if (verifyResponse != null
						&& verifyResponse.length > 4
						&& verifyResponse[4] == 1) {
					response = true;
				}

				if (response == true) {
					if(help)
					Log.d(LOG_TAG,"Verify FPS Success ");
					
					this.returnCode = SUCCESS;
					return SUCCESS;
				} else {
					if(help)
						Log.d(LOG_TAG,"Verify FPS Failed ");
					
					this.returnCode = FAILURE;
					return FAILURE;
				}

			} else {
	
				// An out-of-range timeout is returned but not stored.
				return PARAMETER_ERROR;
			}

		} catch (Exception e) {
			if(help)
				Log.d(LOG_TAG, e + "");
			this.returnCode = FAILURE;
			return FAILURE;

		}
	}
	
	/**
	 * this API will Match value with currently present template on verification
	 * device with verification device where pass template as well as
	 * verification device will be of same standard in byte[].
	 */
	
	public int iVerifyFingerImageCompressed(byte[] bFpdata,FpsConfig config) {
		if(! setup.getFullMode())
		{
			return FPS_DEMO_VERSION;
		}
		
		if (setup.getStreamsChanged() && setup.getFpsStreamChanged()) {
			refreshStreams();
		}

		int checkLibrary = checkDeviceState();
		if (checkLibrary != SUCCESS) {
			this.returnCode = checkLibrary;
			return checkLibrary;
		}

		if (inputStream == null || outputStream == null || bFpdata==null) {
		
			return FAILURE;
		}

		// check whether FPS mode is enabled if not enable it.
		if (setup.getModeCode() != Setup.modeFps) {
			if (setup.sendModeCommand(Setup.modeFps, outputStream, inputStream) != Setup.resultOk) {
				this.returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}
		
		
		return verifyImageCompressed(outputStream, inputStream, bFpdata,config);
	}

	
	/**
	 * Same flow as verifyTemplate but with the compact command, and only a timeout is stored in
	 * returnCode. SUCCESS, FAILURE and PARAMETER_ERROR are returned without being stored.
	 */
	private int verifyImageCompressed(OutputStream outputStream,
			InputStream inputStream, byte[] bFpdata, FpsConfig config) {
		boolean response = false;

	
		/* check for finger mode within range */
		boolean timeOut = (config.getTimeOut() >= 0 && config.getTimeOut() <=120);
		try {

			if (timeOut == true) {
				if(bFpdata==null){
					if(help)
						Log.d(LOG_TAG,"Data is null ");
					
				}
				if (help)
					Log.d(LOG_TAG, "Data is  "
							+ HexString.bufferToHex(bFpdata));

				// In this layout the length sits at bytes 13..14 and the template starts at 15.
				int length = readLength(bFpdata, 13, false);
				if (help)
					Log.d(LOG_TAG, "length is " + length);

				// The same precondition as in verifyTemplate holds: bFpdata must hold length bytes
				// starting at 15, or arraycopy throws and the catch gives FAILURE.
				byte[] template = new byte[length];
				System.arraycopy(bFpdata, 15, template, 0, length);
				if (help)
					Log.d(LOG_TAG,
							"Template: " + HexString.bufferToHex(template));
				Vector v = new Vector();
				v.addElement(template);
				
				verifyResponse = sendVerifyCompact(v, outputStream, inputStream,config);
				sleepMillis(1000);
				if(help)
					Log.d(LOG_TAG,"response of verify is  " + HexString.bufferToHex(verifyResponse));
				if (verifyResponse[3] == -6) {
					this.returnCode = TIME_OUT ;
					return TIME_OUT;
				} else {

					if (verifyResponse != null && verifyResponse.length > 4
							&& verifyResponse[4] == 1) {
						response = true;
					}
				}
				if (response == true) {
					if (help)
						Log.d(LOG_TAG, "Verify FPS Success ");
					
					return SUCCESS;
				} else {
					if (help)
						Log.d(LOG_TAG, "Verify FPS Failed ");
					
					return FAILURE;
				}

			} else {
				
				return PARAMETER_ERROR;
			}

		} catch (Exception e) {
			if (help)
				Log.d(LOG_TAG, " " + e);

			return FAILURE;

		}
	}


	/**
	 * this API will Match value with currently present template on verification
	 * device with verification device where pass template as well as
	 * verification device will be of same standard in byte[].
	 */
	
	public int iVerifyFingerImageUncompressed(byte[] bFpdata,FpsConfig config) {
		if(! setup.getFullMode())
		{
			return FPS_DEMO_VERSION;
		}

		if (setup.getStreamsChanged() && setup.getFpsStreamChanged()) {
			refreshStreams();
		}

		int checkLibrary = checkDeviceState();
		if (checkLibrary != SUCCESS) {
			this.returnCode = checkLibrary;
			return checkLibrary;
		}

		if (inputStream == null || outputStream == null) {
		
			return FAILURE;
		}

		// check whether FPS mode is enabled if not enable it.
		if (setup.getModeCode() != Setup.modeFps) {
			if (setup.sendModeCommand(Setup.modeFps, outputStream, inputStream) != Setup.resultOk) {
				this.returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}
		return verifyImageUncompressed(outputStream, inputStream, bFpdata,config);
	}

/**
 * This worker has no 0..120 timeout test, so config's timeout reaches the command header as it is.
 * A null bFpdata is only logged and then fails in readLength, giving FAILURE.
 */
private int verifyImageUncompressed(OutputStream outputStream,
		InputStream inputStream, byte[] bFpdata, FpsConfig config) {
	boolean response = false;

	try {
		
		if (bFpdata==null) {
			if (help)
				Log.d(LOG_TAG, "Data is null ");
		}
		if (help)
			Log.d(LOG_TAG, "Data is  " + HexString.bufferToHex(bFpdata));

		// In this layout the length sits at bytes 17..18 and the template starts at 19.
		int length = readLength(bFpdata, 17, false);
		if (help)
			Log.d(LOG_TAG, "length is  " + length);

		byte[] template = new byte[length];
		System.arraycopy(bFpdata, 19, template,0, length);
		if (help)
			Log.d(LOG_TAG, "Template: " + HexString.bufferToHex(template));
		Vector v = new Vector();
		v.addElement(template);

		verifyResponse = sendVerifyCompact(v, outputStream, inputStream,config);
		sleepMillis(1000);
		
		if (verifyResponse[3] == -6) {
			this.returnCode = TIME_OUT ;
			return TIME_OUT;
		}

		if (help)
			Log.d(LOG_TAG,"response of verify is "
					+ HexString.bufferToHex(verifyResponse));
		if (verifyResponse != null && verifyResponse.length > 4
				&& verifyResponse[4] == 1) {
			response = true;
		}
		if (response == true) {
			if (help)
				Log.d(LOG_TAG, "Verify FPS Success ");
			return SUCCESS;
		} else {
			if (help)
				Log.d(LOG_TAG, "Verify FPS Failed ");
			
			return FAILURE;
		}

		} catch (Exception e) {
			if (help)
				Log.d(LOG_TAG, " " + e);
	
			return FAILURE;
	
		}

	}

	/**
	 * this API will Match value with attached single templates in one
	 * byte[] with
	 * incoming template in next byte[].
	 */
	
	public int iFpsVerifyMatch(byte[] bFindTemplateData, byte[][] bTemplates) {
		
		if(! setup.getFullMode())
		{
			// This method and iFpsVerifyMany also store FPS_DEMO_VERSION in returnCode; the image
			// methods only return it.
			this.returnCode = FPS_DEMO_VERSION ;
			return FPS_DEMO_VERSION;
		}
		
		if (setup.getStreamsChanged() && setup.getFpsStreamChanged()) {
			refreshStreams();
		}

		int checkLibrary = checkDeviceState();
		if (checkLibrary != SUCCESS) {
			this.returnCode = checkLibrary;
			return checkLibrary;
		}

		if (inputStream == null || outputStream == null) {
			this.returnCode = FAILURE;
			return FAILURE;
		}

		// check whether FPS mode is enabled if not enable it.
		if (setup.getModeCode() != Setup.modeFps) {
			if (setup.sendModeCommand(Setup.modeFps, outputStream, inputStream) != Setup.resultOk) {
				this.returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}

		return matchTemplates(bFindTemplateData, bTemplates, outputStream,
				inputStream);

	}

	/**
	 * Both the search template and every stored template must use the layout extractTemplate
	 * reads. A positive result is returned as is, not as SUCCESS. -2 is logged as incomplete and
	 * returned as -1.
	 */
	private int matchTemplates(byte[] bFindTemplateData,
			byte[][] bTemplates, OutputStream outputStream,
			InputStream inputStream) {
		this.resetState();
		// Nothing here catches exceptions: a null bTemplates, or a template too short for
		// extractTemplate, throws out of iFpsVerifyMatch. All templates are extracted before
		// runMatchCommand builds anything, so such a failure sends no match bytes.
		int tCount = bTemplates.length;
		byte[][] buff = new byte[tCount][];
		for (int i = 0; i < tCount; i++) {
			buff[i] = extractTemplate(bTemplates[i]);

		}
		int response = runMatchCommand(extractTemplate(bFindTemplateData),
				buff, tCount, outputStream, inputStream);
		if (response > 0) {
			this.returnCode = SUCCESS;
			if(help)
				Log.d(LOG_TAG,"Verify Match Success ");
			// resetState runs at the start, so messageLog holds one entry per call.
			this.messageLog[this.messageCount++] = "Verify Match Success";
		} else if (response == 0) {
			this.returnCode = FAILURE;
			if(help)
				Log.d(LOG_TAG,"Verify Match Failed ");
			this.messageLog[this.messageCount++] = "Verify Match Failed";
		} else if (response == -1) {
			this.returnCode = VERIFYMATCH_INVALID_RESPONSE;
			if(help)
				Log.d(LOG_TAG,"Invalid Response for Verify Match Operation ");
			this.messageLog[this.messageCount++] = "Invalid Response for Verify Match Operation";
			response = -1;
		} else if(response==-2)
		{
			this.returnCode = FAILURE;
			if(help)
				Log.d(LOG_TAG,"Verify Match Operation incomplete ");
			this.messageLog[this.messageCount++] = "Verify Match Operation incomplete";
			response = -1;
		}
		return response;
	}

	/**
	 * Reads the layout verifyTemplate uses: a little-endian length at 10..11 and the body from 12.
	 * A length of 0 gives an empty template; a length past the array's end throws.
	 */
	private byte[] extractTemplate(byte[] fpdata) {
		int length = readLength(fpdata, 10, false);
		if (help)
			Log.d(LOG_TAG, "Length is " + length);

		byte[] template = new byte[length];
		System.arraycopy(fpdata, 12, template, 0, length);
		if (help)
			Log.d(LOG_TAG, "Template: " + HexString.bufferToHex(template));
		return template;
	}

	/**
	 * this API will Match value with array of templates and it take array of
	 *Template to found in the Ddevice in
	 * byte[][].
	 */
	
	public int iFpsVerifyMany(byte[][] bTemplates) {
		
		if(! setup.getFullMode())
		{
			this.returnCode = FPS_DEMO_VERSION ;
			return FPS_DEMO_VERSION;
		}
		
		if (setup.getStreamsChanged() && setup.getFpsStreamChanged()) {
			refreshStreams();
		}

		int checkLibrary = checkDeviceState();
		if (checkLibrary != SUCCESS) {
			this.returnCode = checkLibrary;
			return checkLibrary;
		}

		if (inputStream == null || outputStream == null) {
			this.returnCode = FAILURE;
			return FAILURE;
		}

		// check whether FPS mode is enabled if not enable it.
		if (setup.getModeCode() != Setup.modeFps) {
			if (setup.sendModeCommand(Setup.modeFps, outputStream, inputStream) != Setup.resultOk) {
				this.returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}
		return matchManyTemplates(bTemplates, outputStream, inputStream);

	}
	
	/*
	 * Set instance of this class for FPS Async functionality
	 */

	public synchronized void vSetAsyncInstance() {
		// The flag is set only after the same refresh, device check and mode switch as a capture.
		// On failure returnCode records the reason and asyncEnabled keeps its value.
		if(this.setup.getStreamsChanged() && this.setup.getFpsStreamChanged())
		{
			this.refreshStreams();
		}
		int checkLibrary = this.checkDeviceState();
		if(checkLibrary != SUCCESS)
		{
			this.returnCode = checkLibrary;
			return;
		}
		if(this.setup.getModeCode() != Setup.modeFps)
		{
			if(this.setup.sendModeCommand(Setup.modeFps, this.outputStream, this.inputStream) != Setup.resultOk)
			{
				this.returnCode = FPS_INACTIVE_PERIPHERAL;
				return;
			}
		}
		// Turns on the position and quality queries; readResponse turns them off again.
		this.asyncEnabled = true;
	}
	
	/*
	 * Get the status of async functionality
	 */
	public synchronized boolean blGetAsyncInstance() {
		// Runs the device check, and may send the mode command, just to report the flag. A failing
		// check gives false whatever the flag holds.
		if(this.setup.getStreamsChanged() && this.setup.getFpsStreamChanged())
		{
			this.refreshStreams();
		}
		int checkLibrary = this.checkDeviceState();
		if(checkLibrary != SUCCESS)
		{
			this.returnCode = checkLibrary;
			return false;
		}
		if(this.setup.getModeCode() != Setup.modeFps)
		{
			if(this.setup.sendModeCommand(Setup.modeFps, this.outputStream, this.inputStream) != Setup.resultOk)
			{
				this.returnCode = FPS_INACTIVE_PERIPHERAL;
				return false;
			}
		}
		return this.asyncEnabled;
	}
	
	/*
	 * Get current finger position
	 */

	public synchronized int iGetCurrentFingerPosition() {
		
		if(this.setup.getStreamsChanged() && this.setup.getFpsStreamChanged())
		{
			this.refreshStreams();
		}
		int returnValue;
		if(this.inputStream == null || this.outputStream==null)
		{
			return FAILURE;
		}
		
		int checkLibrary = this.checkDeviceState();
		if(checkLibrary != SUCCESS)
		{
			this.returnCode = checkLibrary;
			return checkLibrary;
		}
		
		if(this.setup.getModeCode() != Setup.modeFps)
		{
			if(this.setup.sendModeCommand(Setup.modeFps, this.outputStream, this.inputStream) != Setup.resultOk)
			{
				this.returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}
		// Only exchanges through readResponse, the enroll and verify ones, update the position
		// byte and clear the flag. An image capture through readCaptureData does neither.
		if(this.asyncEnabled)
		{
		
			if(help)
				Log.d(LOG_TAG, "asyncdata libpos" + this.asyncEnabled);
	
			if(help)
				Log.d(LOG_TAG, "print value of bytequality"+this.fingerQuality );
			// Signed conversion; the position codes 0..8 defined above pass through unchanged.
			returnValue= this.fingerPosition;
			return returnValue;
		}
		else
		{
			
			return FAILURE;
		}
	}
	
	/*
	 * Get current finger Quality
	 */

	public synchronized int iGetCurrentFingerQuality() {
		
		if(this.setup.getStreamsChanged() && this.setup.getFpsStreamChanged())
		{
			this.refreshStreams();
		}
		if(this.inputStream == null || this.outputStream==null)
		{
			return FAILURE;
		}
		
		int checkLibrary = this.checkDeviceState();
		if(checkLibrary != SUCCESS)
		{
			this.returnCode = checkLibrary;
			return checkLibrary;
		}
		
		if(this.setup.getModeCode() != Setup.modeFps)
		{
			if(this.setup.sendModeCommand(Setup.modeFps, this.outputStream, this.inputStream) != Setup.resultOk)
			{
				this.returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}
		// Quality also reads 0 until a packet marked 0x80 or 0x40 has been parsed.
		if(this.asyncEnabled)
		{
			
			if(help)
				Log.d(LOG_TAG, "asyncdata liblog3qual" + this.asyncEnabled);
			if(help)
				Log.d(LOG_TAG, "print value of bytequality"+this.fingerQuality );
			// Scales the unsigned quality byte to a truncated percentage: 0x80 (128) gives 50 and
			// 0xFF gives 100.
			int k=this.fingerQuality;
			float pp=((float)(k&0xff)/255)*100;
			k=(int) pp;
			return k;
		}
		else
		{
			
			return FAILURE;
		}
	}
	
	
	/*
	 * Get Minutiae Data as byte[]
	 */
	public byte[] bGetMinutiaeData() {
		if(! setup.getFullMode())
		{
			this.returnCode = FPS_DEMO_VERSION ;
			return null;
		}
		
		 if (setup.getStreamsChanged() && setup.getFpsStreamChanged()) 
			 this.refreshStreams();

		 
		int checkLibrary = this.checkDeviceState();
		if (checkLibrary != SUCCESS) {
			this.returnCode = checkLibrary;
			return null;
		}
		// check whether FPS mode is enabled if not enable it.
		if (setup.getModeCode() != Setup.modeFps) {
			if (setup.sendModeCommand(Setup.modeFps, outputStream, inputStream) != Setup.resultOk) {
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return null;
			}

		}
		
		/*
		 * Get Minutiae
		 */
		int len = 0;
		byte[] minutiaeData = null;
		// Depends on captureMode from the last capture. In Template_Mode the first 12 bytes of
		// templateData are skipped. In the image modes a length read at 17 or 13 sets how many
		// bytes are copied from the start of captureResponse.
		if (this.captureMode == ImageMode.Uncompressed_Mode) {
			if (help)
				Log.d(LOG_TAG, "UN COMPRESSED");
			// bGetMinutiaeData has no try, so a null captureResponse or a length past the frame's
			// end throws out to the caller instead of giving null.
			len = this.readLength(captureResponse, 17, false);

			minutiaeData = new byte[len];
			System.arraycopy(captureResponse, 0, minutiaeData, 0, len);
			return minutiaeData;
		} else if (this.captureMode == ImageMode.Compresed_Mode) {
			if (help)
				Log.d(LOG_TAG, "COMPRESSED");
			len = this.readLength(captureResponse, 13, false);
			minutiaeData = new byte[len];
			System.arraycopy(captureResponse, 0, minutiaeData, 0, len);
		} else if (this.captureMode == ImageMode.Template_Mode) {
			if (help)
				Log.d(LOG_TAG, "TEMPLATE");
			// Needs at least 12 bytes in templateData; fewer makes the array size negative, which
			// throws out of the method.
			len = templateData.length;
			minutiaeData = new byte[len - 12];
			System.arraycopy(templateData, 12, minutiaeData, 0, len - 12);
		} else {
			if (help)
				Log.d(LOG_TAG, "INVALID");
			// No successful capture since captureMode was last reset: FAILURE is stored and null
			// returned.
			this.returnCode = FAILURE;
			minutiaeData = null;
		}
		if (help)
			Log.d(LOG_TAG, "Inside Get minutiae data() value = "
					+ HexString.bufferToHex(minutiaeData));
		return minutiaeData;
	}
	
	/*
	 * This functions gets minutiae data from the captured image data.
	 */
	private byte[] extractMinutiae() {
		if(! setup.getFullMode())
		{
			this.returnCode = FPS_DEMO_VERSION ;
			return null;
		}
		 
		 if (setup.getStreamsChanged() && setup.getFpsStreamChanged()) {
			 this.refreshStreams();
		 }
		 
		int checkLibrary = this.checkDeviceState();
		if (checkLibrary != SUCCESS) {
			this.returnCode = checkLibrary;
			return null;
		}
		// check whether FPS mode is enabled if not enable it.
		if (setup.getModeCode() != Setup.modeFps) {
			if (setup.sendModeCommand(Setup.modeFps, outputStream, inputStream) != Setup.resultOk) {
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return null;
			}

		}
		
		/*
		 * Get Minutiae
		 */
		int len = 0;
		byte[] minutiaeDataByte = null;
		byte[] minutiaeData = null;
		// Chooses its layout from the static uncompressedMode, which the compressed capture path
		// sets to true. When true, a length read at 17..18 sets how many bytes are copied from the
		// start of captureResponse; otherwise the first 12 bytes are dropped and the rest is
		// returned.
		if (uncompressedMode) {
			if (help)
				Log.d(LOG_TAG, "UN COMPRESSED");
			len = readLength(captureResponse , 17, false);

			 minutiaeDataByte = new byte[len];
			System.arraycopy(captureResponse, 0, minutiaeDataByte, 0, len);		
			
			minutiaeData=minutiaeDataByte;

		} else if (!uncompressedMode) {
			if (help)
				Log.d(LOG_TAG, "COMPRESSED");
			len = captureResponse.length;
			minutiaeData = new byte[len - 12];
			System.arraycopy(captureResponse, 12, minutiaeData, 0, len - 12);

		} else {
			if (help)
				Log.d(LOG_TAG, "COMPRESSED");
			len = captureResponse.length;
			minutiaeData = new byte[len - 12];
			System.arraycopy(captureResponse, 12, minutiaeData, 0, len - 12);

		}
		if (help)
			Log.d(LOG_TAG, "Inside Get minutiae data() value = "
					+ HexString.bufferToHex(minutiaeData));
		return minutiaeData;
	}


	
	/*
	 * This function call returns the captured Image.
	 */

	public byte[] bGetImageData() {
		if(! setup.getFullMode())
		{
			this.returnCode = FPS_DEMO_VERSION ;
			return null;
		}
		
		if (setup.getStreamsChanged() && setup.getFpsStreamChanged()) {
			this.refreshStreams();
		}
		
		int checkLibrary = this.checkDeviceState();
		if (checkLibrary != SUCCESS) {
			this.returnCode = checkLibrary;
			return null;
		}

		// check whether FPS mode is enabled if not enable it.
		if (setup.getModeCode() != Setup.modeFps) {
			if (setup.sendModeCommand(Setup.modeFps, outputStream, inputStream) != Setup.resultOk) {
				this.returnCode = FPS_INACTIVE_PERIPHERAL;
				return null;
			}
		}
		byte[] imgbuff = null;
		try {
			// Before any capture imageBuffer is null; the exception is caught and null returned.
			// After a timeout it is an empty buffer.
			imgbuff = imageBuffer.getBuffer();
			if (help)
				Log.d(LOG_TAG, "Inside Get Image Data() Value = "
					+ HexString.bufferToHex(imageBuffer.getBuffer()));
			return imgbuff;
		} catch (Exception ex) {
			return null;
		}
	}
	
	/* This function returns the latest return code in this class.
	 */	
	public int iGetReturnCode() {
		// This also runs the device check and may send the mode command. A failed check overwrites
		// the stored code before it is returned.
		if (setup.getStreamsChanged() && setup.getFpsStreamChanged()) 
			this.refreshStreams();
		int checkLibrary = this.checkDeviceState();
		if (checkLibrary != SUCCESS) {
			this.returnCode = checkLibrary;
			return checkLibrary;
		}

		// check whether FPS mode is enabled if not enable it.
		if (setup.getModeCode() != Setup.modeFps) {
			if (setup.sendModeCommand(Setup.modeFps, outputStream, inputStream) != Setup.resultOk) {
				this.returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}
		return this.returnCode;

	}

	/* Match a freshly enrolled finger with multiple templates */
	private int matchManyTemplates(byte[][] bTemplates,
			OutputStream outputStream, InputStream inputStream) {
		// resetState clears the log here, and enrollFingerprint clears it again before any entry
		// is written, so the single entry below is still the only one.
		this.resetState();

		int tCount = bTemplates.length;

		byte[][] buff = new byte[tCount][];
		for (int i = 0; i < tCount; i++) {
			buff[i] = extractTemplate(bTemplates[i]);
		}
		// The search template comes from a fresh enrollment in mode 0, not from the caller.
		byte[] enrolled = enrollFingerprint(outputStream, inputStream, 0);
		// A null enrollment returns returnCode as enrollFingerprint left it, such as a licence,
		// demo, peripheral or ENROLL_ERROR_CODE value. A reply with the timeout marker is not null
		// and still goes on to the match.
		if (enrolled == null)
			return this.returnCode;
		int response = runMatchCommand(extractTemplate(enrolled),
				buff, tCount, outputStream, inputStream);
		if (response > 0) {
			this.returnCode = SUCCESS;
			if(help)
				Log.d(LOG_TAG,"Verify Match Success ");
			this.messageLog[this.messageCount++] = "Verify Match Success";
		} else if (response == 0) {
			this.returnCode = FAILURE;
			if(help)
				Log.d(LOG_TAG,"Verify Match Failed ");
			this.messageLog[this.messageCount++] = "Verify Match Failed";
		} else if (response == -1) {
			this.returnCode = VERIFYMATCH_INVALID_RESPONSE;
			if(help)
				Log.d(LOG_TAG,"Invalid Response for Verify Match Operation ");
			this.messageLog[this.messageCount++] = "Invalid Response for Verify Match Operation";
			response = -1;
		} else if(response==-2)
		{
			this.returnCode = FAILURE;
			if(help)
				Log.d(LOG_TAG,"Verify Match Operation incomplete ");
			this.messageLog[this.messageCount++] = "Verify Match Operation incomplete";
			response = -1;
		}
		return response;
	}

	/* Enroll a fingerprint */
	private byte[] enrollFingerprint(OutputStream outputStream,
			InputStream inputStream, int mode) {
		// Repeats the licence, full-mode and peripheral tests with its own codes. Unlike
		// checkDeviceState, an unactivated licence stops it here.
		if (!setup.getActivated()) {
			returnCode = FPS_ILLEGAL_LIBRARY;
			return null;
		}
		if(! setup.getFullMode())
		{
			returnCode = FPS_DEMO_VERSION;
			return null;
		}
		if (!setup.getFpsEnabled()) {
			returnCode = FPS_INACTIVE_PERIPHERAL;
			return null;
		}
		byte[] fpdata = new byte[0];
		resetState();
		

		if (mode == 0 || mode == 1) {
			int fingers = 1;
			if (fingers == 1) {
				try {
					// enrollCommand byte 4 is not written on this path, so this enroll uses
					// whatever timeout the last enrollCapture left in the shared template, or 0 if
					// none has run.
					int fingerMode = (mode == 0) ? 0 : 3;

					fpdata = sendEnrollCommand(outputStream, inputStream,
							fingerMode);

					if (help)
						Log.d(LOG_TAG, "Data is " + HexString.bufferToHex(fpdata));

					// A timeout marker only sets ENROLL_ERROR_CODE; the frame is still returned.
					if (HexString.bufferToHex(fpdata, 3, 1).equalsIgnoreCase("FA")) {
						if(help)
							Log.d(LOG_TAG,"Enroll FPS Failed ");
						returnCode = ENROLL_ERROR_CODE;
					} else {
						if(help)
							Log.d(LOG_TAG,"Enroll FPS Success ");
					}

				} catch (Exception e) {
					if(help)
						Log.d(LOG_TAG,"Exception in Capture " + e);
					// After an exception, fpdata is still the empty array and is returned rather
					// than null.
					this.returnCode = FAILURE;

				}

			} else {
				if(help)
					Log.d(LOG_TAG,"Enroll FPS Failed ");
				this.returnCode = ENROLL_ERROR_CODE;
				return null;
			}
		} else {
			if(help)
				Log.d(LOG_TAG,"Enroll FPS Failed ");
			this.returnCode = ENROLL_ERROR_CODE;
			return null;
		}
		return fpdata;
	}

	/**
	 * Byte 7 is 0x01 for noOfFinger 0 and 0x03 otherwise. enrollCommand is static, so this byte
	 * and the timeout at byte 4 are shared by every instance and must be set before each build.
	 */
	private byte[] buildEnrollCommand(byte sequenceNo, int noOfFinger) {

		if (noOfFinger == 0)
			enrollCommand[7] = (byte) 0x01;
		else
			enrollCommand[7] = (byte) 0x03;
		return buildCommand(enrollCommand, sequenceNo);
	}

	/**
	 * The compressed capture path sets uncompressedMode to true, which selects 0x3C at byte 25.
	 * The uncompressed path sets it to false and gets 0x2C.
	 */
	private byte[] buildCaptureCommand(byte sequenceNo) {
		if(!uncompressedMode){
			captureCommand[25]=0x2C;
			uncompressedMode=false;
		}else{
			captureCommand[25]=0x3C;
		}
		return buildCommand(captureCommand, sequenceNo);
	}

	/**
	 * Frame layout: STX, 0x61, the stuffed bytes {sequence, command, two CRC bytes}, then ESC,
	 * ETX. The CRC covers the command only, not the sequence byte, which matches how readResponse
	 * checks incoming frames. Example: the 22-byte enroll command gives 25 bytes before stuffing
	 * and at least 29 on the wire.
	 */
	private byte[] buildCommand(byte[] command, byte sequenceNo) {
		byte[] data = new byte[command.length + 3];
		data[0] = sequenceNo;
		System.arraycopy(command, 0, data, 1, command.length);
		// The CRC is taken before stuffing, so the receiver must unstuff the body before checking
		// it.
		byte[] crc = computeCrc(command);
		data[data.length - 2] = crc[0];
		data[data.length - 1] = crc[1];
		byte[] data1 = stuffBytes(data);
		// Four bytes beyond the stuffed body: STX and the type byte in front, ESC and ETX behind.
		byte[] command_to_send = new byte[3 + data1.length + 1];
		command_to_send[0] = STX_BYTE;
		command_to_send[1] = (byte) 0x61;
		System.arraycopy(data1, 0, command_to_send, 2, data1.length);
		command_to_send[command_to_send.length - 2] = ESC_BYTE;
		command_to_send[command_to_send.length - 1] = ETX_BYTE;
		return command_to_send;
	}

	/**
	 * ACK frame: STX, 0x62 and the stuffed sequence, with no CRC and no ESC, ETX. Sequence 0x11
	 * goes out as 02 62 1B 12.
	 */
	private byte[] buildSubCommand98(byte sequenceNo) {
		// A sequence equal to ESC, 0x11 or 0x13 stuffs to two bytes and makes the frame four bytes
		// long; readAckNak reads a fourth byte for the same reason.
		byte[] data = stuffByte(sequenceNo);
		byte[] returnCommand = new byte[2 + data.length];
		returnCommand[0] = STX_BYTE;
		returnCommand[1] = (byte) 0x62;
		System.arraycopy(data, 0, returnCommand, 2, data.length);
		return returnCommand;
	}

	/**
	 * NAK has the same shape, with 0x64.
	 */
	private byte[] buildSubCommand100(byte sequenceNo) {
		byte[] data = stuffByte(sequenceNo);
		byte[] returnCommand = new byte[2 + data.length];
		returnCommand[0] = STX_BYTE;
		returnCommand[1] = (byte) 0x64;
		System.arraycopy(data, 0, returnCommand, 2, data.length);
		return returnCommand;
	}

	/**
	 * Layout before stuffing: STX, 0x61, sequence, 0x20, a two-byte length (blocks + 8,
	 * little-endian), an 8-byte header at 6..13, then one block per template. Each block is a
	 * 6-byte ISO header, a two-byte length and the template. The vector must hold at least one
	 * byte[], or templatesize1 stays null.
	 */
	private byte[] buildVerifyCommand(Vector v, byte sequenceNo, FpsConfig config) {
		if(help)
			Log.d(LOG_TAG,"Inside verify FP ");

		if(help)
			Log.d(LOG_TAG, "v: " + v);

		byte[][] data = new byte[v.size()][];
		byte[] totalSize = null;
		int totlen = 0;

		byte[] header = new byte[8];
		// Header bytes 0 and 1 are filled after the loop with the timeout and 0; bytes 3 and 4
		// stay 0.
		header[2] = (byte) 0x05;
		header[5] = (byte) 0x3F;
		// These six bytes are copied to the front of every template block; byte 2 stays 0.
		byte[] ISOTemp = new byte[6];
		ISOTemp[0] = (byte) 0x40;
		ISOTemp[1] = (byte) 0x02;
		ISOTemp[3] = (byte) 0xFF;
		ISOTemp[4] = (byte) 0x01;
		ISOTemp[5] = (byte) 0x6E;

		byte[] templatesize = new byte[2];
		byte[] templatesize1 = null;
		for (int i = 0; i < v.size(); i++) {

			byte[] template = (byte[]) v.elementAt(i);
			if(help)
				Log.d(LOG_TAG,"template is : " + HexString.bufferToHex(template));

			int templen = template.length;

			if(help)
				Log.d(LOG_TAG,"Int to Hex "
					+ Integer.toHexString(template.length));

			if(help)
				Log.d(LOG_TAG,"template length is : " + templen);

			templatesize = lengthToBytes(templen, false);

			if(help)
				Log.d(LOG_TAG,"template size is : "+ HexString.bufferToHex(templatesize));
			// Each block adds 8 header bytes. One 300-byte template gives totlen 308 and a length
			// field of 316.
			totlen = totlen + (templen + 8);

			// Adding Header to Template
			data[i] = new byte[templen + 8];
			data[i][0] = ISOTemp[0];
			data[i][1] = ISOTemp[1];
			data[i][2] = ISOTemp[2];
			data[i][3] = ISOTemp[3];
			data[i][4] = ISOTemp[4];
			data[i][5] = ISOTemp[5];
			data[i][6] = (byte) templatesize[0];
			data[i][7] = (byte) templatesize[1];

			System.arraycopy(template, 0, data[i], 8, templen);

			if(help)
				Log.d(LOG_TAG,
					"data in loop  is : " + HexString.bufferToHex(data[i]));

			templatesize1 = lengthToBytes(data[i].length, false);

			if(help)
				Log.d(LOG_TAG,"templatesize2  is : " + HexString.bufferToHex(templatesize1));
		}

		header[0] = config.getTimeOut();
		header[1] = 0x00;
		// Only the size of the last block is written here; with one template that is its own block
		// length.
		header[6] = (byte) templatesize1[0];
		header[7] = (byte) templatesize1[1];

		if(help)
			Log.d(LOG_TAG,"ISOTemp loop  is : " + HexString.bufferToHex(ISOTemp));
		// The total is requested big-endian, and its bytes are then written swapped at 4..5, so
		// the field ends up little-endian like the other lengths.
		totalSize = lengthToBytes(totlen + 8, true);
		if(help)
			Log.d(LOG_TAG,"totlen  is : " + HexString.bufferToHex(totalSize));

		// 14 header bytes, the blocks and 2 CRC bytes: 308 + 16 = 324 in the example above.
		byte[] findata = new byte[totlen + 6 + 4 + 6];
		if(help)
			Log.d(LOG_TAG,"findata  length is : " + findata.length);

		findata[0] = (byte) 0x02;
		findata[1] = (byte) 0x61;
		findata[2] = sequenceNo;
		findata[3] = (byte) 0x20;
		findata[4] = totalSize[1];
		findata[5] = totalSize[0];

		if(help)
			Log.d(LOG_TAG,"header  length is : " + HexString.bufferToHex(header));

		System.arraycopy(header, 0, findata, 6, header.length);

		if(help)
			Log.d(LOG_TAG,"findata  is : " + HexString.bufferToHex(findata));

		// temp is the write position. Blocks start after the 14 bytes already laid out, and when
		// the loop ends temp points at the CRC slot.
		int temp = 14;

		for (int k = 0; k < v.size(); k++) {
			System.arraycopy(data[k], 0, findata, temp, data[k].length);
			temp = temp + data[k].length;

		}

		if(help)
			Log.d(LOG_TAG,"findata  is :" + HexString.bufferToHex(findata));

		byte[] crc = null;
		try {
			// The CRC runs from byte 3 to the end of the blocks, leaving out STX, 0x61 and the
			// sequence.
			byte[] crcdata = new byte[temp - 3];
			System.arraycopy(findata, 3, crcdata, 0, crcdata.length);
			crc = computeCrc(crcdata);
		} catch (Exception e) {
			if(help)
				Log.d(LOG_TAG,"Exc : " + e);
			System.out.println("Exc :" + e);
		}

		findata[temp] = crc[0];
		findata[temp + 1] = crc[1];

		byte[] f2 = new byte[temp];

		// Takes the sequence through the CRC (bytes 2 to temp + 1) for stuffing. STX and 0x61 are
		// written again, unstuffed, below.
		System.arraycopy(findata, 2, f2, 0, f2.length);

		byte[] data1 = stuffBytes(f2);

		byte[] command_to_send = new byte[2 + data1.length + 2];
		System.arraycopy(data1, 0, command_to_send, 2, data1.length);
		command_to_send[0] = STX_BYTE;
		command_to_send[1] = (byte) 0x61;
		command_to_send[command_to_send.length - 2] = ESC_BYTE;
		command_to_send[command_to_send.length - 1] = ETX_BYTE;
		return command_to_send;
	}

	/**
	 * Compact layout: STX, 0x61, sequence, 0x20, a length (blocks + 5, little-endian), then a
	 * 5-byte header at 6..10 holding timeout, 0, 0x05, 0, 0. After that comes one block per
	 * template: STX, a two-byte length and the template. Any exception makes this return null.
	 */
	private byte[] buildVerifyCommandCompact(Vector v, byte sequenceNo, FpsConfig config) {
		if(help)
			Log.d(LOG_TAG,"Inside verify FP ");

		if(help)
			Log.d(LOG_TAG, "v:" + v);

		byte[][] data = new byte[v.size()][];
		int totlen = 0;
		byte[] temptotlen = null;
		byte[] command_to_send = null;

		byte[] header = new byte[5];
		header[2] = (byte) 0x05;

		byte[] templatesize = new byte[2];
		byte[] templatesize1 = new byte[2];

		try{
		for (int i = 0; i < v.size(); i++) {

			byte[] template = (byte[]) v.elementAt(i);

			int templen = template.length;

			templatesize = lengthToBytes(templen, false);

			// Each block is 3 bytes longer than its template: STX and two length bytes. One
			// 300-byte template gives totlen 303 and a length field of 308.
			totlen = totlen + (templen + 3);

			data[i] = new byte[templen + 3];
			data[i][0] = STX_BYTE;

			
			data[i][1] = (byte) templatesize[0];
			 data[i][2] = (byte)templatesize[1];
			System.arraycopy(template, 0, data[i], 3, templen);
			
		}
		
		// Unlike buildVerifyCommand, this length is written straight from the little-endian pair,
		// with no swap.
		templatesize1= lengthToBytes(totlen + 5, false);
		// Room for 11 header bytes, the blocks, 2 CRC bytes and 2 unused bytes.
		temptotlen = new byte[totlen + 5 + 10];
	
		temptotlen[0] = (byte) 0x02;
		temptotlen[1] = (byte) 0x61;
		temptotlen[2] = sequenceNo;
		temptotlen[3] = (byte) 0x20;
		temptotlen[4] = (byte) templatesize1[0];
		temptotlen[5] = (byte) templatesize1[1];
		
		header[0] = config.getTimeOut();
		header[1] = 0x00;
		System.arraycopy(header, 0, temptotlen, 6, header.length);

		// Blocks begin at 11, after STX, 0x61, the sequence, 0x20, two length bytes and the 5-byte
		// header.
		int temp=11;

		for (int k = 0; k < v.size(); k++) {
			System.arraycopy(data[k], 0, temptotlen, temp, data[k].length);
			temp = temp + data[k].length;

		}

		byte[] crc = null;
		try {
			// As in buildVerifyCommand, the CRC runs from 0x20 at byte 3 to the end of the blocks.
			// For one 300-byte template temp is 314, so 311 bytes are covered.
			byte[] crcdata = new byte[ temp- 3];
			System.arraycopy(temptotlen, 3,crcdata, 0,crcdata.length);
			crc = computeCrc(crcdata);
		} catch (Exception e) {
			
			System.out.println("Exc :" + e);
		}

		temptotlen[temp] = crc[0];
		temptotlen[temp + 1] = crc[1];

		// f2 spans the sequence at 2 through the second CRC byte at temp + 1.
		byte[] f2 = new byte[temp];

		System.arraycopy(temptotlen, 2, f2, 0, f2.length);

		byte[] data1 = stuffBytes(f2);

		command_to_send = new byte[2 + data1.length + 2];
		System.arraycopy(data1, 0, command_to_send, 2, data1.length);
		command_to_send[0] = STX_BYTE;
		command_to_send[1] = (byte) 0x61;
		command_to_send[command_to_send.length - 2] = ESC_BYTE;
		command_to_send[command_to_send.length - 1] = ETX_BYTE;
		return command_to_send;
		}catch(Exception e){
			if(help)
				Log.d(LOG_TAG, "Exc in get verify command: "+e);
		}
		return command_to_send;
	}

	private static void resetSequence() {
		sequenceNumber = (byte) 1;
	}

	private boolean verifyStoredTemplates(OutputStream outputStream,
			InputStream inputStream, FpsConfig config) {
		boolean response = false;
		try {
			// Uses the same byte 4 match test. templateList is emptied only when the exchange
			// finishes without an exception.
			response = sendVerifyCompact(templateList, outputStream, inputStream,config)[4] == 1;
			templateList.removeAllElements();
		} catch (Exception e) {

		}
		return response;

	}

	private byte[] sendVerifyTemplates(Vector v, OutputStream outputStream,
			InputStream inputStream, FpsConfig config) {
		// The static sequence number is read here for the frame and passed on for the ACK check,
		// where checkAck advances it.
		byte[] command = buildVerifyCommand(v, sequenceNumber,config);
		if(help)
			Log.d(LOG_TAG, "Verify FP Command: " + HexString.bufferToHex(command));
		return sendPackets(new byte[][] { command }, sequenceNumber,
				outputStream, inputStream);
	}

	private byte[] sendVerifyCompact(Vector v, OutputStream outputStream,
			InputStream inputStream, FpsConfig config) {
		byte[] command = buildVerifyCommandCompact(v, sequenceNumber,config);
		if(help)
			Log.d(LOG_TAG, "Verify FP Command: " + HexString.bufferToHex(command));
		return sendPackets(new byte[][] { command }, sequenceNumber,
				outputStream, inputStream);
	}

	private byte[] sendEnrollCommand(OutputStream outputStream,
			InputStream inputStream, int noOfFinger) {

		byte[] command = buildEnrollCommand(sequenceNumber, noOfFinger);
		if(help)
			Log.e(LOG_TAG,
				"Command is : " + HexString.bufferToHex(command));
		return sendPackets(new byte[][] { command }, sequenceNumber,
				outputStream, inputStream);
	}

	private byte[] readTemplateResponse(OutputStream outputStream,
			InputStream inputStream) throws IOException {
		byte[] command = buildCaptureCommand(sequenceNumber);

		// sendPacketsPlain skips the 50 ms pause that sendPackets makes before writing, and lets
		// IOException through as a checked exception, which the capture workers catch as FAILURE.
		return sendPacketsPlain(new byte[][] { command }, sequenceNumber,
				outputStream, inputStream);
	}

	
	private byte[] readCaptureResponse(OutputStream outputStream,
			InputStream inputStream) throws IOException {
		byte[] command = buildCaptureCommand(sequenceNumber);

		return sendPacketsPlain(new byte[][] { command }, sequenceNumber,
				outputStream, inputStream);
	}

	/**
	 * The sequenceNumber parameter shadows the static field, and checkAck still advances the
	 * static one. If the ACK check fails, no response is read and pendingResponse is null.
	 */
	private byte[] sendPackets(byte[][] data, byte sequenceNumber,
			OutputStream outputStream, InputStream inputStream) {
		try {
			for (int i = 0; i < data.length; i++) {
				if (help) {
					Log.e(LOG_TAG,
							"Packet i: " + i + "\n" + HexString.bufferToHex(data[i]));
				}

				byte[] bits = data[i];

				outputStream.flush();

				SystemClock.sleep(50);

				outputStream.write(bits);
				pendingResponse = null;
				// checkAck blocks in readAckNak until three bytes arrive or the stream ends.
				if (checkAck(sequenceNumber, inputStream)) {
					if(help)
						Log.d(LOG_TAG, "ack rcvd");
					pendingResponse = readResponse(outputStream, inputStream);
				}
			}

			// With several packets, only the reply to the last one is returned.
			return pendingResponse;
		} catch (IOException e) {
			// Also catches an end of stream raised by readByte inside readResponse, since
			// EOFException is an IOException. Both leave unchecked, and the workers' catch blocks
			// turn them into FAILURE.
			throw sneakyThrow(e);
		}
	}
	
	
	private byte[] sendPacketsPlain(byte[][] data, byte sequenceNumber,
			OutputStream outputStream, InputStream inputStream) throws IOException {
		for (int i = 0; i < data.length; i++) {
			byte[] bits = data[i];
			outputStream.flush();
			outputStream.write(bits);
			pendingResponse = null;
			if (checkAck(sequenceNumber, inputStream)) {
				// readCaptureData returns the kept raw frame rather than an unstuffed payload.
				pendingResponse = readCaptureData(outputStream, inputStream);
			}
		}
		return pendingResponse;
	}



	/**
	 * Used only by runMatchCommand for the final or single piece. readEnrollResponse returns the
	 * raw last frame, so runMatchCommand can test byte offsets in it.
	 */
	private byte[] sendPacketsWithResponse(byte[][] data, byte sequenceNumber,
			OutputStream outputStream, InputStream inputStream) {
		try {
			for (int i = 0; i < data.length; i++) {
				if (help)
					Log.d(LOG_TAG, "resp12 and 13 ");
				byte[] bits = data[i];
				outputStream.flush();
				outputStream.write(bits);
				pendingResponse = null;
				if (checkAck(sequenceNumber, inputStream)) {
					pendingResponse = readEnrollResponse(outputStream,
							inputStream);
				}
			}
			return pendingResponse;
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Expects 0xE2 at index 1 and the unstuffed sequence from index 2. On a match the static
	 * sequenceNumber advances, shared by every instance; as a byte it wraps from 127 to -128.
	 */
	private boolean checkAck(byte expectedSequence, InputStream inputStream) {
		byte[] data = readAckNak(inputStream);
		// A reply shorter than three bytes is never an ACK. A match also needs the unstuffed byte
		// after the prefix to equal the sequence just sent.
		if (data.length < 3)
			return false;
		// Keeps only the possibly stuffed sequence: for sequence 0x11 the bytes after the prefix
		// are 1B 12, which unstuff to 0x11.
		byte[] data1 = new byte[data.length - 2];

		System.arraycopy(data, 2, data1, 0, data1.length);
		if (data[1] == ACK_PREFIX_BYTE
				&& unstuffBytes(data1)[0] == expectedSequence) {
			sequenceNumber++;
			return true;
		} else {
			return false;
		}
	}

	private void sendAck(byte sequenceNumber, OutputStream outputStream,
			InputStream inputStream) {

		try {
			// Echoes the acknowledged packet's own sequence byte. No reply is read, and the static
			// sequence number is not touched.
			byte[] command = buildSubCommand98(sequenceNumber);
			outputStream.flush();
			outputStream.write(command);

		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	private void sendNak(byte sequenceNumber, OutputStream outputStream,
			InputStream inputStream) {

		try {
			byte[] command = buildSubCommand100(sequenceNumber);
			outputStream.flush();
			outputStream.write(command);

		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	private boolean checkAckStream(InputStream inputStream) {
		byte[] data = readFixedBytes(3, inputStream);
		if (data == null || data.length != 3) {
			return false;
		} else if (data[1] == (byte) 0xE2 && data[3] == sequenceNumber) {
			sequenceNumber++;
			return true;
		} else {
			return false;
		}
	}

	// Get the Length of the rest of the document from first packet
	private byte[] parseTemplateHeader(byte[] bits) {
		try {
			byte[] lengthDocument = new byte[2];


			// Bytes 1 and 2 hold a little-endian total length. If parsing fails, the previous
			// totalLength is kept.
			lengthDocument[0] = bits[2];
			lengthDocument[1] = bits[1];

			// lengthDocument holds byte 2 then byte 1, so the hex string reads high byte first:
			// 0xC4 at byte 1 and 0x09 at byte 2 give 09C4, which is 2500.
			totalLength = Integer
					.parseInt(HexString.bufferToHex(lengthDocument), 16);
		} catch (Exception e) {

		}

		
		// Page counters use 1024-byte pages, so a total of 2500 gives 3 pages.
		pageCount = (totalLength / 1024) + 1;
		currentPage = 1;
		ignoreDelay(pageCount);

		String data = HexString.bufferToHex(bits, 0, 20);
		int length = 0;
		int pos = 0;
		// The template length follows the first "FFFFFFFF02" in the first 20 bytes. pos is
		// converted from hex characters to a byte index. If the pattern is absent, indexOf gives
		// -1 and pos becomes (-1 + 10) / 2 = 4.
		pos = data.indexOf("FFFFFFFF02") + 10;

		pos = pos/2;
		// Example: if the pattern occupies bytes 4..8, it is found at character 8, so pos = (8 +
		// 10) / 2 = 9, the byte just after it.
		length = readLength(bits, pos, false);

		// The length at pos is little-endian, and the template body follows it. The body is also
		// queued in the static templateList.
		packetBuffer = new byte[length];

		pos += 2;
		System.arraycopy(bits, pos, packetBuffer, 0, packetBuffer.length);

		templateList.addElement(packetBuffer);

		pos += packetBuffer.length;

		// Skips 7 bytes past the template when the bytes at +7 and +8 are 0x00, 0x0A, otherwise 3.
		// Everything from that point on is returned for buffering.
		if (bits[pos + 7] == 0x00 && bits[pos + 8] == 0x0A) {
			pos += 7;
		} else {
			pos += 3;
		}

		byte[] fourBytes = new byte[12];
		// The copy needs 12 bytes past pos, so a first packet shorter than that throws here and
		// the read ends with the exception.
		System.arraycopy(bits, pos, fourBytes, 0, fourBytes.length);

		byte[] data1 = new byte[bits.length - pos];

		System.arraycopy(bits, pos, data1, 0, data1.length);

		return data1;

	}

	private byte[] readResponse(OutputStream outputStream,
			InputStream inputStream) {
		responsePending = false;
		int type = 0;
		
		ByteBuffer byteBuffer = new ByteBuffer();
		boolean isDocument = false;
		int packetCount = 0;
		// Static and reset for each exchange, so the NAK count starts fresh with each response.
		retryCount = 0;
		byte opcode = 0;
		try {
			do {
				byte[] bits = readFramedResponse(STX_BYTE, ETX_BYTE,
						inputStream);

				if (bits.length == 0 || bits == null) {
					throw new RuntimeException(
							"Not able to receive Sagem Response");
				}
				if(help)
					Log.d(LOG_TAG, "Got STX & ETX ");
				if (help)
					Log.d(LOG_TAG, "Respnse " + HexString.bufferToHex(bits));

				// These offsets index the raw frame before unstuffing, so an escaped byte earlier
				// in the frame shifts them. Marker 0x01 at byte 7 carries a finger position in
				// byte 10; 0x80 or 0x40 carries a quality.
				if (bits[7] == 0x01)
					fingerPosition=bits[10];
				else if (bits[7] == (byte) 0x80 || bits[7] == 0x40)
				fingerQuality=bits[10];

				// bits[1] is the type byte after STX; isDataByte uses it to decide whether more
				// packets follow.
				opcode = bits[1];

				// Drops STX and the opcode at the front and ESC, ETX at the end. What remains is
				// the stuffed sequence, payload and CRC.
				byte[] bits1 = new byte[bits.length - 4];
				System.arraycopy(bits, 2, bits1, 0, bits1.length);

				/* Code for unstuffing bytes */
				byte[] unstuffedBits = unstuffBytes(bits1);

				/* Computing CRC------------- */
				byte[] computedCRC = null;

				// After unstuffing, byte 0 is the sequence and the last two bytes are the CRC. The
				// CRC is computed over everything in between.
				byte[] data1 = new byte[unstuffedBits.length - 3];
				System.arraycopy(unstuffedBits, 1, data1, 0, data1.length);
				computedCRC = computeCrc(data1);

				/* CRC Checking Starts-- */
				if (computedCRC[0] == unstuffedBits[unstuffedBits.length - 2]
						&& computedCRC[1] == unstuffedBits[unstuffedBits.length - 1]) {

					/* sending ack of the packet */
					sendAck(unstuffedBits[0], outputStream, inputStream);
					// An accepted packet is acknowledged with its own sequence byte, and the retry
					// counter is cleared.
					retryCount = 0;
					if (help)
						Log.d(LOG_TAG, "CRC OK : " + packetCount);

					// Reading continues while the opcode is anything but 0xA1 or 0xE1, or while
					// this first payload byte is END_FLAG_BYTE. An end-flag packet is not stored.
					type = unstuffedBits[1];

					// keep reading while data packets or end flags arrive
					isDocument = isDataByte(opcode) || type == END_FLAG_BYTE;

					if (type != END_FLAG_BYTE) {
						/* code to remove bytes 1 and 2 from data1 */
						byte[] data2 = new byte[unstuffedBits.length - 3];
						// data2 is the payload alone, with the sequence and CRC removed: the same
						// bytes the CRC was checked over.
						System.arraycopy(unstuffedBits, 1, data2, 0, data2.length);

						if (opcode == DATA_FLAG_BYTE) {
							/* first packet */

							packetCount = 1;
							// Opcode 0xC1 marks the first packet. Its header is parsed for the
							// total length and stripped before buffering.
							byteBuffer.appendBytes(parseTemplateHeader(data2));
						} else {

							packetCount++;
							byteBuffer.appendBytes(data2);
							// Progress counters: the number of 1024-byte pages and the current
							// packet number.
							FPSOld.pageCount = totalLength / 1024 + 1;
							FPSOld.currentPage = packetCount;

							// templateData holds only the latest non-first packet's payload, and
							// that is what this method returns; byteBuffer collects every packet.
							// If no such packet arrives, the value from an earlier exchange is
							// returned.
							templateData = data2;
						}

					}

				}

				else {

					// A bad CRC is NAKed up to three times in a row, and the packet sent again is
					// read. The fourth consecutive failure is ACKed anyway so the device moves on,
					// and that packet's data is dropped; isDocument then keeps its previous value.
					if (retryCount >= 3) {
						sendAck(unstuffedBits[0], outputStream, inputStream);
						retryCount = 0;
					} else {
						sendNak(unstuffedBits[0], outputStream, inputStream);
						retryCount++;
						isDocument = true;
					}

					if (help)
						Log.d(LOG_TAG, "CRC Failed : " + packetCount);
				}
				/*
				 * read next packet;continue till no packets left
				 */
			} while (isDocument);
			// Finger position and quality queries answer only while asyncEnabled is true.
			// Finishing any response turns them off until vSetAsyncInstance is called again.
			this.asyncEnabled=false;
			
			if(help)
				Log.d(LOG_TAG, "asyndata liblog1" + asyncEnabled);
		} catch (Exception e) {
			if(help)
				Log.d(LOG_TAG, "Exc in getResponse " + e);
			// Precise rethrow: the try body throws only unchecked exceptions, via sneakyThrow, so
			// rethrowing the caught Exception needs no throws clause.
			throw e;
		}
		this.asyncEnabled=false;
		
		if(help)
				Log.d(LOG_TAG, "asyndata liblog2" + asyncEnabled);
		
		return templateData;
		
	}
	
	
	private byte[] readCaptureData(OutputStream outputStream,InputStream inputStream) {
		int type = 0;
		
		// Replaced at the start, so a read that ends in an exception leaves an empty or partial
		// buffer for bGetImageData.
		imageBuffer = new ByteBuffer();
		byte[] unstuffedBits = null;
		boolean isDocument = false;
		int packetCount = 0;
		int copyData=0;
		retryCount = 0;
		captureCount=captureCount+1;
		byte opcode=0;
		try {
			do {
				
			byte[] bits = readFramedResponse(STX_BYTE, ETX_BYTE,
						inputStream);
			if (bits.length == 0 || bits == null) {
					throw new RuntimeException(
							"Not able to receive Sagem Response");
			}
			
			if (help)
					Log.d(LOG_TAG, "Response "
							+ HexString.bufferToHex(bits));
				// captureResponse keeps the first raw frame longer than 25 bytes. Any later frame
				// of 25 bytes or fewer replaces it.
				if (bits.length > 25){
					 if (copyData < 1) {
						captureResponse=bits;
						 copyData++;
					 }
				}else{
					captureResponse=bits;
				}

				opcode = bits[1];

				byte[] bits1 = new byte[bits.length - 4];
				
				System.arraycopy(bits, 2, bits1, 0, bits1.length);

				/* Code for unstuffing bytes */
				unstuffedBits =  unstuffBytes(bits1);
				/* Computing CRC------------- */
				byte[] computedCRC = null;
				
				byte[] data1 = new byte[unstuffedBits.length - 3];
				System.arraycopy(unstuffedBits, 1, data1, 0, data1.length);
				
				computedCRC=computeCrc(data1);
					

				/* CRC Checking Starts-- */
				if (computedCRC[0] == unstuffedBits[unstuffedBits.length - 2]
						&& computedCRC[1] == unstuffedBits[unstuffedBits.length - 1]) {

					/* sending ack of the packet */
					sendAck(unstuffedBits[0], outputStream, inputStream);
					retryCount = 0;
					if (help)
						Log.d(LOG_TAG, "CRC OK : " + packetCount);

					type = unstuffedBits[1];
					
					// Unlike readResponse, this loop parses no finger position or quality and
					// leaves asyncEnabled unchanged.
					isDocument = isDataByte(opcode) || type == END_FLAG_BYTE;
					
					byte[] data2 = new byte[unstuffedBits.length - 3];
					System.arraycopy(unstuffedBits, 1, data2, 0, data2.length);

					if (opcode == DATA_FLAG_BYTE) {
						/* first packet */

						packetCount = 1;
						// Each first packet restarts imageBuffer, so bGetImageData sees only the
						// latest document. End-flag payloads are appended here too, unlike in
						// readResponse.
						imageBuffer= new ByteBuffer();
						imageBuffer.appendBytes(parseTemplateHeader(data2));
					} else {
	
						packetCount++;
						if (help)
							Log.d(LOG_TAG, "Packet : " + packetCount);
						
						imageBuffer.appendBytes(data2);

						FPSOld.pageCount = totalLength / 1024 + 1;
						FPSOld.currentPage = packetCount;
					}
						

				}
				else {

					if (retryCount >= 3) {
						sendAck(unstuffedBits[0], outputStream, inputStream);
						retryCount = 0;
					} else {
						sendNak(unstuffedBits[0], outputStream, inputStream);
						retryCount++;
						isDocument = true;
					}

					if (help)
						Log.d(LOG_TAG, "CRC Failed : " + packetCount);
				}
				/*
				 * read next packet;continue till no packets left
				 */
			} while (isDocument);
		} catch (Exception e) {
			if(help)
				Log.d(LOG_TAG, "Exc in getResponse " + e);
			throw e;
		}
		// Returns raw framed bytes, not the unstuffed image. Callers test offset 6 for the 0xFA
		// marker.
		return captureResponse;
	}

	

	/**
	 * Same loop as readResponse, used for match replies. It still buffers payloads and runs
	 * parseTemplateHeader, with its effects on templateList and the page counters, but returns
	 * only the last raw frame.
	 */
	private byte[] readEnrollResponse(OutputStream outputStream,
			InputStream inputStream) {
		responsePending = false;
		int type = 0;

		ByteBuffer byteBuffer = new ByteBuffer();
		boolean isDocument = false;
		int packetCount = 0;
		retryCount = 0;
		byte opcode = 0;

		try {
			byte[] response;
			do {

				byte[] bits = readFramedResponse(STX_BYTE, ETX_BYTE,
						inputStream);

				if (bits.length == 0 || bits == null) {
					throw new RuntimeException(
							"Not able to receive Sagem Response");
				}

				if(help)
					Log.d(LOG_TAG, "Got STX & ETX ");
				if (help)
					Log.d(LOG_TAG, "Respnse " + HexString.bufferToHex(bits));

				// Returns the raw frame of the last packet read; the buffered payloads are
				// discarded.
				response = bits;
				opcode = bits[1];

				byte[] bits1 = new byte[bits.length - 4];
				System.arraycopy(bits, 2, bits1, 0, bits1.length);

				/* Code for unstuffing bytes */
				byte[] unstuffedBits = unstuffBytes(bits1);

				/* Computing CRC------------- */
				byte[] computedCRC = null;

				byte[] data1 = new byte[unstuffedBits.length - 3];
				System.arraycopy(unstuffedBits, 1, data1, 0, data1.length);
				computedCRC = computeCrc(data1);

				/* CRC Checking Starts-- */
				if (computedCRC[0] == unstuffedBits[unstuffedBits.length - 2]
						&& computedCRC[1] == unstuffedBits[unstuffedBits.length - 1]) {

					/* sending ack of the packet */
					sendAck(unstuffedBits[0], outputStream, inputStream);
					retryCount = 0;

					type = unstuffedBits[1];

					isDocument = isDataByte(opcode) || type == END_FLAG_BYTE;

					if (type != END_FLAG_BYTE) {
						/* code to remove bytes 1 and 2 from data1 */
						byte[] data2 = new byte[unstuffedBits.length - 3];
						System.arraycopy(unstuffedBits, 1, data2, 0, data2.length);

						if (opcode == DATA_FLAG_BYTE) {
							/* first packet */

							packetCount = 1;
							byteBuffer.appendBytes(parseTemplateHeader(data2));
						} else {

							packetCount++;
							byteBuffer.appendBytes(data2);
							FPSOld.pageCount = totalLength / 1024 + 1;
							FPSOld.currentPage = packetCount;
						}

					}

				}

				else {

					if (retryCount >= 3) {
						sendAck(unstuffedBits[0], outputStream, inputStream);
						retryCount = 0;
					} else {
						sendNak(unstuffedBits[0], outputStream, inputStream);
						retryCount++;
						isDocument = true;
					}

					
				}
				/*
				 * read next packet;continue till no packets left
				 */
			} while (isDocument);
			return response;

		} catch (Exception e) {

			throw e;
		}
	}

	/**
	 * Return values: positive is the matched template index plus one, 0 is no match, -1 is a
	 * missing ACK on an intermediate piece, and -2 is an exception. TIME_OUT is also -2, so
	 * callers see both the same way.
	 */
	private int runMatchCommand(byte[] findTemplate,
			byte[][] templates, int tCount, OutputStream outputStream,
			InputStream inputStream) {

		byte[] isoheader = new byte[6];
		isoheader[0] = (byte) 0x40;
		isoheader[1] = (byte) 0x02;
		isoheader[5] = (byte) 0x6E;
		byte[] isoheader1 = new byte[6];
		isoheader1[0] = (byte) 0x40;
		isoheader1[1] = (byte) 0x02;
		isoheader1[3] = (byte) 0xFF;
		isoheader1[4] = (byte) 0x01;
		isoheader1[5] = (byte) 0x6E;

		// Never set to anything but 0, so every no-match outcome below returns 0.
		int match_multi_tmpl_count = 0;
		byte[] responseBuffer = null;

		try {
			int length = findTemplate.length;
			if (findTemplate == null)
			{
				return TIME_OUT;
			}
			if (tCount == 0 && tCount >= 20) {
				return TIME_OUT;
			}

			byte[] temp = new byte[15 * 100];

			// Capacity is 500 bytes per template. Writing past it throws and ends in -2.
			byte[] newMatchCommand = new byte[((tCount + 1) * 500)];

			if (newMatchCommand == null) {
				return TIME_OUT;
			}

			int offset = 0;

			// Payload: 0x23, a length placeholder, 0x05, 0x00, 0x3F, then the search template as
			// (length + 8), a 6-byte header, length and body. Each stored template is 0x3F,
			// (length + 8), header, length and body. All lengths are little-endian.
			newMatchCommand[offset++] = (byte) 0x23;

			// This value is updated with actual value post the processing
			newMatchCommand[offset++] = (byte) 0x00;
			newMatchCommand[offset++] = (byte) 0x00;

			newMatchCommand[offset++] = (byte) 0x05;
			newMatchCommand[offset++] = (byte) 0x00;
			newMatchCommand[offset++] = (byte) 0x3F;
			// The outer length also counts the 6-byte header and the 2-byte inner length: a
			// 300-byte search template gives 308 outer and 300 inner.
			byte[] lengthBytes = lengthToBytes(length + 8, false);
			newMatchCommand[offset++] = lengthBytes[0];
			newMatchCommand[offset++] = lengthBytes[1];

			// Get the header data
			for (int i1 = 0; i1 < 6; i1++) {
				// The search entry's header has bytes 2..4 zero; stored entries use isoheader1,
				// which sets bytes 3 and 4.
				newMatchCommand[offset + i1] = isoheader[i1];
			}
			offset += (isoheader.length);

			// Get the find template data
			lengthBytes = lengthToBytes(length, false);
			newMatchCommand[offset++] = lengthBytes[0];
			newMatchCommand[offset++] = lengthBytes[1];
			for (int i = 0; i < length; i++) {
				newMatchCommand[offset + i] = findTemplate[i];
			}

			offset += length;

			// Now get the templates
			for (int i = 0; i < tCount; i++) {
				byte currentTmpl[] = templates[i];

				newMatchCommand[offset++] = (byte) 0x3F;
				int templen = 8 + currentTmpl.length;
				// A stored template longer than 592 bytes is rejected.
				if (templen > 600)// check range
				{
					return TIME_OUT;
				}
				lengthBytes = lengthToBytes(templen, false);
				newMatchCommand[offset++] = lengthBytes[0];
				newMatchCommand[offset++] = lengthBytes[1];

				for (int i1 = 0; i1 < 6; i1++) {
					newMatchCommand[offset + i1] = isoheader1[i1];
				}
				offset += isoheader1.length;

				lengthBytes = lengthToBytes(currentTmpl.length, false);
				newMatchCommand[offset++] = lengthBytes[0];
				newMatchCommand[offset++] = lengthBytes[1];
				for (int i2 = 0; i2 < currentTmpl.length; i2++) {
					newMatchCommand[offset + i2] = currentTmpl[i2];
				}
				offset += currentTmpl.length;
			}

			// The length covers everything after the three-byte prefix.
			lengthBytes = lengthToBytes(offset - 3, false);

			// Example: one 300-byte search template and one 300-byte stored template end with
			// offset 627. 624 is written here, and the whole payload goes out as a single 0x61
			// frame.
			newMatchCommand[1] = lengthBytes[0];
			newMatchCommand[2] = lengthBytes[1];

			// Payloads over 1024 bytes go out in 1024-byte pieces: the first is typed 0x41, middle
			// ones 0x01 and the last 0x21. A single piece uses 0x61. Example: 2500 bytes gives
			// 0..1023, 1024..2047 and a final 452 bytes.
			if (offset > 1024)// check if packetization is required
			{
				// count1 is the index of the final piece.
				int count1 = offset / 1024;

				int temp3 = offset % 1024;
				if (temp3 == 0) {
					count1 -= 1;
				}

				for (int i = 0; i <= count1; i++) {
					temp = new byte[1500];

					if (i == 0) {
						System.arraycopy(newMatchCommand, 0, temp, 3, 1024);

						byte[] bits = new byte[1024];
						System.arraycopy(newMatchCommand, 0, bits, 0, bits.length);

						/* crc calculation */
						byte[] computedCRC2 = computeCrc(bits);

						byte[] stuffdata = stuffBytes(bits);

						// Piece frame: STX, type, sequence, stuffed piece, CRC, ESC, ETX. Unlike
						// buildCommand, the sequence and CRC are not stuffed, and the CRC covers
						// the piece alone.
						byte[] temp1 = new byte[7 + stuffdata.length];
						System.arraycopy(stuffdata, 0, temp1, 3, stuffdata.length);
						temp1[0] = STX_BYTE;
						temp1[1] = (byte) 0x41;

						temp1[2] = (byte) sequenceNumber; // sequence bytes
						temp1[temp1.length - 4] = computedCRC2[0];
						temp1[temp1.length - 3] = computedCRC2[1];
						temp1[temp1.length - 2] = ESC_BYTE; // ESC (1B)
						temp1[temp1.length - 1] = ETX_BYTE; // ETX (03)

						// Intermediate pieces are written without reading a reply. The sequence is
						// advanced by hand because checkAck is not called for them.
						sendAndReadResponse("FPS Mode", temp1,
								(byte) 0, outputStream, inputStream);

						sequenceNumber++;

						// The fixed wait, 1.5 s here and 2 s for middle pieces, gives the device
						// time to ACK, because readAvailableBytes only takes what has already
						// arrived and does not block.
						SystemClock.sleep(1500);

						// After the fixed wait, whatever is waiting must carry 0xE2 at index 1. If
						// nothing is waiting, data is null and the catch returns -2.
						byte[] data = readAvailableBytes(inputStream);

						// Only byte 1 is tested; unlike checkAck, the sequence in the reply is not
						// compared.
						if (data[1] != (byte) 0xE2) {
							return -1;
						}
					} else if (i == count1) {

						byte[] bits;
						int partLength;
						if (temp3 > 0) {
							partLength = offset - (i * 1024);
							System.arraycopy(newMatchCommand, i * 1024, temp, 3,
									partLength);
							bits = new byte[partLength];
							System.arraycopy(newMatchCommand, i * 1024,
									bits, 0, partLength);
						} else {
							partLength = offset - ((i - 1) * 1024);
							System.arraycopy(newMatchCommand, (i - 1) * 1024, temp, 3,
									partLength);
							bits = new byte[partLength];
							System.arraycopy(newMatchCommand, (i - 1) * 1024,
									bits, 0, partLength);
						}

						/* crc calculation */
						byte[] computedCRC2 = computeCrc(bits);

						byte[] stuffdata = stuffBytes(bits);

						byte[] temp1 = new byte[7 + stuffdata.length];

						System.arraycopy(stuffdata, 0, temp1, 3,
								stuffdata.length);

						temp1[0] = STX_BYTE;
						temp1[1] = (byte) 0x21; // 0x21 For last packet
						temp1[2] = (byte) sequenceNumber; // sequence bytes
						temp1[temp1.length - 4] = computedCRC2[0];
						temp1[temp1.length - 3] = computedCRC2[1];
						temp1[temp1.length - 2] = ESC_BYTE; // ESC (1B)
						temp1[temp1.length - 1] = ETX_BYTE; // ETX (03)

						// The last piece goes through checkAck and readEnrollResponse, which
						// returns the raw final frame.
						responseBuffer = sendPacketsWithResponse(new byte[][] { temp1 },
								sequenceNumber, outputStream, inputStream);
						if(help)
							Log.d(LOG_TAG,
								"responseBuffer is :"
										+ HexString.bufferToHex(responseBuffer));
					} else {
						System.arraycopy(newMatchCommand, i * 1024, temp, 3, 1024);

						byte[] bits = new byte[1024];

						System.arraycopy(newMatchCommand, i * 1024, bits, 0,
								bits.length);

						/* crc calculation */
						byte[] computedCRC2 = computeCrc(bits);

						byte[] stuffdata = stuffBytes(bits);

						byte[] temp1 = new byte[7 + stuffdata.length];
						System.arraycopy(stuffdata, 0, temp1, 3, stuffdata.length);

						temp1[0] = STX_BYTE;
						temp1[1] = (byte) 0x01;

						temp1[2] = (byte) sequenceNumber; // sequence bytes
						temp1[temp1.length - 4] = computedCRC2[0];
						temp1[temp1.length - 3] = computedCRC2[1];
						temp1[temp1.length - 2] = ESC_BYTE; // ESC (1B)
						temp1[temp1.length - 1] = ETX_BYTE; // ETX (03)

						sendAndReadResponse("FPS Mode", temp1,
								(byte) 0, outputStream, inputStream);

						sequenceNumber++;
						
						SystemClock.sleep(2000);

						byte[] data1 = readAvailableBytes(inputStream);

						if (data1[1] != (byte) 0xE2) {
							return -1;
						}

					}
				}

			
			} else {
				
				System.arraycopy(newMatchCommand, 0, temp, 3, offset);

				byte[] bits = new byte[offset];
				System.arraycopy(newMatchCommand, 0, bits, 0, bits.length);

				byte[] computedCRC2 = computeCrc(bits);

				byte[] stuffdata = stuffBytes(bits);

				byte[] temp1 = new byte[7 + stuffdata.length];
				System.arraycopy(stuffdata, 0, temp1, 3, stuffdata.length);
				temp1[0] = STX_BYTE;
				temp1[1] = (byte) 0x61;

				temp1[2] = (byte) sequenceNumber; // sequence bytes
				temp1[temp1.length - 4] = computedCRC2[0];
				temp1[temp1.length - 3] = computedCRC2[1];
				temp1[temp1.length - 2] = ESC_BYTE; // ESC (1B)
				temp1[temp1.length - 1] = ETX_BYTE; // ETX (03)

				byte[][] commands = new byte[][] { temp1 };

				responseBuffer = sendPacketsWithResponse(commands,
						sequenceNumber, outputStream, inputStream);
				if (help)
					Log.d(LOG_TAG,
						"responseBuffer is :"
								+ HexString.bufferToHex(responseBuffer));
			}
			// Response of matchTemplate command
			if ((responseBuffer[2] == 0x1B && responseBuffer[5] == 0x05)
					|| (responseBuffer[2] != 0x1B && responseBuffer[4] == 0x05)) {
				// Byte 2 equal to ESC means the sequence was stuffed and every later field shifts
				// one place. That is why the test above reads byte 5 or 4, and this one looks for
				// the timeout marker at 6 or 7.
				if ((responseBuffer[6] == (byte) 0xFA)
						|| (responseBuffer[7] == (byte) 0xFA)) {
					return TIME_OUT;
				} else {
					return match_multi_tmpl_count;
				}

			} else if (responseBuffer[3] == 0x23) {
				// These offsets assume an unshifted frame: 0x23 at 3 and 0x03 at 4 select the
				// match result, and byte 7 equal to 1 reports a match.
				if (responseBuffer[4] == 0x03) {
					if (responseBuffer[7] == 0x01
							&& responseBuffer[8] != (byte) 0xFF) {
						// Byte 8 holds the zero-based matched index; adding one keeps 0 free for
						// no match, so index 2 returns 3. A value of 0xFF falls through to 0.
						return responseBuffer[8] + 1;
					}
					match_multi_tmpl_count = 0;
				}
				return match_multi_tmpl_count;
			}
			// Any other reply shape also gives TIME_OUT.
			return TIME_OUT;

		} catch (Exception e2) {
			if(help)
			{
				Log.d(LOG_TAG,"Exception in Verify Match : " + e2);
			}
			// Every exception ends here, including a null reply after a failed ACK and an index
			// past the end of a short frame.
			return -2;
		}

	}

	private static byte[] stuffByte(byte b) {
		return stuffBytes(new byte[] { b });
	}

	/**
	 * Escapes ESC as ESC ESC, 0x11 as ESC 0x12 and 0x13 as ESC 0x14. Every other byte passes
	 * through, STX and ETX included. Example: {0x11, 0x05, 0x1B} becomes {0x1B, 0x12, 0x05, 0x1B,
	 * 0x1B}.
	 */
	private static byte[] stuffBytes(byte[] data) {
		int sizeWithEscapeChars = countEscapes(data);

		// The output size comes from countEscapes, so both methods must list the same escaped
		// bytes.
		byte[] returnData = new byte[sizeWithEscapeChars];
		int index = 0;
		try {

			for (int i = 0; i < data.length; i++) {
				switch (data[i]) {
				case ESC_BYTE:
					returnData[index++] = ESC_BYTE;
					returnData[index++] = ESC_BYTE;
					break;
				case 0x11:
					returnData[index++] = ESC_BYTE;
					returnData[index++] = 0x12;
					break;
				case 0x13:
					returnData[index++] = ESC_BYTE;
					returnData[index++] = 0x14;
					break;
				default:
					returnData[index++] = data[i];
					break;
				}
			}

		} catch (Exception e) {
		}

		return returnData;
	}

	/**
	 * Inverse of stuffBytes. An ESC followed by any byte other than ESC, 0x12 or 0x14 drops both
	 * bytes. A lone ESC at the end reads past the array; the exception is caught and the bytes
	 * collected so far are returned.
	 */
	private static byte[] unstuffBytes(byte[] data) {
		ByteBuffer byteBuffer = new ByteBuffer();
		try {

			for (int i = 0; i < data.length; i++) {
				switch (data[i]) {
				case ESC_BYTE:
					switch (data[i + 1]) {
					case ESC_BYTE:
						byteBuffer.appendByte(ESC_BYTE);
						break;
					case 0x12:
						byteBuffer.appendByte((byte) 0x11);
						break;
					case 0x14:
						byteBuffer.appendByte((byte) 0x13);
						break;
					}
					
					// Skips the escaped byte so it is not read again as data.
					i++;
					break;
				default:
					byteBuffer.appendByte(data[i]);
					break;
				}
			}
		} catch (Exception e) {
			if (help)
				Log.d(LOG_TAG,
					"Exception while unstuffing: " + e);
		}

		return byteBuffer.getBuffer();
	}

	/**
	 * Reads a two-byte length at position, which needs position + 1 inside the array. With
	 * returnHex false the pair is little-endian (0x34, 0x02 gives 0x0234 = 564); with true it is
	 * big-endian.
	 */
	private static int readLength(byte[] bits, int position, boolean returnHex) {
		byte[] data = new byte[2];

		if (returnHex)
		{
			data[0] = bits[position];
			data[1] = bits[position + 1];
		}
		else
		{
			data[0] = bits[position + 1];
			data[1] = bits[position];
		}

		if (help)
		{
			Log.d(LOG_TAG,
				"HexLen" + Integer.toHexString(data[0] & 0xFF)
						+ Integer.toHexString(data[1] & 0xFF));
		}
		
		if (help)
		{
			Log.d(LOG_TAG,
				"IntLen " + Integer.parseInt(HexString.bufferToHex(data), 16));
		}
		
		// Goes through a hex string instead of bit shifts: the bytes are printed high first and
		// parsed in base 16, so the result always lies in 0..65535.
		int temp = Integer.parseInt(HexString.bufferToHex(data), 16);
		return temp;

	}

	/**
	 * Produces two bytes, little-endian when returnHex is false. For example 200 gives {0xC8,
	 * 0x00}.
	 */
	private static byte[] lengthToBytes(int length, boolean returnHex) {
		byte[] data = new byte[2];

		byte[] buff = HexString.hexToBuffer(Integer.toHexString(length));

		// A one-byte result goes into the low position so the high byte stays zero.
		if (buff.length == 1) {
			data[1] = buff[0];
		} else {
			data = buff;
		}

		if (returnHex) {
			return data;
		} else {
			byte tmp = data[0];
			data[0] = data[1];
			data[1] = tmp;
			return data;
		}
	}

	/**
	 * Table-driven two-byte checksum starting from zero, so an empty input gives {0, 0}. crc[0] is
	 * the byte placed first in every frame.
	 */
	private static byte[] computeCrc(byte[] in) {
		byte[] crc = new byte[2];

		short tmpVal = 0;

		for (int i = 0; i < in.length; i++) {
			// Each input byte is XORed with crc[1]. Masking to 0..255 keeps the sign-extended
			// result a valid index into both tables.
			tmpVal = (short) ((in[i] ^ crc[1]) & 0xff);
			crc[1] = (byte) (crcLowTable[tmpVal] ^ crc[0]);
			crc[0] = crcHighTable[tmpVal];
		}

		return crc;
	}

	/**
	 * Input length plus one for each ESC, 0x11 or 0x13. For example {0x11, 0x05} gives 3.
	 */
	private static int countEscapes(byte[] data) {
		int count = data.length;

		for (int i = 0; i < data.length; i++) {
			switch (data[i]) {
			case ESC_BYTE:
			case 0x11:
			case 0x13:
				count++;
				break;
			}
		}
		return count;
	}

	/**
	 * Only opcodes 0xA1 and 0xE1 end a response. Every other opcode, 0xC1 included, means more
	 * packets follow.
	 */
	private static boolean isDataByte(byte commandByte) {
		return (commandByte == END_FLAG_A1 || commandByte == END_FLAG_E1) ? false
				: true;
	}

	@SuppressWarnings("unused")
	private static byte[] prependByte(byte theByte, byte[] data) {
		return prependByteArray(theByte, data);
	}

	private static byte[] prependByteArray(byte theByte, byte[] data) {
		byte[] newData = new byte[data.length + 1];
		newData[0] = theByte;
		System.arraycopy(data, 0, newData, 1, data.length);

		return newData;
	}

	private void ignoreDelay(int totalPages) {
	}

	private byte[] readFramedResponse(byte startByte, byte stopByte,
			InputStream inputStream) {

		byte data = (byte) 0;
		ByteBuffer byteBuffer = new ByteBuffer();
		byte previousByte = (byte) 0x00;
		byte finalPreviousByte = (byte) 0x00;

		try {
			// Holding the stream's monitor for the whole frame keeps the other read helpers, which
			// also lock it, from taking bytes mid-frame.
			synchronized (inputStream) {
				while ((data = readByte(inputStream)) != startByte);

				// Bytes before the first STX are dropped; the STX itself is kept at index 0.
				byteBuffer.appendByte(data);

				while (true) {

					finalPreviousByte = previousByte;
					previousByte = data;
					data = readByte(inputStream);
					byteBuffer.appendByte(data);

					// Only ESC followed by ETX can end a frame. Stuffing never escapes ETX, so a
					// bare 0x03 inside the payload does not stop the read.
					if (data == stopByte && previousByte == ESC_BYTE) {
						// When the ESC before ETX is itself preceded by ESC, the length of the ESC
						// run decides. An even run is all escaped literal ESC bytes, so the ETX is
						// data and reading goes on. An odd run leaves one unpaired ESC, and that
						// ESC ends the frame.
						if (finalPreviousByte == ESC_BYTE) {
							// an escaped ESC before ETX does not end the frame
							byte[] buff = byteBuffer.getBuffer();
							int count = 0;
							// Counting starts just before the two ESC bytes already seen, so an
							// even count means the whole run is even. At the latest the scan stops
							// at index 0, which holds STX.
							int bLength = buff.length - 4;
							for (int i = bLength; buff[i] == ESC_BYTE; i--) {
								count++;
							}

							// Example: a tail X 1B 1B 1B 03 counts one ESC, an odd run, so the
							// frame ends; X 1B 1B 03 counts none and reading goes on.
							if (count % 2 == 0)
								continue;
						}
						break;
					}

				}
			}

			byte[] returnBytes = byteBuffer.getBuffer();

			if (returnBytes.length == 0) {
				return null;
			} else {
				return returnBytes;
			}
		} catch (IOException e) {
			// End of stream or a read error leaves here unchecked; no partial frame is returned.
			throw sneakyThrow(e);
		}
	}

	/** One byte of the stream; its end, where a link has dropped, throws instead of reading as FF. */
	private static byte readByte(InputStream inputStream) throws IOException {
		int read = inputStream.read();
		if (read == -1)
			throw new EOFException();
		return (byte) read;
	}

	/**
	 * runMatchCommand passes 0 expected bytes, so this only writes and flushes, then returns null.
	 * An IOException is logged and swallowed, so a failed write shows up only in the later ACK
	 * test.
	 */
	private byte[] sendAndReadResponse(String target, byte[] command,
			byte expectedBytes, OutputStream outputStream,
			InputStream inputStream) {
		byte data = (byte) 0;
		ByteBuffer byteBuffer = new ByteBuffer();

		byte[] returnBytes = null;

		try {
			outputStream.write(command);
			outputStream.flush();

			if(help)
				Log.d(LOG_TAG, "Sent: " + HexString.bufferToHex(command));

			if (expectedBytes > 0) {
				for (byte i = 0; i < expectedBytes; i++) {
					data = (byte) inputStream.read();
					byteBuffer.appendByte(data);

				}
				returnBytes = byteBuffer.getBuffer();

				if (help)
					Log.d(LOG_TAG,
						"Response: " + HexString.bufferToHex(returnBytes));

			}
		} catch (IOException e) {
			if(help)
				Log.d(LOG_TAG, ":Exc in Sending: " + e);
		} catch (NumberFormatException e) {
			if(help)
				Log.d(LOG_TAG, ":no excep Exc in Sending: " + e);
		}

		return returnBytes;
	}

 private byte[] readFixedBytes(int numBytes, InputStream inputStream) {

		ByteBuffer byteBuffer = new ByteBuffer();

		int temp_count = 0;
		
		if (inputStream == null)
		{
			throw new RuntimeException("Device is not connected...");
		}

		synchronized (inputStream) {

			// Read errors are logged and retried until numBytes bytes have been collected.
			while (temp_count < numBytes) {
				try{
					byteBuffer.appendByte((byte) inputStream.read());
					temp_count++;
				}
				catch(Exception e)
				{
					if(help)
						Log.d(LOG_TAG,"Exception is "+e);
				}
			}

		}

		byte[] returnBytes = byteBuffer.getBuffer();

		if (returnBytes.length == 0)
			return null;
		else {
			if (help)
				Log.d(LOG_TAG,
					"Response: " + HexString.bufferToHex(returnBytes));
			return returnBytes;
		}

	}
	
	private byte[] readAvailableBytes(InputStream inputStream) {

		if (inputStream == null) {
			throw new RuntimeException("Device is not connected...");
		}

		ByteBuffer byteBuffer = new ByteBuffer();
		byte[] returnBytes = null;
		try {
			synchronized (inputStream) {
				// Returns null at once when nothing is waiting, without blocking.
				if (inputStream.available() == 0) {
					return null;
				}
				if (help)
					Log.d(LOG_TAG,
						"Available bytes is : " + inputStream.available());

				// numBytes is sampled once; bytes that arrive during the loop are left for the
				// next read.
				for (int i = 0, numBytes = inputStream.available(); i<numBytes; i++) {
					
					byteBuffer.appendByte((byte) inputStream.read());
				}
			}
			returnBytes = byteBuffer.getBuffer();
			
		} catch (Exception e) {
			if (help)
				Log.d(LOG_TAG,
					"Exception is "+e);
		}

		if (help)
			Log.d(LOG_TAG,
				"Response: " + HexString.bufferToHex(returnBytes));
		return returnBytes;
	}

	/**
	 * Reads three bytes, and a fourth when the third is ESC, because then the sequence byte was
	 * stuffed.
	 */
	private byte[] readAckNak(InputStream inputStream) {
		int count = 0;
		ByteBuffer byteBuffer = new ByteBuffer();
		byte[] returnBytes = null;
		try {
			
			while (true) {
				// The monitor is taken for each byte separately, so another reader can interleave
				// between the bytes of one ACK.
				synchronized (inputStream) {
					// At end of stream, read's -1 is stored as 0xFF rather than ending the loop,
					// so a closed stream yields three 0xFF bytes, which checkAck rejects.
					byte data = (byte) inputStream.read();
					byteBuffer.appendByte(data);

					count++;
					if (count == 3) {
						if (data == ESC_BYTE) {
							byteBuffer.appendByte((byte) inputStream.read());
						}
						returnBytes = byteBuffer.getBuffer();

						if (returnBytes.length == 0)
							return null;
						else
							return returnBytes;
					}
				}
			}
		} catch (Exception ex) {
			if (help)
				Log.d(LOG_TAG,
					"Exc in ACKrNAK: " + ex);
		}

		return returnBytes;
	}

	private String[] getMessageLog() {
		return messageLog;
	}

	@SuppressWarnings("unused")
	private void sleepMillis(int millisec) {
		try {
			Thread.sleep(millisec);
		} catch (InterruptedException e) {
			e.printStackTrace();
			returnCode = FAILURE;

		}
	}

	/* Rethrows a checked exception without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased, so a checked exception leaves the method undeclared. The
		// RuntimeException return type lets callers write "throw sneakyThrow(e)"; the method
		// itself never returns.
		throw (T) thrown;
	}
}

package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;
import java.io.InputStream;
import java.io.OutputStream;

public class FPS {
	private byte[] res;

	/**
	 * Holds the status of the last capture for callers of the methods that return byte[] and give
	 * null on failure; -5 is the value the capture paths store on success.
	 */
	private int returnCode = 0;

	/**
	 * Copied from Setup.help once, when the class loads; later changes to Setup.help do not reach
	 * this field.
	 */
	private static volatile boolean help = Setup.help;

	private ByteBuffer buffer = null;

	private OutputStream outSt;
	private InputStream inSt;

	private static byte[] ENROLL_INIT_ASYNC;

	private static byte[] ENROLL_PK_MAT_INIT_ASYNC;

	private static byte[] ENROLL_IMG_TEMPL_NEW;

	private static boolean isCompresses;

	/**
	 * Set to INVALID_MODE before each capture and on every failure, so it names a mode only after
	 * a capture that succeeded.
	 */
	private TemplateModes CurrentTempMode = TemplateModes.INVALID_MODE;

	Setup gSetup;

	/**
	 * Volatile because vFlushJunkData polls it in a loop that only ends once it has been set true
	 * from elsewhere.
	 */
	private volatile boolean toWaitForJunkAvailability = false;

	@SuppressWarnings("unused")
	private enum TemplateModes {
		INVALID_MODE, Template_Mode, Compresed_Mode, Uncompressed_Mode, Wsq_Mode
	}

	/*
	 * Waits until the junk timer reports that pending junk data has been read.
	 */
	private void vFlushJunkData() {
		try {
			if (help) {
				Log.i("Prowess SDK 2.5.5fFPS", "FlushJunkData");
			}
			// Cleared before the timer starts, so a true left from an earlier flush cannot end
			// this wait at once.
			toWaitForJunkAvailability = false;
			startJunkTimer();
			// Blocks with no limit of its own; only the flag turning true ends the loop.
			do {
				SystemClock.sleep(50);
			} while (toWaitForJunkAvailability == false);
			cancelJunkTimer();
			cancelJunkTimer();
			SystemClock.sleep(500);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public FPS(Setup device, OutputStream outSt, InputStream inSt)
			throws Exception {
		if (device == null || outSt == null || inSt == null) {
			throw new Exception("Null Parameters");
		}

		this.inSt = inSt;
		this.outSt = outSt;
		gSetup = device;
	}

	private void InitializeFpsStreams() {
		inSt = gSetup.getInpStGlb();
		outSt = gSetup.getOutstGlb();
		// Clears only the FPS flag, so the next capture does not reload the streams again until
		// Setup raises it.
		gSetup.setIOstFPScnrChanged(false);
		if (help) {
			Log.d("Prowess SDK 2.5.5fFPS", "IO streams FPS re initialized");
		}
	}

	/*
	 * This function check the module is registered or not
	 */
	private synchronized int iDoFpsVerification() {
		if (gSetup.isFPS() == false) {
			return -52;
		}

		if (gSetup.isDemoMode() == false) {
			returnCode = -50;
		}
		// The device reset runs on every check, before the license is looked at.
		gSetup.doDeviceReset(outSt, inSt);
		// A device-list license passes only if the device is already verified or iVerifyDevice
		// returns 10; otherwise the result is -53.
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
		// Any license type not listed above is refused.
		return -50;
	}

	/*
	 * This method is for Only PKMAT, It will return the 512 bytes template
	 */
	public byte[] bFpsCapturePKMAT(FpsConfig fpsConfig) {
		// Streams are refreshed before verification because verification and the mode change both
		// talk to the device over outSt and inSt.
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
			// Capture needs device mode 2; iModeChange reports success with 10, and anything else
			// ends the call with -52.
			if (gSetup.iGetCurrentMode() != 2) {
				int i = gSetup.iModeChange(2, outSt, inSt);
				if (i != 10) {
					returnCode = -52;
					return null;
				}
			}
			CurrentTempMode = TemplateModes.INVALID_MODE;
			return bFPsCapturePKMAT1(outSt, inSt, fpsConfig);

		} else {
			returnCode = -1;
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
		// Accepted input is a finger count of 0 or 1 and a timeout from 0 to 120; anything else
		// gives -3 without touching the device.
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
				// A finger count of 0 maps to k = 0 and a count of 1 to k = 3.
				if (fpsConfig.getNoOfFinger() == 0) {
					k = 0;
				} else {
					k = 3;
				}
				if ((fpsConfig.getTimeOut()) > 0) {
					// The static command array is changed in place, so this timeout byte stays set
					// for every later use by any instance.
					ENROLL_PK_MAT_INIT_ASYNC[4] = (byte) fpsConfig.byTimeOut;
				} else {
					ENROLL_PK_MAT_INIT_ASYNC[4] = (byte) (0x00);
				}

				if (help) {
					Log.e("Prowess SDK 2.5.5fFPS",
							"bFPsCapturePKMAT1 Time out set fpsConfig.byTimeOut : "
									+ fpsConfig.byTimeOut);
				}

				CurrentTempMode = TemplateModes.Template_Mode;
				data = getPKMATTemplate(outSt, inSt, k);

				if (data == null) {
					if (help) {
						Log.e("Prowess SDK 2.5.5fFPS",
								"Exception occoured in l_getFPTemplate ");
					}
					buffer = new ByteBuffer();
					CurrentTempMode = TemplateModes.INVALID_MODE;
					returnCode = -1;
					return null;
				}

				if (help && (data != null && data.length > 2)) {
					Log.d("Prowess SDK 2.5.5fFPS", "Resp l_getFPTemplate Data is :\n"
							+ HexString.bufferToHex(data, 0, 2));
				}

				String responseV = HexString.bufferToHex(data, 3, 1);

				// Byte 3 of the reply equal to 0xFA is treated as a capture timeout and gives -2.
				if (responseV.equalsIgnoreCase("FA")) {
					if (help) {
						Log.d("Prowess SDK 2.5.5fFPS", "Enroll FPS Time out occured");
					}
					CurrentTempMode = TemplateModes.INVALID_MODE;
					returnCode = -2;
					return null;
				}

				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS", "Enroll FPS Success");
				}

				CurrentTempMode = TemplateModes.Template_Mode;
				returnCode = -5;

			} catch (Exception e) {
				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS", "Exception in Capture " + e);
				}
				CurrentTempMode = TemplateModes.INVALID_MODE;
				returnCode = -1;
				return null;
			}

			try {
				byte bOutSend[] = new byte[512];
				// Replies of 500 bytes or fewer are returned whole. The copy takes bytes 12 to
				// 523, so a reply must hold at least 524 bytes; a reply of 501 to 523 bytes makes
				// the copy throw, and the catch then lets the whole reply be returned.
				if (data != null && data.length > 500) {
					System.arraycopy(data, 12, bOutSend, 0, bOutSend.length);
					if (help) {
						Log.d("Prowess SDK 2.5.5fFPS", " PKMAT Capture"
								+ HexString.bufferToHex(bOutSend));
					}

					returnCode = -5;
					return bOutSend;
				}
			} catch (Exception e) {
				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS", "Exception in LAST" + e);
					e.printStackTrace();
				}
			}

			returnCode = -5;
			return data;

		} else {
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "Parameter Error ");
			}

			CurrentTempMode = TemplateModes.INVALID_MODE;

			returnCode = -3;
			return null;
		}
	}

	/*
	 * Returns the captured template without its 12-byte header.
	 */
	public byte[] bFpsCaptureMinutiae(FpsConfig fpsConfig) {

		// Example: a 524-byte reply from bFpsCaptureTemplate gives a 512-byte result.
		byte[] bdata = bFpsCaptureTemplate(fpsConfig);
		if (bdata != null && bdata.length > 0) {
			byte bOut[] = new byte[bdata.length - 12];
			System.arraycopy(bdata, 12, bOut, 0, bOut.length);

			return bOut;
		}
		return null;
	}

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
			if (gSetup.iGetCurrentMode() != 2) {
				int i = gSetup.iModeChange(2, outSt, inSt);
				if (i != 10) {
					returnCode = -52;
					return null;
				}
			}
			CurrentTempMode = TemplateModes.INVALID_MODE;
			// Unlike the PKMAT path, this returns the full device reply, header included.
			return bFPsCaptureTemplate(outSt, inSt, fpsConfig);

		} else {
			returnCode = -1;
			return null;
		}
	}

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

				data = getFPTemplate(outSt, inSt, k);

				if (data == null) {
					if (help) {
						Log.e("Prowess SDK 2.5.5fFPS",
								"Exception occoured in l_getFPTemplate ");
					}
					buffer = new ByteBuffer();
					CurrentTempMode = TemplateModes.INVALID_MODE;
					returnCode = -1;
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
					returnCode = -2;
					return null;
				}

				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS", "Enroll FPS Success");
				}

				CurrentTempMode = TemplateModes.Template_Mode;
				returnCode = -5;

			} catch (Exception e) {
				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS", "Exception in Capture " + e);
				}
				CurrentTempMode = TemplateModes.INVALID_MODE;
				returnCode = -1;
				return null;
			}
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS",
						"Recv fpscapture" + HexString.bufferToHex(data));
			}
			returnCode = -5;
			return data;
		} else {
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "Parameter Error ");
			}

			CurrentTempMode = TemplateModes.INVALID_MODE;

			returnCode = -3;
			return null;
		}
	}

	/*
	 * To Capture Finger Image in WSQ Compression Format; a compression ratio
	 * of zero selects the default of 15
	 */
	public int iGetFingerImageCompressedWSQ(byte[] bDatabuf, FpsConfig fpsConfig, int iCompressionRatio) {
		// Full mode is checked first, so -51 comes back before any stream refresh or device reset.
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
			if (gSetup.iGetCurrentMode() != 2) {
				int i = gSetup.iModeChange(2, outSt, inSt);
				if (i != 10) {
					return -52;
				}
			}
			CurrentTempMode = TemplateModes.INVALID_MODE;
			return iGetFingerImageCompressed_new_wsq(outSt, inSt, bDatabuf,
					fpsConfig, iCompressionRatio);

		} else {
			return -1;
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
			iCompressionRatio = (byte) 15;
		} else if (!(2 <= iCompressionRatio && iCompressionRatio <= 255)) {
			if (help) {
				Log.e("Prowess SDK 2.5.5fFPS",
						"WSQ Invalid iCompressionRatio : "
								+ iCompressionRatio);
			}
			buffer = new ByteBuffer();
			CurrentTempMode = TemplateModes.INVALID_MODE;

			return -3;
		}

		if (fpsConfig.getNoOfFinger() == 0 || fpsConfig.getNoOfFinger() == 1) {
			flag = true;
			if (fpsConfig.getNoOfFinger() == 0) {
				// Byte 7 is written before the timeout is validated, so a call rejected for its
				// timeout still leaves this byte changed.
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

				// Example: a ratio of 200 becomes the byte 0xC8, which Java shows as -56 but the
				// device receives as 200.
				iCompressionRatio &= 0xFF;
				byte bCmpRatioWsq = (byte) iCompressionRatio;

				CurrentTempMode = TemplateModes.Wsq_Mode;
				data = getFpImage_new(outSt, inSt, TemplateModes.Wsq_Mode, bCmpRatioWsq);
				if (data == null) {
					if (help) {
						Log.e("Prowess SDK 2.5.5fFPS",
								"Exception occoured in l_getFpImage_new WSQ ");
					}
					buffer = new ByteBuffer();
					CurrentTempMode = TemplateModes.INVALID_MODE;
					return -1;
				}

				if (help && (data != null && data.length > 7)) {
					Log.d("Prowess SDK 2.5.5fFPS",
							"Resp l_getFpImage_new WSQ Data is :\n"
									+ HexString.bufferToHex(data, 0, 7));
				}

				// Only logged; the timeout decision below uses bytes 4 to 6 together.
				String resp6 = HexString.bufferToHex(data, 6, 1);

				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS", "Check 1 resp6 : " + resp6);
				}
				resp6 = HexString.bufferToHex(data, 4, 3);

				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS", "Check 2 resp6 : " + resp6);
				}

				// Bytes 4 to 6 reading 05 00 FA mark a capture timeout and give -2.
				if (resp6.equalsIgnoreCase("0500FA")) {
					if (help) {
						Log.d("Prowess SDK 2.5.5fFPS",
								"Capture FPS with image compressed WSQ Timeout");
					}
					buffer = new ByteBuffer();
					CurrentTempMode = TemplateModes.INVALID_MODE;
					return -2;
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
				return -1;
			}
		} else {
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "Parameter error");
			}
			CurrentTempMode = TemplateModes.INVALID_MODE;
			return -3;
		}
		try {
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS",
						"continuing frm here am in try 2 " + data.length);
			}
			// The whole reply is copied to the caller's buffer; a null buffer or one shorter than
			// the reply ends in the catch below with -3.
			System.arraycopy(data, 0, databuf, 0, data.length);

		} catch (Exception e) {
			e.printStackTrace();
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "Parameter Error  ARRAY OUT BOUND");
			}
			return -3;
		}

		if (help && (data != null && data.length > 10)) {
			Log.d("Prowess SDK 2.5.5fFPS",
					" recv fps capture final data "
							+ HexString.bufferToHex(databuf, 0, 10));
		}

		// A positive result is the length of what bGetMinutiaeData returns, not the length of the
		// image copied; if that is null or empty, the stored returnCode is returned.
		byte[] bgg = bGetMinutiaeData();
		if (bgg != null && bgg.length > 0) {
			return bgg.length;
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
			if (gSetup.iGetCurrentMode() != 2) {
				int i = gSetup.iModeChange(2, outSt, inSt);
				if (i != 10) {
					return -52;
				}
			}
			CurrentTempMode = TemplateModes.INVALID_MODE;
			return iGetFingerImageCompressed_new(outSt, inSt, bDatabuf,
					fpsConfig);

		} else {
			return -1;
		}
	}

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

				// Ratio 0 goes with the plain compressed mode; only the WSQ path sends a real
				// ratio.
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
					return -1;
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
					return -2;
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
				return -1;
			}
		} else {
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "Parameter error");
			}
			CurrentTempMode = TemplateModes.INVALID_MODE;
			return -3;
		}
		try {
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS",
						"continuing frm here am in try 2 " + data.length);
			}
			// As in the WSQ path, bDatabuf must be non-null and at least as long as the reply, or
			// the result is -3.
			System.arraycopy(data, 0, databuf, 0, data.length);

		} catch (Exception e) {
			e.printStackTrace();
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "Parameter Error  ARRAY OUT BOUND");
			}
			return -3;
		}

		if (help && (data != null && data.length > 10)) {
			Log.d("Prowess SDK 2.5.5fFPS",
					" recv fps capture final data "
							+ HexString.bufferToHex(databuf, 0, 10));
		}
		byte[] bgg = bGetMinutiaeData();
		if (bgg != null && bgg.length > 0) {
			return bgg.length;
		}
		return returnCode;
	}
}

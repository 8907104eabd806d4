package com.cynevio.api;
import android.util.Log;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *
 * This class provides operations for Fingerprint Sensor.
 */
public class FPS {

	private int returnCode = 0;
	private static volatile boolean help;
	private static byte fpTemplate[];
	private byte resp1[] = null;
	private ByteBuffer buffer = null;
	private OutputStream outSt;
	private InputStream inSt;
	private byte FingerPosition;
	private int iGlbFingerQuality = 0;
	boolean aSynchDataAvailable = false;

	static {
		// Copied once when the class loads; later changes to Setup.help are not seen here.
		help = Setup.help;
	}

	private static byte ENROLL_INIT_ASYNC[];
	private static byte ENROLL_PK_MAT_INIT_ASYNC[];
	private static byte ENROLL_IMG_TEMPL_NEW[];

	private static final byte ACK = (byte) 0xE2;
	private static final byte NACK = (byte) 0xE4;
	private static boolean isCompresses = false;
	private TemplateModes CurrentTempMode = TemplateModes.INVALID_MODE;
	private enum TemplateModes {
		INVALID_MODE,
        Template_Mode,
        Compresed_Mode,
        Uncompressed_Mode,
        Wsq_Mode;

    }
	Setup gSetup;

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

        // Full mode is checked before the streams are even looked at, so -51 wins over every other
        // error.
        if (true != gSetup.isFullMode()) {
            returnCode = -51;
            return -51;
        }
        
        // Check if Object refs. are valid.. 
        if ((true == gSetup.isIOstGlbChanged()) && (true == gSetup.isIOstFPScnrChanged())) {
            InitializeFpsStreams();
        }

        int iRetCode = iDoFpsVerification();

        // -5 is the success code; any other value from the check ends the call with that value as
        // the result.
        if (iRetCode != -5) {
            returnCode = iRetCode;
            return returnCode;
        }

        // Continue if there are no errors 
        if (inSt == null || outSt == null) {
            returnCode = -1;
            return -1;
        }
	    
        // Check FPS is not Async if yes request for mode change
        if (2 != gSetup.iGetCurrentMode()) {
            int iModeChange_RetCode = gSetup.iModeChange(2, outSt, inSt);
            if (iModeChange_RetCode != 10) {
                returnCode = -52;
                return -52;
            }
        }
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
            returnCode = -1;
            return -1;
        }

        // Check FPS is not Async if yes request for mode change
        if (2 != gSetup.iGetCurrentMode()) {
            int iModeChange_RetCode = gSetup.iModeChange(2, outSt, inSt);
            if (iModeChange_RetCode != 10) {
                returnCode = -52;
                return -52;
            }
        }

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
            returnCode = -1;
            return -1;
        }

        // Check FPS is not Async if yes request for mode change
        if (2 != gSetup.iGetCurrentMode()) {
            int iModeChange_RetCode = gSetup.iModeChange(2, outSt, inSt);
            if (iModeChange_RetCode != 10) {
                returnCode = -52;
                return -52;
            }
        }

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
			int iModeChange_RetCode = gSetup.iModeChange(2,
					outSt, inSt);
			if (iModeChange_RetCode != 10) {
				returnCode = -52;
				return;
			}
		} 

		// The flag is set only after the checks and any mode change succeed. On failure it keeps
		// its old value and only returnCode records why.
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
			int iModeChange_RetCode = gSetup.iModeChange(2, outSt, inSt);
			if (iModeChange_RetCode != 10) { 
				returnCode = -52;
				return false;
			}
		} 

		// This reports the stored flag. It returns false both for "no data" and for any error, so
		// check iGetReturnCode to tell them apart.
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
		
		// Here the streams are tested before the verification, so missing streams give -1 and
		// returnCode is left unchanged.
		if (inSt == null || outSt == null) {
			return -1;
		}

		int iRetCode = iDoFpsVerification();

		if (iRetCode != -5) {
			returnCode = iRetCode;
			return iRetCode;
		}

		// Check FPS is not Async if yes request for mode change
		if (2 != gSetup.iGetCurrentMode()) {
			int iModeChange_RetCode = gSetup.iModeChange(2, outSt, inSt);
			if (iModeChange_RetCode != 10) { 
				returnCode = -52;
				return -52;
			} 
		} 

		if (aSynchDataAvailable) {
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "asyncdata libpos" + aSynchDataAvailable);
			}

			// Byte.intValue sign-extends, so a stored 0xFF comes back as -1, the same as "no
			// data". Any position above 127 comes back negative.
			Byte b = new Byte(FingerPosition);
			return b.intValue();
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

		if (inSt == null || outSt == null) {
			return -1;
		}	

		int iRetCode = iDoFpsVerification();

		if (iRetCode != -5) {
			returnCode = iRetCode;
			return iRetCode;
		}

		// Check FPS is not Async if yes request for mode change
		if (2 != gSetup.iGetCurrentMode()) {
			int iModeChange_RetCode = gSetup.iModeChange(2, outSt, inSt);
			if (iModeChange_RetCode != 10) { 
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
			// This is returned whether or not async data is available; before any capture it is 0.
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

		// Check FPS is not Async if yes request for mode change
		if (2 != gSetup.iGetCurrentMode()) {
			int iModeChange_RetCode = gSetup.iModeChange(2, outSt, inSt);
			if (iModeChange_RetCode != 10) {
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

		if (this.CurrentTempMode == TemplateModes.Uncompressed_Mode) {
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "UN COMPRESSED");
			}

			// An empty template is treated the same as a missing one.
			if (fpTemplate == null || fpTemplate.length == (int) 0) {
				returnCode = -1;

				return null;
			} else {
				returnCode = -5;

				// This is the shared static array itself, not a copy, so a caller that changes it
				// changes what every instance returns.
				return fpTemplate;

			}

		} else if (this.CurrentTempMode == TemplateModes.Compresed_Mode) {
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "COMPRESSED");
			}

			if (fpTemplate == null || fpTemplate.length == (int) 0) {
				returnCode = -1;
				return null;

			} else {
				returnCode = -5;
				return fpTemplate;
			}

		} else if (this.CurrentTempMode == TemplateModes.Wsq_Mode) {
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "WSQ MODE");
			}

			if (fpTemplate == null || fpTemplate.length == (int) 0) {
				returnCode = -1;
				return null;

			} else {
				returnCode = -5;

				return fpTemplate;

			}
		} else if (this.CurrentTempMode == TemplateModes.Template_Mode) {
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "TEMPLATE");
			}

			// Template body follows a 12 byte header in the response
			resp1Length = resp1.length;
			bFPTemplate = new byte[resp1Length - 12];
			System.arraycopy(resp1, 12, bFPTemplate, 0, resp1Length - 12);
			returnCode = -5;

			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "Inside Get minutiae data() value = "
						+ HexString.bufferToHex(bFPTemplate));
			}
			return bFPTemplate;
		} else {

			if (help) {

				Log.d("Prowess SDK 2.5.5fFPS", "INVALID");

			}

			// Template_Mode, the other known modes and INVALID_MODE are the only paths.
			// INVALID_MODE is set after a failed capture, so this branch returns null with -1.
			returnCode = -1;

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
			int iModeChange_RetCode = gSetup.iModeChange(2, outSt, inSt);
			if (iModeChange_RetCode != 10) {
				returnCode = -52;
				return null;
			}
		}

		byte[] bOutData = null;
		try {
			// A null buffer throws here; the catch turns that into -1 and a null result.
			bOutData = buffer.getBuffer();

			if (help) {
				// Only buffers longer than 10 bytes are logged, and then only their first 7 bytes.
				if (bOutData != null && bOutData.length > 10) {
					Log.d("Prowess SDK 2.5.5fFPS", "Image Data Length = " + bOutData.length);
					Log.d("Prowess SDK 2.5.5fFPS", "Obtained Image Data is <"
							+ HexString.bufferToHex(bOutData, 0, 7) + ">");

				}
			}
			returnCode = -5;
			return bOutData;

		} catch (Exception e) {
			returnCode = -1;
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
		return returnCode;
	}

	private int verifyMany(byte templates[][], OutputStream outSt,
			InputStream inSt) {

		// A null templates array throws here. An empty one sends zero references to the matcher.
		final int referenceTempateNo = templates.length;
		byte finalTemplates[][] = new byte[referenceTempateNo][];

		for (int i = 0; i < referenceTempateNo; i++)
			finalTemplates[i] = formatTemplate(templates[i]);

		byte searchTemplate[] = CaptureFP1(outSt, inSt, 0);
		if (searchTemplate == null) {
			if (help)
				Log.e("Prowess SDK 2.5.5fFPS", "Comparision Template Capture Failed");
			return returnCode;
		}
		byte finalSearchTemplate[] = formatTemplate(searchTemplate);
		int ret = verifyMatch(finalSearchTemplate, finalTemplates,
				referenceTempateNo, outSt, inSt);

		// A positive ret is the index of the matching template. 0 means no match (-7), -4 a
		// timeout (-2), and any other value ends as -1.
		if (ret > 0) {
			returnCode = -5;

			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Verify Match Success ");

			return ret;
		} else if (ret == 0) {
			returnCode = -7;

			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Verify Match Failed ");

			return -7;
		} else if (ret == -1) {
			returnCode = -1;

			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Invalid Response for Verify Match Operation ");

			return -1;
		} else if (ret == -2) {
			// A -2 from the matcher stores -8 in returnCode but returns -1 to the caller.
			returnCode = -8;

			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Verify Match Invalid Operation");

			return -1;
		} else if (ret == -4) {
			returnCode = -2;

			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Verify Match Operation timeout.....!");

			return -2;
		}
		return -1;
	}

	private int verifyManyPkMat(byte templates[][], OutputStream outSt,
			InputStream inSt, final FpsConfig fpsconfig) {
		final int referenceTempateNo = templates.length;
		byte finalTemplates[][] = new byte[referenceTempateNo][];

		for (int i = 0; i < referenceTempateNo; i++)
			finalTemplates[i] = formatTemplate1(templates[i]);

		// The capture only fills the shared template state. The search template is read back
		// through bGetMinutiaeData, which runs the mode and stream checks again and overwrites
		// returnCode.
		byte[] bjj = bFpsCapturePKMAT(fpsconfig);

		if (bjj == null) {
			if (help)
				Log.e("Prowess SDK 2.5.5fFPS", "Error occourred ... " + returnCode);
			return returnCode;
		}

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
			returnCode = -5;

			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Verify Match Success ");

			return ret;
		} else if (ret == 0) {
			returnCode = -7;

			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Verify Match Failed ");

			return -7;
		} else if (ret == -1) {
			returnCode = -1;

			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Invalid Response for Verify Match Operation ");

			return -1;
		} else if (ret == -2) {
			returnCode = -8;

			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Verify Match Invalid Operation");

			return -1;
		} else if (ret == -4) {
			returnCode = -2;

			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Verify Match Operation timeout.....!");

			return -2;
		}
		return -1;
	}

	private int verifyManyMinutiae(byte templates[][], OutputStream outSt,
			InputStream inSt) {

		final int referenceTempateNo = templates.length;
		byte finalTemplates[][] = new byte[referenceTempateNo][];

		for (int i = 0; i < referenceTempateNo; i++)
			finalTemplates[i] = formatTemplate1(templates[i]);
			
		byte searchTemplate1[] = CaptureFP1(outSt, inSt, 0);
		if (searchTemplate1 == null) {
			if (help)
				Log.e("Prowess SDK 2.5.5fFPS", "Comparision Template Capture Failed");
			return returnCode;
		}

		// The references are built with formatTemplate1 but the captured finger with
		// formatTemplate.
		byte finalSearchTemplate[] = formatTemplate(searchTemplate1);

		int ret = verifyMatch(finalSearchTemplate, finalTemplates, referenceTempateNo, outSt, inSt);

		if (ret > 0) {
			returnCode = -5;
			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Verify Match Success ");

			return ret;
		} else if (ret == 0) {
			returnCode = -7;
			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Verify Match Failed ");

			return -7;
		} else if (ret == -1) {
			returnCode = -1;

			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Invalid Response for Verify Match Operation ");

			return -1;
		} else if (ret == -2) {
			returnCode = -8;

			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Verify Match Invalid Operation");

			return -1;
		} else if (ret == -4) {
			returnCode = -2;

			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Verify Match Operation timeout.....!");

			return -2;
		}
		return -1;
	}

	private byte[] CaptureFP1(final OutputStream outSt, final InputStream inSt,
			final int option) {

        // Capture needs demo mode, full mode and the FPS flag, all three. Here -52 means the FPS
        // flag is off, not a failed mode change.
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

		// Only options 0 and 1 capture; option 0 sends 0 to getFPTemplate and option 1 sends 3.
		// Any other option gives -13.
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

				data = getFPTemplate(outSt, inSt, k);

				if (data == null) {

					if (help)
						Log.e("Prowess SDK 2.5.5fFPS", "Exception occoured in l_getFPTemplate ");
					 
					CurrentTempMode = TemplateModes.INVALID_MODE;

					returnCode = -1;
					return null;
				}

				if (help && data != null && data.length > 2) {
					Log.d("Prowess SDK 2.5.5fFPS", "Resp l_getFPTemplate"
							+ " Data is :\n" + HexString.bufferToHex(data, 0, 2));
				}

				// Byte 3 of the response holds the status. "FA" sets -13 but the data is still
				// returned, so callers that test only for null go on with it.
				String resp6 = HexString.bufferToHex(data, (int) 3, 1);

				if (!resp6.equalsIgnoreCase("FA")) {
					if (help)
						Log.d("Prowess SDK 2.5.5fFPS", "Enroll FPS Success ");
				} else {
					if (help)
						Log.d("Prowess SDK 2.5.5fFPS", "Enroll FPS Failed ");
					returnCode = -13;

				}

			} catch (Exception e) {
				// An exception here still returns whatever data holds, which can be the array read
				// before the failure.
				if (help)
					Log.d("Prowess SDK 2.5.5fFPS", "Exception in Capture " + e);

				returnCode = -1;
			}

			return data;

		} else {
			if (help)
				Log.d("Prowess SDK 2.5.5fFPS", "Enroll FPS Failed ");

			returnCode = -13;
			return null;
		}
	}
	
	private byte[] getTemplateCommand(byte RC, int option) {

		if (option == 0) {

			// This writes into the static array, so the change stays for every later packet built
			// from it, across all instances.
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
	
	private byte[] getEnrollCommand_New(final byte RC,
			final TemplateModes tmode, final byte bWsqCmpRatio) {

		if (tmode == TemplateModes.Uncompressed_Mode) {

			// Only bytes 22 and 23 change per mode. Any other mode returns null and leaves the
			// array as it was.
			ENROLL_IMG_TEMPL_NEW[22] = (byte) 44;
			ENROLL_IMG_TEMPL_NEW[23] = (byte) 0;
			// Only the uncompressed branch clears isCompresses; the other modes leave it as it
			// was.
			isCompresses = false;
		} else if (tmode == TemplateModes.Compresed_Mode) {

			ENROLL_IMG_TEMPL_NEW[22] = (byte) 60;
			ENROLL_IMG_TEMPL_NEW[23] = (byte) 0;

		} else if (tmode == TemplateModes.Wsq_Mode) {

			// (byte) -100 is 0x9C. Only this mode passes the caller's ratio in byte 23; the other
			// modes write 0.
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

	private byte[] getCommandPacket(final byte[] data, final byte RC) {
		// Body layout is RC, the data, then two CRC bytes, so it is 3 bytes longer than data.
		final byte[] unStuffedData = new byte[3 + data.length];
		unStuffedData[0] = RC;
		System.arraycopy(data, 0, unStuffedData, 1, data.length);
		final byte[] CRC = calculateCRC(data);
		unStuffedData[unStuffedData.length - 2] = CRC[0];
		unStuffedData[unStuffedData.length - 1] = CRC[1];
		final byte[] stuffedData = stuffing(unStuffedData);
		final byte[] command = new byte[2 + stuffedData.length + 2];
		command[0] = 2;
		// The frame is 0x02 and 'a', the stuffed body, then 0x1B and 0x03. The CRC covers only
		// data, not RC, and is added before stuffing so its bytes get stuffed too. With 30 data
		// bytes the body is 33 bytes and the command is at least 37.
		command[1] = 'a'; // 0x61
		System.arraycopy(stuffedData, 0, command, 2, stuffedData.length);
		command[command.length - 2] = (byte) 0x1B;
		command[command.length - 1] = 3;
		return command;
	}
	
	private byte[] getACKCommand(final byte RC) throws Exception {
		final byte[] stufedRC = stuffing(RC);
		// An ACK is 0x02, 'b' and the stuffed RC, with no CRC and no trailer. This local name
		// hides the static ACK constant.
		final byte[] ACK = new byte[2 + stufedRC.length];
		ACK[0] = 2;
		ACK[1] = 'b';
		System.arraycopy(stufedRC, 0, ACK, 2, stufedRC.length);
		return ACK;
	}

	private byte[] getNACK(final byte RC) throws Exception {
		final byte[] stufedRC = stuffing(RC);
		// Same layout as the ACK frame but with 'd'; this local also hides the static NACK
		// constant.
		final byte[] NACK = new byte[2 + stufedRC.length];
		NACK[0] = 2;
		NACK[1] = 'd';
		System.arraycopy(stufedRC, 0, NACK, 2, stufedRC.length);
		return NACK;
	}
}

package com.cynevio.api;
import android.util.Log;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Each public operation runs the same steps. It reinitialises the streams when both change flags
 * are set, requires iDoFpsVerification to return -5, and switches to mode 2, where iModeChange
 * must return 10 or -52 is returned. Most results are also stored in returnCode, where -5 means
 * success.
 */
public class FPS {

	private int returnCode = 0;
	private static volatile boolean help = Setup.help;
	private ByteBuffer buffer = null;
	private OutputStream outSt;
	private InputStream inSt;
	Setup gSetup;
	/**
	 * Static, so every instance shares it. Each capture rewrites bytes 7 and 4 before sending, so
	 * those two bytes always hold the last caller's values.
	 */
	private static byte[] ENROLL_IMG_TEMPL_NEW;
	

	private enum TemplateModes
	{
		INVALID_MODE,
		Template_Mode,
		Compresed_Mode,
		Uncompressed_Mode,
		Wsq_Mode
	}
	
	private TemplateModes CurrentTempMode = TemplateModes.INVALID_MODE;
	private static boolean isCompresses;
	/**
	 * Returns -51 outside full mode, -1 when a stream is missing and -52 when the mode change
	 * fails.
	 */
	public int iGetFingerImageUnCompressed(byte[] bDatabuf , FpsConfig fpsConfig)
    {
		if (!gSetup.isFullMode())
		{
			return -51;
		}
        if( gSetup.isIOstGlbChanged() && gSetup.isIOstFPScnrChanged())
		{
			InitializeFpsStreams();
		}
		int tmp = iDoFpsVerification();
		if (tmp!=-5)
		{
			return tmp;
		}
        // Here the streams are checked after the verification step. The verify methods check them
        // before it.
        if(inSt == null || outSt == null)
		{
        	return -1;
		}
		//Mode Change
        if(gSetup.iGetCurrentMode() != 2)
        {
           int  i = gSetup.iModeChange(2, outSt, inSt);
            if(i!=10)
            {
                return -52 ;
            }
        }
        // Reset first, so any early failure leaves the mode invalid.
        CurrentTempMode = TemplateModes.INVALID_MODE;
        return iGetFingerImageUnCompressed_new(outSt,inSt,bDatabuf,fpsConfig);
    }
	
	private int iGetFingerImageUnCompressed_new(OutputStream outSt, InputStream inSt, byte[] databuf, FpsConfig fpsConfig ) 
	{
		byte[] data = new byte[0];
		isCompresses = false;
		boolean flag = false;
		// Only a finger count of 0 or 1 is accepted. 0 writes 0x01 into byte 7 and 1 writes 0x03.
		// Byte 7 is rewritten even if the timeout check below then rejects the call.
		if((fpsConfig.getNoOfFinger()==0) || (fpsConfig.getNoOfFinger()==1))
		{
			flag = true;
			if(fpsConfig.getNoOfFinger()==0)
				ENROLL_IMG_TEMPL_NEW[7] = (byte) 0x01;
			else
				ENROLL_IMG_TEMPL_NEW[7] = (byte) 0x03;
		}
		// The timeout must be between 0 and 120 inclusive, otherwise -3 is returned.
		if(flag && ((fpsConfig.getTimeOut() >= 0) && (fpsConfig.getTimeOut()<=120)))
			flag = true ;
		else
			flag = false ;
		
		if(flag)
		{
			try
			{
				int k = 0;
				// A positive timeout sends the byte field byTimeOut. Zero sends 0x00.
				if(fpsConfig.getTimeOut()>0)
					ENROLL_IMG_TEMPL_NEW[4] = fpsConfig.byTimeOut;
				else
					ENROLL_IMG_TEMPL_NEW[4] = 0x00;
				
				
				CurrentTempMode = TemplateModes.Uncompressed_Mode;
				data = getFpImage_new(outSt,inSt,TemplateModes.Uncompressed_Mode,(byte) 0x00);
				
				if(data== null)
				{
					if(help)
						Log.e("Prowess SDK 2.5.5fFPS","Exception occoured in uncmp l_getFpImage_new ");
					buffer = new ByteBuffer();
					CurrentTempMode = TemplateModes.INVALID_MODE;
					return -1;
				}
				
				if(help && (data!=null) && (data.length > 7 ))
					Log.d("Prowess SDK 2.5.5fFPS","Resp l_getFpImage_new Data is :\n" + HexString.bufferToHex(data, 0, 7));

				// This first value is only logged and is replaced at once by bytes 4 to 6.
				String resp6 = HexString.bufferToHex(data, 6, 1);
				if(help) 
					Log.d("Prowess SDK 2.5.5fFPS","Check 1 resp6 : " + resp6);
				resp6 = HexString.bufferToHex(data, 4, 3);
				if(help) 
					Log.d("Prowess SDK 2.5.5fFPS","Check 2 resp6 : " + resp6);
				
				// Bytes 4..6 of "0500FA" mean the scanner timed out
				if(resp6.equalsIgnoreCase("0500FA"))
				{
					if(help)
						Log.d("Prowess SDK 2.5.5fFPS","Uncompressed Enroll FPS Timeout");	
					buffer = new ByteBuffer();
					CurrentTempMode = TemplateModes.INVALID_MODE;
					return -2;
				}
				else 
				{
					if(help)
						Log.d("Prowess SDK 2.5.5fFPS","Uncompressed Enroll FPS Success");				
					CurrentTempMode = TemplateModes.Uncompressed_Mode;
				}
			}
			catch(Exception e)
			{
				if(help) 
				{
					Log.d("Prowess SDK 2.5.5fFPS", "Exception occoured iGetUncmpImg  "+e);
					e.printStackTrace();
				}
				CurrentTempMode = TemplateModes.INVALID_MODE;
				return -1;
			}
			
			try 
			{
				// databuf must hold at least data.length bytes. Otherwise the copy throws and -3
				// is returned, but CurrentTempMode stays Uncompressed_Mode.
				System.arraycopy(data, 0,databuf,0, data.length);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				if(help) Log.d("Prowess SDK 2.5.5fFPS","Parameter Error  ARRAY OUT BOUND");
				return -3;
			} 
			if(help) 
				Log.d("Prowess SDK 2.5.5fFPS","recv fpscapture" + HexString.bufferToHex(databuf, 0, data.length));
			
			// The count comes from bGetMinutiaeData(), not from the captured image. When that is
			// empty, the returnCode field is returned, which still holds whatever the last call
			// stored.
			byte[] bgg = bGetMinutiaeData();
            if (bgg != null && bgg.length>0) {
            	return bgg.length;
            }
			else
				return returnCode;
	    }
		else
		{
			if(help) 
				Log.d("Prowess SDK 2.5.5fFPS","Parameter error");				
			CurrentTempMode = TemplateModes.INVALID_MODE;
			return -3;
		}
	}

	/**
	 * Wraps raw minutiae in the 12-byte header that iFpsVerifyTemplate strips again.
	 */
	public int iFpsVerifyMinutiae(byte[] bMinutiaedata,FpsConfig fpsConfig)
	{
		if(inSt == null || outSt == null || bMinutiaedata == null)
		{
			returnCode = -1;
			return -1;
			
		}
        
        if( gSetup.isIOstGlbChanged() && gSetup.isIOstFPScnrChanged())
		{
			InitializeFpsStreams();
		}
		int tmp = iDoFpsVerification();
		if (tmp!=-5)
		{
			returnCode = tmp;
			return tmp;
		}
		//Mode Change
        if(gSetup.iGetCurrentMode() != 2)
        {
           int  i = gSetup.iModeChange(2, outSt, inSt);
            if(i!=10)
            {
            	returnCode = -52 ;
                return returnCode ;
            }
        }
		byte [] bFpData = null;
		try
        {
        	ByteBuffer buff = new ByteBuffer();
        	
        	// 12-byte header with the little-endian minutiae length at offset 10
        	byte[] hdr = new byte[12];
        	
        	int iLen = bMinutiaedata.length;
        	
        	// The length is kept in two bytes, low byte first, so lengths above 65535 lose their
        	// high bits. For example, 300 gives hdr[10]=0x2C and hdr[11]=0x01. Bytes 0 to 9 stay
        	// zero.
        	byte il = (byte) (0xFF & iLen);
        	byte ih = (byte) (0xFF & (iLen >> 8 ) );
        	hdr[10] = il;
        	hdr[11] = ih;
        	buff.appendBytes(hdr);
        	buff.appendBytes(bMinutiaedata);
        	bFpData = buff.getBuffer();
        }
		catch(Exception e)
		{
			if(help)
			{
				Log.d("Prowess SDK 2.5.5fFPS","The Minutae conversion error occoured");
			}
			// On failure bFpData stays null and is still passed on.
			e.printStackTrace();
		}    
		
		return iFpsVerifyTemplate(outSt, inSt  , bFpData,fpsConfig );
		
	}



	public int iFpsVerifyTemplate(byte[] bFpdata,FpsConfig fpsConfig)
	{
		if(inSt == null || outSt == null || bFpdata == null)
		{
			returnCode = -1;
			return -1;
			
		}
        if( gSetup.isIOstGlbChanged() && gSetup.isIOstFPScnrChanged())
		{
			InitializeFpsStreams();
		}
		int tmp = iDoFpsVerification();
		if (tmp!=-5)
		{
			returnCode = tmp;
			return tmp;
		}
		//Mode Change
        if(gSetup.iGetCurrentMode() != 2)
        {
           int  i = gSetup.iModeChange(2, outSt, inSt);
            if(i!=10)
            {
            	returnCode = -52 ;
                return returnCode ;
            }
        }
		
		return iFpsVerifyTemplate(outSt, inSt  , bFpdata,fpsConfig );
		
	}

	/**
	 * fpdata must start with the 12-byte header, the same layout formatTemplate strips.
	 */
	private int iFpsVerifyTemplate( OutputStream outSt, InputStream  inSt, byte[] fpdata, FpsConfig fpsConfig)
	{
		int len = 0;
		byte[] responseveri = null;

		if((fpsConfig.getTimeOut() >= 0) && (fpsConfig.getTimeOut()<=120))
		{
			try
			{
				if(help) Log.d("Prowess SDK 2.5.5fFPS","fpdata is : " + HexString.bufferToHex(fpdata));
				
				// The length from offset 10 must not exceed fpdata.length - 12, or the copy throws
				// and -1 is returned.
				len = getLen(fpdata, 10, false);
				if(help) Log.d("Prowess SDK 2.5.5fFPS","Length is " + len);
				byte[] template = new byte[len];
				System.arraycopy(fpdata, 12, template, 0,len);
				if(help) Log.d("Prowess SDK 2.5.5fFPS","Template: " + HexString.bufferToHex(template));
				
				Vector v = new Vector();
				v.addElement(template);
				
				responseveri = verifyFpISO(v,outSt,inSt,fpsConfig);
				//Process Resp
				if(responseveri == null)
				{
					if(help)
						Log.e("Prowess SDK 2.5.5fFPS","Exception occoured in l_getFPTemplate ");
					buffer = new ByteBuffer();
					CurrentTempMode = TemplateModes.INVALID_MODE;
					returnCode = -1;
					return -1;
				}
				
				if(help && (responseveri!=null) && (responseveri.length > 2 ))
					Log.d("Prowess SDK 2.5.5fFPS","Resp l_getFPTemplate Data is :\n" + HexString.bufferToHex(responseveri, 0, 2));
				
				// The 500 ms pause runs for every non-null response, before any outcome is
				// decided.
				Wait(500);
				// Byte 3 is read before any length check, so a response shorter than 4 bytes
				// throws and the catch below returns -1. Byte 3 of 0xFA gives -2, the same code
				// the capture path uses for a timeout.
				if(responseveri[3] == (byte)0xFA)
				{
					returnCode = -2;
					return returnCode;
				}
				else
				{
					boolean fpv = false;
					if((responseveri!=null) && (responseveri.length > 4 ))
					{
						if(responseveri[4] == (byte)0x01)
							fpv = true;
					}
					if(fpv)
					{
						if(help)
							Log.d("Prowess SDK 2.5.5fFPS","Verify FPS Success ");
						returnCode = -5;
						return -5;
					}
					else
					{
						if(help)
							Log.d("Prowess SDK 2.5.5fFPS","Verify FPS Failed ");
						returnCode = -1;
						return -1;
					}
				}
					
			}
			catch(Exception e)
			{
				if(help) Log.d("Prowess SDK 2.5.5fFPS",""+e);
				returnCode = -1;
				return returnCode;
			}
				
		}
		else
		{
				// This path does not update returnCode.
				return -3;
		}
		
	}

	/**
	 * First attempt uses blPK_MAT=false.
	 */
	public int iFpsVerifyPKMAT(byte[] bFpdata,FpsConfig fpsConfig)
	{
		if(inSt == null || outSt == null || bFpdata == null)
		{
			returnCode = -1;
			return -1;
			
		}
        
        if( gSetup.isIOstGlbChanged() && gSetup.isIOstFPScnrChanged())
		{
			InitializeFpsStreams();
		}
		int tmp = iDoFpsVerification();
		if (tmp!=-5)
		{
			returnCode = tmp;
			return tmp;
		}
		//Mode Change
        if(gSetup.iGetCurrentMode() != 2)
        {
           int  i = gSetup.iModeChange(2, outSt, inSt);
            if(i!=10)
            {
            	returnCode = -52 ;
                return returnCode ;
            }
        }
        
        if(help) Log.e("Prowess SDK 2.5.5fFPS",">>>> >>>> >>>> >>>> >>>>TRYING PK_MAT_NORM ");
		int x = iFpsVerifyPKMAT(outSt,inSt,bFpdata,fpsConfig, false);
		
		// -35: template format mismatch, retry with PK_MAT
		if(x==-35)
		{
			if(help) Log.e("Prowess SDK 2.5.5fFPS",">>>> >>>> >>>> >>>> >>>>TRYING PK_MAT");
			return iFpsVerifyPKMAT(outSt,inSt,bFpdata,fpsConfig, true);
		}
		else
			return x;
		
	}

	private int iFpsVerifyPKMAT( OutputStream outSt, InputStream  inSt, byte[] fpdata, FpsConfig fpsConfig, boolean blPK_MAT)
	{
		int len = 0;
		byte[] responseveri = null;

		if((fpsConfig.getTimeOut() >= 0) && (fpsConfig.getTimeOut()<=120))
		{
			try
			{
				if(help) Log.d("Prowess SDK 2.5.5fFPS","iFpsVerifyPKMAT fpdata is : " + HexString.bufferToHex(fpdata));
				
				Vector v = new Vector();
				// Sent whole. Unlike iFpsVerifyTemplate, no 12-byte header is stripped here.
				v.addElement(fpdata);
				
				responseveri = verifyPKMATFpISO(v,outSt,inSt,fpsConfig, blPK_MAT);
				//Process Resp
				if(responseveri == null)
				{
					if(help)
						Log.e("Prowess SDK 2.5.5fFPS","iFpsVerifyPKMAT Exception occoured in l_getFPTemplate ");
					buffer = new ByteBuffer();
					CurrentTempMode = TemplateModes.INVALID_MODE;
					returnCode = -1;
					return -1;
				}
				
				if(help && (responseveri!=null) && (responseveri.length > 2 ))
					Log.e("Prowess SDK 2.5.5fFPS","Resp l_getPKMATFPTemplate Data is :\n" + HexString.bufferToHex(responseveri, 0, 2));
				
				Wait(500);
				if(responseveri[3] == (byte)0xFA)
				{
					returnCode = -2;
					return returnCode;
				}
				else if(responseveri[3] == (byte)0xFD)
				{
					returnCode = -35;
					return -35;
				}
				else
				{
					boolean fpv = false;
					if((responseveri!=null) && (responseveri.length > 4 ))
					{
						if(responseveri[4] == (byte)0x01)
							fpv = true;
					}
					if(fpv)
					{
						if(help)
							Log.d("Prowess SDK 2.5.5fFPS","Verify FPS Success ");
						returnCode = -5;
						return -5;
					}
					else
					{
						if(help)
							Log.d("Prowess SDK 2.5.5fFPS","Verify FPS Failed ");
						returnCode = -1;
						return -1;
					}
				}
					
			}
			catch(Exception e)
			{
				if(help) Log.d("Prowess SDK 2.5.5fFPS",""+e);
				returnCode = -1;
				return returnCode;
			}
				
		}
		else
		{
				return -3;
		}
		
	}
	

	/**
	 * Templates are sent unchanged. iFpsVerifyMatch instead strips a 12-byte header from each.
	 */
	public int iFpsVerifyMatchMinutiae(byte[] bFindTemplateData, byte[][] bTemplates)
	{
		if (!gSetup.isFullMode()) 
		{
			returnCode = -51;
			return -51;
		}
		if( gSetup.isIOstGlbChanged() && gSetup.isIOstFPScnrChanged())
		{
			InitializeFpsStreams();
		}
		int tmp = iDoFpsVerification();
		if (tmp!=-5)
		{
			returnCode = tmp;
			return tmp;
		}
        if(inSt == null || outSt == null)
		{
        	returnCode = -1;
        	return -1;
		}
        //Mode Change
        if(gSetup.iGetCurrentMode() != 2)
        {
            int i = gSetup.iModeChange(2, outSt, inSt);
            if(i!=10)
            {
            	returnCode = -52;
                return returnCode;
            }
        }
        
        return verifyMatchMinutae(bFindTemplateData, bTemplates, outSt, inSt);
        
	}
	
	private int verifyMatchMinutae(byte[] searchTemplate, byte[][] templates, OutputStream outSt, InputStream inSt)
	{
		// templates and each entry must be non-null. An empty array passes a count of 0 to the
		// device call.
		int referenceTempateNo = templates.length;
		byte[][] finalTemplates = new byte[referenceTempateNo][]; 
		for (int i=0; i<referenceTempateNo; i++) 
		{
			finalTemplates[i] = formatTemplate1(templates[i]);
		}
		byte[] finalSearchTemplate = formatTemplate1(searchTemplate);
		
		int ret = verifyMatch(finalSearchTemplate, finalTemplates, referenceTempateNo, outSt, inSt);
		
		// Result mapping: a positive count is returned as is with returnCode -5; 0 gives -7; -1
		// stays -1; -2 sets returnCode -8 but returns -1; -4 gives -2. Any other value returns -1
		// and leaves returnCode unchanged.
		if(ret > 0)
		{
			returnCode = -5;
			if(help)
			{
				Log.d("Prowess SDK 2.5.5fFPS","Verify Match Success ");
			}
		}
		else if(ret == 0)
		{
			returnCode = -7;
			if(help)
			{
				Log.d("Prowess SDK 2.5.5fFPS","Verify Match Failed ");
			}
			ret = -7;
		}
		else if(ret == -1)
		{
			returnCode = -1;
			if(help)
			{
				Log.d("Prowess SDK 2.5.5fFPS","Invalid Response for Verify Match Operation ");
			}
			ret = -1;
		}
		else if(ret == -2)
		{
			returnCode = -8;
			if(help) {
				Log.d("Prowess SDK 2.5.5fFPS", "Verify Match Invalid Operation");
			}
			ret = -1;
		}
		else if(ret == -4)
		{
			returnCode = -2;
			if(help)
			{
				Log.d("Prowess SDK 2.5.5fFPS","Verify Match Operation timeout.....!");
			}
				ret = -2;
		}
		else
		{
			ret = -1;
		}
		return ret;
	}
	

	public int iFpsVerifyMatch(byte[] bFindTemplateData, byte[][] bTemplates)
	{
		if (!gSetup.isFullMode()) 
		{
			returnCode = -51;
			return -51;
		}
		if( gSetup.isIOstGlbChanged() && gSetup.isIOstFPScnrChanged())
		{
			InitializeFpsStreams();
		}
		int tmp = iDoFpsVerification();
		if (tmp!=-5)
		{
			returnCode = tmp;
			return tmp;
		}
        if(inSt == null || outSt == null)
		{
        	returnCode = -1;
        	return -1;
		}
        //Mode Change
        if(gSetup.iGetCurrentMode() != 2)
        {
            int i = gSetup.iModeChange(2, outSt, inSt);
            if(i!=10)
            {
            	returnCode = -52;
                return returnCode;
            }
        }
        
        return verifyMatch(bFindTemplateData, bTemplates, outSt, inSt);
        
	}
	
	/**
	 * Same result mapping as verifyMatchMinutae, but each template passes through formatTemplate.
	 */
	private int verifyMatch(byte[] searchTemplate, byte[][] templates, OutputStream outSt, InputStream inSt)
	{
		int referenceTempateNo = templates.length;
		byte[][] finalTemplates = new byte[referenceTempateNo][]; 
		for (int i=0; i<referenceTempateNo; i++) 
		{
			finalTemplates[i] = formatTemplate(templates[i]);
		}
		byte[] finalSearchTemplate = formatTemplate(searchTemplate);
		int ret = verifyMatch(finalSearchTemplate, finalTemplates, referenceTempateNo, outSt, inSt);
		if(ret > 0)
		{
			returnCode = -5;
			if(help)
			{
				Log.d("Prowess SDK 2.5.5fFPS","Verify Match Success ");
			}
		}
		else if(ret == 0)
		{
			returnCode = -7;
			if(help)
			{
				Log.d("Prowess SDK 2.5.5fFPS","Verify Match Failed ");
			}
			ret = -7;
		}
		else if(ret == -1)
		{
			returnCode = -1;
			if(help)
			{
				Log.d("Prowess SDK 2.5.5fFPS","Invalid Response for Verify Match Operation ");
			}
			ret = -1;
		}
		else if(ret == -2)
		{
			returnCode = -8;
			if(help) {
				Log.d("Prowess SDK 2.5.5fFPS", "Verify Match Invalid Operation");
			}
			ret = -1;
		}
		else if(ret == -4)
		{
			returnCode = -2;
			if(help)
			{
				Log.d("Prowess SDK 2.5.5fFPS","Verify Match Operation timeout.....!");
			}
			ret = -2;
		}
		else
		{
			ret = -1;
		}
		return ret;
	}

	public int iFpsVerifyMatchPKMAT(byte[] bFindTemplateData, byte[][] bTemplates)
	{
		if (!gSetup.isFullMode()) 
		{
			returnCode = -51;
			return -51;
		}
		if( gSetup.isIOstGlbChanged() && gSetup.isIOstFPScnrChanged())
		{
			InitializeFpsStreams();
		}
		int tmp = iDoFpsVerification();
		if (tmp!=-5)
		{
			returnCode = tmp;
			return tmp;
		}
        if(inSt == null || outSt == null)
		{
        	returnCode = -1;
        	return -1;
		}
        //Mode Change
        if(gSetup.iGetCurrentMode() != 2)
        {
            int i = gSetup.iModeChange(2, outSt, inSt);
            if(i!=10)
            {
            	returnCode = -52;
                return returnCode;
            }
        }
        
        return verifyMatchPkMat(bFindTemplateData, bTemplates, outSt, inSt);
	}
	
	/**
	 * Same result mapping as verifyMatch, sent through verifyMatchPkMat with unchanged templates.
	 */
	private int verifyMatchPkMat(byte[] searchTemplate, byte[][] templates, OutputStream outSt, InputStream inSt)
	{
		int referenceTempateNo = templates.length;
		byte[][] finalTemplates = new byte[referenceTempateNo][];
		for (int i=0; i<referenceTempateNo; i++)
		{
			finalTemplates[i] = formatTemplate1(templates[i]);
		}
		byte[] finalSearchTemplate = formatTemplate1(searchTemplate);
		
		int ret = verifyMatchPkMat(finalSearchTemplate, finalTemplates, referenceTempateNo, outSt, inSt);
		if(ret > 0)
		{
			returnCode = -5;
			if(help)
			{
				Log.d("Prowess SDK 2.5.5fFPS","Verify Match Success ");
			}
		}
		else if(ret == 0)
		{
			returnCode = -7;
			if(help)
			{
				Log.d("Prowess SDK 2.5.5fFPS","Verify Match Failed ");
			}
			ret = -7;
		}
		else if(ret == -1)
		{
			returnCode = -1;
			if(help)
			{
				Log.d("Prowess SDK 2.5.5fFPS","Invalid Response for Verify Match Operation ");
			}
			ret = -1;
		}
		else if(ret == -2)
		{
			returnCode = -8;
			if(help) {
				Log.d("Prowess SDK 2.5.5fFPS", "Verify Match Invalid Operation");
			}
			ret = -1;
		}
		else if(ret == -4)
		{
			returnCode = -2;
			if(help)
			{
				Log.d("Prowess SDK 2.5.5fFPS","Verify Match Operation timeout.....!");
			}
			ret = -2;
		}
		else
		{
			ret = -1;
		}
		return ret;
	}
	
	/** Returns a copy of the template data as is. */
	private byte[] formatTemplate1(byte[] data)
	{
		// A null data array throws here.
		int len = data.length;
		byte[] template = new byte[len];
		System.arraycopy(data, 0,template,0, len);
		
		if(help)  
			Log.d("Prowess SDK 2.5.5fFPS","Template: " + HexString.bufferToHex(template));
		return template;
	}
	
	/** Strips the 12-byte header; the template length is at offset 10, LSB first. */
	private byte[] formatTemplate(byte[] data) {
		int len = 0;		
	
		len = getLen(data, 10, false);		

		if(help) 
			Log.d("Prowess SDK 2.5.5fFPS","Length is " + len);
		
		// A header length larger than data.length - 12 makes the copy throw. Nothing on the match
		// path catches it, so it reaches the public caller.
		byte[] template = new byte[len];
		
		System.arraycopy(data, 12, template,0, len);
		if(help)  
			Log.d("Prowess SDK 2.5.5fFPS","Template: " + HexString.bufferToHex(template));
		return template;
	}
	

}

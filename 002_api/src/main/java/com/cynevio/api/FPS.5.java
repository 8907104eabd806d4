package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class FPS {
    private byte[] res;
    private int returnCode = 0;
    /**
     * This is copied once at class load; later changes to Setup.help are not seen here.
     */
    private static volatile boolean help = Setup.help;
    private static byte RC = 1;
    private int totalSize = 2;
    /**
     * These are static, so all FPS instances share them, together with RC.
     */
    private static byte[] fpTemplate;
    private static int totalPackets = 0;
    private static int currentPacket = 0;
    private int iGlbFingerQuality = 0;
    
    /* template modes for the enroll command */
    private enum TemplateModes{
    	INVALID_MODE,
    	Template_Mode,
    	Compresed_Mode,
    	Uncompressed_Mode,
    	Wsq_Mode
    };

    private byte[] getVerifyISOCommand(Vector templates, byte RC, FpsConfig fpsConfig){
		if(help){
			Log.d("Prowess SDK 2.5.5fFPS","Inside verify FP ");
		}
		if(help){
			Log.d("Prowess SDK 2.5.5fFPS", "v: " + templates);
		}

		byte[][] data = new byte[templates.size()][];
		byte[] templateSize = null;
		byte[] templateSize2 = null;
		int totalSize = 0;
		byte[] template = null;
		byte[] finData = null;
		byte[] formatedData = null;
		byte[] HEDR2 = { 0, 0x00, 0x05, 0, 0, (byte) 0x3F, 0, 0 };
		byte[] ISOTemp = { 0x40, 0x02, 0, (byte) 0xFF, 1, 0x6E };
		int len = 0;

		for(int i = 0; i < templates.size(); i++){
			template = (byte[]) templates.elementAt(i);
			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "template is : " + HexString.bufferToHex(template));
			}

			len = template.length;
			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "Int to Hex " + Integer.toHexString(template.length));
			}

			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "template length is : " + len);
			}

			templateSize = getLen(len, false);
			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "template size is : " + HexString.bufferToHex(templateSize));
			}

			// Each template gets an 8-byte prefix: the 6 ISOTemp bytes and a 2-byte length from
			// getLen.
			totalSize += (len + 8);
			data[i] = new byte[len + 8];

			data[i][0] = ISOTemp[0];
			data[i][1] = ISOTemp[1];
			data[i][2] = ISOTemp[2];
			data[i][3] = ISOTemp[3];
			data[i][4] = ISOTemp[4];
			data[i][5] = ISOTemp[5];
			data[i][6] = templateSize[0];
			data[i][7] = templateSize[1];

			System.arraycopy(template, 0, data[i], 8, len);
			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "data in loop  is : " + HexString.bufferToHex(data[i]));
			}

			templateSize2 = getLen(data[i].length, false);
			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "templatesize2  is : " + HexString.bufferToHex(templateSize2));
			}
		}

		HEDR2[0] = fpsConfig.getTimeOut();
		if(help){
			Log.d("Prowess SDK 2.5.5fFPS", "Verify time out is : " + fpsConfig.getTimeOut());
		}

		HEDR2[1] = 0;
		// These two bytes come from the last wrapped template only, since templateSize2 is
		// overwritten on each pass. An empty vector leaves it null and throws here.
		HEDR2[6] = templateSize2[0];
		HEDR2[7] = templateSize2[1];

		if(help){
			Log.d("Prowess SDK 2.5.5fFPS", "ISOTemp loop  is : " + HexString.bufferToHex(ISOTemp));
		}

		// The length counts HEDR2 plus the templates, 108+8 = 116 in the example. Its two bytes
		// are written swapped below.
		byte[] totLen = getLen(totalSize + 8, true);
		if(help){
			Log.d("Prowess SDK 2.5.5fFPS", "totlen  is : " + HexString.bufferToHex(totLen));
		}

		// The layout is 6 lead bytes (02 61 RC 20 plus a two-byte length), the 8-byte HEDR2, the
		// wrapped templates and 2 CRC bytes. One 100-byte template gives totalSize 108 and an
		// array of 124, with the CRC at 122 and 123.
		finData = new byte[totalSize + 6 + 10];

		if(help){
			Log.d("Prowess SDK 2.5.5fFPS", "findata  length is : " + finData.length);
		}

		finData[0] = 0x02;
		finData[1] = 0x61;
		finData[2] = RC;
		finData[3] = (byte) 0x20;
		finData[4] = totLen[1];
		finData[5] = totLen[0];

		if(help){
			Log.d("Prowess SDK 2.5.5fFPS", "HERD2  length is : " + HexString.bufferToHex(HEDR2));
		}

		System.arraycopy(HEDR2, 0, finData, 6, HEDR2.length);

		if(help){
			Log.d("Prowess SDK 2.5.5fFPS", "findata  is : " + HexString.bufferToHex(finData));
		}

		len = 6 + 8;
		for(int i = 0; i < templates.size(); i++){
			System.arraycopy(data[i], 0, finData, len, data[i].length);
			len += data[i].length;
		}

		if(help){
			Log.d("Prowess SDK 2.5.5fFPS", "findata  is :" + HexString.bufferToHex(finData));
		}

		byte[] crc = null;
		try{
			// The CRC covers everything after 02 61 RC up to the last template byte. If
			// calculateCRC throws, crc stays null and the next write throws.
			byte[] crcdata = new byte[len - 3];
			System.arraycopy(finData, 3, crcdata, 0, crcdata.length);
			crc = calculateCRC(crcdata);
		} catch(Exception e){
			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "Exc : " + e);
			}
			System.out.println("Exc :" + e);
		}

		finData[len] = crc[0];
		finData[len + 1] = crc[1];

		byte[] stuffData = new byte[len];
		System.arraycopy(finData, 2, stuffData, 0, stuffData.length);
		// The frame bytes 02 61 and 1B 03 are added after stuffing, so stuffing never touches
		// them.
		byte[] stuffedData = stuffing(stuffData);
		formatedData = new byte[stuffedData.length + 4];
		System.arraycopy(stuffedData, 0, formatedData, 2, stuffedData.length);
		formatedData[0] = 0x02;
		formatedData[1] = 0x61;
		formatedData[formatedData.length - 2] = 0x1B;
		formatedData[formatedData.length - 1] = 0x03;
		return formatedData;
	}

    /*Packet to verify finger print in PKMAT format*/
    private byte[] getVerifyPKMATCommand(Vector templates, byte RC, FpsConfig fpsConfig, boolean blPK_MAT){
		if(help){
			Log.d("Prowess SDK 2.5.5fFPS","Inside getVerifyPKMATCommand FP ");
		}

		byte[] HEADER = { 0x20, 0x08, 0x02, 0, 0, 0x05, 0, 0, 0x35, 0, 0x02 },
		template = null;
		byte[] finData = null;
		byte[] formatedData = null;
		int len = 0;
		
		// This flag switches header byte 8 from 0x35 to 0x03.
		if(blPK_MAT){
			HEADER[8] = 0x03;
		}

		HEADER[3] = fpsConfig.getTimeOut();
		
		for(int i = 0; i < templates.size(); i++){
			template = (byte[]) templates.elementAt(i);

			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "template is : " + HexString.bufferToHex(template));
			}
		}

		// Only the last template in the vector is sent, and an empty vector leaves template null
		// and throws. Lengths go low byte first: 300 bytes gives 0x2C 0x01, and the +8 length of
		// 308 gives 0x34 0x01.
		int tmplen = template.length;
		int l = tmplen / 256;
		int h = tmplen % 256;
		HEADER[9] = (byte)(0xff & h);
		HEADER[10] = (byte)(0xff & l);


		tmplen = (template.length + 8);
		l = tmplen / 256;
		h = tmplen % 256;
		HEADER[1] = (byte)(0xff & h);
		HEADER[2] = (byte)(0xff & l);
		
		// The array is 3 lead bytes, the 11-byte header, the template and 2 CRC bytes; len below
		// excludes the CRC.
		finData = new byte[3 + HEADER.length + template.length + 2];

		finData[0] = 0x02;
		finData[1] = 0x61;
		finData[2] = RC;

		System.arraycopy(HEADER, 0, finData, 3, HEADER.length);
		System.arraycopy(template, 0, finData, (3 + HEADER.length), template.length);

		len = (3 + HEADER.length + template.length);

		if(help){
			Log.e("Prowess SDK 2.5.5fFPS", " >> FinalData  is :" + HexString.bufferToHex(finData));
		}

		byte[] crc = null;
		try{
			byte[] crcdata = new byte[len - 3];
			System.arraycopy(finData, 3, crcdata, 0, crcdata.length);
			crc = calculateCRC(crcdata);
		} catch(Exception e){
			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "Exc : " + e);
			}
			System.out.println("Exc :" + e);
		}

		finData[len] = crc[0];
		finData[len + 1] = crc[1];

		byte[] stuffData = new byte[len];
		System.arraycopy(finData, 2, stuffData, 0, stuffData.length);
		byte[] stuffedData = stuffing(stuffData);
		formatedData = new byte[stuffedData.length + 4];
		System.arraycopy(stuffedData, 0, formatedData, 2, stuffedData.length);
		formatedData[0] = 0x02;
		formatedData[1] = 0x61;
		formatedData[formatedData.length - 2] = 0x1B;
		formatedData[formatedData.length - 1] = 0x03;
		return formatedData;
	}

    private byte[] verifyFpISO(Vector templates, OutputStream outSt, InputStream inSt, FpsConfig fpsConfig) throws Exception{
		byte[] command = getVerifyISOCommand(templates, RC, fpsConfig);
		
		vFlushJunkData();
		if(help){
			Log.d("Prowess SDK 2.5.5fFPS", "Verify FP Command: " + HexString.bufferToHex(command));
		}

		return sendFPPackets1(new byte[][]{ command }, RC, outSt, inSt, true);
	}

    private byte[] verifyPKMATFpISO(Vector templates, OutputStream outSt, InputStream inSt, FpsConfig fpsConfig, boolean blPK_MAT) throws Exception{
		byte[] command = getVerifyPKMATCommand(templates, RC, fpsConfig, blPK_MAT);
		
		vFlushJunkData();
		if(help){
			Log.d("Prowess SDK 2.5.5fFPS", "Verify PKMAT FP Command: " + HexString.bufferToHex(command));
		}

		return sendPKMATFPPackets1(new byte[][]{ command }, RC, outSt, inSt, true);
	}

    private byte[] getFPTemplate(OutputStream outSt, InputStream inSt, int option) throws Exception{
		byte[] command = getTemplateCommand(RC, option);
		
		vFlushJunkData();
		if(help){
			Log.e("Prowess SDK 2.5.5fFPS", "Command is : " + HexString.bufferToHex(command));
		}

		return sendFPPackets1(new byte[][]{ command }, RC, outSt, inSt, false);
	}

    private byte[] getPKMATTemplate(OutputStream outSt, InputStream inSt, int option) throws Exception{
		byte[] command = getPKMATTemplateCmd(RC, option);
		
		vFlushJunkData();
		if(help){
			Log.e("Prowess SDK 2.5.5fFPS", "getPKMATTemplate Command is:\n" + HexString.bufferToHex(command));
		}

		return sendPKMATFPPackets1(new byte[][]{ command }, RC, outSt, inSt, false);
	}
    
	/*Packet to get finger print image*/
    private byte[] getFpImage_new(OutputStream outSt, InputStream inSt, TemplateModes tmode, byte bWsqCmpRatio) throws Exception{
		byte[] command = getEnrollCommand_New(RC, tmode, bWsqCmpRatio);
		// No command means nothing is sent and null is returned.
		if(command == null){
			return null;
		}
		vFlushJunkData();
		if(help){
			Log.e("Prowess SDK 2.5.5fFPS", ">>> The Command is :\n" + HexString.bufferToHex(command));
		}

		return sendFPPackets_new( new byte[][]{ command }, RC, outSt, inSt, tmode);
	}

    private byte[] sendFPPackets1(byte[][] packets, byte RC, OutputStream outSt, InputStream inSt, boolean isVerify) throws Exception{
		for(int i = 0; i < packets.length; i++){
			if(help){
				Log.e("Prowess SDK 2.5.5fFPS", "Packet i: " + i + "\n" + HexString.bufferToHex(packets[i]));
			}
			byte[] cmd = packets[i];
			outSt.flush();
			SystemClock.sleep(50);
			outSt.write(cmd);

			// Without an ACK, res keeps whatever an earlier exchange stored, and that is what gets
			// returned.
			if(getACKrNACK(RC, inSt)){

				if(help){
					Log.d("Prowess SDK 2.5.5fFPS", "ack rcvd");
				}

				res = recvResponseData1(outSt, inSt, isVerify);
			}
		}
		return res;
	}
    
    private byte[] sendPKMATFPPackets1(byte[][] packets, byte RC, OutputStream outSt, InputStream inSt, boolean isVerify) throws Exception{
		for(int i = 0; i < packets.length; i++){
			if(help){
				Log.e("Prowess SDK 2.5.5fFPS", "sendPKMATFPPackets1 Packet i: " + i + "\n" + HexString.bufferToHex(packets[i]));
			}
			byte[] cmd = packets[i];
			outSt.flush();
			SystemClock.sleep(50);
			outSt.write(cmd);

			if(getACKrNACK(RC, inSt)){

				if(help){
					Log.d("Prowess SDK 2.5.5fFPS", "sendPKMATFPPackets1 ack rcvd");
				}

				res = recvPKMATResponseData1(outSt, inSt, isVerify);
			}
		}
		return res;
	}

    private byte[] sendFPPackets_new(byte[][] packets, byte RC, OutputStream outSt, InputStream inSt, TemplateModes tmode) throws Exception{
		for(int i = 0; i < packets.length; i++){
			byte[] cmd = packets[i];
			outSt.flush();
			outSt.write(cmd);
			
			// This is cleared before waiting, so a failed ACK leaves an empty template rather than
			// an earlier one.
			fpTemplate = new byte[0];
			if(getACKrNACK(RC, inSt)){
				res = recvResponseData_new(outSt, inSt, tmode);
			}
		}
		return res;
	}

    private byte[] sendFPPackets2(byte[][] packets, byte RC, OutputStream outSt, InputStream inSt) throws Exception{
		for(int i = 0; i < packets.length; i++){
			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "resp12 and 13 ");
			}

			byte[] cmd = packets[i];
			outSt.flush();
			if(help){
				Log.e("Prowess SDK 2.5.5fFPS", "SendFpPackets Command :\n" + HexString.bufferToHex(cmd));
			}
			outSt.write(cmd);

			if(getACKrNACK(RC, inSt)){
				res = recvResponseData2(outSt, inSt);
			}
		}
		return res;
	}

    private boolean getACKrNACK(byte RC, InputStream inSt) throws Exception{

		byte[] res = receiveACKrNACK(inSt);
		if(res.length < 3){
			return false;
		}

		byte[] rxdRC = new byte[res.length - 2];
		System.arraycopy(res, 2, rxdRC, 0, rxdRC.length);
		// The ACK must have 0xE2 in byte 1, and its first unstuffed byte after that must echo the
		// RC the command was built with. Only then does the shared static counter advance. It is a
		// byte, so it wraps from 127 to -128.
		if(res[1] == (byte) 0xE2 && unStuff(rxdRC)[0] == RC){
			FPS.RC++;
			return true;
		} else{
			return false;
		}
	}
    private void sendFpACK(byte RC, OutputStream outSt, InputStream inSt) throws Exception{
		byte[] ackCommand = getACKCommand(RC);
		byte[] cmd = ackCommand;
		outSt.flush();
		outSt.write(cmd); 
	}
    private void sendFpNACK(byte RC, OutputStream outSt, InputStream inSt) throws Exception{
		byte[] nackCommand = getNACK(RC);
		byte[] cmd = nackCommand;
		outSt.flush();
		outSt.write(cmd);
	}

    private byte[] processPKMATPacket(byte[] data, boolean blOnlyTemplate, boolean isVerify){
		try{
			byte[] len = new byte[2];
			len[0] = data[2];
			len[1] = data[1];
			// The length sits little-endian in bytes 1 and 2: byte 2 becomes the high hex digits,
			// so data[1]=0x10 and data[2]=0x04 give "0410", which is 1040, and totalPackets
			// becomes 1040/1024+1 = 2. An exact 1024 also gives 2.
			totalSize = Integer.parseInt(HexString.bufferToHex(len), 16);
			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "processPKMATPacket totalSize : " + totalSize);
			}
			totalPackets = ((totalSize / (1024)) + 1);
			currentPacket = 1;
	
			if(data != null){
				// Bytes 4..6 equal to 05 00 FA mark a timeout: returnCode becomes -2 and the raw
				// reply is returned.
				if(data[4] == 5){
					if(data[5] == 0){
						if(data[6] == (byte) 0xFA){
							if(help){
								Log.e("Prowess SDK 2.5.5fFPS", ">>> >> processPKMATPacket > Timeout has Occourred");
							}
							returnCode = -2;
							return data;
						}
					}
				}
			}
			
			if(isVerify){
				return data;
			}
			
			// Same marker search as processPacket with a different fifth byte; a missing marker
			// likewise yields offset 4.
			int offset = HexString.bufferToHex(data, 0, 20).indexOf("FFFFFFFF02");
			offset = (offset + 10) / 2; // hex char position just past the 5-byte marker, turned into a byte offset
			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "processPKMATPacket offset : " + offset + ", Data Length: " + data.length);
			}
			if(help){
				Log.e("Prowess SDK 2.5.5fFPS", "processPKMATPacket Data Received at ZERO   : " + HexString.bufferToHex(data));
			}
			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "processPKMATPacket Data at offset : " + HexString.bufferToHex(data, offset, 20));
			}

			// The template is taken as everything but 12 bytes from the offset. A reply too short
			// for that, or a template under 27 bytes, throws into the catch, which returns the raw
			// data.
			fpTemplate = new byte[data.length - 12];
			offset += 0;
			System.arraycopy(data, offset, fpTemplate, 0, fpTemplate.length);
			if(help){
				Log.e("Prowess SDK 2.5.5fFPS", "processPKMATPacket Current offset : " + offset + ", fpTemplate Length : " + fpTemplate.length);
			}
			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "processPKMATPacket Current fpTemplate : " + HexString.bufferToHex(fpTemplate));
			}

			String.format("%X", fpTemplate[26]);
			iGlbFingerQuality = -1; // NOT SUPPORTED IN PKMAT FP SENSOR
			if(help){
				Log.e("Prowess SDK 2.5.5fFPS", "processPKMATPacket Current Quality : NOT SUPPORTED");
			}

			if(blOnlyTemplate){
				return fpTemplate;
			}

			return data;
		} catch(Exception e){
			if(help){
				Log.e("Prowess SDK 2.5.5fFPS", "processPKMATPacket Ignore Exception during verify template ");
				Log.d("Prowess SDK 2.5.5fFPS", "Exception in processPKMATPacket " + e);
				e.printStackTrace();
			}
		}
		return data;
	}

    private byte[] processPacket(byte[] data, boolean blOnlyTemplate, boolean isVerify){
		try{
			byte[] len = new byte[2];
			len[0] = data[2];
			len[1] = data[1];
			// Same little-endian length read as the PKMAT path: byte 2 is high and byte 1 is low.
			totalSize = Integer.parseInt(HexString.bufferToHex(len), 16);
			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "ProcessPacket totalSize : " + totalSize);
			}
			totalPackets = ((totalSize / (1024)) + 1);
			currentPacket = 1;

			if(data != null){
				if(data[4] == 5){
					if(data[5] == 0){
						if(data[6] == (byte) 0xFA){
							if(help){
								Log.e("Prowess SDK 2.5.5fFPS", ">>> >> processPacket > Timeout has Occourred");
							}
							returnCode = -2;
							return data;
						}
					}
				}
			}
			
			if(isVerify){
				return data;
			}
			
			// Only the first 20 bytes are searched, and the offset arithmetic assumes two hex
			// characters per byte. A marker starting at byte 3 is at char 6, giving (6+10)/2 = 8,
			// the byte just past it. If the marker is missing, indexOf gives -1 and offset
			// silently becomes 4.
			int offset = HexString.bufferToHex(data, 0, 20).indexOf("FFFFFFFF6E");
			offset = (offset + 10) / 2; // hex char position just past the 5-byte marker, turned into a byte offset
			if(help){
				Log.e("Prowess SDK 2.5.5fFPS", "ProcessPacket offset : " + offset);
			}
			if(help){
				Log.e("Prowess SDK 2.5.5fFPS", "ProcessPacket Data Length: " + data.length);
			}
			if(help){
				Log.e("Prowess SDK 2.5.5fFPS", "ProcessPacket Data Received at ZERO   : " + HexString.bufferToHex(data));
			}
			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "ProcessPacket Data at offset : " + HexString.bufferToHex(data, offset, 20));
			}

			// The template length is read from the two bytes at the offset, and those bytes are
			// skipped before copying.
			fpTemplate = new byte[getLen(data, offset, false)];
			
			offset += 2;
			
			System.arraycopy(data, offset, fpTemplate, 0, fpTemplate.length);
			
			if(help){
				Log.e("Prowess SDK 2.5.5fFPS", "ProcessPacket Current offset : " + offset);
			}
			
			if(help){
				Log.e("Prowess SDK 2.5.5fFPS", "ProcessPacket Current fpTemplate Length : " + fpTemplate.length);
			}
			if(help){
				Log.d("Prowess SDK 2.5.5fFPS", "ProcessPacket Current fpTemplate : " + HexString.bufferToHex(fpTemplate));
			}

			String sQual = String.format("%X", fpTemplate[26]);
			// Byte 26 of the template is kept as the finger quality. PKMAT replies store -1
			// instead.
			iGlbFingerQuality = fpTemplate[26];

			// Unlike the PKMAT path, this returns the whole reply, not fpTemplate.
			if(blOnlyTemplate){
				return data;
			}

			if(help){
				Log.e("Prowess SDK 2.5.5fFPS", "ProcessPacket Current Quality : " + sQual + ", Val: " + fpTemplate[26]);
			}

			offset += fpTemplate.length;
			// The gap between the template and the image is 7 bytes when 00 0A appears there,
			// otherwise 3.
			if(data[offset + 7] == 0 && data[offset + 8] == 10){
				offset += 7;
			} else{
				offset += 3;
			}

			byte[] imgHeader = new byte[12];
			System.arraycopy(data, offset, imgHeader, 0, imgHeader.length);

			byte[] imgData = new byte[data.length - offset];
			System.arraycopy(data, offset, imgData, 0, imgData.length);

			return imgData;
		} catch(Exception e){
			if(help){
				Log.e("Prowess SDK 2.5.5fFPS", "Ignore Exception during verify template ");
				Log.e("Prowess SDK 2.5.5fFPS", "Exception in ProcessPacket " + e);
				e.printStackTrace();
			}
		}
		return data;
	}

}

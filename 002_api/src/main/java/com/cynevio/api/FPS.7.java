package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;
import java.io.InputStream;
import java.io.OutputStream;

public class FPS {

	/**
	 * The flag is read once from Setup.help when this class is initialized. It only gates logging.
	 */
	private static volatile boolean help = Setup.help;
	private byte[] res;
	/**
	 * The sequence byte is static, so it carries on across calls and instances. Each increment
	 * wraps from 127 to -128 by byte overflow.
	 */
	private static byte RC = (byte) 0x01; // Can be any byte

	
	/**
	 * VERIFY MATCH - sends search template and reference template of users from the database for one-to-n verification
	 * 
	 * This method gives first reference template number or a match, when executed, else gives negative response
	 * 
	 * Input parameters
	 * 
	 * @param searchTemplate	=		Search template to search (format: binary Data)
	 * @param templates			=		Each User templates to search (format: binary Data)
	 * @param referenceTempateNo=		No of reference templates
	 * @return 					=		positive value - number of the user whose reference template matches initial search template or 0, if no match found
	 * 							=		-1  (Failure or another error code)
	 * 							=		-2  (Invalid Parameter passed(templates are not proper)),
	 * 			            	=		-4 for FA Timeout
	 *        
	 */

									
	private int verifyMatch(byte[] searchTemplate, byte[][] templates, int referenceTempateNo, OutputStream outSt, InputStream inSt) {		
		
		byte[] header = {0x40, 0x02, 0x00, 0x00, 0x00, 0x6E};
		byte[] header1 = header;	
		byte[] matchHeader1 = { 0x40, 0x02, 0x00, (byte)0xFF, 0x01, 0x6E }; // Header for Verify Match
		byte[] matchHeader = matchHeader1;

		int i = 0, offset = 0, tplPos = 0, pos = 0, t = 0;
		int result = 0;
		int length = 0, packetLength = 0, remainPackets = 0, packetCount = 0;
		int searchLength = 0;

		byte[] buffer = new byte[10 * 1350];
		byte[] responseBuffer = null;
		
		
		// Before entering Verify following code is to remove Junk Data/Bytes from
		// Input Buffer
	// ===================================================================================================================
		try {
			vFlushJunkData();
			
			// A null search template throws here, and the catch returns -2.
			searchLength = searchTemplate.length;
			//////////// Validating the Input Parameters for Verify Match function///////
			if (searchTemplate == null)
				return -2;
			// Only 1 to 19 reference templates are accepted.
			if (referenceTempateNo <= 0 || referenceTempateNo >= 20)
				return -2;
			
			////////////// validate above parameters and assighn each user template in the packet //////////
			byte[] verifyMatch = new byte[(650*(referenceTempateNo+1))];
		
				if (verifyMatch == null)
					return -2;
				pos = 0;			
				
				//Adding the STX header to match
				verifyMatch[pos++] = 0x23;
				// These two bytes are placeholders. The total length is written over them once
				// every reference block has been appended.
				verifyMatch[pos++] = 0;
				verifyMatch[pos++] = 0;
				verifyMatch[pos++] = 0x05;
				verifyMatch[pos++] = 0x00;
				
				verifyMatch[pos++] = (byte) (0x3F & 0xFF);

				// Example: a 500-byte search template is announced as 508.
				length = searchLength + 8; // added LSB and MSB headers
				
				byte[] lenHeader = getLen(length,false);

				verifyMatch[pos++] = lenHeader[0];
				verifyMatch[pos++] = lenHeader[1];

				// Constructing next header for search template
				for (offset = 0; offset < header1.length; offset++)
					verifyMatch[pos + offset] = header1[offset];

				// The 8 command bytes plus the 6 header bytes put the search length at index 14.
				offset += pos;

				// Appending LSB and MSB lengths(not included in above length)
				byte[] searchLen = getLen(searchLength,false);
				verifyMatch[offset++] = searchLen[0];
				verifyMatch[offset++] = searchLen[1];

				// Finally Appending Template
				for (i = 0; i < searchLength; i++)
					verifyMatch[offset + i] = searchTemplate[i];
				// The search block now ends at 16 + searchLength.
				offset += i;
	// ===================================================================================================================
				
				
			// Looping through Refrence Templates
			for (t = 0; t < referenceTempateNo; t++)
			{
				// The templates array must hold at least referenceTempateNo entries. A short array
				// or a null entry throws and gives -2.
				byte[] myTemplate = templates[t];

				tplPos = offset;
				verifyMatch[tplPos++] = 0x3F;

				// The 8 bytes are the 6-byte header plus the 2 length bytes. A limit of 600 caps a
				// template at 592 bytes.
				length = myTemplate.length + 8; // considering the headerLen
				if (length > 600)
					return -2;
				byte[] tplHeaderLen =getLen(length,false);
				verifyMatch[tplPos++] = tplHeaderLen[0];
				verifyMatch[tplPos++] = tplHeaderLen[1];

				// Constructing next header for reference template
				for (i = 0; i < matchHeader.length; i++)
					verifyMatch[tplPos + i] = matchHeader[i];
				tplPos += i;

				// Appending LSB and MSB lengths(not included in above length)
				byte[] tplLen = getLen(myTemplate.length,false);

				verifyMatch[tplPos++] = tplLen[0];
				verifyMatch[tplPos++] = tplLen[1];

				// Finally Appending Template
				for (i = 0; i < myTemplate.length; i++)
					verifyMatch[tplPos + i] = myTemplate[i];
				tplPos += i;

				offset = tplPos;
			}

			// The total length leaves out the first three bytes: the 0x23 and the two length bytes
			// it overwrites. Example: a 500-byte search plus one 400-byte reference gives offset
			// 516 + 411 = 927, so 924 is stored.
			length = offset - 3;
			byte[] totalLen = getLen(length,false);
			verifyMatch[1] = totalLen[0];
			verifyMatch[2] = totalLen[1];

	         // ===================================================================================================================
			packetLength = 0;
			if(help)
	        Log.e("Prowess SDK 2.5.5fFPS", "=============================");
			if(help)
				Log.e("Prowess SDK 2.5.5fFPS", "The real Verify Match Command length : " + offset);
			// A command of up to 1024 bytes goes out as one frame. Anything longer is split into
			// 1024-byte payloads.
			if(offset > 1024)
			{
				if(help)Log.d("Prowess SDK 2.5.5fFPS", "More than One Packet");
				//=====================================================================================================
					packetCount = offset / 1024;
					remainPackets = offset%1024;
					if (remainPackets != 0){
						packetCount = packetCount + 1;
					}
					if(help)Log.d("Prowess SDK 2.5.5fFPS", "Total Packets: "+packetCount+", : ");
			
				//=====================================================================================================
				
					//code to put each packet individual
							if(help)
						        Log.e("Prowess SDK 2.5.5fFPS", ">>>>>>>=============================");

				for(pos =0;pos<packetCount;pos++)
				{
					 buffer = new byte[10500];
					
					//==============================================================================================
					if(pos == 0)
					{
						if(help)
						    Log.d("Prowess SDK 2.5.5fFPS", "Expecting First Packet n=0 :" + pos);
						if(help)
					        Log.e("Prowess SDK 2.5.5fFPS", "=============================");
						
						System.arraycopy(verifyMatch, 0, buffer, 3, 1024);

						byte[] payload = new byte[1024];
						System.arraycopy(verifyMatch,0,payload, 0, 1024);
						
						packetLength = 1024;
						byte[] crc = calculateCRC(payload);
						packetLength += 3;
						byte[] finalPacketsWithCRC = new byte[payload.length + 3];
						finalPacketsWithCRC[0] = RC; // seq number
						System.arraycopy(payload, 0, finalPacketsWithCRC, 1, payload.length); // data(without STX/ETX)
						finalPacketsWithCRC[finalPacketsWithCRC.length - 2] = crc[0];
						finalPacketsWithCRC[finalPacketsWithCRC.length - 1] = crc[1];

						// byte stuffing on entire packet
						finalPacketsWithCRC = stuffing(finalPacketsWithCRC);
						// Stuffing runs before the 0x02 and 0x1B 0x03 framing is added, so those
						// framing bytes are never escaped. The second byte differs by position:
						// 0x41 first, 0x01 intermediate, 0x21 last, 0x61 single.
						byte[] finalPackets = new byte[finalPacketsWithCRC.length + 4]; // 4 for STX and ETX byte arrays
						System.arraycopy(finalPacketsWithCRC, 0,
								finalPackets, 2, finalPacketsWithCRC.length);
						finalPackets[0] = 0x02;
						finalPackets[1] = 0x41;
						finalPackets[finalPackets.length - 2] = 0x1B;//27 ETX
						finalPackets[finalPackets.length - 1] = 0x03;//3
						if(help)
						    Log.d("Prowess SDK 2.5.5fFPS", "First data packet :"+"\n" + HexString.bufferToHex(finalPackets));
						
						// Leftover input is cleared before each frame, so the acknowledgement read
						// next belongs to this frame.
						vFlushJunkData();// Flushinng the junk before sending new commands
						
						send("FPS Mode", finalPackets, (byte) 0, outSt, inSt);

						if(help)
						    Log.i("Prowess SDK 2.5.5fFPS", "Data is Sent.....");
						// The sequence is advanced only after the first and intermediate packets.
						// The last or single packet is sent with the current value.
						RC++;	// Increasing seq number
							
						
						// The acknowledgement is read only after this fixed 1500 ms wait, and
						// exactly 3 bytes are read.
						SystemClock.sleep(1500);
						byte[] res = receive(3, inSt);
						
						// -30 is the signed form of 0xE2. Any other acknowledgement aborts the
						// remaining packets with -1.
						if(res[1] != -30)
						return -1;
							
					}
					else if(pos == packetCount-1)
					{
						/***
						 * Case of *Last Packet Sending the packet with ETX*
						 */
					   if(help)
						    Log.d("Prowess SDK 2.5.5fFPS", "Expecting Last Packet n=" + "noofPackets" +" "+pos);
					   if(help)
						      Log.e("Prowess SDK 2.5.5fFPS", ">>>>>>>=============================");
						
						byte[] payload = null;
						if(remainPackets ==0)
						{
							if(help)
							    Log.i("Prowess SDK 2.5.5fFPS", "Current offsets> j: "
										+ (offset));
							// The last packet carries whatever follows the full 1024-byte packets.
							// This is 1 to 1024 bytes, e.g. 2100 - 2048 = 52.
							packetLength = offset - ((packetCount-1) * 1024);
							if(help)
							    Log.i("Prowess SDK 2.5.5fFPS", "Current offsets>  packetLength: "
									+ packetLength);
							
							System.arraycopy(verifyMatch, ((packetCount-1) * 1024), buffer, 3, packetLength);
							
							
							payload = new byte[packetLength];// All rest bytes will be CRC'd
							System.arraycopy(verifyMatch, ((packetCount-1) * 1024), payload, 0,
									packetLength);

						}
						else
						{
							if(help)
							    Log.i("Prowess SDK 2.5.5fFPS", "Current offsets> j: "
										+ (offset));
							packetLength = offset - ((packetCount-1) * 1024);
							if(help)
							    Log.i("Prowess SDK 2.5.5fFPS", "Current offsets>  packetLength: "
									+ packetLength);
							
							System.arraycopy(verifyMatch, ((packetCount-1) * 1024), buffer, 3, packetLength);
							
							payload = new byte[packetLength];
							System.arraycopy(verifyMatch, ((packetCount-1) * 1024), payload, 0,
									packetLength);
						}
						
						byte[] crc = calculateCRC(payload);
						packetLength += 3;
						byte[] finalPacketsWithCRC = new byte[payload.length + 3];
						finalPacketsWithCRC[0] = RC; // seq number
						System.arraycopy(payload, 0, finalPacketsWithCRC, 1, payload.length); // data(without STX/ETX)
						finalPacketsWithCRC[finalPacketsWithCRC.length - 2] = crc[0];
						finalPacketsWithCRC[finalPacketsWithCRC.length - 1] = crc[1];

						// byte stuffing on entire packet
						finalPacketsWithCRC = stuffing(finalPacketsWithCRC);
						byte[] finalPackets = new byte[finalPacketsWithCRC.length + 4]; // 4 for STX and ETX byte arrays
						System.arraycopy(finalPacketsWithCRC, 0,
								finalPackets, 2, finalPacketsWithCRC.length);
						finalPackets[0] = 0x02;
						finalPackets[1] = 0x21;
						finalPackets[finalPackets.length - 2] = 0x1B;//27 ETX
						finalPackets[finalPackets.length - 1] = 0x03;//3
						if(help)
						    Log.d("Prowess SDK 2.5.5fFPS", "Last data packet :"+"\n" + HexString.bufferToHex(finalPackets));
						
						vFlushJunkData();// Flushinng the junk before sending new commands
						// Only the last and the single packet wait for a full response. The
						// response is unstuffed before the fields are parsed.
						responseBuffer = sendFPPackets2(new byte[][] { finalPackets }, RC, outSt, inSt);
							responseBuffer=unStuff(responseBuffer);
						if(help)
							Log.d("Prowess SDK 2.5.5fFPS", "responseBuffer is :"+HexString.bufferToHex(responseBuffer));
					}
					else
					{
						/*
						 * Case of Intermediate Packets Not sending the packet with STX OR ETX
						 */
					   if(help)
						    Log.d("Prowess SDK 2.5.5fFPS", "Expecting Intermediate Packets n= "+ pos);
					   if(help)
						      Log.e("Prowess SDK 2.5.5fFPS", ">>>>>>>=============================");
						int offset6 = pos * 1024;
						byte[] payload = new byte[1024];// All rest bytes will be CRC'd
						
						System.arraycopy(verifyMatch, offset6, payload, 0,
								1024);

						packetLength = 1024;
						byte[] crc = calculateCRC(payload);
						packetLength += 3;
						byte[] finalPacketsWithCRC = new byte[payload.length + 3];
						
						finalPacketsWithCRC[0] = RC; // seq number
						System.arraycopy(payload, 0, finalPacketsWithCRC, 1, payload.length); // data(without STX/ETX)
						finalPacketsWithCRC[finalPacketsWithCRC.length - 2] = crc[0];
						finalPacketsWithCRC[finalPacketsWithCRC.length - 1] = crc[1];

						// byte stuffing on entire packet
						finalPacketsWithCRC = stuffing(finalPacketsWithCRC);
						byte[] finalPackets = new byte[finalPacketsWithCRC.length + 4]; // 4 for STX and ETX byte arrays
						System.arraycopy(finalPacketsWithCRC, 0,
								finalPackets, 2, finalPacketsWithCRC.length);
						finalPackets[0] = 0x02;
						finalPackets[1] = 0x01;
						finalPackets[finalPackets.length - 2] = 0x1B;
						finalPackets[finalPackets.length - 1] = 0x03;
						if(help)
						    Log.d("Prowess SDK 2.5.5fFPS", "Intermidiate data packet :"+ "\n"+ HexString.bufferToHex(finalPackets));

						vFlushJunkData();// Flushinng the junk before sending new commands
						send("FPS Mode", finalPackets, (byte) 0, outSt, inSt);
							
						RC++;	// Increasing seq number
						SystemClock.sleep(1500);
						byte[] res = receive(3, inSt);
						if(res[1] != -30)
						return -1;
						
					}
				}
				
			}
			else// if offset <= 1024
			{
				/*
				 * Case of Single Packet 
				 * Sending STX and ETX
				 */
				if(help)
				    Log.d("Prowess SDK 2.5.5fFPS", "Only One Packet");
				if(help)
				      Log.e("Prowess SDK 2.5.5fFPS", ">>>>>>>=============================");
				
				packetLength = offset;
				System.arraycopy(verifyMatch, 0, buffer, 3, packetLength);
				
				byte[] payload = new byte[packetLength];

				System.arraycopy(verifyMatch, 0, payload, 0, packetLength);
				byte[] crc = calculateCRC(payload);

				packetLength += 3;
				byte[] finalPacketsWithCRC = new byte[payload.length + 3];

				finalPacketsWithCRC[0] = RC; // seq number
				System.arraycopy(payload, 0, finalPacketsWithCRC, 1, payload.length); // data(without STX/ETX)
				finalPacketsWithCRC[finalPacketsWithCRC.length - 2] = crc[0];
				finalPacketsWithCRC[finalPacketsWithCRC.length - 1] = crc[1];

				// byte stuffing on entire packet
				finalPacketsWithCRC = stuffing(finalPacketsWithCRC);
				byte[] finalPackets = new byte[finalPacketsWithCRC.length + 4]; // 4 for STX and ETX byte arrays
				System.arraycopy(finalPacketsWithCRC, 0,
						finalPackets, 2, finalPacketsWithCRC.length);
				finalPackets[0] = 0x02;
				finalPackets[1] = 0x61;
				finalPackets[finalPackets.length - 2] = 0x1B;//27 ETX
				finalPackets[finalPackets.length - 1] = 0x03;//3
				if(help)
				    Log.d("Prowess SDK 2.5.5fFPS", "First data packet :"+"\n" + HexString.bufferToHex(finalPackets));
				vFlushJunkData();// Flushinng the junk before sending new commands
				
				responseBuffer = sendFPPackets2(new byte[][] { finalPackets }, RC, outSt, inSt);
					responseBuffer=unStuff(responseBuffer);
					if(help)
					    Log.d("Prowess SDK 2.5.5fFPS", "responseBuffer is :"+HexString.bufferToHex(responseBuffer));
			}

			// ===================================================================================================================
			
			/*
			 * Parsing responseBuffer and Result of Verify Match
			 */
			if ((responseBuffer[2] == 0x1B && responseBuffer[5] == 0x05) || (responseBuffer[2] != 0x1B && responseBuffer[4] == 0x05))
			{					
				 if ((responseBuffer[6] == (byte)0xFA)||(responseBuffer[7] == (byte)0xFA))
				{
					 result = -4; // In case of FA Timeout
					 if(help)
					    Log.e("Prowess SDK 2.5.5fFPS", "Resbuff FA Timeout happened Verify Match : " + result);
					 return result;
				}
			}
			else if (responseBuffer[3] == 0x23)//Checking STX value ,For Verify Match, it should be 35
			{				
				// Any other command byte leaves result at 0.
				if (responseBuffer[4] == 0x03)//Cmd byte = 3,doesn't check if command is other then 3 
				{
					if((responseBuffer[7] == 0x01) && (responseBuffer[8] != (byte)0xFF)){
						// Example: device index 0 is reported as user 1.
						result = responseBuffer[8] + 1;// Template count starts from 0,Starts from 1 for SDK
						if(help)
						    Log.d("Prowess SDK 2.5.5fFPS", "Resbuff Verify Match : " + result+", resbuf: "+responseBuffer[8]);
					}
					else{
						 result = 0;
						 if(help)
						    Log.d("Prowess SDK 2.5.5fFPS", "In else Verify DID NOT Match : " + result);
					}
					 
				}
				
				if(help)
				    Log.e("Prowess SDK 2.5.5fFPS", "Result of Verify Match : " + result);
			}
			else
				return - 2;
			
			return result;
		} catch (Exception e) {
			if(help)
			{
			    Log.d("Prowess SDK 2.5.5fFPS", ">>> Exception in Verify Match : " + e);
				e.printStackTrace();
			}
			// Short or null responses, bad indexes and I/O errors all end here as -2.
			return -2;
		}
	}

}

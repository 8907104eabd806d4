package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FPS {

	/**
	 * This is copied from Setup.help once, when the class loads.
	 */
	private static volatile boolean help = Setup.help;

	/**
	 * RC is static, so the packet counter is shared by all instances and carries over between
	 * calls. As a byte it wraps from 127 to -128.
	 */
	private static byte RC = 1;
	private static final byte[] LOOKUP1;
	private static final byte[] LOOKUP2;

	private byte[] res;
	private static final byte DLE = 0x1b;

	//--- Methods ---

	/*
	 * Sends the search template together with the reference templates to the
	 * unit for matching, split into packets of at most 1024 bytes.
	 * 
	 * Returns the number (starting at 1) of the matching reference template,
	 * 0 when none matches, -1 when the unit rejects a packet, -4 on a timeout
	 * and -2 on any other error.
	 */
	private int verifyMatchPkMat(byte[] searchTemplate,
			byte[][] referenceTempate, int noofTemplates, OutputStream outSt,
			InputStream inSt) {
		int result = 0;
		int noofPackets = 0;
		int remainPackets = 0;
		int totalLength = 0;
		int mylength = 0;
		byte[] checkSumBuff = null;

		byte[] executeCmd = null;
		int i = 0;
		int j = 0;
		int index = 0;

		/* Kept for reference; not sent by this method */
		byte[] mulSt = new byte[] { '@', (byte) 0x02, (byte) 0, (byte) 0,
				(byte) 0, (byte) 0x6e };
		byte[] mulEt = new byte[] { '@', (byte) 0x02, (byte) 0, (byte) 0xff,
				(byte) 0x01, (byte) 0x6e };

		byte[] resBuff = null;

		try {
			//--- Flush junk ---
			this.vFlushJunkData();

			//---
			int templateSize = searchTemplate.length;

			if (searchTemplate == null) {
				return -2;
			}
			if (noofTemplates <= 0 && noofTemplates >= 20) {
				return -2;
			}

			byte[] PktData = new byte[13500];
			// The encoded search template and all references, each with 3 header bytes, must fit
			// in 650 bytes per template. Otherwise an index exception ends the call with -2.
			byte[] fplBuff = new byte[650 * (noofTemplates + 1)];
			if (fplBuff == null) {
				return -2;
			}

			/* Populate the 6 header bytes of the command */
			/* Note: the command length is calculated later */

			index = 0;

			// Command
			fplBuff[index++] = (byte) 0x23;

			// Command Length [2 bytes]
			fplBuff[index++] = (byte) 0x00;
			fplBuff[index++] = (byte) 0x00;

			// Sub-Command
			fplBuff[index++] = (byte) 0x05;
			fplBuff[index++] = (byte) 0x00;
			fplBuff[index++] = (byte) 0x35;

			/*
			 * Each template is written as the tag byte 0x35 followed by its
			 * length in 2 bytes and its data
			 */
			i = 0;
			j = 0;
			mylength = templateSize;

			/* Encode the 2 bytes of length and append it */
			checkSumBuff = getLen(mylength, false);
			fplBuff[index++] = checkSumBuff[0];
			fplBuff[index++] = checkSumBuff[1];
			j = index + j;

			/* Append Finger Print template to be verified. */
			for (i = 0; i < templateSize; i++) {
				fplBuff[j + i] = searchTemplate[i];
			}

			j = j + i;

			/*
			 * Update remaining list of buffers
			 */
			for (i = 0; i < noofTemplates; i++) {
				// Reference templates are sent in array order, which is what the returned match
				// number counts.
				executeCmd = referenceTempate[i];

				index = j;
				fplBuff[index++] = (byte) 0x35;

				/* Encode the 2 bytes of length and append it */
				mylength = executeCmd.length;
				checkSumBuff = getLen(mylength, false);
				fplBuff[index++] = checkSumBuff[0];
				fplBuff[index++] = checkSumBuff[1];

				/* Append Finger Print template to be compared against */
				for (j = 0; j < executeCmd.length; j++) {
					fplBuff[index + j] = executeCmd[j];
				}

				index = index + j;
				j = index;
			}

			/*
			 * Command Length [2 bytes] = total length - the first 3 bytes of
			 * the command
			 */
			mylength = j - 3;
			checkSumBuff = getLen(mylength, false);
			fplBuff[1] = checkSumBuff[0];
			fplBuff[2] = checkSumBuff[1];

			totalLength = j;
			j = 0;

			if (help) {
				Log.e("Prowess SDK 2.5.5fFPS", "=============================");
			}

			if (help) {
				Log.e("Prowess SDK 2.5.5fFPS",
						"The real Verify Match Command length : "
								+ totalLength);
			}

			if (totalLength > 1024) {
				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS", "More than One Packet");
				}

				// Continuing that example, 1214 bytes give one full 1024-byte packet and a
				// remainder of 190, so there are 2 packets. Only the first and the last branch run
				// then.
				noofPackets = totalLength / 1024;
				remainPackets = totalLength % 1024;

				if (remainPackets != 0)
					noofPackets = noofPackets + 1;

				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS", "Total Packets: "
							+ noofPackets + ", : ");
				}

				if (help) {
					Log.e("Prowess SDK 2.5.5fFPS",
							">>>>>>>=============================");
				}

				// The type byte after STX tells the unit where a packet sits: 'A' is the first of
				// several, 0x01 an intermediate one, '!' the last, and 'a' a packet sent on its
				// own.
				for (i = 0; i < noofPackets; i++) {
					PktData = new byte[10500];
					if (i == 0) {
						if (help) {
							Log.d("Prowess SDK 2.5.5fFPS",
									"Expecting First Packet n=0 :" + i);
						}

						if (help) {
							Log.e("Prowess SDK 2.5.5fFPS",
									"=============================");
						}

						System.arraycopy(fplBuff, 0, PktData, 3, 1024);

						byte[] checkSumBuff1 = new byte[1024];
						System.arraycopy(fplBuff, 0, checkSumBuff1, 0, 1024);

						j = 1024;

						checkSumBuff = calculateCRC(checkSumBuff1);
						j = j + 3;
						int packetNo = 0;
						// Payload layout: RC, the data, then 2 CRC bytes, hence the extra 3 bytes.
						byte[] tmpcheckSumBuff1 = new byte[checkSumBuff1.length + 3];

						tmpcheckSumBuff1[packetNo++] = RC;
						System.arraycopy(checkSumBuff1, 0, tmpcheckSumBuff1,
								packetNo, checkSumBuff1.length);
						packetNo += checkSumBuff1.length;

						tmpcheckSumBuff1[tmpcheckSumBuff1.length - 2] = checkSumBuff[0];
						tmpcheckSumBuff1[tmpcheckSumBuff1.length - 1] = checkSumBuff[1];
						checkSumBuff1 = tmpcheckSumBuff1;
						// Stuffing runs after RC and the CRC are added, so those bytes are escaped
						// too. The framing bytes are added afterwards, so the closing DLE ETX
						// stays unescaped and marks the end of the packet.
						byte[] checkSumBuffz = stuffing(checkSumBuff1);

						/* Frame the packet: STX, packet type, data, DLE, ETX */
						packetNo = 0;
						byte[] tmpcheckSumBuffz = new byte[checkSumBuffz.length + 4];
						tmpcheckSumBuffz[packetNo++] = 0x02;
						tmpcheckSumBuffz[packetNo++] = 'A';

						System.arraycopy(checkSumBuffz, 0, tmpcheckSumBuffz,
								packetNo, checkSumBuffz.length);
						packetNo += checkSumBuffz.length;
						tmpcheckSumBuffz[packetNo++] = DLE;
						tmpcheckSumBuffz[packetNo++] = (byte) 0x03;
						checkSumBuffz = tmpcheckSumBuffz;

						if (help) {
							Log.d("Prowess SDK 2.5.5fFPS",
									"First data packet :\n"
											+ HexString
													.bufferToHex(checkSumBuffz));
						}

						this.vFlushJunkData();

						send("FPS Mode", checkSumBuffz,
								(byte) 0x00, outSt, inSt);

						if (help) {
							Log.i("Prowess SDK 2.5.5fFPS", "Data is Sent.....");
						}

						// RC advances only after first and intermediate packets. The last or only
						// packet is handed to sendFPPackets2 with the current RC.
						RC = (byte) (RC + 1);

						// After a first or intermediate packet, exactly 3 bytes are read and the
						// second must be -30 (0xE2). Anything else returns -1 and the remaining
						// packets are not sent.
						SystemClock.sleep(1500);

						byte[] res = receive(3, inSt);
						if (res[1] != -30) {
							return -1;
						}
					} else if (i == noofPackets - 1) {
						if (help) {
							Log.d("Prowess SDK 2.5.5fFPS",
									"Expecting Last Packet n=noofPackets " + i);
						}

						if (help) {
							Log.e("Prowess SDK 2.5.5fFPS",
									">>>>>>>=============================");
						}

						byte[] checkSumBuff1 = null;

						if (help) {
							Log.i("Prowess SDK 2.5.5fFPS",
									"Current offsets> j: " + totalLength);
						}

						// This is the length of the last packet. When the remainder is 0 it is a
						// full 1024 bytes, and both branches copy the same range.
						j = totalLength - (noofPackets - 1) * 1024;
						if (help) {
							Log.i("Prowess SDK 2.5.5fFPS",
									"Current offsets>  packetLength: "
											+ j);
						}

						if (remainPackets == 0) {
							System.arraycopy(fplBuff, (noofPackets - 1) * 1024,
									PktData, 3, j);
							checkSumBuff1 = new byte[j];
							System.arraycopy(fplBuff, (noofPackets - 1) * 1024,
									checkSumBuff1, 0, j);

						} else {
							System.arraycopy(fplBuff, (noofPackets - 1) * 1024,
									PktData, 3, j);

							checkSumBuff1 = new byte[j];
							System.arraycopy(fplBuff, (noofPackets - 1) * 1024,
									checkSumBuff1, 0, j);
						}

						checkSumBuff = calculateCRC(checkSumBuff1);
						j = j + 3;

						int packetNo = 0;
						byte[] tmpcheckSumBuff1 = new byte[checkSumBuff1.length + 3];
						tmpcheckSumBuff1[packetNo++] = RC;
						System.arraycopy(checkSumBuff1, 0, tmpcheckSumBuff1,
								packetNo, checkSumBuff1.length);
						packetNo += checkSumBuff1.length;
						tmpcheckSumBuff1[tmpcheckSumBuff1.length - 2] = checkSumBuff[0];
						tmpcheckSumBuff1[tmpcheckSumBuff1.length - 1] = checkSumBuff[1];
						checkSumBuff1 = tmpcheckSumBuff1;
						byte[] checkSumBuffz = stuffing(checkSumBuff1);

						/* Frame the packet: STX, packet type, data, DLE, ETX */
						packetNo = 0;
						byte[] tmpcheckSumBuffz = new byte[checkSumBuffz.length + 4];
						tmpcheckSumBuffz[packetNo++] = 0x02;
						tmpcheckSumBuffz[packetNo++] = '!';

						System.arraycopy(checkSumBuffz, 0, tmpcheckSumBuffz,
								packetNo, checkSumBuffz.length);
						packetNo += checkSumBuffz.length;
						tmpcheckSumBuffz[packetNo++] = DLE;
						tmpcheckSumBuffz[packetNo++] = (byte) 0x03;
						checkSumBuffz = tmpcheckSumBuffz;

						if (help) {
							Log.d("Prowess SDK 2.5.5fFPS",
									"Last data packet :\n"
											+ HexString
													.bufferToHex(checkSumBuffz));
						}

						this.vFlushJunkData();

						resBuff = sendFPPackets2(new byte[][] { checkSumBuffz },
								RC, outSt, inSt);
						resBuff = unStuff(resBuff);

						if (help) {
							Log.d("Prowess SDK 2.5.5fFPS",
									"responseBuffer is :"
											+ HexString.bufferToHex(resBuff));
						}
					} else {
						if (help) {
							Log.d("Prowess SDK 2.5.5fFPS",
									"Expecting Intermediate Packets n= " + i);
						}

						if (help) {
							Log.e("Prowess SDK 2.5.5fFPS",
									">>>>>>>=============================");
						}

						j = 1024 * i;

						byte[] checkSumBuff1 = new byte[1024];
						System.arraycopy(fplBuff, j, checkSumBuff1, 0, 1024);

						j = 1024;

						checkSumBuff = calculateCRC(checkSumBuff1);
						j = j + 3;
						int packetNo = 0;
						byte[] tmpcheckSumBuff1 = new byte[checkSumBuff1.length + 3];
						tmpcheckSumBuff1[packetNo++] = RC;
						System.arraycopy(checkSumBuff1, 0, tmpcheckSumBuff1,
								packetNo, checkSumBuff1.length);
						packetNo += checkSumBuff1.length;
						tmpcheckSumBuff1[tmpcheckSumBuff1.length - 2] = checkSumBuff[0];
						tmpcheckSumBuff1[tmpcheckSumBuff1.length - 1] = checkSumBuff[1];
						checkSumBuff1 = tmpcheckSumBuff1;
						byte[] checkSumBuffz = stuffing(checkSumBuff1);

						/* Frame the packet: STX, packet type, data, DLE, ETX */
						packetNo = 0;
						byte[] tmpcheckSumBuffz = new byte[checkSumBuffz.length + 4];
						tmpcheckSumBuffz[packetNo++] = 0x02;
						tmpcheckSumBuffz[packetNo++] = (byte) 0x01;

						System.arraycopy(checkSumBuffz, 0, tmpcheckSumBuffz,
								packetNo, checkSumBuffz.length);
						packetNo += checkSumBuffz.length;
						tmpcheckSumBuffz[packetNo++] = DLE;
						tmpcheckSumBuffz[packetNo++] = (byte) 0x03;
						checkSumBuffz = tmpcheckSumBuffz;

						if (help) {
							Log.d("Prowess SDK 2.5.5fFPS",
									"Intermidiate data packet :\n"
											+ HexString
													.bufferToHex(checkSumBuffz));
						}

						this.vFlushJunkData();

						send("FPS Mode", checkSumBuffz,
								(byte) 0x00, outSt, inSt);

						RC = (byte) (RC + 1);

						SystemClock.sleep(1500);

						byte[] res = receive(3, inSt);
						if (res[1] != -30) {
							return -1;
						}
					}
				} // END of FOR from mulPackets
			} else {
				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS", "Only One Packet");
				}

				if (help) {
					Log.e("Prowess SDK 2.5.5fFPS",
							">>>>>>>=============================");
				}

				byte[] checkSumBuff1 = null;

				j = totalLength;

				System.arraycopy(fplBuff, 0, PktData, 3, j);

				checkSumBuff1 = new byte[j];
				System.arraycopy(fplBuff, 0, checkSumBuff1, 0, j);

				checkSumBuff = calculateCRC(checkSumBuff1);
				j = j + 3;

				int packetNo = 0;
				byte[] tmpcheckSumBuff1 = new byte[checkSumBuff1.length + 3];
				tmpcheckSumBuff1[packetNo++] = RC;
				System.arraycopy(checkSumBuff1, 0, tmpcheckSumBuff1, packetNo,
						checkSumBuff1.length);
				packetNo += checkSumBuff1.length;
				tmpcheckSumBuff1[tmpcheckSumBuff1.length - 2] = checkSumBuff[0];
				tmpcheckSumBuff1[tmpcheckSumBuff1.length - 1] = checkSumBuff[1];
				checkSumBuff1 = tmpcheckSumBuff1;
				byte[] checkSumBuffz = stuffing(checkSumBuff1);

				/* Frame the packet: STX, packet type, data, DLE, ETX */
				packetNo = 0;
				byte[] tmpcheckSumBuffz = new byte[checkSumBuffz.length + 4];
				tmpcheckSumBuffz[packetNo++] = 0x02;
				tmpcheckSumBuffz[packetNo++] = 'a';

				System.arraycopy(checkSumBuffz, 0, tmpcheckSumBuffz, packetNo,
						checkSumBuffz.length);
				packetNo += checkSumBuffz.length;
				tmpcheckSumBuffz[packetNo++] = DLE;
				tmpcheckSumBuffz[packetNo++] = (byte) 0x03;
				checkSumBuffz = tmpcheckSumBuffz;

				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS", "First data packet :\n"
							+ HexString.bufferToHex(checkSumBuffz));
				}

				this.vFlushJunkData();

				resBuff = sendFPPackets2(new byte[][] { checkSumBuffz },
						RC, outSt, inSt);
				resBuff = unStuff(resBuff);
				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS",
							"responseBuffer is :"
									+ HexString.bufferToHex(resBuff));
				}
			} // END of Else 1 packet
			// When byte 2 of the unstuffed response is 0x1b, the status fields sit one position
			// later, so 0x05 is checked at index 5 instead of 4. A 0xFA at index 6 or 7 then gives
			// -4. A 0x05 without 0xFA leaves result at 0.
			if (resBuff[2] == 0x1b && resBuff[5] == 0x05 || resBuff[2] != 0x1b
					&& resBuff[4] == 0x05) {

				if (resBuff[6] == (byte) 0xFA || resBuff[7] == (byte) 0xFA) {
					result = -4;
					if (help) {
						Log.e("Prowess SDK 2.5.5fFPS",
								"Resbuff FA Timeout happened Verify Match : "
										+ result);
					}
				}
			} else if (resBuff[3] == 0x23) {
				if (resBuff[4] == 0x03) {
					// Byte 8 holds the zero-based index of the matching reference template, and
					// 0xff means no match. For example, a value of 2 returns 3, meaning the third
					// row of referenceTempate.
					if (resBuff[7] == 0x01 && resBuff[8] != (byte) 0xff) {
						result = resBuff[8] + 1;
						if (help) {
							Log.d("Prowess SDK 2.5.5fFPS",
									"Resbuff Verify Match : " + result
											+ ", resbuf: " + resBuff[8]);
						}
					} else {
						result = 0;
						if (help) {
							Log.d("Prowess SDK 2.5.5fFPS",
									"In else Verify DID NOT Match : " + result);
						}
					}
				}

				if (help) {
					Log.e("Prowess SDK 2.5.5fFPS", "Result of Verify Match : "
							+ result);
				}
			} else {
				result = -2;
			}
		} catch (Exception e) {
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS",
						">>> Exception in Verify Match : " + e);
				e.printStackTrace();
			}
			result = -2;
		}
		return result;
	}

	// --- Private Methods ---

	private static byte[] stuffing(byte b) {
		byte[] data = { b };
		return stuffing(data);
	}

	/**
	 * 0x11 becomes 1B 12, 0x13 becomes 1B 14, and 0x1B becomes 1B 1B. For example, {0x11, 0x05}
	 * becomes {0x1B, 0x12, 0x05}. The output length comes from getStuffedDataLen, so the two
	 * methods must escape the same bytes.
	 */
	private static byte[] stuffing(byte[] data) {

		int i = 0, len = 0;
		byte[] stData = new byte[getStuffedDataLen(data)];

		try {

			for (i = 0; i < data.length; i++) {
				switch (data[i]) {
				case (byte) 0x11:// XON
					stData[len++] = (byte) 0x1B;
					stData[len++] = (byte) 0x12;

					break;
				case (byte) 0x13:// XOFF
					stData[len++] = (byte) 0x1B;
					stData[len++] = (byte) 0x14;

					break;
				case (byte) 0x1B:// DLE
					stData[len++] = (byte) 0x1B;
					stData[len++] = (byte) 0x1B;

					break;
				default:
					stData[len++] = data[i];
					break;
				}

			}
		} catch (Exception ignored) {

		}
		return stData;
	}

	/**
	 * This reverses stuffing. A 0x1B followed by any other byte drops both bytes. A 0x1B as the
	 * last byte throws, and the bytes gathered so far are returned.
	 */
	private static byte[] unStuff(byte[] data) {

		ByteBuffer unStuffedData = new ByteBuffer();

		try {
			for (int i = 0; i < data.length; i++) {
				switch (data[i]) {
				case (byte) 0x1B:

					switch (data[i + 1]) {
					case (byte) 0x12:
						unStuffedData.appendByte((byte) 0x11);

						break;
					case (byte) 0x14:
						unStuffedData.appendByte((byte) 0x13);

						break;
					case (byte) 0x1B:
						unStuffedData.appendByte((byte) 0x1B);

						break;
					}
					i++;

					break;

				default:
					unStuffedData.appendByte(data[i]);
					break;
				}
			}
		} catch (Exception e) {
			if (help) {
				Log.d("Prowess SDK 2.5.5fFPS",
						"Exception while unstuffing: " + e);
			}
		}

		return unStuffedData.getBuffer();
	}

	/**
	 * Reads a 2 byte length from the buffer.
	 * 
	 * @param inBuff
	 *            the buffer to read from
	 * 
	 * @param pos
	 *            position of the first length byte
	 * 
	 * @param L_M
	 *            true when the most significant byte comes first
	 */
	@SuppressWarnings("unused")
	private static int getLen(byte[] inBuff, int pos, boolean L_M) {
		// For bytes {0x01, 0x02} at pos, L_M true gives 0x0102 = 258 and false gives 0x0201 = 513.
		byte[] len = new byte[2];
		if (L_M) {
			len[0] = inBuff[pos];
			len[1] = inBuff[pos + 1];
		} else {
			len[0] = inBuff[pos + 1];
			len[1] = inBuff[pos];
		}
		return Integer.parseInt(HexString.bufferToHex(len), 16);
	}

	/**
	 * A one-byte hex result is padded with a leading zero. With L_M false the two bytes are
	 * swapped, so 0x4A becomes {0x4A, 0x00}.
	 */
	private static byte[] getLen(int len, boolean L_M) {
		byte[] temp1 = new byte[2];

		temp1 = HexString.hexToBuffer(Integer.toHexString(len));

		if (temp1.length == 1) {
			temp1 = new byte[] { 0x00, temp1[0] };
		}

		if (!L_M) {
			byte temp = (byte) temp1[0];
			temp1[0] = temp1[1];
			temp1[1] = temp;
		}
		return temp1;
	}

	/**
	 * This is a table-driven 16-bit CRC that starts from zero on every call, so empty data gives
	 * {0, 0}. crc[0] is sent first.
	 */
	private static byte[] calculateCRC(byte[] data) {

		byte[] crc = new byte[2];

		short crcIndex = 0;

		for (int i = 0; i < data.length; i++) {
			crcIndex = (short) (0x00FF & ((crc[1] ^ data[i]) & 0xFF));
			crc[1] = (byte) (crc[0] ^ LOOKUP2[crcIndex]);
			crc[0] = LOOKUP1[crcIndex];

		}

		return crc;

	}

	/**
	 * Each byte that stuffing escapes adds one byte to the length.
	 */
	private static int getStuffedDataLen(byte[] data) {

		int dLen = data.length;

		for (int i = 0; i < data.length; i++) {
			switch (data[i]) {
			case (byte) 0x11:
			case (byte) 0x13:
			case (byte) 0x1B:
				dLen += 1;
				break;
			default:
				break;
			}
		}
		return dLen;
	}

	// --------------------------------------------------------------------------//
	// Function: hasNextPacket() - Check particular ID Packet has Next Packet or
	// not
	// and returns a boolean value
	// Input: Packet ID
	// Output: boolean value
	// --------------------------------------------------------------------------//
	private static boolean hasNextPacket(byte pktId) {
		// Only packet IDs 0xa1 and 0xe1 report no next packet. Every other ID reports one.
		boolean onNext = true;
		switch (pktId) {
		case (byte) 0xa1:
		case (byte) 0xe1:
			onNext = false;
			break;
		}
		return onNext;
	}

	/*
	 * receive(STX, ETX, inSt) Note: It reads only one packet, reads until DLE
	 * <ETX> is obtained and will not read further
	 */
	private byte[] receive(byte STX, byte ETX, InputStream inSt)
			throws Exception {
		ByteBuffer buff = new ByteBuffer();
		byte[] res = null;

		byte rd = 0;

		// Bytes before STX are discarded. The lock on inSt keeps another reader of the same stream
		// from taking bytes out of this packet.
		synchronized (inSt) {
			do {
				rd = (byte) inSt.read();
			} while (rd != STX);

			buff.appendByte(rd);

			byte prev = 0;
			byte pPrev = 0;
			while (true) {
				pPrev = prev;
				prev = rd;
				rd = (byte) inSt.read();
				buff.appendByte(rd);
				if (rd == ETX && prev == DLE) {
					// The check starts at the byte before the two DLEs that precede ETX, so
					// dleCount excludes them. An even count means an even total, so the last DLE
					// escapes another DLE and the ETX is data. For example, 1B 1B 03 after a
					// non-DLE byte gives a count of 0, so reading goes on. 1B 1B 1B 03 gives a
					// count of 1, so the packet ends.
					if (pPrev == DLE) {
						/*
						 * An even number of DLEs before ETX means they are
						 * escaped data, so the packet goes on
						 */
						byte[] temp = buff.getBuffer();
						int i = temp.length - 4;
						int dleCount = 0;
						for (; temp[i] == DLE; i--) {
							dleCount++;
						}
						if (dleCount % 2 == 0) {
							continue;
						}
					}
					break;
				}
			}
		}

		res = buff.getBuffer();
		if (res.length == 0) {
			return null;
		}
		return res;
	}

	/**
	 * Send.
	 * 
	 * @param modmsg
	 * 
	 * @param data
	 *            the data
	 * 
	 * @param resLen
	 *            the number of response bytes to read
	 * 
	 * @param outSt
	 * 
	 * @param inSt
	 *            the in st
	 * 
	 * @return the response, or null when none is read
	 */
	private byte[] send(String modmsg, byte[] data, byte resLen,
			OutputStream outSt, InputStream inSt) {

		byte i = 0;
		byte rd = 0;
		ByteBuffer buff = new ByteBuffer();

		byte[] res = null;
		try {
			outSt.write(data);

			outSt.flush();

			if (help) {
				Log.e("Prowess SDK 2.5.5fFPS", ">>>>>>> Sent Length: "
						+ data.length);
			}

			if (help) {
				Log.e("Prowess SDK 2.5.5fFPS",
						"Sent data : " + HexString.bufferToHex(data));
			}

			// When resLen is 0 or less, nothing is read and null is returned. Otherwise the call
			// blocks until exactly resLen bytes have arrived.
			if (resLen > 0) {
				for (i = 0; i < resLen; i++) {
					rd = (byte) inSt.read();

					buff.appendByte(rd);

				}
				res = buff.getBuffer();
				if (help) {
					Log.d("Prowess SDK 2.5.5fFPS",
							"Response: " + HexString.bufferToHex(res));
				}

				return res;
			} else if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "Not reading any Response");
			}

		} catch (IOException e) {
			if (help) {
				Log.e("Prowess SDK 2.5.5fFPS", "...Exc in Sending: " + e);
			}
		} catch (NumberFormatException nfe1) {
			if (help) {
				Log.e("Prowess SDK 2.5.5fFPS", "...no excep Exc in Sending: "
						+ nfe1);
			}
		} catch (Exception e1) {
			if (help) {
				Log.e("Prowess SDK 2.5.5fFPS", "...Exception Caught " + e1);
			}

		}
		return res;
	}

	/**
	 * Receive.
	 * 
	 * @param len
	 *            the number of bytes to read
	 * 
	 * @param inSt
	 *            the in st
	 * 
	 * @return the bytes read, or null when none are read
	 */
	private byte[] receive(int len, InputStream inSt) {
		// A null stream throws instead of returning null.
		if (inSt == null) {
			throw new RuntimeException("Device is not connected...");
		}
		ByteBuffer buff = new ByteBuffer();
		int count = 0;

		synchronized (inSt) {
			// A read that throws is logged and retried without counting, so the loop ends only
			// after len bytes are stored.
			while (count < len) {
				try {
					byte rd = (byte) inSt.read();

					buff.appendByte(rd);
					count++;
				} catch (Exception e) {
					if (help) {
						Log.d("Prowess SDK 2.5.5fFPS", "Exception is " + e);
					}
				}
			}
		}
		byte[] res = buff.getBuffer();
		if (res.length == 0) {
			return null;
		}

		if (help) {
			Log.d("Prowess SDK 2.5.5fFPS",
					"Response: " + HexString.bufferToHex(res));
		}
		return res;
	}

}

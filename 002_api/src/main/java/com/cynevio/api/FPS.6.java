package com.cynevio.api;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class FPS {

	 private byte[] res;
	 private int returnCode = 0;
	 /**
	  * Copied once when the class loads, so later changes to Setup.help are not seen here.
	  */
	 private static volatile boolean help = Setup.help;

	 private int totalSize = 2;
	 /**
	  * These counters are static and shared by every instance and receive call.
	  */
	 private static int ER_COUNT = 0;
	 private static byte[] fpTemplate;
	 private static int totalPackets = 0;
	 private static int currentPacket = 0;

	 private byte[] respData = null;   //  for storing response data
	 private byte[] resp1 = null;

	 private int count = 0;

	 private ByteBuffer buffer = null;

	 private byte FingerPosition;
	 private byte bytequality = 0;
	 private int iGlbFingerQuality = 0;

	 boolean aSynchDataAvailable = false;


	 private static Timer timer;
	 private TimerTask task;
	 private static volatile boolean toWaitFpsStopRecv = false;

	 /**
	  * Runs on the Timer thread after the delay. It marks the receive to stop and sets returnCode
	  * to -1.
	  */
	 private TimerTask timeOutTask() {

		  TimerTask timer = new TimerTask() {
				@Override
				public void run() {
					 if (help) {
						  Log.d("Prowess SDK 2.5.5fFPS", "<<<<< <<<< <<< << < Timeout Happened > >> >>> >>>> >>>>>");
					 }

					 toWaitFpsStopRecv = true;
					 cancelTimer();
					 returnCode = -1;
				}
		  };

		  return timer;
	 }


	 private void startTimer(long liTimeout) {
		  try {
				timer = new Timer();
				task = timeOutTask();

				if (help) {
					 Log.d("Prowess SDK 2.5.5fFPS", "<<<<< <<<< <<< << < Timer Started > >> >>> >>>> >>>>>");
				}
				timer.schedule(task, liTimeout);

		  } catch (Exception e) {
				returnCode = -1;
		  }
	 }

	 /**
	  * Without a started timer, the call throws inside the try and leaves returnCode at -1.
	  */
	 private void cancelTimer() {
		  try {
				timer.cancel();
				task = null;
				timer = null;

				if (help) {
					 Log.d("Prowess SDK 2.5.5fFPS", "<<<<< <<<< <<< << < Timer canceled > >> >>> >>>> >>>>>");
				}
		  } catch (Exception e) {
				returnCode = -1;
		  }

	 }

	 /**
	  * Only Wsq_Mode changes behaviour in the receive logic.
	  */
	 private enum TemplateModes {
		  INVALID_MODE, Template_Mode, Compresed_Mode, Uncompressed_Mode, Wsq_Mode
	 }

	 /**
	  * Same flow as recvResponseData1, except that packets go through processPKMATPacket.
	  */
	 private byte[] recvPKMATResponseData1(OutputStream outSt, InputStream inSt, boolean isVerify) throws Exception {
		  if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "recvPKMATResponseData1");
		  }
		  boolean hasNextPacket = false;
		  ByteBuffer buffer = new ByteBuffer();
		  int packet = 0;
		  ER_COUNT = 0;
		  try {
				do {
					 byte[] response = receive((byte) 2, (byte) 3, inSt);
					 if (response.length == 0 || response == null) {
						  throw new RuntimeException("Not able to receive Sagem Response");
					 }

					 if (help) {
						  Log.d("Prowess SDK 2.5.5fFPS", "Got STX & ETX ");
					 }
					 if (help) {
						  Log.d("Prowess SDK 2.5.5fFPS", "recvPKMATResponseData1 Respnse " + HexString.bufferToHex(response));
					 }
					 // Offsets 7 and 10 are read from the raw frame before unstuffing, so they
					 // count STX and the packet ID. A frame shorter than 11 bytes throws, and the
					 // catch returns null.
					 if (response[7] == 1) {
						  FingerPosition = response[10];
					 } else if (response[7] == -128 || response[7] == 64) {
						  bytequality = response[10];
						  Byte bytequality1 = new Byte(bytequality);
						  if (help) {
								Log.d("Prowess SDK 2.5.5fFPS", "recvPKMATResponseData1 print value of bytequality" + bytequality);
						  }
						  int converter = (bytequality1.byteValue() & 0xff);
						  // The unsigned byte 0..255 is scaled to 0..100 and truncated. For
						  // example, byte -128 becomes 128, and 128 / 255 * 100 = 50.19, so the
						  // quality is 50.
						  iGlbFingerQuality = (int) ((converter / 255.0f) * 100);
					 }

					 // from response removing STX + PacketID + ... + ETX + BCC
					 byte pac_ID = response[1];
					 // Drops two leading bytes (STX, packet ID) and two trailing bytes. A 20-byte
					 // frame leaves 16 bytes, copied from index 2.
					 byte[] dataForUnstuff = new byte[response.length - 4];
					 System.arraycopy(response, 2, dataForUnstuff, 0, dataForUnstuff.length);
					 response = null;

					 byte[] unStuffed = unStuff(dataForUnstuff);

					 // After unstuffing, byte 0 is echoed in ACK/NACK, bytes 1..len-3 are payload,
					 // and the last two are the CRC. With 12 bytes, the CRC covers bytes 1 to 9
					 // and is compared with bytes 10 and 11.
					 byte[] temp = new byte[unStuffed.length - 3];
					 System.arraycopy(unStuffed, 1, temp, 0, temp.length);
					 byte[] crc = calculateCRC(temp);

					 if (crc[0] == unStuffed[unStuffed.length - 2] && crc[1] == unStuffed[unStuffed.length - 1]) {
						  sendFpACK(unStuffed[0], outSt, inSt);
						  ER_COUNT = 0;

						  if (help) {
								Log.d("Prowess SDK 2.5.5fFPS", "CRC OK : " + packet);
						  }
						  byte functionID = unStuffed[1];
						  // A 'q' function frame always forces another receive, and its payload is
						  // not stored.
						  hasNextPacket = hasNextPacket(pac_ID) || functionID == 'q';
						  if (functionID != 'q') {
								byte[] data = new byte[unStuffed.length - 3];
								System.arraycopy(unStuffed, 1, data, 0, data.length);
								// Frames with ID -63 (0xC1) restart the packet count at 1 and go
								// through packet processing. All other frames are appended as
								// received.
								if (pac_ID != -63) {
									 packet++;
									 buffer.appendBytes(data);
									 // Uses integer division, so totalSize 3000 gives 3 and the
									 // initial totalSize of 2 gives 1.
									 totalPackets = (totalSize / 1024) + 1;
									 currentPacket = packet;
									 resp1 = data;
									 if (help) {
										  Log.d("Prowess SDK 2.5.5fFPS", "Going via != FIRST_DATA_PACKET_ID");
									 }
									 // The result of processPKMATPacket is discarded for these
									 // frames.
									 processPKMATPacket(data, true, isVerify);
									 data = null;
								} else {
									 packet = 1;
									 if (help) {
										  Log.d("Prowess SDK 2.5.5fFPS", "Going via packet = 1");
									 }
									 buffer.appendBytes(processPKMATPacket(data, true, isVerify));
								}
						  }
					 } else {
						  // After three NACKs in a row, the next bad frame is ACKed anyway and the
						  // counter restarts. hasNextPacket is not updated on this path, so the
						  // loop repeats only if the last good frame asked for more.
						  if (ER_COUNT >= 3) {
								sendFpACK(unStuffed[0], outSt, inSt);
								ER_COUNT = 0;
						  } else {
								sendFpNACK(unStuffed[0], outSt, inSt);
								ER_COUNT++;
						  }
						  if (help) {
								Log.d("Prowess SDK 2.5.5fFPS", "CRC Failed : " + packet);
						  }
					 }
				} while (hasNextPacket);
				aSynchDataAvailable = false;

				if (help) {
					 Log.d("Prowess SDK 2.5.5fFPS", "recvResponse1 asyndata liblog1" + aSynchDataAvailable);
				}
		  } catch (Exception e) {
				if (help) {
					 Log.e("Prowess SDK 2.5.5fFPS", ">>> >> > IOException in l_recvResponseData1 " + e);
					 e.printStackTrace();
				}
				// Every failure clears respData, quality and the static fpTemplate, which is
				// shared by all instances, and returns null.
				respData = null;
				fpTemplate = null;
				iGlbFingerQuality = 0;
				aSynchDataAvailable = false;
				return null;
		  }
		  aSynchDataAvailable = false;
		  if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "recvResponse1 asyndata liblog2" + aSynchDataAvailable);
		  }

		  // Returns resp1, the payload of the last non -63 frame, not the accumulated buffer.
		  // resp1 is a field, so it can still hold a payload from an earlier call.
		  return resp1;
	 }

	 private byte[] recvResponseData1(OutputStream outSt, InputStream inSt, boolean isVerify) throws Exception {
		  boolean hasNextPacket = false;
		  ByteBuffer buffer = new ByteBuffer();
		  int packet = 0;
		  ER_COUNT = 0;
		  try {
				do {

					 byte[] response = receive((byte) 2, (byte) 3, inSt);
					 if (response.length == 0 || response == null) {
						  throw new RuntimeException("Not able to receive Sagem Response");
					 }

					 if (help) {
						  Log.d("Prowess SDK 2.5.5fFPS", "Got STX & ETX ");
					 }
					 if (help) {
						  Log.d("Prowess SDK 2.5.5fFPS", "Respnse " + HexString.bufferToHex(response));
					 }
					 if (response[7] == 1) {
						  FingerPosition = response[10];
					 } else if (response[7] == -128 || response[7] == 64) {
						  bytequality = response[10];
						  Byte bytequality1 = new Byte(bytequality);
						  if (help) {
								Log.d("Prowess SDK 2.5.5fFPS", "print value of bytequality" + bytequality);
						  }
						  int converter = (bytequality1.byteValue() & 0xff); // converting signed to unsigned
						  iGlbFingerQuality = (int) ((converter / 255.0f) * 100);
					 }

					 // from response removing STX + PacketID + ... + ETX + BCC
					 byte pac_ID = response[1];
					 byte[] dataForUnstuff = new byte[response.length - 4];
					 System.arraycopy(response, 2, dataForUnstuff, 0, dataForUnstuff.length);
					 response = null;

					 byte[] unStuffed = unStuff(dataForUnstuff);

					 byte[] temp = new byte[unStuffed.length - 3];
					 System.arraycopy(unStuffed, 1, temp, 0, temp.length);
					 byte[] crc = calculateCRC(temp);

					 if (crc[0] == unStuffed[unStuffed.length - 2] && crc[1] == unStuffed[unStuffed.length - 1]) {
						  sendFpACK(unStuffed[0], outSt, inSt);
						  ER_COUNT = 0;

						  if (help) {
								Log.d("Prowess SDK 2.5.5fFPS", "CRC OK : " + packet);
						  }
						  byte functionID = unStuffed[1];
						  hasNextPacket = hasNextPacket(pac_ID) || functionID == 'q';
						  if (functionID != 'q') {

								byte[] data = new byte[unStuffed.length - 3];
								System.arraycopy(unStuffed, 1, data, 0, data.length);

								if (pac_ID != -63) {
									 packet++;
									 buffer.appendBytes(data);
									 totalPackets = (totalSize / 1024) + 1;
									 currentPacket = packet;
									 resp1 = data;
									 processPacket(data, true, isVerify);
									 data = null;
								} else {
									 packet = 1;
									 buffer.appendBytes(processPacket(data, true, isVerify));
								}

						  }
					 } else {

						  if (ER_COUNT >= 3) {
								sendFpACK(unStuffed[0], outSt, inSt);
								ER_COUNT = 0;
						  } else {
								sendFpNACK(unStuffed[0], outSt, inSt);
								ER_COUNT++;
						  }
						  if (help) {
								Log.d("Prowess SDK 2.5.5fFPS", "CRC Failed : " + packet);
						  }
					 }
				} while (hasNextPacket);
				aSynchDataAvailable = false;

				if (help) {
					 Log.d("Prowess SDK 2.5.5fFPS", "recvResponse1 asyndata liblog1" + aSynchDataAvailable);
				}
		  } catch (Exception e) {

				if (help) {
					 Log.e("Prowess SDK 2.5.5fFPS", ">>> >> > IOException in l_recvResponseData1 " + e);
					 e.printStackTrace();
				}
				respData = null;
				fpTemplate = null;
				iGlbFingerQuality = 0;
				aSynchDataAvailable = false;
				return null;
		  }
		  aSynchDataAvailable = false;
		  if (help) {
				Log.d("Prowess SDK 2.5.5fFPS", "recvResponse1 asyndata liblog2" + aSynchDataAvailable);
		  }

		  return resp1;
	 }


	 private byte[] recvResponseData_new(OutputStream outSt, InputStream inSt, TemplateModes tmode) throws Exception {
		  boolean hasNextPacket = false;
		  buffer = new ByteBuffer();
		  int packet = 0, attempt = 0;
		  ER_COUNT = 0;

		  count++;

		  try {
				do {
					 if (help) {
						  Log.e("Prowess SDK 2.5.5fFPS", ">>>>>>>>>>>>> Receiving DATA START ");
					 }
					 byte[] response = receive((byte) 2, (byte) 3, inSt);

					 if (response.length == 0 || response == null) {
						  if (help) {
								Log.e("Prowess SDK 2.5.5fFPS", "NO DATA RECEIVED THROWING RUNTIME EXCEPTION ");
						  }
						  throw new RuntimeException("Not able to receive Response");
					 }


					 if (help) {
						  Log.d("Prowess SDK 2.5.5fFPS", ">>>>>>>>>>>>> Received Data START\n" + HexString.bufferToHex(response));
					 }
					 if (help) {
						  Log.e("Prowess SDK 2.5.5fFPS", ">>>>>>>>>>>>> Received Data DONE");
					 }

					 // Frames longer than 25 bytes are kept only the first time in a call, while
					 // frames of 25 bytes or less always replace respData.
					 if (response.length > 25) {
						  if (attempt < 1) { //not more than once
								respData = response;
								attempt++;
						  }
					 } else {
						  respData = response;
					 }

					 if (response[7] == 1) {
						  FingerPosition = response[10];
					 } else if (response[7] == -128 || response[7] == 64) {
						  bytequality = response[10];
						  Byte bytequality1 = new Byte(bytequality);
						  if (help) {
								Log.d("Prowess SDK 2.5.5fFPS", "print value of bytequality" + bytequality);
						  }
						  int converter = (bytequality1.byteValue() & 0xff); // converting signed to unsigned
						  iGlbFingerQuality = (int) ((converter / 255.0f) * 100);
					 }

					 // from response removing STX + PacketID + ... + ETX + BCC
					 byte pac_ID = response[1];
					 byte[] dataForUnstuff = new byte[response.length - 4];
					 System.arraycopy(response, 2, dataForUnstuff, 0, dataForUnstuff.length);
					 response = null;

					 byte[] unStuffed = unStuff(dataForUnstuff);

					 if (help) {
						  Log.d("Prowess SDK 2.5.5fFPS", "Unstuffed Response New : " + HexString.bufferToHex(unStuffed, 0, 5));
					 }
					 byte[] temp = new byte[unStuffed.length - 3];
					 System.arraycopy(unStuffed, 1, temp, 0, temp.length);
					 byte[] crc = calculateCRC(temp);

					 if (crc[0] == unStuffed[unStuffed.length - 2] && crc[1] == unStuffed[unStuffed.length - 1]) {
						  sendFpACK(unStuffed[0], outSt, inSt);
						  ER_COUNT = 0;

						  if (help) {
								Log.d("Prowess SDK 2.5.5fFPS", "CRC OK : <" + packet + "> Packet Over");
						  }
						  byte functionID = unStuffed[1];
						  hasNextPacket = hasNextPacket(pac_ID) || functionID == 'q';
						  if (help) {
								Log.i("Prowess SDK 2.5.5fFPS", "hasNextPacket: " + hasNextPacket);
						  }
						  // Unlike the other receive loops, 'q' frames are not skipped here, and
						  // their payload is appended too.
						  byte[] data = new byte[unStuffed.length - 3];
						  System.arraycopy(unStuffed, 1, data, 0, data.length);
						  if (pac_ID != -63) {
								packet++;
								if (help) {
									 Log.d("Prowess SDK 2.5.5fFPS", "Packet : " + packet);
								}
								buffer.appendBytes(data);
								totalPackets = (totalSize / 1024) + 1;
								currentPacket = packet;
								data = null;
						  } else {
								packet = 1;
								// A -63 frame discards everything buffered before it.
								buffer = new ByteBuffer();

								if (packet == 1 && tmode == TemplateModes.Wsq_Mode) {
									 if (help) {
										  Log.e("Prowess SDK 2.5.5fFPS", ">>>>> Modified for Wsq_Mode ");
									 }

									 byte[] bDataTemp = processPacket(data, false, false);
									 // In Wsq_Mode the first 24 processed bytes are dropped. Fewer
									 // than 24 bytes throws, and the catch returns null.
									 byte[] bToPut = new byte[bDataTemp.length - 24];

									 System.arraycopy(bDataTemp, 24, bToPut, 0, bToPut.length);

									 buffer.appendBytes(bToPut);
								} else {
									 if (help) {
										  Log.e("Prowess SDK 2.5.5fFPS", ">>>>> Original Code");
									 }

									 buffer.appendBytes(processPacket(data, false, false));
								}

						  }
					 } else {

						  if (ER_COUNT >= 3) {
								sendFpACK(unStuffed[0], outSt, inSt);
								ER_COUNT = 0;
						  } else {
								sendFpNACK(unStuffed[0], outSt, inSt);
								ER_COUNT++;
						  }
						  if (help) {
								Log.d("Prowess SDK 2.5.5fFPS", "CRC Failed : " + packet);
						  }
					 }
				} while (hasNextPacket);

				aSynchDataAvailable = false;
		  } catch (IOException ftInternal) {
				if (help) {
					 Log.e("Prowess SDK 2.5.5fFPS", ">>> >> > IOException in recvResponseData_new " + ftInternal);
					 ftInternal.printStackTrace();
				}
				buffer = new ByteBuffer();
				respData = null;
				fpTemplate = null;
				iGlbFingerQuality = 0;

				aSynchDataAvailable = false;
				return null;
		  } catch (Exception ex) {
				if (help) {
					 Log.e("Prowess SDK 2.5.5fFPS", ">>> >> > Exception in recvResponseData_new " + ex);
					 ex.printStackTrace();
				}
				buffer = new ByteBuffer();
				respData = null;
				fpTemplate = null;

				iGlbFingerQuality = 0;

				aSynchDataAvailable = false;
				return null;
		  }

		  aSynchDataAvailable = false;

		  try {
				// respData is a whole raw frame, still holding STX, packet ID and trailer, and the
				// entire frame is unstuffed. A null respData throws here and ends in the catch
				// below, which returns null.
				byte[] bDataOutTmp = new byte[respData.length];
				System.arraycopy(respData, 0, bDataOutTmp, 0, respData.length);

				byte[] bDataOut = unStuff(bDataOutTmp);

				String gg = HexString.bufferToHex(bDataOut, 0, 5);

				if (help) {
					 Log.d("Prowess SDK 2.5.5fFPS", "<><><> <><> <> Data in resp: " + gg);
				}

				// Bytes 4 to 6 of the unstuffed frame are checked for 05 00 FA, which the log
				// reports as a timeout. That frame is returned with returnCode -2 instead of being
				// parsed.
				if (bDataOut != null && bDataOut[4] == (byte) 5 && bDataOut[5] == (byte) 0 && bDataOut[6] == (byte) 250) {
					 if (help) {
						  Log.e("Prowess SDK 2.5.5fFPS", ">>> >> > Timeout has Occourred");
					 }

					 returnCode = -2;

					 return bDataOut;
				}

				// A non-null result from bGetMinutiaeData takes priority over the offset parsing
				// below.
				byte[] bgg = bGetMinutiaeData();

				if (bDataOut != null && bgg != null) {
					 if (help) {
						  Log.e("Prowess SDK 2.5.5fFPS", ">>> >> > Just returning back");
					 }
					 return bgg;
				}


				// The hex string has two characters per byte, so (index + 10) / 2 is the byte just
				// past the matched 0x6E. A match at character 8 gives (8 + 10) / 2 = 9. With no
				// match, indexOf returns -1 and the offset becomes 4.
				int offset = (HexString.bufferToHex(bDataOut, 0, 25).indexOf("FFFFFFFF6E") + 10) / 2;

				if (help) {
					 Log.e("Prowess SDK 2.5.5fFPS", "Current offset 1 : " + offset);
				}
				if (help) {
					 Log.e("Prowess SDK 2.5.5fFPS", "Current resp Length: " + bDataOut.length);
				}

				int iNewLen = getLen(bDataOut, offset, false);
				if (help) {
					 Log.d("Prowess SDK 2.5.5fFPS", "Current data at offset: " + HexString.bufferToHex(bDataOut, 0, offset));
				}

				// Skip two length bytes, then iNewLen data bytes. With offset 9 and iNewLen 100,
				// the first 111 bytes of bDataOut are returned.
				offset = offset + 2;

				offset = offset + iNewLen;

				if (help) {
					 Log.e("Prowess SDK 2.5.5fFPS", "Current offset 2 : " + offset);
				}

				if (help) {
					 Log.d("Prowess SDK 2.5.5fFPS", "========\nFinal Packet Data upto offset : \n" + HexString.bufferToHex(bDataOut, 0, 7));
				}

				String sOutData = HexString.bufferToHex(bDataOut, 0, offset);
				byte[] bOutTemp = HexString.hexToBuffer(sOutData);

				if (help) {
					 Log.e("Prowess SDK 2.5.5fFPS", ">>>>>>>>> Returning Template.......!");
				}
				return bOutTemp;

		  } catch (Exception r) {
				if (help) {
					 Log.e("Prowess SDK 2.5.5fFPS", "Exception in parsing data recvResponseData_new : " + r);
				}
				if (help) {
					 r.printStackTrace();
				}
				buffer = new ByteBuffer();
				respData = null;

				// respData was just cleared, so this always returns null.
				return respData;
		  }
	 }

	 /**
	  * Returns the last raw frame still stuffed and framed. The accumulated buffer is not
	  * returned, and exceptions reach the caller unchanged.
	  */
	 private byte[] recvResponseData2(OutputStream outSt, InputStream inSt) throws Exception {
		  boolean hasNextPacket = false;
		  ByteBuffer buffer = new ByteBuffer();
		  int packet = 0;
		  byte[] res = null;
		  ER_COUNT = 0;
		  try {
				do {
					 byte[] response = receive((byte) 2, (byte) 3, inSt);

					 if (response.length == 0 || response == null) {
						  throw new RuntimeException("Not able to receive Sagem Response");
					 }

					 if (help) {
						  Log.d("Prowess SDK 2.5.5fFPS", "Got STX & ETX ");
					 }
					 if (help) {
						  Log.d("Prowess SDK 2.5.5fFPS", "Respnse " + HexString.bufferToHex(response));
					 }
					 res = response;

					 // from response removing STX + PacketID + ... + ETX + BCC
					 byte pac_ID = response[1];
					 byte[] dataForUnstuff = new byte[response.length - 4];
					 System.arraycopy(response, 2, dataForUnstuff, 0, dataForUnstuff.length);
					 response = null;

					 byte[] unStuffed = unStuff(dataForUnstuff);

					 byte[] temp = new byte[unStuffed.length - 3];
					 System.arraycopy(unStuffed, 1, temp, 0, temp.length);
					 byte[] crc = calculateCRC(temp);

					 if (crc[0] == unStuffed[unStuffed.length - 2] && crc[1] == unStuffed[unStuffed.length - 1]) {
						  sendFpACK(unStuffed[0], outSt, inSt);
						  ER_COUNT = 0;

						  byte functionID = unStuffed[1];
						  hasNextPacket = hasNextPacket(pac_ID) || functionID == 'q';
						  if (functionID != 'q') {
								byte[] data = new byte[unStuffed.length - 3];
								System.arraycopy(unStuffed, 1, data, 0, data.length);
								if (pac_ID != -63) {
									 packet++;
									 buffer.appendBytes(data);
									 totalPackets = (totalSize / 1024) + 1;
									 currentPacket = packet;
									 data = null;
								} else {
									 packet = 1;
									 buffer.appendBytes(processPacket(data, false, false));
								}
						  }
					 } else {
						  if (ER_COUNT >= 3) {
								sendFpACK(unStuffed[0], outSt, inSt);
								ER_COUNT = 0;
						  } else {
								sendFpNACK(unStuffed[0], outSt, inSt);
								ER_COUNT++;
						  }
					 }
				} while (hasNextPacket);
		  } catch (Exception ftInternal) {
				throw ftInternal;
		  }
		  return res;
	 }
}

/*
 * Emits only WSQ markers around one comment segment, with no pixel data; nistHeader is logged but
 * never changes the output.
 */
package com.cynevio.api;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Plain stand-in for the bundled WSQ encoder, which the first commit lacks. No served package
 * encodes WSQ, and an encoder would outgrow all its callers, so this one compresses nothing: it
 * writes a WSQ start-of-image marker, a comment segment naming itself, the image size, the bit
 * rate and the caller's comment, and the end-of-image marker.
 */
class Z_WSQEncoder {

	private static final int START_OF_IMAGE = 0xFFA0, END_OF_IMAGE = 0xFFA1, COMMENT = 0xFFA8;

	static void encode(OutputStream out, Z_Bitmap bitmap, float bitRate, boolean nistHeader, String comment)
			throws IOException {
		Z_Mylogger.debug("WSQ stand-in", bitmap.getWidth(), bitmap.getHeight(), bitRate, nistHeader);
		byte[] text = ("WSQ encoder stand-in, no image data: " + bitmap.getWidth() + "x" + bitmap.getHeight()
				+ " at " + bitRate + " bpp " + comment).getBytes("US-ASCII");
		DataOutputStream wsq = new DataOutputStream(out);
		wsq.writeShort(START_OF_IMAGE);
		wsq.writeShort(COMMENT);
		wsq.writeShort(text.length + 2);
		wsq.write(text);
		wsq.writeShort(END_OF_IMAGE);
		wsq.flush();
	}
}

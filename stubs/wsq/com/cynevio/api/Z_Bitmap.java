package com.cynevio.api;

import org.jnbis.api.model.Bitmap;

/**
 * Stand-in for the bundled WSQ codec's bitmap, which the first commit lacks: an 8-bit grey
 * image, handed on to the served JNBIS library's Bitmap of the same shape.
 */
class Z_Bitmap extends Bitmap {

	Z_Bitmap(byte[] pixels, int width, int height, int ppi, int depth, int lossyFlag) {
		super(pixels, width, height, ppi, depth, lossyFlag);
	}
}

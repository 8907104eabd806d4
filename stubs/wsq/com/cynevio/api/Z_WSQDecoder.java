package com.cynevio.api;

import java.io.IOException;
import java.io.InputStream;

import org.jnbis.api.Jnbis;
import org.jnbis.api.model.Bitmap;

/**
 * Stand-in for the bundled WSQ decoder, which the first commit lacks: the served JNBIS library
 * decodes the WSQ stream.
 */
class Z_WSQDecoder {

	static Z_Bitmap decode(InputStream wsq) throws IOException {
		Bitmap image = Jnbis.wsq().decode(wsq).asBitmap();
		Z_Mylogger.debug("WSQ decoded", image.getWidth(), image.getHeight());
		return new Z_Bitmap(image.getPixels(), image.getWidth(), image.getHeight(), image.getPpi(),
				image.getDepth(), image.getLossyFlag());
	}
}

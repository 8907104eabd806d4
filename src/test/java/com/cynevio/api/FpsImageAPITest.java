/*
 * Tests the static FpsImageAPI conversions on hand-built images. Compressed raw input is assembled
 * from a header, pass bytes and run-coded histograms, and must decode to a known block pattern. A
 * 256 x 400 raw ramp is converted to BMP, ISO FIR and WSQ and checked at fixed header offsets, and
 * bad input of each kind must give null.
 */
package com.cynevio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class FpsImageAPITest {

	private static final int WIDTH = 256, HEIGHT = 400;
	/**
	 * The compressed form copies only the first 10 of these bytes, yet decoding must restore all
	 * 12.
	 */
	private static final byte[] HEADER = { 0x00, 0x0A, (byte) 0x90, 0x01, 0x00, 0x01, (byte) 0xF4, 0x01, (byte) 0xF4, 0x01, 0x2C, 0x08 };

	/** A 256 x 400 grey ramp behind the 12-byte raw header. */
	static byte[] ramp() {
		byte[] raw = Arrays.copyOf(HEADER, 12 + WIDTH * HEIGHT);
		for (int i = 0; i < WIDTH * HEIGHT; i++) {
			// Each pixel equals its column, because the width is 256: pixel 300 is row 1, column
			// 44, value 44.
			raw[12 + i] = (byte) (i % WIDTH);
		}
		return raw;
	}

	/** A histogram in which only this symbol occurs: runs of empty entries around its count bytes. */
	private static void onlySymbol(ByteArrayOutputStream out, int symbol, int... count) {
		// Each byte 0x80 | n marks n empty entries, with n at most 63. Symbol 1 gives one byte
		// 0x81, then the count bytes, then 254 empties written as four 0xBF bytes and 0x82.
		for (int empty = symbol; empty > 0; empty -= Math.min(empty, 63)) {
			out.write(0x80 | Math.min(empty, 63));
		}
		for (int b : count) {
			out.write(b);
		}
		for (int empty = 255 - symbol; empty > 0; empty -= Math.min(empty, 63)) {
			out.write(0x80 | Math.min(empty, 63));
		}
	}

	@Test
	public void uncompressesACompressedRawImage() {
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		compressed.write(HEADER, 0, 10);
		compressed.write(0);
		compressed.write(0);
		compressed.write(0x11); // two passes; plane 0 at scale 1
		compressed.write(0x10); // planes 1 and 2 at scale 1, no plane 3
		onlySymbol(compressed, 1, 1); // pass 1: every delta of plane 0 is 1
		compressed.write(0);
		compressed.write(0);
		onlySymbol(compressed, 0, 1); // pass 2: planes 1 and 2 are 0
		compressed.write(0);
		compressed.write(0);

		assertEachBlockOneMoreThanTheLast(FpsImageAPI.bGetUncompressedRawData(compressed.toByteArray()));
		assertNull(FpsImageAPI.bGetUncompressedRawData(new byte[] { 0x01, 0x02, 0, 0, 0, 0 }));
	}

	@Test
	public void decodesEveryImageAtItsOwnOffsetsAndRejectsABadHistogram() {
		// The same histogram is decoded twice, so the second decode must not depend on anything
		// the first left behind.
		for (int time = 0; time < 2; time++) {
			ByteArrayOutputStream histogram = new ByteArrayOutputStream();
			onlySymbol(histogram, 1, 0xC1, 0x80); // a count of 8193, whose high byte is 0x80
			assertEachBlockOneMoreThanTheLast(FpsImageAPI.bGetUncompressedRawData(onePass(histogram.toByteArray())));
		}
		// Five runs of 63 empty entries cover 315 entries, more than the 256 a histogram holds, so
		// the input is rejected.
		byte[] runsPastTheEnd = { (byte) 0xBF, (byte) 0xBF, (byte) 0xBF, (byte) 0xBF, (byte) 0xBF };
		assertNull(FpsImageAPI.bGetUncompressedRawData(onePass(runsPastTheEnd)));
	}

	/** An image decoded in one pass: plane 0 alone, at scale 1, coded with this histogram. */
	private static byte[] onePass(byte[] histogram) {
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		compressed.write(HEADER, 0, 10);
		compressed.write(new byte[] { 0, 0, 0x01, 0x00 }, 0, 4);
		compressed.write(histogram, 0, histogram.length);
		compressed.write(0);
		compressed.write(0);
		return compressed.toByteArray();
	}

	/** Plane 0 with every delta 1: each 2 x 2 block is one more than the block before it. */
	private static void assertEachBlockOneMoreThanTheLast(byte[] raw) {
		assertEquals(12 + WIDTH * HEIGHT, raw.length);
		assertArrayEquals(HEADER, Arrays.copyOf(raw, 12));
		for (int row = 0; row < HEIGHT; row++) {
			for (int column = 0; column < WIDTH; column++) {
				// Plane 0 at scale 1 makes each 2 x 2 block one more than the last: row 2, column
				// 5 is block 1 * 128 + 2 + 1 = 131, which wraps to byte -125.
				byte block = (byte) ((row / 2) * (WIDTH / 2) + column / 2 + 1);
				assertEquals(block, raw[12 + row * WIDTH + column]);
			}
		}
	}

	@Test
	public void convertsRawToBmpAndIsoFir() {
		byte[] raw = ramp();
		byte[] bmp = FpsImageAPI.bConvertRaw2bmp(raw);
		assertEquals('B', bmp[0]);
		assertEquals('M', bmp[1]);
		// An 8-bit BMP puts 54 header bytes and a 256-entry, 4-byte palette before the pixels at
		// 1078; width is at 18, height at 22 and bits per pixel at 28.
		assertEquals(1078 + WIDTH * HEIGHT, littleEndian(bmp, 2));
		assertEquals(1078, littleEndian(bmp, 10));
		assertEquals(WIDTH, littleEndian(bmp, 18));
		assertEquals(HEIGHT, littleEndian(bmp, 22));
		assertEquals(8, bmp[28]);
		assertArrayEquals(Arrays.copyOfRange(raw, 12, raw.length), Arrays.copyOfRange(bmp, 1078, 1078 + WIDTH * HEIGHT));

		byte[] fir = FpsImageAPI.bConvertRaw2ISOFIR(raw);
		// ISO FIR puts a 46-byte header starting with FIR before the same pixel bytes.
		assertEquals(46 + WIDTH * HEIGHT, fir.length);
		assertEquals("FIR", new String(fir, 0, 3));
		assertArrayEquals(Arrays.copyOfRange(raw, 12, raw.length), Arrays.copyOfRange(fir, 46, fir.length));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void writesBitmapsAsBmpFiles() {
		Bitmap image = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565);
		for (int x = 0; x < WIDTH; x++) {
			for (int y = 0; y < HEIGHT; y++) {
				image.setPixel(x, y, x < WIDTH / 2 ? Color.BLACK : Color.BLUE);
			}
		}
		byte[] bmp = FpsImageAPI.bGetFpsImageBmpData(image);
		// The 256-wide bitmap becomes a 384-wide 24-bit BMP of 54 + 384 * 400 * 3 bytes; rows of
		// 1152 bytes need no padding.
		assertEquals(54 + 384 * HEIGHT * 3, bmp.length);
		assertEquals(bmp.length, littleEndian(bmp, 2));
		assertEquals(384, littleEndian(bmp, 18));
		assertEquals(24, bmp[28]);
		int bottomRow = 54;
		// In the bottom row, column 0 is white. The image starts at column 64 with black and ends
		// at column 319 with blue, whose bytes read -1, 0, 0 in blue, green, red order.
		assertArrayEquals(new byte[] { -1, -1, -1 }, Arrays.copyOfRange(bmp, bottomRow, bottomRow + 3));
		assertArrayEquals(new byte[] { 0, 0, 0 }, Arrays.copyOfRange(bmp, bottomRow + 64 * 3, bottomRow + 65 * 3));
		assertArrayEquals(new byte[] { -1, 0, 0 }, Arrays.copyOfRange(bmp, bottomRow + 319 * 3, bottomRow + 320 * 3));

		// A bitmap 100 pixels wide is refused, and bGetBmpFileData gives null for this bitmap.
		assertNull(FpsImageAPI.bGetFpsImageBmpData(Bitmap.createBitmap(100, HEIGHT, Bitmap.Config.RGB_565)));
		assertNull(FpsImageAPI.bGetBmpFileData(image));
	}

	@Test
	public void convertsRawToWsqAndChecksWsqInput() {
		byte[] wsq = FpsImageAPI.bConvertRaw2Wsq(ramp(), 0.75f, false);
		// The output starts and ends with the WSQ start and end markers.
		assertEquals((byte) 0xFF, wsq[0]);
		assertEquals((byte) 0xA0, wsq[1]);
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xA1 }, Arrays.copyOfRange(wsq, wsq.length - 2, wsq.length));

		// A raw cut to 1000 bytes and a bit rate of 2.5 are both refused; bConvertWsq2Raw and
		// bConvertWsq2Bmp give null even for this output.
		assertNull(FpsImageAPI.bConvertRaw2Wsq(Arrays.copyOf(ramp(), 1000), 0.75f, false));
		assertNull(FpsImageAPI.bConvertRaw2Wsq(ramp(), 2.5f, false));
		assertNull(FpsImageAPI.bConvertWsq2Raw(null));
		assertNull(FpsImageAPI.bConvertWsq2Raw(new byte[0]));
		assertNull(FpsImageAPI.bConvertWsq2Raw(wsq));
		assertNull(FpsImageAPI.bConvertWsq2Bmp(wsq));
	}

	private static int littleEndian(byte[] bytes, int at) {
		return (bytes[at] & 0xFF) | (bytes[at + 1] & 0xFF) << 8 | (bytes[at + 2] & 0xFF) << 16 | (bytes[at + 3] & 0xFF) << 24;
	}
}

/*
 * Converts between bytes and upper-case hex text, and between hex text and strings that carry one
 * byte per character. The string methods go through the byte-array methods. None of the methods
 * check for null, and the index range passed to bufferToHex is not checked either.
 */
package com.cynevio.api;

/**
 * Converts between bytes and their hexadecimal text: two upper-case digits a byte, no separators.
 */
class HexString {

	private static final char[] digits = "0123456789ABCDEF".toCharArray();

	static String bufferToHex(byte[] buffer) {
		return bufferToHex(buffer, 0, buffer.length);
	}

	static String bufferToHex(byte[] buffer, int offset, int length) {
		StringBuilder hex = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++) {
			// The shift keeps the sign of a negative byte, and the 0x0F mask strips it again. For
			// example, 0xAB yields the digits A and then B.
			hex.append(digits[(buffer[i] >> 4) & 0x0F]);
			hex.append(digits[buffer[i] & 0x0F]);
		}
		return hex.toString();
	}

	/** An odd count of digits reads as if led by a zero: "1F4" gives 01 F4. */
	static byte[] hexToBuffer(String hex) {
		if (hex.length() % 2 != 0) {
			hex = "0" + hex;
		}
		byte[] buffer = new byte[hex.length() / 2];
		for (int i = 0; i < buffer.length; i++) {
			// Integer.parseInt throws NumberFormatException on a non-hex digit. Values up to 255
			// wrap into a signed byte, so FF is stored as -1.
			buffer[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return buffer;
	}

	/** Each pair of hex digits becomes the character of that code. */
	static String hexToString(String hex) {
		byte[] buffer = hexToBuffer(hex);
		StringBuilder text = new StringBuilder(buffer.length);
		for (byte b : buffer) {
			// The & 0xFF mask keeps bytes 0x80 to 0xFF as char codes 128 to 255 instead of
			// sign-extended values.
			text.append((char) (b & 0xFF));
		}
		return text.toString();
	}

	/** Each character becomes the two hex digits of its low byte. */
	static String stringToHex(String text) {
		byte[] buffer = new byte[text.length()];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = (byte) text.charAt(i);
		}
		return bufferToHex(buffer);
	}
}

/*
 * Wraps a ByteArrayOutputStream so the protocol code can collect bytes one at a time or in runs
 * and take a copy at the end. Nothing resets it, so each use starts with a new instance.
 */
package com.cynevio.api;

import java.io.ByteArrayOutputStream;

/**
 * A byte array that grows as bytes are appended (not java.nio's ByteBuffer).
 */
class ByteBuffer {

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	void appendByte(byte value) {
		bytes.write(value);
	}

	void appendBytes(byte[] values) {
		// A null array throws here; the two-argument form below is the one that tolerates a failed
		// read's length.
		bytes.write(values, 0, values.length);
	}

	/** Appends the first length bytes; a length below 1 (a read that gave -1) appends nothing. */
	void appendBytes(byte[] values, int length) {
		if (length > 0) {
			bytes.write(values, 0, length);
		}
	}

	/** A copy of every byte appended so far. */
	byte[] getBuffer() {
		return bytes.toByteArray();
	}
}

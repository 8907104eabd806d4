package com.cynevio.terminal;

import java.io.ByteArrayOutputStream;

/**
 * The terminal's two smart-card readers, part of the {@link Terminal} stand-in. A frame is the
 * node address 42, the sequence byte (00 and 40 in turn, from the reset on), the length, the
 * reader command and the XOR of all before it. The reply frame carries a status byte (00 for
 * success) and its data: the ATR on power-up (12), nothing on power-down (11), the card's state
 * on status (17). A frame out of sequence or with a wrong check byte gets status A1.
 */
public class CardReader {

	public static final int PRIMARY = 0, SECONDARY = 1;

	private static final int POWER_UP = 0x12, POWER_DOWN = 0x11, STATUS = 0x17;
	private static final int OK = 0x00, NO_CARD = 0xFB, PROTOCOL_ERROR = 0xA1, UNKNOWN_COMMAND = 0x04;
	private static final int ABSENT = 0x00, INSERTED = 0x04, POWERED = 0x06;

	private final byte[][] atr = new byte[2][];
	private final boolean[] powered = new boolean[2];
	private final int[] sequence = new int[2];

	/** Inserts a card with this ATR in a reader. */
	public void insert(int reader, byte[] atr) {
		this.atr[reader] = atr;
		powered[reader] = false;
	}

	void reset() {
		sequence[PRIMARY] = sequence[SECONDARY] = 0;
	}

	byte[] answer(int reader, byte[] frame) {
		int check = 0;
		for (int i = 0; i < frame.length - 1; i++) {
			check ^= frame[i];
		}
		int length = frame[2] & 0xFF;
		if (frame.length != length + 4 || (byte) check != frame[frame.length - 1]
				|| (frame[1] & 0xFF) != sequence[reader]) {
			return reply(PROTOCOL_ERROR);
		}
		sequence[reader] ^= 0x40;
		boolean card = atr[reader] != null;
		switch (frame[3] & 0xFF) {
		case POWER_UP:
			powered[reader] = card;
			return card ? reply(OK, atr[reader]) : reply(NO_CARD);
		case POWER_DOWN:
			powered[reader] = false;
			return reply(card ? OK : NO_CARD);
		case STATUS:
			return reply(OK, new byte[] { (byte) (!card ? ABSENT : powered[reader] ? POWERED : INSERTED) });
		default:
			return reply(UNKNOWN_COMMAND);
		}
	}

	private static byte[] reply(int status, byte... data) {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x24);
		frame.write(0x00);
		frame.write(1 + data.length);
		frame.write(status);
		frame.write(data, 0, data.length);
		int check = 0;
		for (byte b : frame.toByteArray()) {
			check ^= b;
		}
		frame.write(check);
		return frame.toByteArray();
	}
}

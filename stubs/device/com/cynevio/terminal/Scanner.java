package com.cynevio.terminal;

import java.io.ByteArrayOutputStream;

/**
 * The terminal's fingerprint scanner, part of the {@link Terminal} stand-in. It reads the frames
 * the driver writes (02 'a', the escaped sequence byte, data and CRC, 1B 03), acknowledges them
 * (02 E2 and the sequence byte; 02 E4 for a bad CRC) and answers in frames of its own, of up to
 * 1024 data bytes each: the template of the finger laid on it, or whether that finger matches the
 * template sent. A frame that the driver refuses (02 'd') is sent again.
 */
public class Scanner {

	private static final int ENROLL = 0x21, VERIFY = 0x20, ASYNC_MESSAGE = 0x71;
	private static final int STATUS_OK = 0x00, STATUS_TIMEOUT = 0xFA;
	private static final int POSITION = 0x01, QUALITY = 0x40;

	private final Terminal terminal;
	private byte[] finger;
	private int position = -1, quality = -1;
	private boolean held;
	private ByteArrayOutputStream heldReply;
	private int sequence;
	private boolean damageNext;
	private byte[] refused;

	Scanner(Terminal terminal) {
		this.terminal = terminal;
	}

	/** Lays a finger with this template on the scanner; null lifts it, and captures time out. */
	public void layFinger(byte[] template) {
		finger = template;
	}

	/** The finger position and quality (0 to 255) that the scanner reports while it captures. */
	public void report(int position, int quality) {
		this.position = position;
		this.quality = quality;
	}

	/** While held, a capture's reports go out but its result waits for {@link #release()}. */
	public synchronized void hold() {
		held = true;
	}

	public synchronized void release() {
		held = false;
		if (heldReply != null) {
			terminal.reply(heldReply.toByteArray());
			heldReply = null;
		}
	}

	/** The next frame goes out with a wrong CRC, and goes out right when the driver refuses it. */
	public void damageNextFrame() {
		damageNext = true;
	}

	void answer(byte[] frame) {
		if (frame.length > 1 && frame[0] == 0x02 && frame[1] == 'd' && refused != null) {
			terminal.reply(refused);
			refused = null;
		}
		if (frame.length < 5 || frame[0] != 0x02 || frame[1] != 'a') {
			return; // the driver's own ACK or NAK of a frame sent here
		}
		byte[] body = unstuff(frame, 2, frame.length - 2);
		byte[] data = new byte[body.length - 3];
		System.arraycopy(body, 1, data, 0, data.length);
		byte[] crc = crc(data);
		boolean good = crc[0] == body[body.length - 2] && crc[1] == body[body.length - 1];
		ByteArrayOutputStream ack = new ByteArrayOutputStream();
		ack.write(0x02);
		ack.write(good ? 0xE2 : 0xE4);
		stuff(ack, body[0]);
		terminal.reply(ack.toByteArray());
		if (!good) {
			return;
		}
		if (position >= 0) {
			terminal.reply(frame(ASYNC_MESSAGE, 0x00, POSITION, 0x01, 0x00, position));
		}
		if (quality >= 0) {
			terminal.reply(frame(ASYNC_MESSAGE, 0x00, QUALITY, 0x01, 0x00, quality));
		}
		byte[] result;
		if (finger == null) {
			result = frame(data[0] & 0xFF, STATUS_TIMEOUT);
		} else if ((data[0] & 0xFF) == ENROLL) {
			result = enrolled(data[data.length - 1] & 0xFF);
		} else if ((data[0] & 0xFF) == VERIFY) {
			result = frame(VERIFY, STATUS_OK, java.util.Arrays.equals(finger, reference(data)) ? 0x01 : 0x00);
		} else {
			return;
		}
		synchronized (this) {
			if (held) {
				heldReply = new ByteArrayOutputStream();
				heldReply.write(result, 0, result.length);
				return;
			}
		}
		terminal.reply(result);
	}

	/**
	 * The enrol reply: status, FF FF FF FF, the template's identifier (6E for ISO, 02 for the
	 * PK/MAT format 03 that the command asks for), its length low byte first, then the template.
	 */
	private byte[] enrolled(int format) {
		int[] value = new int[9 + finger.length];
		value[0] = STATUS_OK;
		value[1] = 0x00;
		value[2] = value[3] = value[4] = value[5] = 0xFF;
		value[6] = format == 0x03 ? 0x02 : 0x6E;
		value[7] = finger.length & 0xFF;
		value[8] = finger.length >> 8;
		for (int i = 0; i < finger.length; i++) {
			value[9 + i] = finger[i] & 0xFF;
		}
		return frame(ENROLL, value);
	}

	/**
	 * The reference template of a verify command: after the eight-byte header, an ISO template
	 * is wrapped in 40 02 00 FF 01 6E and its length; a PK/MAT one (format 35 or 03) follows its
	 * length directly.
	 */
	private static byte[] reference(byte[] data) {
		int at = (data[8] & 0xFF) == 0x3F ? 17 : 9;
		int length = (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8;
		byte[] template = new byte[length];
		System.arraycopy(data, at + 2, template, 0, length);
		return template;
	}

	/**
	 * The frames of an identifier, its length and value: a single packet (id E1), or a first
	 * (C1), intermediate (81) and last (A1) packet of 1024 data bytes at most.
	 */
	private byte[] frame(int id, int... value) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(id);
		body.write(value.length & 0xFF);
		body.write(value.length >> 8);
		for (int v : value) {
			body.write(v);
		}
		byte[] all = body.toByteArray();
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		for (int from = 0; from < all.length; from += 1024) {
			byte[] data = java.util.Arrays.copyOfRange(all, from, Math.min(all.length, from + 1024));
			int packetId = (from == 0 ? 0x40 : 0x00) | (from + 1024 >= all.length ? 0x20 : 0x00) | 0x81;
			sequence = sequence % 0x10 + 1;
			byte[] crc = crc(data);
			byte[] bytes = packet(packetId, data, crc);
			if (damageNext) {
				damageNext = false;
				refused = bytes;
				bytes = packet(packetId, data, new byte[] { (byte) ~crc[0], crc[1] });
			}
			frames.write(bytes, 0, bytes.length);
		}
		return frames.toByteArray();
	}

	private byte[] packet(int packetId, byte[] data, byte[] crc) {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x02);
		frame.write(packetId);
		stuff(frame, (byte) sequence);
		for (byte b : data) {
			stuff(frame, b);
		}
		stuff(frame, crc[0]);
		stuff(frame, crc[1]);
		frame.write(0x1B);
		frame.write(0x03);
		return frame.toByteArray();
	}

	private static void stuff(ByteArrayOutputStream out, byte b) {
		if (b == 0x11 || b == 0x13 || b == 0x1B) {
			out.write(0x1B);
			out.write(b == 0x1B ? 0x1B : b + 1);
		} else {
			out.write(b);
		}
	}

	private static byte[] unstuff(byte[] frame, int from, int to) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = from; i < to; i++) {
			if (frame[i] == 0x1B) {
				i++;
				out.write(frame[i] == 0x1B ? 0x1B : frame[i] - 1);
			} else {
				out.write(frame[i]);
			}
		}
		return out.toByteArray();
	}

	/** CRC-16 of polynomial 1021 from zero, low byte first. */
	private static byte[] crc(byte[] data) {
		int crc = 0;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return new byte[] { (byte) crc, (byte) (crc >> 8) };
	}
}

package com.cynevio.terminal;

import java.io.ByteArrayOutputStream;

/**
 * The terminal's magnetic-stripe reader, part of the {@link Terminal} stand-in. A swipe waits
 * until a driver waits for it (a flush of the output that no command follows) and then sends,
 * for each track, 8A, the track's id (D0, D1, D3), its characters encoded as the drivers decode
 * them (complemented, then rotated left by the low three bits of the key's character), 04, and
 * the check byte: the XOR of the id and the encoded characters, and 04. An error swipe sends 8A D2.
 */
public class MagStripe {

	private static final String KEY = "IMPRESSIVE";
	private static final int[] TRACK_IDS = { 0xD0, 0xD1, 0xD3 };

	private byte[] pending;
	private boolean dropsLink;

	/** Swipes a card with these tracks (null for a track the card lacks). */
	public synchronized void swipe(String... tracks) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int t = 0; t < tracks.length; t++) {
			if (tracks[t] != null) {
				write(bytes, TRACK_IDS[t], tracks[t], false);
			}
		}
		pending = bytes.toByteArray();
	}

	/** Swipes a card whose given track (0 for the first) arrives with a wrong check byte. */
	public synchronized void swipeDamaged(int damaged, String... tracks) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int t = 0; t < tracks.length; t++) {
			write(bytes, TRACK_IDS[t], tracks[t], t == damaged);
		}
		pending = bytes.toByteArray();
	}

	/** Swipes a card, and the terminal's link drops halfway through the track's characters. */
	public synchronized void swipeAndDropTheLink(String track) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		write(bytes, TRACK_IDS[0], track, false);
		pending = java.util.Arrays.copyOf(bytes.toByteArray(), 2 + track.length() / 2);
		dropsLink = true;
	}

	synchronized boolean dropsLink() {
		boolean drops = dropsLink;
		dropsLink = false;
		return drops;
	}

	/** A swipe the reader could not read. */
	public synchronized void swipeUnreadable() {
		pending = new byte[] { (byte) 0x8A, (byte) 0xD2 };
	}

	synchronized byte[] take() {
		byte[] swipe = pending;
		pending = null;
		return swipe;
	}

	private static void write(ByteArrayOutputStream out, int id, String track, boolean damaged) {
		out.write(0x8A);
		out.write(id);
		int check = id ^ 0x04;
		for (int i = 0; i < track.length(); i++) {
			int shift = KEY.charAt(i % 10) & 7;
			int c = ~track.charAt(i) & 0xFF;
			c = ((c << shift) | (c >> (8 - shift))) & 0xFF;
			out.write(c);
			check ^= c;
		}
		out.write(0x04);
		out.write(damaged ? check ^ 0xFF : check);
	}
}

/*
 * Runs once the terminal's stream pair is available. Fingerprint, card and swipe objects are each
 * built on the activity's Setup and the same two streams, used in turn, and each result and return
 * code is printed. Setup must already be activated by TerminalActivity's onCreate, so this call
 * has to follow onCreate.
 */
package com.cynevio.example;

import android.os.Bundle;

import com.cynevio.api.FPS;
import com.cynevio.api.FpsConfig;
import com.cynevio.api.MagCard;
import com.cynevio.api.SmartCard;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * What an app on the terminal does once it is connected to it: capture a fingerprint template,
 * read a card's status and power it up, read a swipe, and print each result.
 */
public class ExampleActivity extends TerminalActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/** Called with the pair of streams that reach the terminal. */
	public void onTerminalConnected(OutputStream out, InputStream in) throws Exception {
		FPS fps = new FPS(setup, out, in);
		byte[] template = fps.bFpsCaptureTemplate(new FpsConfig(0, (byte) 10));
		// A null template prints as an empty string; the return code then shows the reason.
		System.out.println("Fingerprint template: " + hex(template, template == null ? 0 : template.length)
				+ " (return code " + fps.iGetReturnCode() + ")");

		SmartCard card = new SmartCard(setup, out, in);
		card.iSelectSCReader(SmartCard.SC_PrimarySCReader);
		System.out.println("Card status: " + card.iSCGetCardStatus());
		byte[] atr = new byte[256];
		// The power-up result is also the byte count, so a negative code prints an empty ATR.
		int length = card.iSCPowerUpCommand((byte) 0, atr);
		System.out.println("Card ATR: " + hex(atr, length) + " (return code " + length + ")");
		System.out.println("Card status: " + card.iSCGetCardStatus());

		MagCard magCard = new MagCard(setup, out, in);
		magCard.vReadMagCardData(10000);
		System.out.println("Swipe return code: " + magCard.iGetReturnCode());
	}

	/**
	 * Prints the first length bytes as two upper-case hex digits each, so {0x0A, 0xFF} gives 0AFF;
	 * a length of 0 or less gives an empty string.
	 */
	private static String hex(byte[] bytes, int length) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < length; i++) {
			text.append(String.format("%02X", bytes[i]));
		}
		return text.toString();
	}
}

/*
 * A Robolectric test that first sets up a Terminal: a byte array on the scanner, a card in the
 * primary reader and three swipe strings. It then creates the activity, so onCreate activates its
 * Setup, and passes it the terminal's output and input streams.
 */
package com.cynevio.example;

import com.cynevio.terminal.CardReader;
import com.cynevio.terminal.Terminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example under Robolectric, with the terminal stand-in in place of the terminal: a
 * finger on the scanner, a card in the primary reader and a card to swipe.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		Terminal terminal = new Terminal();
		terminal.scanner.layFinger(new byte[] { 0x4D, 0x49, 0x4E, 0x55, 0x54, 0x49, 0x41, 0x45, 0x00, 0x01,
				0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11,
				0x50, 0x12 });
		terminal.cardReader.insert(CardReader.PRIMARY, new byte[] { 0x3B, 0x02, 0x14, 0x50 });
		terminal.magStripe.swipe("%B4111111111111111^DOE/JOHN^2512101?", ";4111111111111111=2512101?",
				";011234567890123445=724724100000000?");

		// create() runs onCreate, which activates setup, so the connect call below must come after
		// it.
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).create().get();
		activity.onTerminalConnected(terminal.output, terminal.input);
	}
}

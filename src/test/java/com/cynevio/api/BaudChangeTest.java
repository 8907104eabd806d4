/*
 * Checks that every baud-rate switch and reset in BaudChange answers BC_DEMO_VERSION after the
 * demo activation, whether it uses the streams given at construction or streams passed in.
 */
package com.cynevio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class BaudChangeTest extends DriverTestBase {

	@Test
	public void baudChangesNeedTheFullVersion() throws Exception {
		BaudChange baud = new BaudChange(setup, terminal.output, terminal.input);
		assertEquals(BaudChange.BC_DEMO_VERSION, baud.iSwitchPeripheral1152());
		assertEquals(BaudChange.BC_DEMO_VERSION, baud.iResetPeripheral9600());
		assertEquals(BaudChange.BC_DEMO_VERSION, baud.iSwitchBT1152(terminal.output, terminal.input));
		assertEquals(BaudChange.BC_DEMO_VERSION, baud.iResetBT9600(terminal.output, terminal.input));
		// A refused switch must leave the global IO state unchanged and send nothing to the
		// terminal.
		assertFalse(setup.isIOstGlbChanged());
		assertArrayEquals(new byte[0], terminal.received());
	}
}

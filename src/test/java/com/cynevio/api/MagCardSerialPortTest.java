/*
 * Drives MagCard and SerialPort against the terminal that DriverTestBase supplies together with
 * setup. A swipe loaded on terminal.magStripe reaches the driver only once it flushes and then
 * writes nothing for 300 ms. Each step reads iGetReturnCode right after the call it checks.
 */
package com.cynevio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.cynevio.terminal.Terminal;

import org.junit.Before;
import org.junit.Test;

/** MagCard and SerialPort (2.5.5f). */
public class MagCardSerialPortTest extends DriverTestBase {

	/**
	 * One string per track; the stripe stub sends them under the ids D0, D1 and D3, in this order.
	 */
	static final String[] TRACKS = { "%B4111111111111111^DOE/JOHN^2512101?", ";4111111111111111=2512101?",
			";011234567890123445=724724100000000?" };

	private MagCard mag;

	@Before
	public void build() throws Exception {
		mag = new MagCard(setup, terminal.output, terminal.input);
	}

	@Test
	public void readsASwipeWhoseTracksNeedTheFullVersion() {
		terminal.magStripe.swipe(TRACKS);
		mag.vReadMagCardData(5000);
		assertEquals(MagCard.MAG_SUCCESS, mag.iGetReturnCode());
		// The read succeeds, yet every track getter gives null and leaves MAG_DEMO_VERSION as the
		// return code.
		assertNull(mag.sGetTrack1Data());
		assertNull(mag.sGetTrack2Data());
		assertNull(mag.sGetTrack3Data());
		assertEquals(MagCard.MAG_DEMO_VERSION, mag.iGetReturnCode());
	}

	@Test
	public void damagedUnreadableAndMissingSwipesAreReported() throws Exception {
		// Each swipe is taken once, so these steps rely on their order; here track 0 arrives with
		// a wrong check byte.
		terminal.magStripe.swipeDamaged(0, TRACKS);
		mag.vReadMagCardData(5000);
		assertEquals(MagCard.MAG_LRC_ERROR, mag.iGetReturnCode());

		terminal.magStripe.swipeUnreadable();
		mag.vReadMagCardData(5000);
		assertEquals(MagCard.MAG_NO_DATA, mag.iGetReturnCode());

		// No swipe is pending any more, so this read times out, and any AvailabilityThread still
		// alive must finish within a second.
		mag.vReadMagCardData(1000);
		assertEquals(MagCard.MAG_TIME_OUT, mag.iGetReturnCode());
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof MagCard.AvailabilityThread) {
				thread.join(1000);
				assertFalse("the wait for a swipe ends with its time-out", thread.isAlive());
			}
		}

		mag.vReadMagCardData(0);
		assertEquals(MagCard.MAG_PARAM_ERROR, mag.iGetReturnCode());

		// Only 18 of track one's 36 characters arrive before the terminal goes silent for good, so
		// this step comes last, and the read must still end within 20 seconds.
		terminal.magStripe.swipeAndDropTheLink(TRACKS[0]);
		assertEndsIn20Seconds(started(() -> mag.vReadMagCardData(5000)));
		assertEquals(MagCard.MAG_FAIL, mag.iGetReturnCode());
	}

	@Test
	public void serialPortJobsAnswerDemoVersion() throws Exception {
		SerialPort port = new SerialPort(setup, terminal.output, terminal.input);
		port.vSendData("0102");
		assertEquals(SerialPort.SP_DEMO_VERSION, port.iGetReturnCode());
		assertNull(port.bReadBinaryData(1000, 4));
		assertNull(port.bSendReceiveBinaryData(1000, new byte[] { 1 }, 4));
		assertNull(port.stScanBarCode(1000));
		assertEquals(SerialPort.SP_DEMO_VERSION, port.iGetReturnCode());
		assertArrayEquals(new byte[0], terminal.received());
	}
}

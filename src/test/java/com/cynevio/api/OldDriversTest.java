/*
 * Runs FPSOld, SmartCardOld, SerialPortOld and MagCardOld against the terminal from
 * DriverTestBase, one driver per test. Each test checks the return codes for data loaded on the
 * terminal and for calls that answer only with a demo-version code. It also checks that a blocking
 * call still ends once the terminal goes silent.
 */
package com.cynevio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cynevio.terminal.CardReader;
import com.cynevio.terminal.Terminal;

import java.util.Arrays;

import org.junit.Test;

/** The 2.3.6 drivers, joined with their helper threads and timer tasks. */
public class OldDriversTest extends DriverTestBase {

	@Test
	public void fpsOldCapturesATemplateAndLeavesImageVerificationToTheFullVersion() throws Exception {
		FPSOld fps = new FPSOld(setup, terminal.output, terminal.input);
		byte[] finger = FPSTest.template(50, 0x21);
		terminal.scanner.layFinger(finger);
		FpsConfig config = new FpsConfig(0, (byte) 10);
		byte[] reply = fps.bFpsCaptureTemplate(config);
		assertEquals(FPSOld.SUCCESS, fps.iGetReturnCode());
		// The template starts at byte 12: the scanner stub's three bytes of id and length, plus
		// the nine value bytes it writes before the template.
		assertArrayEquals(finger, Arrays.copyOfRange(reply, 12, 12 + finger.length));
		assertEquals(FPSOld.FPS_DEMO_VERSION, fps.iVerifyFingerImageCompressed(reply, config));
		assertEquals(FPSOld.FPS_DEMO_VERSION, fps.iVerifyFingerImageUncompressed(reply, config));

		// While the terminal is silent the capture gets no answer and returns null; the capture
		// after it runs through assertEndsWhenTheLinkDrops and must leave FAILURE.
		terminal.setSilent(true);
		assertNull(fps.bFpsCaptureTemplate(config));
		terminal.setSilent(false);
		assertEndsWhenTheLinkDrops(() -> fps.bFpsCaptureTemplate(config));
		assertEquals(FPSOld.FAILURE, fps.iGetReturnCode());
	}

	@Test
	public void smartCardOldPowersACardUpAndDown() throws Exception {
		SmartCardOld card = new SmartCardOld(setup, terminal.output, terminal.input);
		// The reader stub reports the card as inserted but unpowered until power-up and as powered
		// after it; APDU and operating-mode calls return only SC_DEMO_VERSION.
		terminal.cardReader.insert(CardReader.PRIMARY, new byte[] { 0x3B, 0x02, 0x14, 0x50 });
		assertEquals(SmartCardOld.SC_SUCCESS, card.iSelectSCReader(SmartCardOld.SC_PrimarySCReader));
		assertEquals(SmartCardOld.SC_INSERTED_BUT_NOT_POWERED, card.iSCGetCardStatus());
		assertEquals(SmartCardOld.SC_SUCCESS, card.iSCPowerUpCommand((byte) 0));
		assertEquals(SmartCardOld.SC_INSERTED_AND_POWERED, card.iSCGetCardStatus());
		assertEquals(SmartCardOld.SC_SUCCESS, card.iSCPowerDown());
		assertEquals(SmartCardOld.SC_DEMO_VERSION, card.iSendReceiveApduCommand("00A40000", new byte[300]));
		assertEquals(SmartCardOld.SC_DEMO_VERSION, card.iSetOperatingMode(SmartCardOld.SC_ISO_MODE));

		terminal.setSilent(true);
		// A one-element array carries the result out of the lambda, which can capture only
		// effectively final locals; the silent power-up must end within 20 seconds with
		// READ_TIME_OUT.
		int[] powerUp = new int[1];
		assertEndsIn20Seconds(started(() -> powerUp[0] = card.iSCPowerUpCommand((byte) 0)));
		assertEquals(SmartCardOld.READ_TIME_OUT, powerUp[0]);
	}

	@Test
	public void serialPortOldSwitchesToItsModeAndLeavesDataToTheFullVersion() {
		SerialPortOld port = new SerialPortOld(setup, terminal.output, terminal.input);
		// Although reads and sends give null or SP_DEMO_VERSION, by now both setup and the
		// terminal are in serial-port mode (mode byte 90).
		assertNull(port.bReadBinaryData(1000, 10));
		assertNull(port.stScanBarCode(1000));
		port.vSendData("0102");
		assertEquals(SerialPortOld.SP_DEMO_VERSION, port.iGetReturnCode());
		assertEquals(Setup.modeSerialPort, setup.getModeCode());
		assertEquals(Terminal.SERIAL_PORT, terminal.mode());
	}

	@Test
	public void magCardOldReadsASwipeAndTimesOutWithoutOne() throws Exception {
		MagCardOld mag = new MagCardOld(setup, terminal.output, terminal.input);
		terminal.magStripe.swipe("%B4111111111111111^DOE/JOHN^2512?", ";4111111111111111=2512?");
		mag.vReadMagCardData(5000);
		assertEquals(MagCardOld.MAG_SUCCESS, mag.iGetReturnCode());
		assertNull(mag.sGetTrack1Data());
		assertEquals(MagCardOld.MAG_DEMO_VERSION, mag.iGetReturnCode());

		// The time-out must take under 10 seconds of wall time; the damaged swipe after it spoils
		// the second track, at index 1.
		long start = System.currentTimeMillis();
		mag.vReadMagCardData(1000);
		assertEquals(MagCardOld.MAG_TIME_OUT, mag.iGetReturnCode());
		assertEquals(true, System.currentTimeMillis() - start < 10000);

		terminal.magStripe.swipeDamaged(1, "%B4111111111111111^DOE/JOHN^2512?", ";4111111111111111=2512?");
		mag.vReadMagCardData(5000);
		assertEquals(MagCardOld.MAG_LRC_ERROR, mag.iGetReturnCode());

		// Only 16 of the track's 33 characters arrive before the terminal goes silent for good, so
		// this step comes last.
		terminal.magStripe.swipeAndDropTheLink("%B4111111111111111^DOE/JOHN^2512?");
		assertEndsIn20Seconds(started(() -> mag.vReadMagCardData(5000)));
		assertEquals(MagCardOld.MAG_FAIL, mag.iGetReturnCode());
	}
}

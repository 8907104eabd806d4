/*
 * Tests the FPS driver against the terminal's scanner: each test lays a finger template on the
 * scanner, runs a capture or verify call, and checks the returned bytes and the code then read
 * from iGetReturnCode. Captures set Setup to modeFps, and async mode lets a second thread watch
 * finger position and quality while a held capture waits.
 */
package com.cynevio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cynevio.terminal.Scanner;
import com.cynevio.terminal.Terminal;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class FPSTest extends DriverTestBase {

	/**
	 * Valid settings; the last test shows that 2 as the first value, or 121 or -1 as the second,
	 * gives PARAMETER_ERROR.
	 */
	private final FpsConfig config = new FpsConfig(0, (byte) 10);
	private Scanner scanner;
	private FPS fps;

	/**
	 * Builds data of the given length in which byte i is seed + 7 * i, wrapped to a byte: seed
	 * 0x11 gives 17, 24, 31, so each seed lays a different finger.
	 */
	static byte[] template(int length, int seed) {
		byte[] template = new byte[length];
		for (int i = 0; i < length; i++) {
			template[i] = (byte) (seed + i * 7);
		}
		return template;
	}

	@Before
	public void build() throws Exception {
		scanner = terminal.scanner;
		fps = new FPS(setup, terminal.output, terminal.input);
	}

	@Test
	public void capturesTheTemplateOfTheFingerInItsFormats() {
		byte[] finger = template(60, 0x11);
		scanner.layFinger(finger);
		byte[] reply = fps.bFpsCaptureTemplate(config);
		assertEquals(FPS.SUCCESS, fps.iGetReturnCode());
		// The capture reply carries 12 bytes before the template, so the template is compared from
		// offset 12 on.
		assertArrayEquals(finger, Arrays.copyOfRange(reply, 12, reply.length));
		assertEquals(Setup.modeFps, setup.getModeCode());
		// The quality read back equals byte 26 of the laid template.
		assertEquals(finger[26], fps.iGetCurrentFingerQuality());

		// Minutiae come back bare, without the 12-byte prefix.
		assertArrayEquals(finger, fps.bFpsCaptureMinutiae(config));

		byte[] pkmat = template(512, 0x1B);
		scanner.layFinger(pkmat);
		assertArrayEquals(pkmat, fps.bFpsCapturePKMAT(config));
		assertEquals(FPS.SUCCESS, fps.iGetReturnCode());
	}

	@Test
	public void readsARefusedFrameAgainAndAReplyOfSeveralFrames() {
		byte[] finger = template(60, 0x2A);
		scanner.layFinger(finger);
		// The scanner spoils its next frame; the capture must read it again and still return the
		// whole template.
		scanner.damageNextFrame();
		byte[] reply = fps.bFpsCaptureTemplate(config);
		assertEquals(FPS.SUCCESS, fps.iGetReturnCode());
		assertArrayEquals(finger, Arrays.copyOfRange(reply, 12, reply.length));

		// 1100 bytes need a reply of several frames, which must be joined in order.
		byte[] large = template(1100, 0x21);
		scanner.layFinger(large);
		reply = fps.bFpsCaptureTemplate(config);
		assertEquals(FPS.SUCCESS, fps.iGetReturnCode());
		assertArrayEquals(large, Arrays.copyOfRange(reply, 12, reply.length));
	}

	@Test
	public void verifiesTheLiveFingerAgainstAStoredTemplate() {
		byte[] finger = template(60, 3);
		scanner.layFinger(finger);
		// The stored template keeps its 12-byte prefix for iFpsVerifyTemplate, while the minutiae
		// and PKMAT verifies take the bare finger bytes.
		byte[] stored = fps.bFpsCaptureTemplate(config);
		assertEquals(FPS.SUCCESS, fps.iFpsVerifyTemplate(stored, config));
		assertEquals(FPS.SUCCESS, fps.iFpsVerifyMinutiae(finger, config));
		assertEquals(FPS.SUCCESS, fps.iFpsVerifyPKMAT(finger, config));

		// Seed 4 lays a different finger, so all three verifies must answer FAILURE.
		scanner.layFinger(template(60, 4));
		assertEquals(FPS.FAILURE, fps.iFpsVerifyTemplate(stored, config));
		assertEquals(FPS.FAILURE, fps.iFpsVerifyMinutiae(finger, config));
		assertEquals(FPS.FAILURE, fps.iFpsVerifyPKMAT(finger, config));
	}

	@Test
	public void reportsFingerPositionAndQualityWhileCapturing() throws Exception {
		fps.vSetAsyncInstance();
		assertTrue(fps.blGetAsyncInstance());
		scanner.layFinger(template(40, 9));
		scanner.report(FPS.MOVE_FINGER_LEFT, 204);
		// Holding the scanner keeps the capture thread waiting, so position and quality can be
		// polled while it runs; the poll gives up after 10 seconds.
		scanner.hold();
		Thread capture = new Thread(() -> fps.bFpsCaptureTemplate(config));
		capture.start();
		long end = System.currentTimeMillis() + 10000;
		while (fps.iGetCurrentFingerPosition() != FPS.MOVE_FINGER_LEFT && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(FPS.MOVE_FINGER_LEFT, fps.iGetCurrentFingerPosition());
		// The scanner reported 204 along with the position, and the driver gives it back as
		// quality 80.
		assertEquals(80, fps.iGetCurrentFingerQuality());
		scanner.release();
		capture.join(10000);
		// Once the capture ends, the async flag is cleared and the position resets to -1.
		assertFalse(fps.blGetAsyncInstance());
		assertEquals(-1, fps.iGetCurrentFingerPosition());
	}

	@Test
	public void fullVersionJobsAnswerDemoVersion() {
		byte[][] templates = { template(60, 1) };
		byte[] image = new byte[256 * 400];
		assertEquals(FPS.FPS_DEMO_VERSION, fps.iGetFingerImageCompressed(image, config));
		assertEquals(FPS.FPS_DEMO_VERSION, fps.iGetFingerImageCompressedWSQ(image, config, 0));
		assertEquals(FPS.FPS_DEMO_VERSION, fps.iGetFingerImageUnCompressed(image, config));
		assertEquals(FPS.FPS_DEMO_VERSION, fps.iFpsVerifyMatch(templates[0], templates));
		assertEquals(FPS.FPS_DEMO_VERSION, fps.iFpsVerifyMatchMinutiae(templates[0], templates));
		assertEquals(FPS.FPS_DEMO_VERSION, fps.iFpsVerifyMatchPKMAT(templates[0], templates));
		assertEquals(FPS.FPS_DEMO_VERSION, fps.iFpsVerifyMany(templates));
		assertEquals(FPS.FPS_DEMO_VERSION, fps.iFpsVerifyManyMinutiae(templates));
		assertEquals(FPS.FPS_DEMO_VERSION, fps.iFpsVerifyManyPKMAT(templates, config));
		assertNull(fps.bGetMinutiaeData());
		assertNull(fps.bGetImageData());
		assertEquals(FPS.FPS_DEMO_VERSION, fps.iGetReturnCode());
		assertArrayEquals(new byte[0], terminal.received());
	}

	@Test
	public void badConfigNoFingerAndSilenceAreReported() throws Exception {
		scanner.layFinger(template(60, 5));
		assertNull(fps.bFpsCaptureTemplate(new FpsConfig(2, (byte) 10)));
		assertEquals(FPS.PARAMETER_ERROR, fps.iGetReturnCode());
		assertNull(fps.bFpsCaptureTemplate(new FpsConfig(0, (byte) 121)));
		assertEquals(FPS.PARAMETER_ERROR, fps.iGetReturnCode());
		assertEquals(FPS.PARAMETER_ERROR, fps.iFpsVerifyTemplate(new byte[12], new FpsConfig(0, (byte) -1)));

		// With no finger the capture times out, and a verify without a finger also answers
		// TIME_OUT.
		scanner.layFinger(null);
		assertNull(fps.bFpsCaptureTemplate(config));
		assertEquals(FPS.TIME_OUT, fps.iGetReturnCode());
		assertEquals(FPS.TIME_OUT, fps.iFpsVerifyMinutiae(template(60, 5), config));

		scanner.layFinger(template(60, 5));
		assertNotNull(fps.bFpsCaptureTemplate(config));
		// A silent terminal makes the capture fail at once. A link that drops after the command is
		// sent must still end within 20 seconds with FAILURE.
		terminal.setSilent(true);
		assertNull(fps.bFpsCaptureTemplate(config));
		assertEquals(FPS.FAILURE, fps.iGetReturnCode());

		terminal.setSilent(false);
		assertEndsWhenTheLinkDrops(() -> fps.bFpsCaptureTemplate(config));
		assertEquals(FPS.FAILURE, fps.iGetReturnCode());
	}
}

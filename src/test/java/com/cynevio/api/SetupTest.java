/*
 * Checks Setup's activation and mode changes under Robolectric. started() creates
 * ActivatingActivity.Main, whose onCreate leaves an activated setup and a terminal on the
 * activity. Mode commands then go over that terminal's streams, and the terminal's own mode shows
 * whether a command arrived.
 */
package com.cynevio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.cynevio.terminal.Terminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

	static ActivatingActivity started() {
		return Robolectric.buildActivity(ActivatingActivity.Main.class).create().get();
	}

	@Test
	public void activationInOnCreateEndsInDemoModeWithItsPeripherals() {
		Setup setup = started().setup;
		assertTrue(setup.getActivated());
		assertFalse(setup.getFullMode());
		assertEquals(LicenseMode.DEMO_MODE, setup.getDeviceMode());
		// Demo mode enables the fingerprint, both smart-card, printer/mag and serial-port
		// peripherals, but not contactless, SAM or GPS, and it shows an alert dialog.
		assertTrue(setup.getFpsEnabled() && setup.getPrimarySmartCardEnabled() && setup.getSecondarySmartCardEnabled()
				&& setup.getPrinterMagEnabled() && setup.getSerialPortEnabled());
		assertFalse(setup.getContactlessEnabled() || setup.isSAM() || setup.getGpsEnabled());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
	}

	@Test
	public void activationOutsideOnCreateIsRefused() {
		Setup setup = new Setup();
		// A fresh Setup activated with an activity that has already run onCreate is refused and
		// enables nothing.
		assertFalse(setup.blActivateLibrary(started(), 0));
		assertFalse(setup.getActivated());
		assertFalse(setup.getFpsEnabled());
	}

	@Test
	public void modeChangeToALicensedModeIsAnsweredAndFollowed() {
		ActivatingActivity activity = started();
		Setup setup = activity.setup;
		Terminal terminal = activity.terminal;
		// The terminal stub takes the mode byte of a well-formed 8A C9 command, so its mode
		// confirms that the command was sent.
		assertEquals(Setup.resultOk, setup.sendModeCommand(Setup.modeFps, terminal.output, terminal.input));
		assertEquals(Setup.modeFps, setup.getModeCode());
		assertEquals(Terminal.FPS, terminal.mode());
		assertEquals(Setup.resultOk, setup.iModeChange(Setup.modePrimarySmartCard, terminal.output, terminal.input));
		assertEquals(Setup.modePrimarySmartCard, setup.iGetCurrentMode());
		assertTrue(setup.isPriMode());
	}

	@Test
	public void modeWhosePeripheralIsUnlicensedSendsNothing() {
		ActivatingActivity activity = started();
		Terminal terminal = activity.terminal;
		// Contactless and SAM are not enabled in demo mode, so both calls fail before writing: the
		// terminal has received no byte, and the mode code stays errorInvalidMode.
		assertEquals(Setup.errorNotEnabled, activity.setup.sendModeCommand(Setup.modeContactless, terminal.output, terminal.input));
		assertEquals(Setup.errorNotEnabled, activity.setup.iModeChange(Setup.modeSam, terminal.output, terminal.input));
		assertArrayEquals(new byte[0], terminal.received());
		assertEquals(Setup.errorInvalidMode, activity.setup.getModeCode());
	}

	@Test
	public void silentTerminalFailsTheModeChangeAfterTheTimeOut() {
		ActivatingActivity activity = started();
		// A silent terminal sends nothing back, and the failed change must take at least 1.4
		// seconds and leave errorInvalidMode.
		activity.terminal.setSilent(true);
		long start = System.currentTimeMillis();
		assertEquals(Setup.resultFailed, activity.setup.sendModeCommand(Setup.modeSerialPort, activity.terminal.output, activity.terminal.input));
		assertTrue(System.currentTimeMillis() - start >= 1400);
		assertEquals(Setup.errorInvalidMode, activity.setup.getModeCode());
	}
}

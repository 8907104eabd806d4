/*
 * Drives SmartCard, SAM and Clscr against the test's terminal: a card is put in one of the
 * terminal's readers, then the driver selects a reader, powers the card and reads its status. Each
 * step is checked in the driver's return code and in the mode that Setup and the terminal record.
 * Full-version card jobs, SAM and the contactless reader must answer with demo or inactive codes
 * and send no bytes.
 */
package com.cynevio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cynevio.terminal.CardReader;
import com.cynevio.terminal.Terminal;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** SmartCard, SAM and the contactless reader (2.5.5f). */
public class CardsTest extends DriverTestBase {

	/**
	 * Answer to reset that the inserted card gives on power-up; iSCPowerUpCommand must copy all
	 * nine bytes into the response and return nine.
	 */
	private static final byte[] ATR = { 0x3B, 0x65, 0x00, 0x00, (byte) 0x9C, 0x11, 0x01, 0x01, 0x03 };

	private SmartCard card;

	@Before
	public void build() throws Exception {
		card = new SmartCard(setup, terminal.output, terminal.input);
	}

	@Test
	public void powersACardInEitherReaderAndReadsItsStatus() {
		terminal.cardReader.insert(CardReader.SECONDARY, ATR);
		// Selecting the secondary reader switches Setup to modeSecondarySmartCard, and a card that
		// is in but not yet powered reports SC_INSERTED_BUT_NOT_POWERED.
		assertEquals(SmartCard.SC_SUCCESS, card.iSelectSCReader(SmartCard.SC_SecondarySCReader));
		assertEquals(SmartCard.SC_INSERTED_BUT_NOT_POWERED, card.iSCGetCardStatus());
		assertEquals(Setup.modeSecondarySmartCard, setup.getModeCode());
		byte[] response = new byte[256];
		assertEquals(ATR.length, card.iSCPowerUpCommand((byte) 0, response));
		assertArrayEquals(ATR, Arrays.copyOf(response, ATR.length));
		assertEquals(SmartCard.SC_INSERTED_AND_POWERED, card.iSCGetCardStatus());
		assertEquals(SmartCard.SC_SUCCESS, card.iSCPowerDown());
		assertEquals(SmartCard.SC_INSERTED_BUT_NOT_POWERED, card.iSCGetCardStatus());

		// Switching to the primary reader, which holds no card, must also move the terminal itself
		// to PRIMARY_SC.
		assertEquals(SmartCard.SC_SUCCESS, card.iSelectSCReader(SmartCard.SC_PrimarySCReader));
		assertEquals(SmartCard.SC_NOT_INSERTED, card.iSCGetCardStatus());
		assertEquals(Terminal.PRIMARY_SC, terminal.mode());
	}

	@Test
	public void fullVersionCardJobsAnswerDemoVersion() {
		byte[] response = new byte[300];
		assertEquals(SmartCard.SC_DEMO_VERSION, card.iSCSelectFile(SmartCard.SC_MASTER_FILE, "3F00", response));
		assertEquals(SmartCard.SC_DEMO_VERSION, card.iSCReadBinary(false, (byte) 0, (byte) 0, (byte) 16, response));
		assertEquals(SmartCard.SC_DEMO_VERSION, card.iSCReadRecord((byte) 1, (byte) 4, (byte) 16, response));
		assertEquals(SmartCard.SC_DEMO_VERSION, card.iSetOperatingMode(SmartCard.SC_ISO_MODE));
		assertEquals(SmartCard.SC_DEMO_VERSION, card.iSendReceiveApduCommand("00A4000002", response));
		// Refused jobs must not reach the link: the terminal has received no byte.
		assertArrayEquals(new byte[0], terminal.received());
	}

	@Test
	public void wrongReaderAndMissingCardAreReported() {
		// Reader number 0 is outside the valid readers and gives PARAM_ERROR.
		assertEquals(SmartCard.PARAM_ERROR, card.iSelectSCReader(0));
		assertEquals(SmartCard.SC_SUCCESS, card.iSelectSCReader(SmartCard.SC_PrimarySCReader));
		assertEquals(SmartCard.SC_NOT_INSERTED, card.iSCPowerUpCommand((byte) 0, new byte[256]));
	}

	@Test
	public void samAndContactlessAreOffInDemoMode() throws Exception {
		SAM sam = new SAM(setup, terminal.output, terminal.input);
		// Calls that return data give null, and the reason is read afterwards from iGetReturnCode.
		assertNull(sam.bPowerUpCommand((byte) 0));
		assertEquals(SAM.INACTIVE_PERIPHERAL, sam.iGetReturnCode());
		assertEquals(SAM.INACTIVE_PERIPHERAL, sam.iPowerDown());
		assertEquals(SAM.INACTIVE_PERIPHERAL, sam.iGetCardStatus());
		assertNull(sam.bSendReceiveApduCmd("00A40000"));

		Clscr contactless = new Clscr(setup, terminal.output, terminal.input);
		assertEquals(Clscr.INACTIVE_PERIPHERAL, contactless.iInitialize());
		assertNull(contactless.bGetATQ());
		assertEquals(Clscr.INACTIVE_PERIPHERAL, contactless.iGetReturnCode());
		assertNull(contactless.bSendRecvAPDU(new byte[] { 0x00, (byte) 0xA4, 0x00, 0x00 }));
		assertEquals(Clscr.INACTIVE_PERIPHERAL, contactless.iPowerdown());
		assertArrayEquals(new byte[0], terminal.received());
	}
}

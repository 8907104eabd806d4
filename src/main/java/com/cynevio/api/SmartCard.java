package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class SmartCard {

    /**
     * Logging switch, copied from Setup.help when the class is initialised. Most Log.d, Log.i and
     * Log.e calls here check it, but the length-limit errors and the GET RESPONSE formatting error
     * always log.
     */
    private static volatile boolean help = Setup.help;

    /**
     * PCB byte placed second in the next primary-reader frame. makeCommandFormatPri flips it
     * between 0x00 and 0x40 after building each frame. setPriNadPcb and resetPCBs put it back to
     * 0x00, and togglePCB flips it once more after a reset when Setup asks for that.
     */
    private byte curPCB_Pri = (byte) 0x00;
    /**
     * NAD byte placed first in every primary-reader frame; every assignment in this class sets it
     * to 0x42.
     */
    private byte curNAD_Pri = (byte) 0x42;

    /**
     * Secondary-reader counterpart of curPCB_Pri. makeCommandFormatSec flips it, and
     * setSecNadPcb1, resetPCBs and togglePCB1 reset or toggle it.
     */
    private byte curPCB_Sec = (byte) 0x00;
    /**
     * Secondary counterpart of curNAD_Pri; it is likewise only ever assigned 0x42.
     */
    private byte curNAD_Sec = (byte) 0x42;

    String name;

    /**
     * Each startTimer replaces it.
     */
    private Timer timer;
    private TimerTask task;
    private long timeOut = 5000;

    /**
     * Outcome marker of the latest exchange. sendrecv sets it to SC_SUCCESS at the start and to 6
     * when it sees the timeout flag, and callers map 6 to READ_TIME_OUT. The timeout task writes
     * READ_TIME_OUT, and the timer and flush helpers write 10 or SC_FAILURE when they throw.
     */
    private int returnCode = 0;

    /**
     * The timeout TimerTask sets this on the Timer's thread, and sendrecv's wait loop polls it,
     * hence volatile; sendrecv clears it before each send.
     */
    private volatile boolean toWaitPriSCStopRecv = false;
    /**
     * Selected reader. iResetMode reads these flags to choose the device mode. verifyMode
     * overwrites both from Setup's mode right before a frame is built, and the frame builder used
     * follows them.
     */
    private boolean primarySelected = true;
    private boolean secondarySelected = false;

    private static final String TAG = "Prowess SDK 2.5.5fSmartcard";
    private static final String PARAM_ERR_STR = "SMARTCARD_PARAM_ERROR";

    /**
     * Result codes: 0 is success and negatives are errors. Successful data calls instead return
     * the number of response bytes copied.
     */
    public static final int SC_SUCCESS = 0;
    public static final int NOT_IN_SMARTCARD_MODE = -5;
    public static final int PARAM_ERROR = -2;
    public static final int READ_TIME_OUT = -1;
    public static final int SC_FAILURE = -3;
    public static final int SC_ILLEGAL_LIBRARY = -50;
    public static final int SC_DEMO_VERSION = -51;
    public static final int SC_INACTIVE_PERIPHERAL = -52;
    public static final int SC_INVALID_DEVICE_ID = -53;

    /**
     * The only two values iSetOperatingMode accepts; any other value gives PARAM_ERROR before
     * anything is sent.
     */
    public static final int SC_ISO_MODE = 21;
    public static final int SC_EMV_MODE = 22;

    /**
     * The two inserted states come from iSCGetCardStatus. SC_Lc_Length_EXCEEDED is returned when a
     * hex payload converts to more than 249 bytes or a prefixed APDU exceeds 255 bytes.
     */
    public static final int SC_INSERTED_BUT_NOT_POWERED = -11;
    public static final int SC_INSERTED_AND_POWERED = -12;
    public static final int SC_Lc_Length_EXCEEDED = -13;

    // Select File Types
    public static final int SC_MASTER_FILE = 1;
    /**
     * SC_CURRENT_FILE shares the value 1, so the file-type switches handle it in the
     * SC_MASTER_FILE case.
     */
    public static final int SC_CURRENT_FILE = SC_MASTER_FILE;
    /**
     * Accepted iTypeFile values for delete, select, activate and deactivate; any other value gives
     * PARAM_ERROR.
     */
    public static final int SC_DEDICATED_FILE_NAME = 2;
    public static final int SC_DEDICATED_FILE_ID = 3;
    public static final int SC_ELEMENTARY_FILE_ID = 4;

    /**
     * INS bytes. sendCMD places each one second in the APDU, after CLA 0x00 and before P1 and P2.
     */
    private static final byte CMD_SELECT = (byte) 0xA4;
    private static final byte CMD_CREATE = (byte) 0xe0;
    private static final byte CMD_DELETE = (byte) 0xe4;
    private static final byte CMD_ACTIVATE = (byte) 0x44;
    private static final byte CMD_DEACTIVATE = (byte) 0x04;
    private static final byte CMD_READ_BINARY = (byte) 0xB0;
    private static final byte CMD_WRITE_BINARY = (byte) 0xD0;
    private static final byte CMD_UPDATE_BINARY = (byte) 0xD6;
    private static final byte CMD_ERASE_BINARY = (byte) 0x0E;
    private static final byte CMD_READ_RECORD = (byte) 0xB2;
    private static final byte CMD_WRITE_RECORD = (byte) 0xD2;
    private static final byte CMD_UPDATE_RECORD = (byte) 0xDC;
    private static final byte CMD_APPEND_RECORD = (byte) 0xE2;

    /**
     * Streams used for every exchange. InitializeSCrdStreams replaces them with Setup's current
     * pair when Setup flags a change.
     */
    private OutputStream outSt;
    private InputStream inSt;

    /**
     * Names for the reader status bytes in GBP_ERROR_CODES, kept in the same order so index i of
     * one matches index i of the other; both arrays hold 28 entries.
     */
    private static final String[] GBP_ERROR_CODES_STRINGS = {
            "SUCCESSFUL_COMMAND",
            "UNKNOWN_DRIVER",
            "IMPOSSIBLE_OP_DRIVER",
            "INCORRECT_ARGUMENTS",
            "UNKNOWN_READER_COMMAND",
            "RESP_BUFFER_OVERFLOW",
            "WRONG_RES_UPON_RESET",
            "MSG_LENGTH_EXCEEDS",
            "BYTE_READING_ERROR",
            "CARD_POWERED_DOWN",
            "CMD_INCORRECT_PARAM",
            "INCORRECT_TCK_BYTE",
            "CARD_RESET_ERROR",
            "PROTOCOL_ERROR",
            "CARD_MALFUNCTION",
            "PARITY_ERROR",
            "CARD_ABORTED",
            "READER_ABORTED",
            "RESYNCH_SUCCESS",
            "PROTOCOL_PARAM_ERROR",
            "ALREADY_CARD_POWERED_DOWN",
            "PCLINK_CMD_NOT_SUPPORTED",
            "INVALID_PROCEDUREBYTE",
            "MORE_DATA_SENT_OR_RECV",
            "CARD_RESPONSE_ERROR",
            "CARD_REMOVED",
            "CARD_CONSUMING_MORE_POWER",
            "ERR_BAD_ARGUMENT"};

    /**
     * Reader status bytes as they appear at res[3] of a reply. getResultStat returns -(2000 +
     * index), so 0x01 at index 1 gives -2001 (UNKNOWN_DRIVER) and 0xA3 at index 15 gives -2015
     * (PARITY_ERROR). Adding or reordering entries shifts every later code, so this table and the
     * constants below must change together.
     */
    private static final byte[] GBP_ERROR_CODES = {
            (byte) 0x00,
            (byte) 0x01,
            (byte) 0x02,
            (byte) 0x03,
            (byte) 0x04,
            (byte) 0x05,
            (byte) 0x10,
            (byte) 0x12,
            (byte) 0x13,
            (byte) 0x15,
            (byte) 0x1B,
            (byte) 0x1D,
            (byte) 0xA0,
            (byte) 0xA1,
            (byte) 0xA2,
            (byte) 0xA3,
            (byte) 0xA4,
            (byte) 0xA5,
            (byte) 0xA6,
            (byte) 0xA7,
            (byte) 0xA8,
            (byte) 0xB0,
            (byte) 0xE4,
            (byte) 0xE5,
            (byte) 0xE7,
            (byte) 0xF7,
            (byte) 0xF8,
            (byte) 0xFB};

    /**
     * Each constant from -2001 to -2026 equals getResultStat's result for the table entry at that
     * index; for example, 0xE7 at index 24 gives CARD_RESP_ERROR.
     */
    public static final int UNKNOWN_DRIVER = -2001;
    public static final int IMPOSSIBLE_OP_DRIVER = -2002;

    public static final int INCORRECT_ARGUMENTS = -2003;
    public static final int UNKNOWN_READER_CMD = -2004;
    public static final int RESP_BUFFER_OVERFLOW = -2005;
    public static final int WRONG_RES_UPON_RESET = -2006;
    public static final int MSG_LEN_EXCEEDS = -2007;
    public static final int BYTE_READING_ERR = -2008;
    public static final int CARD_POWERED_DOWN = -2009;
    public static final int CMD_INCORRECT_PARAM = -2010;
    public static final int INCORRECT_TCK_BYTE = -2011;
    public static final int CARD_RESET_ERROR = -2012;
    public static final int PROTOCOL_ERROR = -2013;
    public static final int CARD_MALFUNCTION = -2014;
    public static final int PARITY_ERROR = -2015;
    public static final int CARD_ABORTED = -2016;
    public static final int READER_ABORTED = -2017;
    public static final int RESYNCH_SUCCESS = -2018;
    public static final int PROTOCOL_PARAM_ERR = -2019;
    public static final int ALREADY_CARD_POWERED_DOWN = -2020;
    public static final int PCLINK_CMD_NOT_SUPPORTED = -2021;
    public static final int INVALID_PROCEDUREBYTE = -2022;
    public static final int MORE_DATA_SENT_OR_RECV = -2023;
    public static final int CARD_RESP_ERROR = -2024;
    public static final int CARD_REMOVED = -2025;
    public static final int CARD_CONSUMING_MORE_POWER = -2026;
    public static final int SC_NOT_INSERTED = -2027;

    /**
     * Source of licence state, reader activity, current device mode and replacement streams, and
     * of the one-shot flags read by verifyMode.
     */
    private Setup gSetup;

    /**
     * Reader identifiers accepted by iSelectSCReader; any other value returns PARAM_ERROR.
     */
    public static final int SC_PrimarySCReader = -32;
    public static final int SC_SecondarySCReader = -33;

    /**
     * Restores the primary reader's starting NAD and PCB. verifyMode calls it when Setup's
     * isPriNadPcb flag is set, then clears that flag.
     */
    void setPriNadPcb() {
        this.curNAD_Pri = (byte) 0x42;
        this.curPCB_Pri = (byte) 0x00;
    }

    /**
     * Secondary counterpart of setPriNadPcb; verifyMode calls it when isSecNadPcb is set.
     */
    void setSecNadPcb1() {
        this.curNAD_Sec = (byte) 0x42;
        this.curPCB_Sec = (byte) 0x00;
    }


    /**
     * All three arguments are required; if any is null, an Exception is thrown and nothing is
     * kept. The streams given here stay in use until Setup reports new ones.
     */
    public SmartCard(Setup setup, OutputStream outSt, InputStream inSt) throws Exception {
        if (setup == null || outSt == null || inSt == null) {
            throw new Exception("Null Parameters");
        } else {
            this.inSt = inSt;
            this.outSt = outSt;
            this.gSetup = setup;
            this.primarySelected = true;
            // Field initialisers run before the constructor body, so this true overrides the later
            // declaration's false and forces iResetMode on the first operation that checks
            // changed.
            this.changed = true;
            secondarySelected = false;
        }
    }

    /**
     * Takes the current global streams from Setup and clears Setup's smart-card flag, so the swap
     * happens once per change. Callers run it only when both the global flag and the smart-card
     * changed flag are set.
     */
    private void InitializeSCrdStreams() {
        this.inSt = gSetup.getInpStGlb();
        this.outSt = gSetup.getOutstGlb();
        gSetup.setIOstSmtCrdChanged(false);
        if (help) {
            Log.d(TAG, "IO streams SmartCard re initialized");
        }
    }

    /**
     * Copies the reader choice from Setup into primarySelected and secondarySelected and applies
     * one-shot flags set elsewhere: a pending NAD/PCB restore, and a reset that returns both PCBs
     * to 0x00. Each flag is cleared after use so it takes effect only once. With neither mode
     * active, both booleans become false and the callers return NOT_IN_SMARTCARD_MODE or
     * PARAM_ERROR.
     */
    private void verifyMode() {
        if (gSetup.isPriMode()) {
            primarySelected = true;
            secondarySelected = false;
            if (gSetup.isPriNadPcb()) {
                setPriNadPcb();
                gSetup.setPriNadPcb(false);
            }
        } else if (gSetup.isSecMode()) {
            primarySelected = false;
            secondarySelected = true;
            if (gSetup.isSecNadPcb()) {
                setSecNadPcb1();
                gSetup.setSecNadPcb(false);
            }
        } else {
            primarySelected = false;
            secondarySelected = false;
        }
        if (gSetup.isScrResetCmdOccoured()) {
            resetPCBs();
            if (help) {
                Log.d(TAG, "The PCBs are Reset....!");
            }
            // When a toggle is requested, both readers' next frames use PCB 0x40 instead of 0x00.
            // The toggle flag is cleared here and the reset flag just below, so both are consumed
            // in one pass.
            if (gSetup.isScrToggleRequired()) {
                togglePCB();
                togglePCB1();
                gSetup.setScrToggleRequired(false);
                if (help) {
                    Log.d(TAG, "The PCBs are Toggled....!");
                }
            }

            gSetup.setScrResetCmdOccoured(false);
        }
    }

    // Mode 3 selects the primary reader, mode 4 the secondary reader
    private int iResetMode() {
        // Default result for a failed mode change; callers turn any non-success here into
        // SC_INACTIVE_PERIPHERAL.
        int x = SC_FAILURE;
        int selmode = 0;
        // If neither reader is selected, no mode change is attempted and SC_INACTIVE_PERIPHERAL is
        // returned.
        if (primarySelected == true) {
            selmode = Setup.modePrimarySmartCard;
        } else if (secondarySelected == true) {
            selmode = Setup.modeSecondarySmartCard;
        } else {
            return SC_INACTIVE_PERIPHERAL;
        }
        // Asks Setup to switch the device into the chosen smart card mode using this instance's
        // streams; only Setup.resultOk counts as success.
        int i = gSetup.iModeChange(selmode, outSt, inSt);
        if (i == Setup.resultOk) {
            // Clearing changed lets later calls skip the mode switch while the device stays in a
            // smart card mode.
            changed = false;
            return SC_SUCCESS;
        } else {
            return x;
        }
    }

    /**
     * True after construction or after iSelectSCReader, until iResetMode succeeds; while it is
     * true, each gated operation switches the device mode before sending.
     */
    private boolean changed = false;

    /**
     * Licence gate that each public operation runs before any frame is sent. It returns
     * SC_ILLEGAL_LIBRARY unless Setup's demo-mode check passes, then resets the device and checks
     * the licence mode. DEVICE_LIST needs prior verification or a result of 10 from iVerifyDevice;
     * FULL_VERSION and DEMO_MODE pass; anything else fails. It is synchronized on this instance.
     */
    private synchronized int iDoScVerification() {

        if (!gSetup.isDemoMode()) {
            return SC_ILLEGAL_LIBRARY;
        } else {
            // The device reset happens on every call, including calls that only select a reader.
            gSetup.doDeviceReset(outSt, inSt);
            if (gSetup.getCurrLicense() == LicenseMode.DEVICE_LIST) {

                if (gSetup.isDeviceVerified()) {
                    return SC_SUCCESS;
                } else {
                    // A device not yet verified is checked now; any result other than 10 yields
                    // SC_INVALID_DEVICE_ID.
                    int res = gSetup.iVerifyDevice(null, outSt, inSt);
                    if (res == 10) {

                        return SC_SUCCESS;
                    }
                    return SC_INVALID_DEVICE_ID;
                }
            } else if (gSetup.getCurrLicense() == LicenseMode.FULL_VERSION) {
                return SC_SUCCESS;
            } else if (gSetup.getCurrLicense() == LicenseMode.DEMO_MODE) {
                return SC_SUCCESS;
            } else {
                return SC_ILLEGAL_LIBRARY;
            }
        }
    }

    /**
     * Records which reader later calls should use, after refreshing streams and passing
     * iDoScVerification. It sends nothing: it only checks Setup's activity flag for that reader
     * and sets changed, so the next operation switches the device mode.
     */
    public int iSelectSCReader(int iReaderType) {

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }

        int tmp = iDoScVerification();

        if (tmp != SC_SUCCESS) {
            return tmp;
        }

        switch (iReaderType) {
            case SC_PrimarySCReader:
                if (gSetup.isPRI_SC()) {
                    primarySelected = true;
                    secondarySelected = false;
                    changed = true;
                    return SC_SUCCESS;
                } else {
                    return SC_INACTIVE_PERIPHERAL;
                }

            case SC_SecondarySCReader:
                if (gSetup.isSEC_SC()) {
                    primarySelected = false;
                    secondarySelected = true;
                    changed = true;
                    return SC_SUCCESS;
                } else {
                    return SC_INACTIVE_PERIPHERAL;
                }

            default:
                return PARAM_ERROR;
        }
    }

    /**
     * Powers up the card in the selected reader and copies the reply into bRespData, which must
     * hold at least 256 bytes. Unlike the file operations, it has no full-mode check.
     */
    public int iSCPowerUpCommand(byte bLevel, byte[] bRespData) {

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }

        int tmp = iDoScVerification();

        if (tmp != SC_SUCCESS) {
            return tmp;
        }

        // When the device is already in a smart card mode, that mode's reader must still be
        // active; the secondary case tests isSecMode rather than isSEC_SC.
        if (gSetup.iGetCurrentMode() == Setup.modePrimarySmartCard && !gSetup.isPRI_SC()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == Setup.modeSecondarySmartCard && !gSetup.isSecMode()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        // The mode switch runs when a reader was newly selected or the device is in neither smart
        // card mode; a failed switch is reported as SC_INACTIVE_PERIPHERAL.
        if (changed || (gSetup.iGetCurrentMode() != Setup.modePrimarySmartCard && gSetup.iGetCurrentMode() != Setup.modeSecondarySmartCard)) {
            int i = iResetMode();
            if (i != SC_SUCCESS) {
                return SC_INACTIVE_PERIPHERAL;
            }
        }
        if (inSt != null && outSt != null) {
            return iSCPowerUpCommand(outSt, inSt, bLevel, bRespData);
        } else {
            return SC_FAILURE;
        }
    }

    /**
     * Private power-up worker. It builds the command, frames it for the reader chosen by
     * verifyMode, drains stale input, exchanges it under the timer, and interprets the status byte
     * at res[3].
     */
    private int iSCPowerUpCommand(OutputStream outSt, InputStream inSt,
                                  byte level, byte[] bRespData) {

        byte[] cmd1;
        // Level 0 sends the single command byte 0x12; any other level is appended as one more
        // byte, so level 5 gives 12 05.
        if (level == 0) {
            cmd1 = HexString.hexToBuffer("12");
        } else {
            cmd1 = HexString.hexToBuffer("12"
                    + String.format("%02X", level));
        }

        if (inSt == null || outSt == null) {
            return SC_FAILURE;
        }

        // The success path can copy up to len - 5 bytes out of a 300-byte buffer, so callers must
        // supply at least 256 bytes.
        if (bRespData.length < 256)
            return PARAM_ERROR;

        byte[] res = new byte[300];
        if (inSt != null && outSt != null) {

            verifyMode();
            byte[] cmd;

            if (primarySelected) {
                cmd = makeCommandFormatPri(cmd1);
            } else if (secondarySelected) {
                cmd = makeCommandFormatSec(cmd1);
            } else {
                return NOT_IN_SMARTCARD_MODE;
            }

            if (help) {
                Log.d(TAG,
                        "PowerUp Command:\n" + HexString.bufferToHex(cmd));
            }

            // Discards bytes left over from earlier traffic, so the read after the send sees only
            // this reply.
            vFlushJunkData();

            // The timer must be started before sendrecv and cancelled after it; a 10-second expiry
            // sets the flag that makes sendrecv give up.
            startTimer();

            int len = sendrecv(cmd, (byte) 2, outSt, inSt, res);

            cancelTimer();

            // A len of 0 or less means nothing was read; returnCode 6 distinguishes a timeout from
            // other failures.
            if (len <= 0) {
                if (returnCode == 6) {
                    return READ_TIME_OUT;
                } else
                    return SC_FAILURE;
            }
            if (help) {
                Log.d(TAG,
                        "PowerUp Respose is: " + res.length + "\n"
                                + HexString.bufferToHex(res, 0, len));
            }
            // The status byte sits at index 3, after NAD, PCB and size.
            int resErr = getResultStat(res[3]);
            if (res[3] == 0) {
                if (help) {
                    Log.d(TAG, "> Power UP 00 Received");
                }
                // Success Case Copy Response Data
                System.arraycopy(res, 4, bRespData, 0, len - 5);
                return len - 5;
            } else if (res[3] != 0 && len == 5) {
                if (help) {
                    Log.d(TAG, "> Power UP 00 NOT Received Only one byte Recd");
                }
                System.arraycopy(res, 3, bRespData, 0, len - 4);
                return resErr;

            } else if (res[3] != 0) {

                if (help) {
                    Log.d(TAG, "> Power UP 00 NOT Received More than one byte Recd");
                }
                // A longer reply with a non-zero status is copied from the status byte onward and
                // returns len - 4, a positive count that includes the status byte at bRespData[0].
                System.arraycopy(res, 3, bRespData, 0, len - 4);
                return len - 4;

            }
            return SC_FAILURE;
        } else {
            return SC_FAILURE;
        }
    }

    /**
     * Powers down the card in the selected reader. Unlike power-up, it checks reader activity
     * before refreshing streams and runs verification only when both streams are present. It
     * returns 0 on status 0 and otherwise the mapped status code.
     */
    public int iSCPowerDown() {

        if (gSetup.iGetCurrentMode() == Setup.modePrimarySmartCard && !gSetup.isPRI_SC()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == Setup.modeSecondarySmartCard && !gSetup.isSecMode()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }
        if (inSt != null && outSt != null) {
            int tmp = iDoScVerification();
            if (tmp != SC_SUCCESS) {
                return tmp;
            }

            if (changed
                    || (gSetup.iGetCurrentMode() != Setup.modePrimarySmartCard && gSetup
                    .iGetCurrentMode() != Setup.modeSecondarySmartCard)) {
                int i = iResetMode();
                if (i != SC_SUCCESS) {
                    return SC_INACTIVE_PERIPHERAL;
                }
            }
            return iSCPowerDown(outSt, inSt);
        } else {
            return SC_FAILURE;
        }
    }

    /**
     * Sends the single command byte 0x11 and reads the reply into a 100-byte buffer; no junk flush
     * comes first.
     */
    private int iSCPowerDown(OutputStream outSt, InputStream inSt) {
        byte[] cmd1 = HexString.hexToBuffer("11");

        byte[] res = new byte[100];

        if (inSt == null || outSt == null) {
            return SC_FAILURE;
        }
        verifyMode();
        byte[] cmd;

        if (primarySelected) {
            cmd = makeCommandFormatPri(cmd1);
        } else if (secondarySelected) {
            cmd = makeCommandFormatSec(cmd1);
        } else {
            return NOT_IN_SMARTCARD_MODE;
        }

        if (inSt != null && outSt != null) {

            startTimer();

            int len = sendrecv(cmd, (byte) 2, outSt, inSt, res);

            cancelTimer();

            if (len <= 0) {
                if (returnCode == 6) {
                    return READ_TIME_OUT;
                } else
                    return SC_FAILURE;
            }

            if (help) {
                Log.d(TAG,
                        "Respose is: " + res.length + "\n"
                                + HexString.bufferToHex(res));
            }

            // res is always 100 bytes long, so the outcome rests on res[3]. A value of 0 means
            // success; anything else goes through getResultStat, which returns SC_FAILURE for
            // bytes not in GBP_ERROR_CODES.
            if (res.length > 3 && res[3] == 0) {
                return SC_SUCCESS;
            } else if (res[3] != 0) {
                int ret = getResultStat(res[3]);
                return ret;
            }

            return SC_FAILURE;
        } else {
            return SC_FAILURE;
        }
    }

    /**
     * Reports card presence and power as one of the status constants; no full-mode licence is
     * needed.
     */
    public int iSCGetCardStatus() {
        if (gSetup.iGetCurrentMode() == Setup.modePrimarySmartCard && !gSetup.isPRI_SC()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == Setup.modeSecondarySmartCard && !gSetup.isSecMode()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }
        int tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }

        if (changed
                || (gSetup.iGetCurrentMode() != Setup.modePrimarySmartCard && gSetup
                .iGetCurrentMode() != Setup.modeSecondarySmartCard)) {
            int i = iResetMode();
            if (i != SC_SUCCESS) {
                return SC_INACTIVE_PERIPHERAL;
            }
        }

        if (inSt != null && outSt != null) {
            return iSCGetCardStatus(outSt, inSt);
        } else {
            return SC_FAILURE;
        }
    }

    /**
     * Sends command byte 0x17 and reads the card state from res[4], the byte after the reader
     * status. Null streams give PARAM_ERROR here, not SC_FAILURE.
     */
    private int iSCGetCardStatus(OutputStream outSt, InputStream inSt) {
        byte[] cmd1 = HexString.hexToBuffer("17");

        byte[] res = new byte[100];

        if (inSt == null || outSt == null) {
            return PARAM_ERROR;
        }
        verifyMode();
        byte[] cmd;

        if (primarySelected) {
            cmd = makeCommandFormatPri(cmd1);
        } else if (secondarySelected) {
            cmd = makeCommandFormatSec(cmd1);
        } else {
            return NOT_IN_SMARTCARD_MODE;
        }

        startTimer();

        // resLen only has to be positive for sendrecv to read; its value does not limit the read.
        int len = sendrecv(cmd, (byte) 5, outSt, inSt, res);

        cancelTimer();

        if (len <= 0) {
            if (returnCode == 6) {
                return READ_TIME_OUT;
            } else
                return SC_FAILURE;
        }
        if (help) {
            Log.d(TAG, "Respose is: " + res.length + "\n"
                    + HexString.bufferToHex(res));
        }

        // Mapping of res[4]: 0x00 is not inserted, 0x04 is inserted but unpowered, 0x06 or 0x07 is
        // inserted and powered, and 0xF8 is too much power. 0xA2 and every other byte give
        // CARD_MALFUNCTION.
        if (res.length > 4) {
            if (res[4] == 0x00) {
                return SC_NOT_INSERTED;
            } else if (res[4] == 0x04) {
                return SC_INSERTED_BUT_NOT_POWERED;
            } else if (res[4] == 0x06 || res[4] == 0x07) {
                return SC_INSERTED_AND_POWERED;
            } else if (res[4] == (byte) 0xA2) {
                return CARD_MALFUNCTION;
            } else if (res[4] == (byte) 0xF8) {
                return CARD_CONSUMING_MORE_POWER;
            } else {
                return CARD_MALFUNCTION;
            }
        }
        return SC_FAILURE;
    }

    /**
     * Deletes a file on the card; full mode is required. stFileName is hex text of the file
     * identifier or name, and the reply goes to bResponseBuffer through iSendReceiveApduCommand.
     */
    public int iSCDeleteFile(int iTypeFile, String stFileName, byte[] bResponseBuffer) {

        if (!gSetup.isFullMode()) {
            return SC_DEMO_VERSION;
        }

        if (gSetup.iGetCurrentMode() == Setup.modePrimarySmartCard && !gSetup.isPRI_SC()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == Setup.modeSecondarySmartCard && !gSetup.isSecMode()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }
        int tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }

        if (changed
                || (gSetup.iGetCurrentMode() != Setup.modePrimarySmartCard && gSetup
                .iGetCurrentMode() != Setup.modeSecondarySmartCard)) {
            int i = iResetMode();
            if (i != SC_SUCCESS) {
                return SC_INACTIVE_PERIPHERAL;
            }
        }
        if (inSt != null && outSt != null) {
            return iSCDeleteFile(outSt, inSt, iTypeFile, stFileName,
                    bResponseBuffer);
        } else {
            return SC_FAILURE;
        }
    }

    /**
     * Builds a DELETE APDU with CLA 00, P1 taken from the file type, P2 0x04, the file name as
     * data and Le 0, then hands it to sendCMD.
     */
    private int iSCDeleteFile(OutputStream outSt, InputStream inSt,
                              int itypeFile, String stFileName, byte[] bResponseBuffer) {
        // Preparing data
        byte P1 = (byte) 0x00;
        byte P2 = (byte) 0x00;
        byte lc = (byte) 0x00;
        byte le = (byte) 0x00;
        byte[] fileNameBytes = new byte[0];
        if (inSt == null || outSt == null) {
            // Invalid input parameters
            return PARAM_ERROR;
        }
        try {
            // A null or empty name sends no data and lc 0, so the APDU carries only Le after P2.
            if (stFileName == null || stFileName.equals("")) {
                lc = (byte) 0x00;
            } else {
                fileNameBytes = HexString.hexToBuffer(stFileName);
                lc = (byte) fileNameBytes.length;
                // The length check comes after the cast, but an over-long name returns before lc
                // is used; a 300-byte name would otherwise wrap lc to 44.
                if (fileNameBytes.length > 249) {
                    // Invalid input parameters
                    Log.e(TAG, "The fileNameBytes Length <" + fileNameBytes.length
                            + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }
            }

            // P1 selects the addressing: 0x00 for master file and file ID, 0x04 for name, and 0x02
            // for elementary file ID. P2 is 0x04 in every case.
            switch (itypeFile) {
                case SC_MASTER_FILE:
                    P1 = (byte) 0x00;// Master File
                    P2 = (byte) 0x04;
                    return sendCMD(CMD_DELETE, P1, P2, lc, fileNameBytes, le,
                            outSt, inSt, bResponseBuffer);

                case SC_DEDICATED_FILE_NAME:
                    P1 = (byte) 0x04;// Dedicated File by Name
                    P2 = (byte) 0x04;
                    return sendCMD(CMD_DELETE, P1, P2, lc, fileNameBytes, le,
                            outSt, inSt, bResponseBuffer);

                case SC_DEDICATED_FILE_ID:
                    P1 = (byte) 0x00;// Dedicated File by ID
                    P2 = (byte) 0x04;
                    return sendCMD(CMD_DELETE, P1, P2, lc, fileNameBytes, le,
                            outSt, inSt, bResponseBuffer);
                case SC_ELEMENTARY_FILE_ID:
                    P1 = (byte) 0x02;// Elementary File by ID
                    P2 = (byte) 0x04;
                    return sendCMD(CMD_DELETE, P1, P2, lc, fileNameBytes, le,
                            outSt, inSt, bResponseBuffer);
                default:
                    return PARAM_ERROR;

            }// end switch case

        } catch (NumberFormatException nfe) {
            // Any NumberFormatException raised while converting the hex text or building the
            // command becomes PARAM_ERROR.
            return PARAM_ERROR;
        }
    }

    /**
     * Selects a file on the card, with the same gates and argument rules as iSCDeleteFile.
     */
    public int iSCSelectFile(int iTypeFile, String stFileName,
                             byte[] bResponseBuffer) {

        if (!gSetup.isFullMode()) {
            return SC_DEMO_VERSION;
        }

        if (gSetup.iGetCurrentMode() == Setup.modePrimarySmartCard && !gSetup.isPRI_SC()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == Setup.modeSecondarySmartCard && !gSetup.isSecMode()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }
        int tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }

        if (changed
                || (gSetup.iGetCurrentMode() != Setup.modePrimarySmartCard && gSetup
                .iGetCurrentMode() != Setup.modeSecondarySmartCard)) {
            int i = iResetMode();
            if (i != SC_SUCCESS) {
                return SC_INACTIVE_PERIPHERAL;
            }
        }
        if (inSt != null && outSt != null) {
            return iSCSelectFile(outSt, inSt, iTypeFile, stFileName,
                    bResponseBuffer);
        } else {
            return SC_FAILURE;
        }
    }

    /**
     * Built the same way as the delete worker, except INS is CMD_SELECT, so the same P1/P2 table
     * and 249-byte name limit apply.
     */
    private int iSCSelectFile(OutputStream outSt, InputStream inSt,
                              int itypeFile, String stFileName, byte[] bResponseBuffer) {
        // Preparing data
        byte P1 = (byte) 0x00;
        byte P2 = (byte) 0x00;
        byte lc = (byte) 0x00;
        byte le = (byte) 0x00;
        byte[] fileNameBytes = new byte[0];
        if (inSt == null || outSt == null) {
            // Invalid input parameters
            return PARAM_ERROR;
        }
        try {
            if (stFileName == null || stFileName.equals("")) {
                lc = (byte) 0x00;
            } else {
                fileNameBytes = HexString.hexToBuffer(stFileName);
                lc = (byte) fileNameBytes.length;
                if (fileNameBytes.length > 249) {
                    // Invalid input parameters
                    Log.e(TAG, "The fileNameBytes Length <" + fileNameBytes.length
                            + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }
            }

            switch (itypeFile) {
                case SC_MASTER_FILE:
                    P1 = (byte) 0x00;// Master File
                    P2 = (byte) 0x04;
                    return sendCMD(CMD_SELECT, P1, P2, lc, fileNameBytes, le,
                            outSt, inSt, bResponseBuffer);

                case SC_DEDICATED_FILE_NAME:
                    P1 = (byte) 0x04;// Dedicated File by Name
                    P2 = (byte) 0x04;
                    return sendCMD(CMD_SELECT, P1, P2, lc, fileNameBytes, le,
                            outSt, inSt, bResponseBuffer);

                case SC_DEDICATED_FILE_ID:
                    P1 = (byte) 0x00;// Dedicated File by ID
                    P2 = (byte) 0x04;
                    return sendCMD(CMD_SELECT, P1, P2, lc, fileNameBytes, le,
                            outSt, inSt, bResponseBuffer);
                case SC_ELEMENTARY_FILE_ID:
                    P1 = (byte) 0x02;// Elementary File by ID
                    P2 = (byte) 0x04;
                    return sendCMD(CMD_SELECT, P1, P2, lc, fileNameBytes, le,
                            outSt, inSt, bResponseBuffer);
                default:
                    return PARAM_ERROR;

            }// end switch case

        } catch (NumberFormatException nfe) {
            return PARAM_ERROR;
        }
    }

    /**
     * Activates a file; it has the same gates as the other file operations, and full mode is
     * required.
     */
    public int iSCActivateFile(int iTypeFile, String stFileName,
                               byte[] bResponseBuffer) {

        if (!gSetup.isFullMode()) {
            return SC_DEMO_VERSION;
        }

        if (gSetup.iGetCurrentMode() == Setup.modePrimarySmartCard && !gSetup.isPRI_SC()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == Setup.modeSecondarySmartCard && !gSetup.isSecMode()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }
        int tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }

        if (changed
                || (gSetup.iGetCurrentMode() != Setup.modePrimarySmartCard && gSetup
                .iGetCurrentMode() != Setup.modeSecondarySmartCard)) {
            int i = iResetMode();
            if (i != SC_SUCCESS) {
                return SC_INACTIVE_PERIPHERAL;
            }
        }
        if (inSt != null && outSt != null) {
            return iSCActivateFile(outSt, inSt, iTypeFile, stFileName,
                    bResponseBuffer);
        } else {
            return SC_FAILURE;
        }
    }

    /**
     * Same construction as the delete worker, with INS CMD_ACTIVATE.
     */
    private int iSCActivateFile(OutputStream outSt, InputStream inSt,
                                int itypeFile, String stFileName, byte[] bResponseBuffer) {
        // Preparing data
        byte P1 = (byte) 0x00;
        byte P2 = (byte) 0x00;
        byte lc = (byte) 0x00;
        byte le = (byte) 0x00;
        byte[] fileNameBytes = new byte[0];
        if (inSt == null || outSt == null) {
            // Invalid input parameters
            return PARAM_ERROR;
        }
        try {
            if (stFileName == null || stFileName.equals("")) {
                lc = (byte) 0x00;
            } else {
                fileNameBytes = HexString.hexToBuffer(stFileName);
                lc = (byte) fileNameBytes.length;
                if (fileNameBytes.length > 249) {
                    // Invalid input parameters
                    Log.e(TAG, "The fileNameBytes Length <" + fileNameBytes.length
                            + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }
            }

            switch (itypeFile) {
                case SC_MASTER_FILE:
                    P1 = (byte) 0x00;// Master File
                    P2 = (byte) 0x04;
                    return sendCMD(CMD_ACTIVATE, P1, P2, lc, fileNameBytes, le,
                            outSt, inSt, bResponseBuffer);

                case SC_DEDICATED_FILE_NAME:
                    P1 = (byte) 0x04;// Dedicated File by Name
                    P2 = (byte) 0x04;
                    return sendCMD(CMD_ACTIVATE, P1, P2, lc, fileNameBytes, le,
                            outSt, inSt, bResponseBuffer);

                case SC_DEDICATED_FILE_ID:
                    P1 = (byte) 0x00;// Dedicated File by ID
                    P2 = (byte) 0x04;
                    return sendCMD(CMD_ACTIVATE, P1, P2, lc, fileNameBytes, le,
                            outSt, inSt, bResponseBuffer);
                case SC_ELEMENTARY_FILE_ID:
                    P1 = (byte) 0x02;// Elementary File by ID
                    P2 = (byte) 0x04;
                    return sendCMD(CMD_ACTIVATE, P1, P2, lc, fileNameBytes, le,
                            outSt, inSt, bResponseBuffer);
                default:
                    return PARAM_ERROR;

            }// end switch case

        } catch (NumberFormatException nfe) {
            return PARAM_ERROR;
        }
    }

    /**
     * Deactivates a file; full mode is required, with the same gates as the other file operations.
     */
    public int iSCDeactivateFile(int iTypeFile, String stFileName,
                                 byte[] bResponseBuffer) {

        if (!gSetup.isFullMode()) {
            return SC_DEMO_VERSION;
        }

        if (gSetup.iGetCurrentMode() == Setup.modePrimarySmartCard && !gSetup.isPRI_SC()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == Setup.modeSecondarySmartCard && !gSetup.isSecMode()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }
        int tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }

        if (changed
                || (gSetup.iGetCurrentMode() != Setup.modePrimarySmartCard && gSetup
                .iGetCurrentMode() != Setup.modeSecondarySmartCard)) {
            int i = iResetMode();
            if (i != SC_SUCCESS) {
                return SC_INACTIVE_PERIPHERAL;
            }
        }
        if (inSt != null && outSt != null) {
            return iSCDeactivateFile(outSt, inSt, iTypeFile, stFileName,
                    bResponseBuffer);
        } else {
            return SC_FAILURE;
        }
    }

    /**
     * Same construction as the delete worker, with INS CMD_DEACTIVATE.
     */
    private int iSCDeactivateFile(OutputStream outSt, InputStream inSt,
                                  int itypeFile, String stFileName, byte[] bResponseBuffer) {
        // Preparing data
        byte P1 = (byte) 0x00;
        byte P2 = (byte) 0x00;
        byte lc = (byte) 0x00;
        byte le = (byte) 0x00;
        byte[] fileNameBytes = new byte[0];
        if (inSt == null || outSt == null) {
            // Invalid input parameters
            return PARAM_ERROR;
        }
        try {
            if (stFileName == null || stFileName.equals("")) {
                lc = (byte) 0x00;
            } else {
                fileNameBytes = HexString.hexToBuffer(stFileName);
                lc = (byte) fileNameBytes.length;
                if (fileNameBytes.length > 249) {
                    // Invalid input parameters
                    Log.e(TAG, "The fileNameBytes Length <" + fileNameBytes.length
                            + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }
            }

            switch (itypeFile) {
                case SC_MASTER_FILE:
                    P1 = (byte) 0x00;// Master File
                    P2 = (byte) 0x04;
                    return sendCMD(CMD_DEACTIVATE, P1, P2, lc, fileNameBytes, le,
                            outSt, inSt, bResponseBuffer);

                case SC_DEDICATED_FILE_NAME:
                    P1 = (byte) 0x04;// Dedicated File by Name
                    P2 = (byte) 0x04;
                    return sendCMD(CMD_DEACTIVATE, P1, P2, lc, fileNameBytes, le,
                            outSt, inSt, bResponseBuffer);

                case SC_DEDICATED_FILE_ID:
                    P1 = (byte) 0x00;// Dedicated File by ID
                    P2 = (byte) 0x04;
                    return sendCMD(CMD_DEACTIVATE, P1, P2, lc, fileNameBytes, le,
                            outSt, inSt, bResponseBuffer);
                case SC_ELEMENTARY_FILE_ID:
                    P1 = (byte) 0x02;// Elementary File by ID
                    P2 = (byte) 0x04;
                    return sendCMD(CMD_DEACTIVATE, P1, P2, lc, fileNameBytes, le,
                            outSt, inSt, bResponseBuffer);
                default:
                    return PARAM_ERROR;

            }// end switch case

        } catch (NumberFormatException nfe) {
            return PARAM_ERROR;
        }
    }

    /**
     * Creates a file from stFileDetails, hex text that is sent unchanged as the APDU data; full
     * mode is required.
     */
    public int iSCCreateFile(String stFileDetails, byte[] bResponseBuffer) {

        if (!gSetup.isFullMode()) {
            return SC_DEMO_VERSION;
        }

        if (gSetup.iGetCurrentMode() == Setup.modePrimarySmartCard && !gSetup.isPRI_SC()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == Setup.modeSecondarySmartCard && !gSetup.isSecMode()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }
        int tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }

        if (changed
                || (gSetup.iGetCurrentMode() != Setup.modePrimarySmartCard && gSetup
                .iGetCurrentMode() != Setup.modeSecondarySmartCard)) {
            int i = iResetMode();
            if (i != SC_SUCCESS) {
                return SC_INACTIVE_PERIPHERAL;
            }
        }
        if (inSt != null && outSt != null) {
            return iSCCreateFile(outSt, inSt, stFileDetails, bResponseBuffer);
        } else {
            return SC_FAILURE;
        }
    }

    /**
     * Builds a CREATE APDU with P1 and P2 both 0 and Le 0. The details string has the same
     * 249-byte limit and empty-string handling as the file names.
     */
    private int iSCCreateFile(OutputStream outSt, InputStream inSt,
                              String stFileDetails, byte[] bResponseBuffer) {
        // Preparing data
        byte P1 = (byte) 0x00;
        byte P2 = (byte) 0x00;
        byte lc = (byte) 0x00;
        byte le = (byte) 0x00;
        byte[] fileNameBytes = new byte[0];
        if (inSt == null || outSt == null) {
            // Invalid input parameters
            return PARAM_ERROR;
        }
        try {
            if (stFileDetails == null || stFileDetails.equals("")) {
                lc = (byte) 0x00;
            } else {
                fileNameBytes = HexString.hexToBuffer(stFileDetails);
                lc = (byte) fileNameBytes.length;
                if (fileNameBytes.length > 249) {
                    // Invalid input parameters
                    Log.e(TAG, "The stFileDetails Length <" + fileNameBytes.length
                            + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }
            }
            P1 = (byte) 0x00;
            P2 = (byte) 0x00;
            return sendCMD(CMD_CREATE, P1, P2, lc, fileNameBytes, le, outSt,
                    inSt, bResponseBuffer);

        } catch (NumberFormatException nfe) {
            return PARAM_ERROR;
        }
    }

    /**
     * Reads binary data from the current file or a short-ID file. P1, P2 and le go into the APDU
     * as given, apart from the short-ID adjustment in the worker.
     */
    public int iSCReadBinary(boolean blShortFileId, byte P1,
                             byte P2, byte le, byte[] bResponseBuffer) {

        if (!gSetup.isFullMode()) {
            return SC_DEMO_VERSION;
        }

        if (gSetup.iGetCurrentMode() == Setup.modePrimarySmartCard && !gSetup.isPRI_SC()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == Setup.modeSecondarySmartCard && !gSetup.isSecMode()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }
        int tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }

        if (changed
                || (gSetup.iGetCurrentMode() != Setup.modePrimarySmartCard && gSetup
                .iGetCurrentMode() != Setup.modeSecondarySmartCard)) {
            int i = iResetMode();
            if (i != SC_SUCCESS) {
                return SC_INACTIVE_PERIPHERAL;
            }
        }

        if (inSt != null && outSt != null) {
            return iSCReadBinary(outSt, inSt, blShortFileId, P1, P2, le,
                    bResponseBuffer);
        } else {
            return SC_FAILURE;
        }
    }

    /**
     * Read-binary worker: there is no payload, so all it adds is the short-ID adjustment before
     * sendCMD.
     */
    private int iSCReadBinary(OutputStream outSt, InputStream inSt,
                              boolean bShortFileId, byte P1, byte P2, byte le, byte[] bResponseBuffer) {
        // Preparing data
        byte lc = (byte) 0x00;
        byte[] emptyDataBytes = new byte[0];
        if (inSt == null || outSt == null) {
            // Invalid input parameters
            return PARAM_ERROR;
        }

        if (bShortFileId) {
            // Subtracting 0x80 in byte arithmetic flips the top bit: P1 0x05 becomes 0x85, but P1
            // 0x85 becomes 0x05.
            P1 = (byte) (P1 - 0x80);// Short File ID
        }

        // Read commands carry no data, so lc is 0 and the APDU is CLA INS P1 P2 Le.
        return sendCMD(CMD_READ_BINARY, P1, P2, lc, emptyDataBytes, le, outSt,
                inSt, bResponseBuffer);
    }

    /**
     * Reads a record, with bRecNo placed in P1 and P2 passed through; full mode is required.
     */
    public int iSCReadRecord(byte bRecNo, byte P2, byte le, byte[] bResponseBuffer) {

        if (!gSetup.isFullMode()) {
            return SC_DEMO_VERSION;
        }

        if (gSetup.iGetCurrentMode() == Setup.modePrimarySmartCard && !gSetup.isPRI_SC()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == Setup.modeSecondarySmartCard && !gSetup.isSecMode()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }
        int tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }

        if (changed
                || (gSetup.iGetCurrentMode() != Setup.modePrimarySmartCard && gSetup
                .iGetCurrentMode() != Setup.modeSecondarySmartCard)) {
            int i = iResetMode();
            if (i != SC_SUCCESS) {
                return SC_INACTIVE_PERIPHERAL;
            }
        }

        if (inSt != null && outSt != null) {
            return iSCReadRecord(outSt, inSt, bRecNo, P2, le, bResponseBuffer);
        } else {
            return SC_FAILURE;
        }
    }

    private int iSCReadRecord(OutputStream outSt, InputStream inSt,
                              byte recNo, byte P2, byte le, byte[] bResponseBuffer) {
        // Preparing data
        byte lc = (byte) 0x00;
        byte[] emptyDataBytes = new byte[0];
        if (inSt == null || outSt == null) {
            // Invalid input parameters
            return PARAM_ERROR;
        }
        // recNo is sent as P1 unchanged, with no data and the caller's Le.
        return sendCMD(CMD_READ_RECORD, recNo, P2, lc, emptyDataBytes, le,
                outSt, inSt, bResponseBuffer);
    }

    /**
     * Convenience overload: sets the short-ID bit in P1 and delegates to the byte overload, which
     * does all the gating.
     */
    public int iSCWriteBinary(boolean blShortFileId, byte P1,
                              byte P2, String stBinaryData, byte[] bResponseBuffer) {

        if (blShortFileId) {
            // OR sets the top bit without clearing it, so P1 0x05 becomes 0x85 and 0x85 stays
            // 0x85, unlike the subtraction used by read, update and erase.
            P1 = (byte) (P1 | 0x80);// Short File ID
        }
        return iSCWriteBinary(P1, P2, stBinaryData, bResponseBuffer);
    }

    /**
     * Writes binary data given as hex text; P1 and P2 are sent unchanged.
     */
    public int iSCWriteBinary(byte P1, byte P2, String stBinaryData,
                              byte[] bResponseBuffer) {

        if (!gSetup.isFullMode()) {
            return SC_DEMO_VERSION;
        }

        if (gSetup.iGetCurrentMode() == Setup.modePrimarySmartCard && !gSetup.isPRI_SC()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == Setup.modeSecondarySmartCard && !gSetup.isSecMode()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }
        int tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }

        if (changed
                || (gSetup.iGetCurrentMode() != Setup.modePrimarySmartCard && gSetup
                .iGetCurrentMode() != Setup.modeSecondarySmartCard)) {
            int i = iResetMode();
            if (i != SC_SUCCESS) {
                return SC_INACTIVE_PERIPHERAL;
            }
        }
        if (inSt != null && outSt != null) {
            return iSCWriteBinary1(outSt, inSt, P1, P2, stBinaryData,
                    bResponseBuffer);
        } else {
            return SC_FAILURE;
        }
    }

    /**
     * Converts the hex payload, rejects payloads over 249 bytes, and sends a WRITE BINARY APDU
     * with Le 0.
     */
    private int iSCWriteBinary1(OutputStream outSt, InputStream inSt, byte P1,
                                byte P2, String stBinaryData, byte[] bResponseBuffer) {
        // Preparing data
        byte lc = (byte) 0x00;
        byte le = (byte) 0x00;
        byte[] binDataBytes = new byte[0];
        if (inSt == null || outSt == null) {
            // Invalid input parameters
            return PARAM_ERROR;
        }
        try {
            if (stBinaryData == null || stBinaryData.equals("")) {
                lc = (byte) 0x00;
            } else {
                binDataBytes = HexString.hexToBuffer(stBinaryData);
                if (help) {
                    Log.d(TAG,
                            "The stBinaryData Length is: "
                                    + binDataBytes.length);
                }
                if (binDataBytes.length > 249) {
                    // Invalid input parameters
                    Log.e(TAG, "The Binary Data Length <" + binDataBytes.length
                            + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }
                // Here lc is set only after the length check, so it never holds a wrapped value.
                lc = (byte) (binDataBytes.length);
                if (help) {
                    Log.d(TAG,
                            "The Lc Length is: "
                                    + lc
                                    + " : "
                                    + String.format("%d - %02X", lc, lc));
                }
            }
            return sendCMD(CMD_WRITE_BINARY, P1, P2, lc, binDataBytes, le,
                    outSt, inSt, bResponseBuffer);
        } catch (NumberFormatException nfe) {
            return PARAM_ERROR;
        }
    }

    /**
     * Writes a record from hex text, with the record number in P1; full mode is required.
     */
    public int iSCWriteRecord(byte bRecNo, byte P2, String stBinaryData,
                              byte[] bResponseBuffer) {

        if (!gSetup.isFullMode()) {
            return SC_DEMO_VERSION;
        }

        if (gSetup.iGetCurrentMode() == Setup.modePrimarySmartCard && !gSetup.isPRI_SC()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == Setup.modeSecondarySmartCard && !gSetup.isSecMode()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }
        int tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }

        if (changed
                || (gSetup.iGetCurrentMode() != Setup.modePrimarySmartCard && gSetup
                .iGetCurrentMode() != Setup.modeSecondarySmartCard)) {
            int i = iResetMode();
            if (i != SC_SUCCESS) {
                return SC_INACTIVE_PERIPHERAL;
            }
        }

        if (inSt != null && outSt != null) {
            return iSCWriteRecord(outSt, inSt, bRecNo, P2, stBinaryData,
                    bResponseBuffer);
        } else {
            return SC_FAILURE;
        }
    }

    /**
     * WRITE RECORD APDU: recNo as P1 and the payload as data, with the 249-byte limit and Le 0.
     */
    private int iSCWriteRecord(OutputStream outSt, InputStream inSt,
                               byte recNo, byte P2, String stBinaryData, byte[] bResponseBuffer) {
        // Preparing data
        byte lc = (byte) 0x00;
        byte le = (byte) 0x00;
        byte[] binDataBytes = new byte[0];
        if (inSt == null || outSt == null) {
            // Invalid input parameters
            return PARAM_ERROR;
        }
        try {
            if (stBinaryData == null || stBinaryData.equals("")) {
                lc = (byte) 0x00;
            } else {
                binDataBytes = HexString.hexToBuffer(stBinaryData);
                lc = (byte) binDataBytes.length;
                if (binDataBytes.length > 249) {
                    // Invalid input parameters
                    Log.e(TAG, "The stBinaryData Length <" + binDataBytes.length
                            + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }
            }
            return sendCMD(CMD_WRITE_RECORD, recNo, P2, lc, binDataBytes, le,
                    outSt, inSt, bResponseBuffer);
        } catch (NumberFormatException nfe) {
            return PARAM_ERROR;
        }
    }

    /**
     * Updates binary data, with the same gates and payload rules as the write operations.
     */
    public int iSCUpdateBinary(boolean blShortFileId, byte P1,
                               byte P2, String stBinaryData, byte[] bResponseBuffer) {

        if (!gSetup.isFullMode()) {
            return SC_DEMO_VERSION;
        }

        if (gSetup.iGetCurrentMode() == Setup.modePrimarySmartCard && !gSetup.isPRI_SC()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == Setup.modeSecondarySmartCard && !gSetup.isSecMode()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }
        int tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }

        if (changed
                || (gSetup.iGetCurrentMode() != Setup.modePrimarySmartCard && gSetup
                .iGetCurrentMode() != Setup.modeSecondarySmartCard)) {
            int i = iResetMode();
            if (i != SC_SUCCESS) {
                return SC_INACTIVE_PERIPHERAL;
            }
        }

        if (inSt != null && outSt != null) {
            return iSCUpdateBinary(outSt, inSt, blShortFileId, P1, P2,
                    stBinaryData, bResponseBuffer);
        } else {
            return SC_FAILURE;
        }
    }

    /**
     * Unlike iSCWriteBinary, this worker applies the short-ID adjustment by subtracting 0x80,
     * after the payload is converted.
     */
    private int iSCUpdateBinary(OutputStream outSt, InputStream inSt,
                                boolean bShortFileId, byte P1, byte P2, String binaryData, byte[] bResponseBuffer) {
        // Preparing data
        byte lc = (byte) 0x00;
        byte le = (byte) 0x00;
        byte[] binDataBytes = new byte[0];
        if (inSt == null || outSt == null) {
            // Invalid input parameters
            return PARAM_ERROR;
        }

        try {
            if (binaryData == null || binaryData.equals("")) {
                lc = (byte) 0x00;
            } else {
                binDataBytes = HexString.hexToBuffer(binaryData);
                lc = (byte) binDataBytes.length;
                if (binDataBytes.length > 249) {
                    // Invalid input parameters
                    Log.e(TAG, "The stBinaryData Length <" + binDataBytes.length
                            + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }
            }

            if (bShortFileId) {
                P1 = (byte) (P1 - 0x80);// Short File ID
            }
            return sendCMD(CMD_UPDATE_BINARY, P1, P2, lc, binDataBytes, le,
                    outSt, inSt, bResponseBuffer);
        } catch (NumberFormatException nfe) {
            return PARAM_ERROR;
        }
    }

    /**
     * Updates a record from hex text, with the record number in P1.
     */
    public int iSCUpdateRecord(byte bRecNo, byte P2, String stBinaryData, byte[] bResponseBuffer) {

        if (!gSetup.isFullMode()) {
            return SC_DEMO_VERSION;
        }

        if (gSetup.iGetCurrentMode() == Setup.modePrimarySmartCard && !gSetup.isPRI_SC()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == Setup.modeSecondarySmartCard && !gSetup.isSecMode()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }
        int tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }

        if (changed
                || (gSetup.iGetCurrentMode() != Setup.modePrimarySmartCard && gSetup
                .iGetCurrentMode() != Setup.modeSecondarySmartCard)) {
            int i = iResetMode();
            if (i != SC_SUCCESS) {
                return SC_INACTIVE_PERIPHERAL;
            }
        }

        if (inSt != null && outSt != null) {
            return iSCUpdateRecord(outSt, inSt, bRecNo, P2, stBinaryData, bResponseBuffer);
        } else {
            return SC_FAILURE;
        }
    }

    /**
     * UPDATE RECORD APDU, built like the write-record one but with INS CMD_UPDATE_RECORD.
     */
    private int iSCUpdateRecord(OutputStream outSt, InputStream inSt,
                                byte recNo, byte P2, String stBinaryData, byte[] bResponseBuffer) {
        // Preparing data
        byte lc = (byte) 0x00;
        byte le = (byte) 0x00;
        byte[] binDataBytes = new byte[0];
        if (inSt == null || outSt == null) {
            // Invalid input parameters
            return PARAM_ERROR;
        }
        try {
            if (stBinaryData == null || stBinaryData.equals("")) {
                lc = (byte) 0x00;
            } else {
                binDataBytes = HexString.hexToBuffer(stBinaryData);
                lc = (byte) binDataBytes.length;
                if (binDataBytes.length > 249) {
                    // Invalid input parameters
                    Log.e(TAG, "The stBinaryData Length <" + binDataBytes.length
                            + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }
            }
            return sendCMD(CMD_UPDATE_RECORD, recNo, P2, lc, binDataBytes, le,
                    outSt, inSt, bResponseBuffer);
        } catch (NumberFormatException nfe) {
            return PARAM_ERROR;
        }
    }

    /**
     * Erases binary data; an optional hex payload is sent as APDU data.
     */
    public int iSCEraseBinary(boolean blShortFileId, byte P1,
                              byte P2, String stBinaryData, byte[] bResponseBuffer) {

        if (!gSetup.isFullMode()) {
            return SC_DEMO_VERSION;
        }

        if (gSetup.iGetCurrentMode() == Setup.modePrimarySmartCard && !gSetup.isPRI_SC()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == Setup.modeSecondarySmartCard && !gSetup.isSecMode()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }
        int tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }

        if (changed
                || (gSetup.iGetCurrentMode() != Setup.modePrimarySmartCard && gSetup
                .iGetCurrentMode() != Setup.modeSecondarySmartCard)) {
            int i = iResetMode();
            if (i != SC_SUCCESS) {
                return SC_INACTIVE_PERIPHERAL;
            }
        }

        if (inSt != null && outSt != null) {
            return iSCEraseBinary(outSt, inSt, blShortFileId, P1, P2,
                    stBinaryData, bResponseBuffer);
        } else {
            return SC_FAILURE;
        }
    }

    /**
     * ERASE BINARY APDU: the payload is checked like the writes, and the short-ID adjustment
     * subtracts 0x80.
     */
    private int iSCEraseBinary(OutputStream outSt, InputStream inSt,
                               boolean bShortFileId, byte P1, byte P2, String stBinaryData, byte[] bResponseBuffer) {
        // Preparing data
        byte lc = (byte) 0x00;
        byte le = (byte) 0x00;
        byte[] binDataBytes = new byte[0];
        if (inSt == null || outSt == null) {
            // Invalid input parameters
            return PARAM_ERROR;
        }
        try {
            if (stBinaryData == null || stBinaryData.equals("")) {
                lc = (byte) 0x00;
            } else {
                binDataBytes = HexString.hexToBuffer(stBinaryData);
                lc = (byte) binDataBytes.length;
                if (binDataBytes.length > 249) {
                    // Invalid input parameters
                    Log.e(TAG, "The stBinaryData Length <" + binDataBytes.length
                            + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }
            }

            if (bShortFileId) {
                P1 = (byte) (P1 - 0x80);// Short File ID
            }

            return sendCMD(CMD_ERASE_BINARY, P1, P2, lc, binDataBytes, le,
                    outSt, inSt, bResponseBuffer);
        } catch (NumberFormatException nfe) {
            return PARAM_ERROR;
        }
    }

    /**
     * Appends a record. P1 and P2 are sent as given, and the hex payload becomes the APDU data.
     */
    public int iSCAppendRecord(byte P1, byte P2,
                               String stBinaryData, byte[] bResponseBuffer) {

        if (!gSetup.isFullMode()) {
            return SC_DEMO_VERSION;
        }

        if (gSetup.iGetCurrentMode() == Setup.modePrimarySmartCard && !gSetup.isPRI_SC()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == Setup.modeSecondarySmartCard && !gSetup.isSecMode()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }
        int tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }

        if (changed
                || (gSetup.iGetCurrentMode() != Setup.modePrimarySmartCard && gSetup
                .iGetCurrentMode() != Setup.modeSecondarySmartCard)) {
            int i = iResetMode();
            if (i != SC_SUCCESS) {
                return SC_INACTIVE_PERIPHERAL;
            }
        }

        if (inSt != null && outSt != null) {
            return iSCAppendRecord(outSt, inSt, P1, P2, stBinaryData, bResponseBuffer);
        } else {
            return SC_FAILURE;
        }
    }

    /**
     * APPEND RECORD APDU, built like the other record writes but with INS CMD_APPEND_RECORD.
     */
    private int iSCAppendRecord(OutputStream outSt, InputStream inSt,
                                byte P1, byte P2, String stBinaryData, byte[] bResponseBuffer) {
        // Preparing data
        byte lc = (byte) 0x00;
        byte le = (byte) 0x00;
        byte[] binDataBytes = new byte[0];
        if (inSt == null || outSt == null) {
            // Invalid input parameters
            return PARAM_ERROR;
        }
        try {
            if (stBinaryData == null || stBinaryData.equals("")) {
                lc = (byte) 0x00;
            } else {
                binDataBytes = HexString.hexToBuffer(stBinaryData);
                lc = (byte) binDataBytes.length;
                if (binDataBytes.length > 249) {
                    // Invalid input parameters
                    Log.e(TAG, "The stBinaryData Length <" + binDataBytes.length
                            + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }
            }
            return sendCMD(CMD_APPEND_RECORD, P1, P2, lc, binDataBytes, le,
                    outSt, inSt, bResponseBuffer);
        } catch (NumberFormatException nfe) {
            return PARAM_ERROR;
        }
    }

    /**
     * Serialises an APDU with CLA 0x00 and sends its hex text through iSendReceiveApduCommand.
     * That call's return value, a data count or an error code, becomes this method's result.
     */
    private int sendCMD(byte ins, byte P1, byte P2, byte lc, byte[] data,
                        byte le, OutputStream outSt, InputStream inSt, byte[] bResponseBuffer) {

        byte cla = 0x00;

        ByteBuffer arrCmd = new ByteBuffer();
        byte[] arrAPDU = {cla, ins, P1, P2};

        int ile = 0;
        int ilc = 0;

        // lc and le are treated as unsigned lengths from 0 to 255 when the layout is chosen.
        ilc = (int) (lc) & (0xFF);
        ile = (int) (le) & (0xFF);

        if (inSt == null || outSt == null) {
            // Invalid input parameters
            return PARAM_ERROR;
        }

        if (ilc < 0 && ile < 0) { // no lc no le

            arrCmd.appendBytes(arrAPDU);

        } else if (ilc <= 0 && ile >= 0) {// lc=0 le present

            // With no data, for example READ BINARY with le 0x10, the APDU is 00 B0 P1 P2 10.
            arrCmd.appendBytes(arrAPDU);
            arrCmd.appendByte(le);

        } else if (ilc > 0 && ile < 0) {// lc present no le

            arrCmd.appendBytes(arrAPDU);
            arrCmd.appendByte(lc);
            arrCmd.appendBytes(data);

        } else if (ilc > 0 && ile >= 0) {// lc and le present

            // With data, for example a 3-byte write, the APDU is 00 D0 P1 P2 03 d1 d2 d3 00: six
            // bytes plus the data. A 248-byte payload therefore makes 254 bytes, or 255 with the
            // prefix byte added by iSendReceiveApduCommand, the most that method accepts.
            arrCmd.appendBytes(arrAPDU);
            arrCmd.appendByte(lc);
            arrCmd.appendBytes(data);
            arrCmd.appendByte(le);

        } else {
            // Invalid input parameters
            return PARAM_ERROR;
        }
        byte apdu[] = arrCmd.getBuffer();
        String apduCommand = HexString.bufferToHex(apdu);

        if (help) {
            Log.e(TAG, "APDU Command: <" + apduCommand + ">");
        }

        return iSendReceiveApduCommand(outSt, inSt, apduCommand, bResponseBuffer);
    }

    /**
     * Switches the selected reader between ISO and EMV handling by sending a raw reader command
     * outside the APDU path, then checks the echoed byte.
     */
    public int iSetOperatingMode(int iMode) {

        if (!gSetup.isFullMode()) {
            return SC_DEMO_VERSION;
        }

        if (gSetup.iGetCurrentMode() == Setup.modePrimarySmartCard && !gSetup.isPRI_SC()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == Setup.modeSecondarySmartCard && !gSetup.isSecMode()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }
        int tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }

        if (changed
                || (gSetup.iGetCurrentMode() != Setup.modePrimarySmartCard && gSetup
                .iGetCurrentMode() != Setup.modeSecondarySmartCard)) {
            int i = iResetMode();
            if (i != SC_SUCCESS) {
                return SC_INACTIVE_PERIPHERAL;
            }
        }
        if (inSt != null && outSt != null) {
            if (iMode != SC_ISO_MODE && iMode != SC_EMV_MODE) {
                return PARAM_ERROR;
            }

            String cmd = "";
            // iSendReceiveApduCommand1 refuses buffers under 260 bytes, so this one is 270.
            byte[] resp = new byte[270];
            if (iMode == SC_ISO_MODE) {
                cmd = "170047";

            } else if (iMode == SC_EMV_MODE) {
                cmd = "170045";
            }

            int ret = iSendReceiveApduCommand1(outSt, inSt, cmd, resp);
            // Errors pass through unchanged. A reply with status 0 and no data gives 0, which
            // equals SC_SUCCESS, before any byte is checked.
            if (ret < 1) {
                return ret;
            }
            if (help) {
                Log.d(TAG, "Resp: " + HexString.bufferToHex(resp, 0, 1));
            }
            String st = HexString.bufferToHex(resp, 0, 1);

            // The first reply byte must match the last byte of either command string; anything
            // else gives SC_FAILURE.
            if (st.equals("47") || st.equals("45")) {
                if (help) {
                    Log.d(TAG, "Resp:.......... " + st);
                }
                return SC_SUCCESS;
            } else {
                return SC_FAILURE;
            }
        } else {
            return SC_FAILURE;
        }
    }

    /**
     * Variant of iSendReceiveApduCommand for reader commands. It sends the given bytes without the
     * 0x15 prefix, requires a 260-byte response buffer and waits 200 ms before sending. It returns
     * the mapped status error for any non-zero status except the 0xE7/0x61 case.
     */
    private int iSendReceiveApduCommand1(OutputStream outSt, InputStream inSt,
                                         String stApduCommand, byte[] bRespData) {
        byte[] cmd1 = HexString.hexToBuffer(stApduCommand);
        byte[] cmd = new byte[0];
        byte[] res = new byte[300];
        int len = 0;
        if (help) {
            Log.d(TAG, "b " + primarySelected);
        }
        if (help) {
            Log.d(TAG, "b " + HexString.bufferToHex(cmd1));
        }
        verifyMode();
        if (primarySelected) {
            cmd = makeCommandFormatPri(cmd1);
        } else if (secondarySelected) {
            cmd = makeCommandFormatSec(cmd1);
        } else {
            return PARAM_ERROR;
        }
        if (help) {
            Log.d(TAG, "b " + HexString.bufferToHex(cmd));
        }
        if (inSt != null && outSt != null) {

            if (bRespData.length < 260)
                return PARAM_ERROR;
            if (help) {
                Log.d(TAG, "d " + cmd);
            }
            SystemClock.sleep(200);
            try {
                startTimer();
                len = sendrecv(cmd, (byte) 0x07, outSt, inSt, res);
                cancelTimer();
            } catch (Exception e) {
                if (returnCode == 6) {
                    return READ_TIME_OUT;
                }
            }
            // sendrecv returns -1 after a timeout and -2 after an exception that follows one; both
            // are reported as READ_TIME_OUT.
            if (len < 0) {
                return READ_TIME_OUT;
            }
            // A failed exchange reads 0 bytes; a reply frame has at least 5.
            if (len < 5) {
                return SC_FAILURE;
            }
            if (help) {
                Log.d(TAG,
                        "Respose is: " + res.length + "\n"
                                + HexString.bufferToHex(res, 0, len));
            }
            int resErr = getResultStat(res[3]);
            // Status 0 copies the data after the status byte, dropping the final byte, and returns
            // its count.
            if (res[3] == 0) {
                System.arraycopy(res, 4, bRespData, 0, len - 5);
                return len - 5;
            } else if (res[3] == (byte) 0xE7 && res[4] == 0x61) {
                // More data available: fetch it with a GET RESPONSE command
                SystemClock.sleep(200);
                String leHex = "FF";
                try {
                    // The byte after 0x61 becomes the Le of GET RESPONSE, so reply bytes E7 61 1C
                    // lead to sending 00C000001C. If that byte cannot be formatted, FF is used.
                    leHex = HexString.bufferToHex(res, 5, 1);
                    if (help) {
                        Log.d(TAG, "> Ruccursing Get Respose Command : 00C00000<" + leHex + ">");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "> Idea didnt work");
                    e.printStackTrace();
                }
                byte[] databuf = new byte[300];
                int newlen = 0;
                // GET RESPONSE goes through the prefixed iSendReceiveApduCommand, not this method,
                // and its result, a count or an error, is returned as is.
                newlen = iSendReceiveApduCommand(outSt, inSt, "00C00000" + leHex, databuf);
                if (newlen > 0) {
                    System.arraycopy(databuf, 0, bRespData, 0, newlen);
                    if (help) {
                        Log.d(TAG, "> Ruccursed Get Respose is : " + HexString.bufferToHex(bRespData, 0, newlen));
                    }
                } else {
                    if (help) {
                        Log.d(TAG, "> Ruccursed Failed : " + newlen);
                    }
                }
                return newlen;
            } else if (res[3] != 0) {
                // Other non-zero statuses still copy the data portion, so callers get both the
                // bytes and the mapped error code.
                System.arraycopy(res, 4, bRespData, 0, len - 5);
                return resErr;
            }
            return SC_FAILURE;
        }
        return PARAM_ERROR;
    }

    /**
     * Public raw APDU exchange. stApduCommand is the hex text of a complete APDU, and the data
     * part of the reply is copied to bRespData, which must hold at least 256 bytes.
     */
    public int iSendReceiveApduCommand(String stApduCommand, byte[] bRespData) {

        if (!gSetup.isFullMode()) {
            return SC_DEMO_VERSION;
        }
        if (gSetup.iGetCurrentMode() == Setup.modePrimarySmartCard && !gSetup.isPRI_SC()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == Setup.modeSecondarySmartCard && !gSetup.isSecMode()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }
        int tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }

        if (changed
                || (gSetup.iGetCurrentMode() != Setup.modePrimarySmartCard && gSetup
                .iGetCurrentMode() != Setup.modeSecondarySmartCard)) {
            int i = iResetMode();
            if (i != SC_SUCCESS) {
                return SC_INACTIVE_PERIPHERAL;
            }
        }
        if (inSt != null && outSt != null) {
            return iSendReceiveApduCommand(outSt, inSt, stApduCommand, bRespData);
        } else {
            return SC_FAILURE;
        }
    }

    /**
     * Prefixes, frames and sends an APDU, then interprets the reply. Status 0, and 0xE7 without
     * 0x61, return the data count; 0xE7 with 0x61 fetches the rest with GET RESPONSE; other
     * statuses return the mapped error.
     */
    private int iSendReceiveApduCommand(OutputStream outSt, InputStream inSt,
                                        String stApduCommand, byte[] bRespData) {
        // The APDU is prefixed with byte 0x15 before framing. A prefixed command over 255 bytes is
        // rejected, since the frame builders keep only the low byte of the length.
        byte[] cmd1 = HexString.hexToBuffer("15" + stApduCommand);

        if (cmd1.length > 255) {
            Log.e(TAG, "The stBinaryData Length <" + cmd1.length
                    + "> Exceeded 249(0xF9)+6 bytes ");
            return SC_Lc_Length_EXCEEDED;
        }

        byte[] cmd = new byte[0];
        byte[] res = new byte[300];
        int len = 0;
        verifyMode();
        if (primarySelected) {
            cmd = makeCommandFormatPri(cmd1);
        } else if (secondarySelected) {
            cmd = makeCommandFormatSec(cmd1);
        } else {
            return PARAM_ERROR;
        }
        if (inSt != null && outSt != null) {

            // This check runs after the frame is built, so a rejected call has still flipped the
            // selected reader's PCB.
            if (bRespData.length < 256)
                return PARAM_ERROR;

            // Short pause before sending; the reader-command variant waits 200 ms instead.
            SystemClock.sleep(20);
            try {
                startTimer();
                len = sendrecv(cmd, (byte) 0x07, outSt, inSt, res);
                cancelTimer();
            } catch (Exception e) {
                if (returnCode == 6) {
                    return READ_TIME_OUT;
                }
            }
            if (len < 0) {
                return READ_TIME_OUT;
            }
            // A failed exchange reads 0 bytes; a reply frame has at least 5.
            if (len < 5) {
                return SC_FAILURE;
            }
            if (help) {
                Log.d(TAG,
                        "Respose is: " + res.length + "\n"
                                + HexString.bufferToHex(res, 0, len));
            }

            // res[3] is the reader status. The 0xE7 cases are tested before the general error
            // branch, so 0xE7 data can come back as a count rather than an error.
            int resErr = getResultStat(res[3]);
            if (res[3] == 0) {
                System.arraycopy(res, 4, bRespData, 0, len - 5);
                return len - 5;
            } else if (res[3] == (byte) 0xE7 && res[4] == 0x61) {
                // More data available: fetch it with a GET RESPONSE command
                SystemClock.sleep(200);
                String leHex = "FF";
                try {
                    leHex = HexString.bufferToHex(res, 5, 1);
                    if (help) {
                        Log.d(TAG, "> Ruccursing Get Respose Command : 00C00000<" + leHex + ">");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "> Idea didnt work");
                    e.printStackTrace();
                }
                byte[] databuf = new byte[300];
                int newlen = 0;
                // GET RESPONSE re-enters this method, so a reply that again signals 0x61 triggers
                // another fetch, each using the Le its own reply announced; the final count or
                // error is returned.
                newlen = iSendReceiveApduCommand(outSt, inSt, "00C00000" + leHex, databuf);
                if (newlen > 0) {
                    System.arraycopy(databuf, 0, bRespData, 0, newlen);
                    if (help) {
                        Log.d(TAG, "> Ruccursed Get Respose is : " + HexString.bufferToHex(bRespData, 0, newlen));
                    }
                } else {
                    if (help) {
                        Log.d(TAG, "> Ruccursed Failed : " + newlen);
                    }
                }
                return newlen;
            } else if (res[3] == (byte) 0xE7) {
                System.arraycopy(res, 4, bRespData, 0, len - 5);
                return len - 5;

            } else if (res[3] != 0) {
                // Any other status copies the data part and returns the mapped error code.
                System.arraycopy(res, 4, bRespData, 0, len - 5);
                return resErr;
            }
            return SC_FAILURE;

        } else {
            return PARAM_ERROR;
        }
    }

    /**
     * Linear search of GBP_ERROR_CODES. A byte found at index i yields -(2000 + i), so 0xF8 at
     * index 26 gives -2026 (CARD_CONSUMING_MORE_POWER); a byte not in the table yields SC_FAILURE.
     */
    private int getResultStat(byte res) {
        for (int i = 0; i < GBP_ERROR_CODES.length; i++) {
            if (GBP_ERROR_CODES[i] == res) {
                return (-1) * (2000 + (i));
            }
        }

        return SC_FAILURE;
    }

    /**
     * Length in milliseconds of the flush window before the junk timer stops the drain thread.
     */
    private long junktimeOut = 300;
    /**
     * Stop flag shared by vFlushJunkData, the drain thread and the junk TimerTask; it is volatile
     * because each of them runs on a different thread.
     */
    private volatile boolean toWaitForJunkAvailability = false;

    /**
     * When junktimeOut elapses, this task interrupts the drain thread, drops the reference to it,
     * and sets the stop flag that vFlushJunkData waits for.
     */
    private TimerTask timeOutJunkTask() {
        TimerTask timer = new TimerTask() {
            @Override
            public void run() {
                checkJunkDataIsAvailabe.setUncaughtExceptionHandler(null);
                checkJunkDataIsAvailabe.interrupt();
                checkJunkDataIsAvailabe = null;
                toWaitForJunkAvailability = true;
            }
        };
        return timer;
    }

    /**
     * Drain thread of the flush in progress; the junk TimerTask and cancelJunkTimer both set it to
     * null.
     */
    private AvailabilityJunkThread checkJunkDataIsAvailabe;

    /**
     * Starts the drain thread, then schedules the timeout task to run once after junktimeOut; a
     * failure here only sets returnCode.
     */
    private void startJunkTimer() {
        try {
            checkJunkDataIsAvailabe = new AvailabilityJunkThread();
            checkJunkDataIsAvailabe.start();
            junktimer = new Timer();
            junktask = timeOutJunkTask();
            junktimer.schedule(junktask, junktimeOut);
        } catch (Exception e) {
            returnCode = SC_FAILURE;
        }
    }

    /**
     * Stops the drain thread and the junk Timer and sets the stop flag; any exception is caught
     * and only sets returnCode to SC_FAILURE.
     */
    private void cancelJunkTimer() {
        try {
            checkJunkDataIsAvailabe.interrupt();
            checkJunkDataIsAvailabe = null;

            junktimer.cancel();
            junktask = null;
            junktimer = null;
            checkJunkDataIsAvailabe = null;
            toWaitForJunkAvailability = true;
        } catch (Exception e) {
            returnCode = SC_FAILURE;
        }
    }

    /**
     * Reads and discards whatever the input stream offers until the stop flag is set. It polls
     * available() every 10 ms under the inSt lock, then reads exactly the number of bytes
     * reported. Any exception ends the thread and sets the stop flag.
     */
    private class AvailabilityJunkThread extends Thread {
        @Override
        public void run() {
            try {
                int available = 0, readnow = 0;
                do {
                    available = 0;
                    do {
                        // Locking on inSt keeps this poll from interleaving with sendrecv, which
                        // reads under the same lock.
                        synchronized (inSt) {
                            available = inSt.available();
                        }
                        SystemClock.sleep(10);
                    } while ((available == 0) && (toWaitForJunkAvailability != true));
                    SystemClock.sleep(15);
                    // The flag is checked after the poll loop, so a stop that arrives during the
                    // wait ends the thread without a read.
                    if (toWaitForJunkAvailability) {
                        break;
                    }
                    readnow = 0;
                    if (available > 0 && !toWaitForJunkAvailability) {
                        byte[] junkData = new byte[available];
                        readnow = inSt.read(junkData);
                    }
                    SystemClock.sleep(15);
                } while (true);

            } catch (Exception e) {
                if (help) {
                    Log.e(TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
                }
                toWaitForJunkAvailability = true;
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Drains stale input for about junktimeOut (300 ms). It clears the stop flag, starts the drain
     * thread and timer, sleeps in 15 ms steps until the flag is set, cancels both, then waits 70
     * ms before the caller sends. Only the power-up path calls it.
     */
    private void vFlushJunkData() {
        try {
            if (help) {
                Log.i(TAG, "FlushJunkData");
            }
            toWaitForJunkAvailability = false;
            startJunkTimer();
            // Busy-waits for the flag, which the junk TimerTask sets, or the drain thread sets on
            // an exception.
            do {
                SystemClock.sleep(15);
            } while (!toWaitForJunkAvailability);
            cancelJunkTimer();
            cancelJunkTimer();
            SystemClock.sleep(70);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Timer junktimer;
    private TimerTask junktask;

    /**
     * Writes one frame and returns the number of bytes read into resp. It clears the timeout flag
     * and returnCode, writes, waits 25 ms, then spins on available() under the inSt lock until
     * bytes arrive or the timeout TimerTask sets toWaitPriSCStopRecv. A timeout returns -1 with
     * returnCode 6, and null streams return 0.
     */
    private int sendrecv(byte[] data, byte resLen, OutputStream outSt,
                         InputStream inSt, byte[] resp) {
        int len = 0;
        // Reset on each exchange, so a flag left by an earlier timeout cannot end this one at
        // once.
        toWaitPriSCStopRecv = false;
        returnCode = SC_SUCCESS;
        if (inSt != null && outSt != null) {
            try {
                outSt.flush();
                outSt.write(data);
                SystemClock.sleep(25);
                if (help) {
                    Log.d(TAG, "Sent Data:" + HexString.bufferToHex(data));
                }
                synchronized (inSt) {
                    do {
                        if (toWaitPriSCStopRecv) {
                            if (help) {
                                Log.d(TAG, "Timeout Occourred");
                            }
                            returnCode = 6;
                            return -1;
                        }
                    } while (inSt.available() <= 0);
                    // After 50 ms, a single read fills resp from offset 0, so len is whatever had
                    // arrived, at most resp.length; the caller then parses it as one complete
                    // reply.
                    if (resLen > 0) {
                        SystemClock.sleep(50);
                        len = inSt.read(resp);
                    }
                }
            } catch (Exception e) {
                if (help) {
                    Log.d(TAG, "Send Exception generated");
                }
                // An exception after a timeout returns -2; any other exception returns the current
                // len, normally 0, which callers treat as a failure.
                if (returnCode == 6) {
                    return -2;
                }
            }
            return len;
        }
        return 0;
    }

    /**
     * Puts both readers back to NAD 0x42 and PCB 0x00; verifyMode calls it when Setup reports a
     * reset command.
     */
    private void resetPCBs() {
        curPCB_Pri = (byte) 0x00;
        curNAD_Pri = (byte) 0x42;

        curPCB_Sec = (byte) 0x00;
        curNAD_Sec = (byte) 0x42;
    }

    /**
     * Flips the primary PCB between 0x00 and 0x40; any value other than 0x00 becomes 0x00.
     */
    private void togglePCB() {

        if (curPCB_Pri == 0x00) {
            curPCB_Pri = (byte) 0x40;
        } else {
            curPCB_Pri = (byte) 0x00;
        }
    }

    /**
     * Secondary counterpart of togglePCB, acting on curPCB_Sec.
     */
    private void togglePCB1() {

        if (curPCB_Sec == 0x00) {
            curPCB_Sec = (byte) 0x40;
        } else {
            curPCB_Sec = (byte) 0x00;
        }
    }

    /**
     * Wraps a command for the primary reader as NAD, PCB, size, the command bytes, and an XOR of
     * all the preceding bytes, then flips curPCB_Pri for the next frame. A 1-byte command gives a
     * 5-byte frame whose last byte is NAD ^ PCB ^ size ^ command[0].
     */
    private byte[] makeCommandFormatPri(byte[] command) {
        int len = command.length;
        // A 256-byte command is cut to its first 255 bytes. size keeps only the low byte of len,
        // so callers keep commands at 255 bytes or fewer.
        if (len == 256)
            len = len - 1;
        int size = (int) (len) & (0xFF);
        if (help) {
            Log.d(TAG, "makeCmdFmtPri Gbp i/p Size of Command : " + size + ", ipLen: "
                    + command.length + ", crLen: " + len);
        }
        byte[] bGbpProtocolData = new byte[size + 4];

        // Add Node Address
        bGbpProtocolData[0] = curNAD_Pri;

        // Add Protocol Control Byte
        bGbpProtocolData[1] = curPCB_Pri;

        // Add the Size Byte
        bGbpProtocolData[2] = HexString.hexToBuffer(Integer.toHexString(len))[0];
        // Add Command Data
        for (int i = 0; i < size; i++) {
            bGbpProtocolData[i + 3] = command[i];
        }

        // Add Final Exclusive Or
        bGbpProtocolData = findExOr(bGbpProtocolData, size + 3);
        // The PCB is flipped after every frame built, whether or not that frame is then sent, so
        // each build consumes one PCB state.
        if (curPCB_Pri == 0x00) {
            curPCB_Pri = (byte) 0x40;
        } else {
            curPCB_Pri = (byte) 0x00;
        }
        // The returned copy has the same length as the frame, size + 4 bytes.
        int outGngDataLen = size + 4;
        byte[] temp = new byte[outGngDataLen];
        System.arraycopy(bGbpProtocolData, 0, temp, 0, outGngDataLen);
        return temp;
    }

    /**
     * Same framing as makeCommandFormatPri, but using the secondary reader's NAD and PCB and
     * flipping curPCB_Sec.
     */
    private byte[] makeCommandFormatSec(byte[] command) {
        int len = command.length;
        if (len == 256)
            len = len - 1;
        int size = (int) (len) & (0xFF);
        if (help) {
            Log.d(TAG, "makeCmdFmtSec Gbp i/p Size of Command : " + size + ", ipLen: "
                    + command.length + ", crLen: " + len);
        }
        byte[] bGbpProtocolData = new byte[size + 4];

        // Add Node Address
        bGbpProtocolData[0] = curNAD_Sec;

        // Add Protocol Control Byte
        bGbpProtocolData[1] = curPCB_Sec;

        // Add the Size Byte
        bGbpProtocolData[2] = HexString.hexToBuffer(Integer.toHexString(len))[0];
        // Add Command Data
        for (int i = 0; i < size; i++) {
            bGbpProtocolData[i + 3] = command[i];
        }

        // Add Final Exclusive Or
        bGbpProtocolData = findExOr(bGbpProtocolData, size + 3);
        if (curPCB_Sec == 0x00) {
            curPCB_Sec = (byte) 0x40;
        } else {
            curPCB_Sec = (byte) 0x00;
        }
        int outGngDataLen = size + 4;
        byte[] temp = new byte[outGngDataLen];
        System.arraycopy(bGbpProtocolData, 0, temp, 0, outGngDataLen);
        return temp;
    }

    /**
     * Writes the XOR of protocol[0..length-1] into protocol[length] and returns the same array, so
     * the array needs at least length + 1 entries.
     */
    private static byte[] findExOr(byte[] protocol, int length) {
        byte exOr = (byte) 0x00;

        for (int i = 0; i < length; i++) {
            exOr = (byte) (exOr ^ protocol[i]);
        }
        protocol[length] = exOr;
        return protocol;
    }

    /**
     * Timeout action that runs on the Timer's thread: it sets the flag that sendrecv polls and
     * sets returnCode to READ_TIME_OUT.
     */
    private TimerTask timeOutTask() {
        TimerTask timer = new TimerTask() {
            @Override
            public void run() {

                if (help) {
                    Log.d(TAG, "Timeout Happened..........!");
                }
                toWaitPriSCStopRecv = true;
                returnCode = READ_TIME_OUT;
            }
        };
        return timer;
    }

    /**
     * Starts a new Timer whose task fires once. Each exchange pairs it with cancelTimer, so the
     * task cannot fire during a later exchange.
     */
    private void startTimer() {
        try {
            if (help) {
                Log.d(TAG, "Start the Timeout Timer");
            }
            timer = new Timer();
            task = timeOutTask();
            // The delay is fixed at 10000 ms here.
            timer.schedule(task, 10000);
        } catch (Exception e) {
            returnCode = 10;
        }
    }

    /**
     * Cancels the Timer and drops both references; any exception is caught and only sets
     * returnCode to 10.
     */
    private void cancelTimer() {
        try {
            if (help) {
                Log.d(TAG, "Cancel the Timeout Timer");
            }
            timer.cancel();
            task = null;
            timer = null;
        } catch (Exception e) {
            returnCode = 10;
        }
    }
}

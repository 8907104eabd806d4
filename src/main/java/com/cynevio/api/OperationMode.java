package com.cynevio.api;

/**
 * These Enumerated data types declares the operation mode of the device.<br>
 * <i>INVALID_MODE</i> - Invalid mode.<br>
 * <i>PRINTER_MAG_MODE</i> - Mode to operate printer magnetic stripe<br>
 * <i>FPS_MODE</i> - Mode to operate Fingerprint scanner mode.<br>
 * <i>PRIMARY_SMARTCARD_MODE</i> - Mode to operate smart card from primary
 * socket.<br>
 * <i>SECONDARY_SMARTCARD_MODE</i> - Mode to operate smart card from secondary
 * socket.<br>
 * <i>SERIAL_PORT_MODE</i> - Mode to operate the serial port.<br>
 * <i>CONTACTLESS_MODE</i> - Mode to operate the contactless card reader.<br>
 * <i>SAM_MODE</i> - Mode to operate the SAM.<br>
 */
enum OperationMode {
	/**
	 * INVALID_MODE comes first, so its ordinal is 0; declaration order fixes every ordinal, so add
	 * modes at the end.
	 */
	INVALID_MODE, PRINTER_MAG_MODE, FPS_MODE, PRIMARY_SMARTCARD_MODE, SECONDARY_SMARTCARD_MODE, SERIAL_PORT_MODE,
	CONTACTLESS_MODE, SAM_MODE
}

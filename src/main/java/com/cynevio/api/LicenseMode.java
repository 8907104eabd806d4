package com.cynevio.api;

/**
 * These Enumerated data types declares the different the license features
 * available.<br>
 * <i>DEMO_MODE</i> - whether the set is in demo mode or full version.<br>
 * <i>FULL_VERSION</i> - whether the set is in full version or demo version.<br>
 * <i>DEVICE_LIST</i> - If it specifies the valid device list, then the set is
 * with specified device list.<br>
 * <i>VALIDITY</i> - If it specifies the valid date, then the set is with
 * specified valid date.
 */
enum LicenseMode {
	/**
	 * Declaration order fixes each constant's ordinal, so append new features rather than reorder
	 * them.
	 */
	DEMO_MODE, FULL_VERSION, DEVICE_LIST, VALIDITY
}

package com.cynevio.api;

/**
 * Plain mutable holder of three ints and two flag bytes, with no behavior.
 */
class FrameHeader {

	int frameInt1;
	int frameInt2;
	int frameInt3;
	byte flagByte1;
	byte flagByte2;

}

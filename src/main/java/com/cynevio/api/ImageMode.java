package com.cynevio.api;

/**
 * Four enum constants, one of them INVALID_MODE, with no fields or methods.
 */
enum ImageMode {

	INVALID_MODE, Template_Mode,

	Compresed_Mode, Uncompressed_Mode
}

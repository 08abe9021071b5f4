package com.evtator.support.io;

/**
 * Byte order of multi-byte values read or written by {@link ByteReaderWriter} and the image
 * blocks. Callers compare with ==; a null order is treated as little-endian.
 */
public enum ByteOrder {
	BIG_ENDIAN,
	LITTLE_ENDIAN
}

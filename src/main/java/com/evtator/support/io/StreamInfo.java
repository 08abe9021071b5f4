package com.evtator.support.io;

/**
 * An interface to obtain additional information about a stream.
 *
 * @see StreamInfo2
 *
 */
public interface StreamInfo {

	/**
	 * Get the streams length.
	 *
	 * @return the length of the stream.
	 */
	long length();

	/**
	 * Get the streams last modified date.
	 *
	 * @return the last modified date of the stream.
	 */
	long lastModified();

	/**
	 * Get the streams mimetype.
	 *
	 * @return the mimetype of the stream.
	 */
	String mimetype();

	/**
	 * Gets the duration in milliseconds that this stream may be cached.
	 *
	 * @return for how long the stream may be cached in milliseconds.
	 */
	long cachableDurationMs();

}

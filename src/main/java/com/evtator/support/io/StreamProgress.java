package com.evtator.support.io;

/**
 * An interface to obtain progress information about a stream.
 *
 *
 */
public interface StreamProgress {

	/**
	 * Gets the number of bytes processed by this stream.
	 *
	 * @return the number of bytes processed by this stream.
	 */
	long getCount();

	/**
	 * Gets the total number of bytes to be processed by this stream.
	 *
	 * @return the total number of bytes, or -1 if not known.
	 */
	long getTotal();

}

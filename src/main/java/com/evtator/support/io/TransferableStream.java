package com.evtator.support.io;

import com.evtator.support.rmi.RMIResultFactory;

import java.io.IOException;

/**
 * An interface allowing an Input or Output stream to export its data to an RMI
 * transferable.
 *
 *
 */
public interface TransferableStream {

	/**
	 * Streams the given range of bytes to the Client.
	 *
	 * @param pos The position to start streaming.
	 * @param size The number of bytes to stream.
	 * @return The RMI result factory holding the transferred data.
	 * @throws IOException if an I/O error has occurred.
	 */
	RMIResultFactory transfer2(int pos, int size) throws IOException;

}

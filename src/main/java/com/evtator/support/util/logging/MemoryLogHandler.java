/*
 * Formats each published record into an in-memory text buffer, which getBuffer returns, with the
 * formatter's head written once and the tail appended on close.
 */
package com.evtator.support.util.logging;

import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class MemoryLogHandler extends Handler {
	private StringBuffer buf = new StringBuffer(16 * 1024);
	private boolean doneHeader;

	@Override
	public void publish(LogRecord record) {
		if (!isLoggable(record)) {
			return;
		}

		String msg;
		try {
			// If the formatter cannot format a record, the error is reported as a format failure
			// and the record is dropped without changing the buffer.
			msg = getFormatter().format(record);
		} catch (Exception ex) {
			reportError(null, ex, ErrorManager.FORMAT_FAILURE);
			return;
		}

		try {
			if (!doneHeader) {
				buf.append(getFormatter().getHead(this));
				doneHeader = true;
			}
			buf.append(msg);
		} catch (Exception ex) {
			reportError(null, ex, ErrorManager.WRITE_FAILURE);
		}
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() throws SecurityException {
		try {
			// Writing the head here too means that a handler closed with no records still yields
			// head plus tail.
			if (!doneHeader) {
				buf.append(getFormatter().getHead(this));
				doneHeader = true;
			}
			buf.append(getFormatter().getTail(this));
		} catch (Exception ex) {
			reportError(null, ex, ErrorManager.CLOSE_FAILURE);
		}
	}

	/**
	 * Get the buffered log records.
	 * 
	 * @return log records
	 */
	public String getBuffer() {
		return buf.toString();
	}

}

package com.evtator.support.util.logging;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

/**
 * Implements a {@link Filter} for a certain command. For example all messages that don't contain a certain command are filtered.
 */
public class CommandFilter implements Filter {

	private String commandId;
	
	public CommandFilter (String commandId) {
		this.commandId = commandId;
	}
	
	/**
	 * A null record is never logged. A null command id lets every record through. Otherwise the
	 * raw message, before any parameter formatting, must contain the id.
	 */
	public boolean isLoggable(LogRecord record) {
		if (record == null) {
			return false;
		}
		if (commandId == null) {
			return true;
		}
		if (record.getMessage() == null) {
			return false;
		}
		return record.getMessage().contains(commandId);
	}

}

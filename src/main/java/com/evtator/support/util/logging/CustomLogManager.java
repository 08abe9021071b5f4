package com.evtator.support.util.logging;

import java.util.logging.LogManager;

/**
 * Resets go only through doReset, so calls to the inherited reset leave the handlers in place.
 */
public class CustomLogManager extends LogManager {
	public CustomLogManager () {
	}
	
	/**
	 * Overrides LogManager.reset() so that resets are ignored; use {@link #doReset()} to actually reset.
	 * @throws SecurityException 
	 */
	public void reset() throws SecurityException {
		// do nothing -> reset only via doReset()
	}
	
	public void doReset() throws SecurityException {
		super.reset();
	}
}

package com.evtator.support.util.logging;

/**
 * Called by setupLogging: logHandlerCreated once per handler not skipped as OFF, including
 * handlers only updated, then loggingInitialized once.
 */
public interface LoggingFrameworkListener {

	/**
	 * Called if the logging framework has been initialized with the applied
	 * logging XML configuration.
	 */
	public void loggingInitialized();

	/**
	 * Called if a log handler has been initialized.
	 *
	 * @param logHandler Handler that has been initialized.
	 */
	public void logHandlerCreated(CustomHandler logHandler);

}

package com.evtator.support.util.logging;

import com.evtator.support.xml.AXml;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;

/**
 * Allow custom logging configuration of java util logging framework.
 */
public class CustomConsoleHandler implements CustomHandler {
	private ConsoleHandler  handler;
	private AXml configXml;
	private boolean useContextLoggers;

	/**
	 * @see com.evtator.support.util.logging.CustomHandler#init(com.evtator.support.xml.AXml, boolean)
	 */
	@Override
	public void init(AXml initXml, boolean useContextLoggers) throws Exception {
		// Kept for updateConfig, which registers the replacement handler with the same kind of
		// logger.
		this.useContextLoggers = useContextLoggers;
		setup(initXml);
		CustomHandlerFactory.setupHandler(handler, configXml, null, useContextLoggers); // set handler attributes as well as
																						// register the handler to the loggers
	}

	/**
	 * Stores the configuration and creates a new console handler.
	 *
	 * @param initXml logging node
	 */
	private void setup(AXml initXml) {
		this.configXml = initXml;
		this.handler = new ConsoleHandler();
	}

	/**
	 * @see com.evtator.support.util.logging.CustomHandler#updateConfig(com.evtator.support.xml.AXml)
	 */
	@Override
	public void updateConfig(AXml newLogXml) throws Exception {
		// The new handler is registered before the old one is detached and closed, so the loggers
		// keep a console handler throughout the swap.
		Handler oldHandler = this.handler;
		AXml oldLogXml = this.configXml;
		setup(newLogXml);
		// setup handler with new xml attributes as well as register the handler to the loggers
		CustomHandlerFactory.setupHandler(this.handler, newLogXml, oldLogXml, useContextLoggers);
		CustomHandlerFactory.removeHandler(oldHandler);
	}

	/**
	 * Get java API handler.
	 *
	 * @see com.evtator.support.util.logging.CustomHandler#getHandler()
	 */
	@Override
	public Handler getHandler() {
		return this.handler;
	}

	/**
	 * Get configuration from logging.xml
	 *
	 * @see com.evtator.support.util.logging.CustomHandler#getConfig()
	 */
	@Override
	public AXml getConfig() {
		return configXml;
	}

	/**
	 * Get the unique identifier for this handler.
	 *
	 * @see com.evtator.support.util.logging.CustomHandler#getId()
	 */
	@Override
	public String getId() {
		// The id comes from this wrapper's identity hash, not from the inner handler. It stays the
		// same across updateConfig, so the factory keeps finding the wrapper under the same key.
		return "" + hashCode(); // identity hashcode
	}

}

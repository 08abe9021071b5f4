package com.evtator.support.util.logging;

import com.evtator.support.xml.AXml;

import java.util.logging.Handler;

/**
 * A wrapper around a JUL Handler built from a handler node of logging.xml. getId is the key
 * CustomHandlerFactory stores it under.
 */
public interface CustomHandler {
	
	public void init(AXml initXml, boolean useContextLoggers) throws Exception;
	/**
	 * @param newLogXml XML from the logging.xml
	 * @throws Exception If a problem occurs during setup.
	 */
	public void updateConfig (AXml newLogXml) throws Exception;
	public Handler getHandler ();
	public AXml getConfig ();
	/**
	 * Get the unique identifier for this handler.
	 * 
	 * @return the unique identifier
	 */
	public String getId();

}

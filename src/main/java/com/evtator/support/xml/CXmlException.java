package com.evtator.support.xml;

/**
 * RuntimeException for Xml operation errors.
 *
 */
public class CXmlException extends RuntimeException {
	
	public CXmlException(String msg) {
		super(msg);
	}
}

package com.evtator.support.xml;

/**
 * Factory for {@link Xml} elements.
 */
public abstract class XmlElementFactory {

	/**
	 * Not set here. instance() returns null until some code assigns this field.
	 */
	public static volatile XmlElementFactory instance;

	/**
	 * Create an XmlElement of concrete class for base interface.
	 * @param qName element name
	 * @return created element
	 */
	public abstract Xml createElement(String qName);

	public static XmlElementFactory instance() {
		return instance;
	}

}

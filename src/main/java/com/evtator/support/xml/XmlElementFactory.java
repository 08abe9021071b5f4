package com.evtator.support.xml;

/**
 * Factory for {@link Xml} elements.
 */
public abstract class XmlElementFactory {

	/**
	 * Creates {@link CXml} elements until some code assigns another factory.
	 */
	public static volatile XmlElementFactory instance = new XmlElementFactory() {
		@Override
		public Xml createElement(String qName) {
			return CXml.createElement(qName);
		}
	};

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

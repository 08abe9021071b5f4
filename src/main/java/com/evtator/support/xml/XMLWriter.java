package com.evtator.support.xml;

import java.io.IOException;

/**
 * Builds XML from events. startElement moves into a new element, endElement moves back to its
 * parent, and the other calls add to the current element.
 */
public interface XMLWriter {
	
	/**
	 * These are the URIs the XML Namespaces standard fixes for the xml and xmlns prefixes. Both
	 * writers register them before any user definition, so namespaceAttribute("xml") works without
	 * defineNamespaceURI.
	 */
	public static final String xmlNamespaceURI = "http://www.w3.org/XML/1998/namespace";
	public static final String xmlnsNamespaceURI = "http://www.w3.org/2000/xmlns/";
	
	/**
	 * Define namespace URI
	 * @param prefix The prefix for the namespace URI
	 * @param namespaceURI The value of the URI used in QualifyingNames to refere to this namespace
	 */
	public void defineNamespaceURI(String prefix, String namespaceURI);
	
	/**
	 * Start an XML element.
	 * @param qName The qualified name of the element.
	 */
	public void startElement(String qName) throws IOException;
	
	/**
	 * End an XML element.
	 */
	public void endElement() throws IOException;
	
	/**
	 * Add character data
	 * @param data The character data to be added.
	 */
	public void characterData(String data) throws IOException;
	
	/**
	 * Add a processing instruction to the element.
	 * @param target Processing instruction target name
	 * @param data Processing instruction data
	 */
	public void processingInstruction(String target, String data) throws IOException;
	
	/**
	 * Add a comment instruction to the element.
	 * @param data The comment text
	 */
	public void comment(String data) throws IOException;

	/**
	 * Add an attribute
	 * @param qName The qualified name of the attribute
	 * @param value The value of the attribute
	 */
	public void attribute(String qName, Object value) throws IOException;

	/**
	 * Add a namespace definition as an attribute
	 * @param prefix The prefix of the namespace
	 * @throws IllegalArgumentException if the namespaceURI identified by the prefix has not been defined
	 */
	public void namespaceAttribute(String prefix) throws IOException;

	/**
	 * Insert an XML string. Inserts the XML node(s) of the string.
	 * @param insertXml The XML string at which this @{link XMLWriter} writes.
	 */
	public void insert(String insertXml) throws IOException;

	/**
	 * Insert an DOM {@link org.w3c.dom.Node}. Inserts the DOM node(s) of the string.
	 * @param insertNode The DOM {@link org.w3c.dom.Node} at which this @{link XMLWriter} writes.
	 */
	public void insert(org.w3c.dom.Node insertNode) throws IOException;

	/**
	 * Insert an CXml {@link AXml}. Inserts the AXml node(s) of the string.
	 * @param insertXml The AXml Node at which this @{link XMLWriter} writes.
	 */
	public void insert(AXml insertXml) throws IOException;
	
}

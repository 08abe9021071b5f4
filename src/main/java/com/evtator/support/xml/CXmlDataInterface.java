package com.evtator.support.xml;

/**
 * This holds the callbacks a CXml node makes on its data interface. CXml implements it itself with
 * no-op notifications. getEffectiveNode must return a CXml, because callers cast the result to
 * CXml.
 */
public interface CXmlDataInterface
{
	/**
	 * Returns the effective node which contains the data.
	 * @return the effective node which contains the data
	 */
	public abstract AXml getEffectiveNode();

	/**
	 * Returns the attributes value object for the given name.
	 * @param qName the attributes name
	 * @return the attributes value object for the given name
	 */
	public abstract Object getDataAttr(String qName);

	/**
	 * Sets the attributes value object with the given name.
	 * @param qName the attributes name
	 * @param value the attributes value
	 */
	public abstract void setDataAttr(String qName, Object value);

	/**
	 * Calls when the elements content is modified.
	 * @param value the new content.
	 */
	public abstract void elementContentModified(Object value);

	/**
	 * Calls when a child node is added.
	 * 
	 * @param xmlNode The element of the node to add.
	 */
	public abstract void childNodeAdded(AXml xmlNode);

	/**
	 * Calls when a child node is removed.
	 * 
	 * @param xmlNode The element of the node to remove.
	 */
	public abstract void childNodeRemoved(AXml xmlNode);

}

package com.evtator.support.xml;

/**
 * Each callback receives the affected element, with the parent for structural changes, and the
 * node the event originated from.
 */
public interface CXmlEventListener
{
	/**
	 * Gets called when the state of an element is changed.
	 */
	public abstract void elementStateChanged(AXml element, AXml sourceEvent);

	/**
	 * Gets called when an elements content is modified.
	 */
	public abstract void elementContentModified(AXml element, AXml sourceEvent);

	/**
	 * Gets called when a specific element attribute is modified.
	 */
	public abstract void attributeModified(AXml element, AXml sourceEvent, String name);

	/**
	 * Gets called when a child element is removed.
	 */
	public abstract void elementRemoved(AXml parent, AXml element, AXml sourceEvent);

	/**
	 * Gets called when a child element is added.
	 */
	public abstract void elementAdded(AXml parent, AXml element, AXml sourceEvent);

}

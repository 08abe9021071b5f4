package com.evtator.support.xml;

import java.util.Iterator;

/**
 * Base type for any {@link Iterable} which contains {@link AXml} elements.
 */
public interface XmlDataGenerator extends Iterable<AXml> {

	/**
	 * XmlDataGeneratorAdapter.get() calls this once per lookup, so every call must start again at
	 * the first element.
	 */
	@Override
    public Iterator<AXml> iterator();

	/**
	 * Retrieve the first child xml which has the given key with the given value.
	 *
	 * @param key
	 * @param value of that key
	 */
	public AXml get(final String key, final Object value);
}

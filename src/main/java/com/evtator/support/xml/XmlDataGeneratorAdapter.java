package com.evtator.support.xml;

import java.util.Iterator;

public abstract class XmlDataGeneratorAdapter implements XmlDataGenerator {

	/**
	 * Gets the first child xml which has the given key with the given value in linear time.
	 * @param k key
	 * @param v value
	 */
	@Override
	public AXml get(final String k, final Object v) {
		// A null key or value never matches. Equality uses value.equals(attr), so Integer 5 does
		// not match the String "5".
		if (null == k || null == v) {
			return null;
		}
		for (Iterator<AXml> it = iterator(); it.hasNext(); ) {
			final AXml elem = it.next();
			final Object obj = elem.getAttrObject(k);
			if (v.equals(obj)) {
				return elem;
			}
		}
		return null;
	}

}

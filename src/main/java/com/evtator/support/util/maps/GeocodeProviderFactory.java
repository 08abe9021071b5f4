/*
 * Chooses the parser for a provider type and holds helpers shared by the parsers. AddressField
 * names serve as the normalized attribute names the parsers write.
 */
package com.evtator.support.util.maps;

import com.evtator.support.xml.Xml;

public class GeocodeProviderFactory {

	public static enum GeocodeProviderType {
		google,
		bing,
		yahoo,
		openstreetmap
	}

	/**
	 * Parsers write these constants via name(), so renaming one changes the attribute name in
	 * result XML.
	 */
	public static enum AddressField {
		street,
		zip,
		city,
		country,
		country_code,
		formatted
	}

	/**
	 * Returns a new provider per call. A null type fails in the switch with NullPointerException.
	 */
	public static GeocodeProvider getProvider(GeocodeProviderType providerType) {
		switch (providerType) {
			case google: return new GoogleGeocodeProvider();
			case bing: return new BingGeocodeProvider();
			case yahoo: return new YahooGeocodeProvider();
			case openstreetmap: return new OSMGeocodeProvider();
			default: throw new IllegalArgumentException("Unknown geocode provider: " + providerType);
		}
	}

	// additional utility methods
	
	static double toDouble(String value) {
		// A null value throws NullPointerException from toString, which this catch does not wrap.
		// Non-numeric text such as "abc" is rethrown with the text in the message.
		try {
			return Double.parseDouble(value.toString());
		} catch (NumberFormatException e) {
			throw new NumberFormatException("Cannot convert string \"" + value + "\" to a double");
		}
	}

	/**
	 * Sets every attribute listed by getAttrNames to null.
	 */
	static void resetFields(Xml xml) {
		for (String attrName : xml.getAttrNames()) {
			xml.setAttr(attrName, null);
		}
	}
}

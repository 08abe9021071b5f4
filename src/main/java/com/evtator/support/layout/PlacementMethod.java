/*
 * Names three placement methods and maps their lowercase, hyphenated text forms to constants.
 */
package com.evtator.support.layout;

public enum PlacementMethod {

	configurationAssets,
	transformation,
	collection;

	public static PlacementMethod fromString(String src) {
		if ("configuration-assets".equals(src)) {
			return configurationAssets;
		}
		if ("transformation".equals(src)) {
			return transformation;
		}
		if ("collection".equals(src)) {
			return collection;
		}
		// Any other string, null included, throws instead of defaulting.
		throw new IllegalArgumentException("Unknown placement method: " + src);
	}

}

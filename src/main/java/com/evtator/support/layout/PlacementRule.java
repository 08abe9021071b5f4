/*
 * Rules for positioning placed content, parsed from lowercase hyphenated names.
 */
package com.evtator.support.layout;

public enum PlacementRule {

	TOP_LEFT,
	CENTERED,
	FIT,
	FIT_BOX,
	FIT_PROPORTIONAL,
	CENTERED_PROPORTIONAL;


	public static PlacementRule fromString(String name) {
		if ("centered".equals(name)) {
			return CENTERED;
		}
		if ("centered-proportional".equals(name)) {
			return CENTERED_PROPORTIONAL;
		}
		if ("fit".equals(name)) {
			return FIT;
		}
		if ("fit-proportional".equals(name)) {
			return FIT_PROPORTIONAL;
		}
		if ("fit-box".equals(name)) {
			return FIT_BOX;
		}
		// Unknown or null names fall back to TOP_LEFT, which has no text form of its own.
		return TOP_LEFT;
	}


}

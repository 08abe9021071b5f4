package com.evtator.support.scenegraph.transition;

public interface SGPeerRecognizer {
	/**
	 * Describes whether two objects are similar (but do not have to have the same x,y coordinates), or are equal.
	 */
	public enum MatchType {
		/**
		 * Declaration order ranks matches, and the manager compares them with compareTo, so keep
		 * NO_MATCH, SIMILAR, EQUAL in this order.
		 */
		NO_MATCH,
		SIMILAR,
		EQUAL
	}

	MatchType isPeer(SGObject oldObject, SGObject newObject);
}

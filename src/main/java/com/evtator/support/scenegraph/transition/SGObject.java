/*
 * Pairs a tag with a scene node, a location that transitions use as the node's target, and an
 * optional peer object with its match type.
 */
package com.evtator.support.scenegraph.transition;

import com.evtator.support.scenegraph.SGNode;

public class SGObject {
	public final Object tag;
	public final SGNode sgNode;

	private double x;
	private double y;

	private SGPeerRecognizer.MatchType matchType = SGPeerRecognizer.MatchType.NO_MATCH;
	private SGObject peerObject;

	public SGObject(Object tag, SGNode sgNode) {
		this(tag, sgNode, 0, 0);
	}

	public SGObject(Object tag, SGNode sgNode, double x, double y) {
		this.tag = tag;
		this.sgNode = sgNode;
		this.x = x;
		this.y = y;
	}

	/**
	 * Only stores the coordinates; the scene node is not moved.
	 */
	public void setLocation(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double x() {
		return x;
	}

	public double y() {
		return y;
	}

	public SGPeerRecognizer.MatchType getMatchType() {
		return matchType;
	}

	public SGObject getPeerObject() {
		return peerObject;
	}

	public void setPeerObject(SGObject peerObject, SGPeerRecognizer.MatchType matchType) {
		// Keeps peer and match type consistent: a peer requires SIMILAR or EQUAL and no peer
		// requires NO_MATCH, so (null, EQUAL) is rejected.
		if ((peerObject != null && matchType == SGPeerRecognizer.MatchType.NO_MATCH) || (peerObject == null && matchType != SGPeerRecognizer.MatchType.NO_MATCH)) {
			throw new IllegalArgumentException("Invalid combination of arguments: " + peerObject + "/" + matchType);
		}
		this.peerObject = peerObject;
		this.matchType = matchType;
	}

}

/*
 * Swaps object sets in one step: a single action detaches every old node, then places each new
 * node at its own location and adds it to parent, with no fading and no use of peers.
 */
package com.evtator.support.scenegraph.transition;

import com.evtator.support.scenegraph.SGNode;
import com.evtator.support.scenegraph.animation.SGAnimation;
import com.evtator.support.scenegraph.animation.SGAnimations;

import java.util.List;

public class SGImmediateTransitionEffect implements SGTransitionEffect {
	@Override
	public SGAnimation createAnimation(final SGNode parent, final List<SGObject> oldObjects, final List<SGObject> newObjects) {
		return SGAnimations.action(new Runnable() {
			@Override
			public void run() {
				for (SGObject o : oldObjects) {
					o.sgNode.removeFromParent();
				}
				for (SGObject o : newObjects) {
					o.sgNode.setLocation(o.x(), o.y());
					parent.add(o.sgNode);
				}
			}
		});
	}

	@Override
	public void cancelAnimation(SGAnimation animation, List<SGObject> oldObjects, List<SGObject> newObjects) {
		// nothing to cancel: the transition is applied in a single action
	}
}

package com.evtator.support.scenegraph.transition;

import com.evtator.support.scenegraph.SGNode;
import com.evtator.support.scenegraph.animation.SGAnimation;

import java.util.List;

public interface SGTransitionEffect {
	/**
	 * Creates an animation which performs a transition effect.
	 *
	 * @param oldObjects list of objects to remove from parent over the course of the animation
	 * @param newObjects list of objects to add to parent over the course of the animation
	 * @return animation performing the transition effect
	 */
	SGAnimation createAnimation(SGNode parent, List<SGObject> oldObjects, List<SGObject> newObjects);

	/**
	 * Cancels a running transition effect and brings all objects whose scenegraph
	 * state may have been modified during the transition effect into their
	 * final state.
	 */
	void cancelAnimation(SGAnimation animation, List<SGObject> oldObjects, List<SGObject> newObjects);
}

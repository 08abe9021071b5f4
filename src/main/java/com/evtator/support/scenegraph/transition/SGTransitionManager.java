package com.evtator.support.scenegraph.transition;

import com.evtator.support.scenegraph.SGNode;
import com.evtator.support.scenegraph.animation.SGAnimation;
import com.evtator.support.scenegraph.animation.SGAnimations;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages object transitions, e.g among pages in a viewer.
 *
 * A running transition is canceled before the next one starts, so transitions never overlap.
 */
public class SGTransitionManager {

	private final SGNode parent;
	private final SGPeerRecognizer peerRecognizer;

	// holds all the objects which are currently part of the scenegraph
	private List<SGObject> currentObjects;
	private RunningTransition runningTransition;

	public SGTransitionManager(SGNode parent, SGPeerRecognizer peerRecognizer) {
		this.currentObjects = new ArrayList<SGObject>();
		this.parent = parent;
		this.peerRecognizer = peerRecognizer;
	}

	/**
	 * Performs a transition to a new object configuration. A still running transition
	 * is canceled before the new one starts.
	 *
	 * @param newObjects new object setup which needs to be an end state of the transition
	 * @param transitionEffect effect performed during the transition (null performs the transition immediately)
	 */
	public void performTransition(List<SGObject> newObjects, SGTransitionEffect transitionEffect) {
		// A null effect falls back to an immediate swap done in a single action.
		if (transitionEffect == null) {
			transitionEffect = new SGImmediateTransitionEffect();
		}
		// map new objects to old objects
		setupPeerObjects(newObjects);

		// currentObjects is replaced right after the animation starts, so the next call pairs
		// against these new objects even while this transition is still running.
		List<SGObject> oldObjects = currentObjects;
		transition(oldObjects, newObjects, transitionEffect);
		currentObjects = newObjects;
	}

	/**
	 * Compares all newObjects against all oldObjects to find possible full and similar matches
	 */
	private void setupPeerObjects(List<SGObject> newObjects) {
		// Every new object is compared with every old one. Each side keeps its best match, and an
		// equal-rank later match does not replace an earlier one, because compareTo must be
		// greater.
		for (SGObject o : currentObjects) {
			o.setPeerObject(null, SGPeerRecognizer.MatchType.NO_MATCH);
		}
		for (SGObject o1 : newObjects) {
			for (SGObject o2 : currentObjects) {
				SGPeerRecognizer.MatchType matchType = peerRecognizer.isPeer(o2, o1);
				if (matchType != SGPeerRecognizer.MatchType.NO_MATCH) {
					if (matchType.compareTo(o1.getMatchType()) > 0) {
						o1.setPeerObject(o2, matchType);
					}
					// Old objects are matched too, so the move animation can slide them toward
					// their peer.
					if (matchType.compareTo(o2.getMatchType()) > 0) {
						o2.setPeerObject(o1, matchType);
					}
				}
			}
		}
	}

	/**
	 * Initiates the transition and ensures that there are no overlapping transition effects. Removes all peer objects that have been associated with newObjects
	 *
	 * @param oldObjects the objects that are disappearing
	 * @param newObjects the objects that are appearing
	 * @param transitionEffect the effect used to achieve the change from oldobjects to newobjects
	 */
	private void transition(final List<SGObject> oldObjects, final List<SGObject> newObjects, SGTransitionEffect transitionEffect) {

		// Cancel first so the previous effect brings its objects to their final state before the
		// new effect places any objects.
		if (runningTransition != null) {
			runningTransition.cancel();
		}

		// create animation with transition effect
		SGAnimation animation = SGAnimations.sequence(
			transitionEffect.createAnimation(parent, oldObjects, newObjects),
			SGAnimations.action(
				new Runnable() {
					@Override
					public void run() {
					// New objects' peers are cleared only after the effect has finished, so the
					// next setupPeerObjects starts them at NO_MATCH.
					for (SGObject o : newObjects) {
						o.setPeerObject(null, SGPeerRecognizer.MatchType.NO_MATCH);
					}

					// Clears the handle so a later transition does not cancel an animation that
					// has already completed.
					if (runningTransition != null && runningTransition.newObjects == newObjects && runningTransition.oldObjects == oldObjects) {
						runningTransition = null;
					}
					}
				}
			)
		);

		// Stored before the animation runs, so a following transition can cancel it.
		runningTransition = new RunningTransition(transitionEffect, animation, oldObjects, newObjects);

		// run animation
		SGAnimations.run(animation);
	}

	/**
	 * Holds what cancelAnimation needs to finish an interrupted transition.
	 */
	private static class RunningTransition {
		public final SGTransitionEffect transitionEffect;
		public final SGAnimation animation;
		public final List<SGObject> oldObjects;
		public final List<SGObject> newObjects;

		public RunningTransition(SGTransitionEffect transitionEffect, SGAnimation animation, List<SGObject> oldObjects, List<SGObject> newObjects) {
			this.transitionEffect = transitionEffect;
			this.animation = animation;
			this.oldObjects = oldObjects;
			this.newObjects = newObjects;
		}

		public void cancel() {
			transitionEffect.cancelAnimation(animation, oldObjects, newObjects);
		}
	}
}

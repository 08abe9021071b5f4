/*
 * Builds an animated change between two sets of scene objects: a sequence first attaches the new
 * nodes, transparent, at their start points, then runs two fades and a move in parallel, and
 * finally detaches the old nodes. cancelAnimation jumps straight to the end state instead. Each
 * fade, and the move, drives one SGDoubleProperty whose updater pushes its value to the nodes in
 * its lists.
 */
package com.evtator.support.scenegraph.transition;

import com.evtator.support.scenegraph.SGNode;
import com.evtator.support.scenegraph.animation.SGAnimation;
import com.evtator.support.scenegraph.animation.SGAnimations;
import com.evtator.support.scenegraph.animation.SGDoubleProperty;
import com.evtator.support.scenegraph.animation.SGEasing;
import com.evtator.support.scenegraph.animation.SGEasingAnimation;

import java.util.List;

public class SGAnimatedTransitionEffect implements SGTransitionEffect {
	private final int durationMS;

	public SGAnimatedTransitionEffect(int durationMS) {
		this.durationMS = durationMS;
	}

	@Override
	public SGAnimation createAnimation(final SGNode parent, final List<SGObject> oldObjects, final List<SGObject> newObjects) {
		// The add step comes before the parallel part so new nodes are placed with alpha 0 before
		// their fade and move start; old nodes are removed only after they have faded out.
		return SGAnimations.sequence(
			addObjectsAction(parent, newObjects),
			SGAnimations.parallel(
				fadeAnimation(durationMS, 1.0, 0.0, SGEasing.QUARTIC_OUT, oldObjects),
				fadeAnimation(durationMS, 0.0, 1.0, SGEasing.QUARTIC_OUT, newObjects),
				moveAnimation(durationMS, SGEasing.QUARTIC_OUT, oldObjects, newObjects)
			),
			removeObjectsAction(oldObjects)
		);
	}

	@Override
	public void cancelAnimation(SGAnimation animation, List<SGObject> oldObjects, List<SGObject> newObjects) {
		animation.cancel();

		// End state: old nodes detached, new nodes at their own locations and fully opaque.
		for (SGObject o : oldObjects) {
			o.sgNode.removeFromParent();
		}

		for (SGObject o : newObjects) {
			o.sgNode.setLocation(o.x(), o.y());
			o.sgNode.setAlpha(1.0);
		}
	}

	private SGAnimation fadeAnimation(int durationMS, double from, double to, SGEasing.EasingFct easingFct, final List<SGObject> objects) {
		final SGDoubleProperty p = new SGDoubleProperty(from);
		p.setUpdater(new Runnable() {
			@Override
			public void run() {
				for (SGObject o : objects) {
					o.sgNode.setAlpha(p.get());
				}
			}
		});

		return new SGEasingAnimation(durationMS, easingFct, p, from, to);
	}

	private SGAnimation removeObjectsAction(final List<SGObject> objects) {
		return SGAnimations.action(new Runnable() {
			@Override
			public void run() {
				for (SGObject o : objects) {
					o.sgNode.removeFromParent();
				}
			}
		});
	}

	private SGAnimation addObjectsAction(final SGNode parent, final List<SGObject> objects) {
		return SGAnimations.action(new Runnable() {
			@Override
			public void run() {
				for (SGObject o : objects) {
					// Only an EQUAL peer makes a new node start at the peer's location; the others
					// start at their own location and only fade in.
					if (o.getPeerObject() != null && o.getMatchType() == SGPeerRecognizer.MatchType.EQUAL) {
						o.sgNode.setLocation(o.getPeerObject().x(), o.getPeerObject().y());
					}
					else {
						o.sgNode.setLocation(o.x(), o.y());
					}
					o.sgNode.setAlpha(0.0);
					// A node already attached to parent is not added a second time.
					if (o.sgNode.getParent() != parent) {
						parent.add(o.sgNode);
					}
				}
			}
		});
	}

	private SGAnimation moveAnimation(int durationMS, SGEasing.EasingFct easingFct, final List<SGObject> oldObjects, final List<SGObject> newObjects) {
		final SGDoubleProperty p = new SGDoubleProperty(0.0);
		p.setUpdater(new Runnable() {
			@Override
			public void run() {
				for (SGObject o : oldObjects) {
					// An old object with any peer, SIMILAR or EQUAL, slides toward the peer; for
					// example from (10, 0) toward a peer at (50, 20), p = 0.25 gives (20, 5).
					if (o.getPeerObject() != null) {
						o.sgNode.setLocation(o.x() + p.get() * (o.getPeerObject().x() - o.x()), o.y() + p.get() * (o.getPeerObject().y() - o.y()));
					}
				}
				for (SGObject o : newObjects) {
					if (o.getPeerObject() != null && o.getMatchType() == SGPeerRecognizer.MatchType.EQUAL) {
						double xx = o.getPeerObject().x();
						double yy = o.getPeerObject().y();
						o.sgNode.setLocation(xx + p.get() * (o.x() - xx), yy + p.get() * (o.y() - yy));
					}
				}
			}
		});

		return new SGEasingAnimation(durationMS, easingFct, p, 0.0, 1.0);
	}

}

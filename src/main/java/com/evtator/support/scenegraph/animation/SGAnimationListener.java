/*
 * Callback registered with an animation manager, with one hook for a completed frame.
 */
package com.evtator.support.scenegraph.animation;

public interface SGAnimationListener {
    void frameCompleted();
}

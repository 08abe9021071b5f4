/*
 * Lifecycle: init, then tick with the current time until finished returns true, or cancel.
 */
package com.evtator.support.scenegraph.animation;

public interface SGAnimation extends SGAnimationBuilder {
    void init();
    void tick(long currentTimeMS);
    boolean finished();
    void cancel();
}

/*
 * Repeats one animation indefinitely by calling init on it again whenever it reports finished. The
 * loop itself reports finished only after cancel.
 */
package com.evtator.support.scenegraph.animation;

public class SGAnimationLoop implements SGAnimation {

    private final SGAnimation animation;

    private boolean canceled;

    public SGAnimationLoop(SGAnimation animation) {
        this.animation = animation;
    }

    @Override
    public void init() {
        animation.init();
        canceled = false;
    }

    @Override
    public void tick(long currentTimeMS) {
        if (canceled) return;

        // init is called again in the same tick that finished the inner animation, so the next
        // tick starts a new cycle. A time-based inner animation takes its new start time at that
        // moment.
        animation.tick(currentTimeMS);
        if (animation.finished()) {
            animation.init();
        }
    }

    @Override
    public boolean finished() { return canceled; }

    @Override
    public void cancel() {
        // Only stops forwarding ticks; the inner animation is not cancelled.
        canceled = true;
    }

    @Override
    public SGAnimation build() { return this; }
}

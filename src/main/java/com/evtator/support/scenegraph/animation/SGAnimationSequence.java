/*
 * Runs child animations one after another. Each child is initialized only when its turn comes, and
 * only the current child receives ticks. The sequence finishes when the index passes the last
 * child or when it is cancelled.
 */
package com.evtator.support.scenegraph.animation;

public class SGAnimationSequence implements SGAnimation {

    private final SGAnimation[] animations;

    private int currentIndex;
    private boolean canceled;

    public SGAnimationSequence(SGAnimation... animations) {
        this.animations = animations;
    }

    /**
     * Each builder is built once, here at construction, not when the sequence runs.
     */
    public SGAnimationSequence(SGAnimationBuilder... builders) {
        this(animations(builders));
    }

    private static SGAnimation[] animations(SGAnimationBuilder[] builders) {
        SGAnimation[] result = new SGAnimation[builders.length];
        for (int i = 0; i < builders.length; ++i) {
            result[i] = builders[i].build();
        }
        return result;
    }

    @Override
    public void init() {
        canceled = false;
        currentIndex = 0;
        // An empty sequence needs no init and reports finished right away, because index 0 is not
        // less than length 0.
        if (animations.length > 0) {
            animations[0].init();
        }
    }

    @Override
    public void tick(long currentTimeMS) {
        if (canceled) return;

        if (currentIndex < animations.length) {
            SGAnimation a = animations[currentIndex];
            a.tick(currentTimeMS);
            // The next child is initialized in the tick that finished the previous one, but it
            // gets its first tick only on the following call. Example: in [wait(100), action] the
            // action runs one tick after the wait completes.
            if (a.finished()) {
                ++currentIndex;
                if (currentIndex < animations.length) {
                    animations[currentIndex].init();
                }
            }
        }
    }

    @Override
    public boolean finished() { return canceled || currentIndex >= animations.length; }

    @Override
    public void cancel() {
        this.canceled = true;
    }

    @Override
    public SGAnimation build() { return this; }
}

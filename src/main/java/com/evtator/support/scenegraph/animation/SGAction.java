/*
 * One-shot animation: it calls run on the first tick after init and finishes at once. A cancel
 * before that tick means run is never called.
 */
package com.evtator.support.scenegraph.animation;

public abstract class SGAction implements SGAnimation {

    private boolean finished;

    @Override
    public final void init() {
        finished = false;
    }

    @Override
    public final void tick(long currentTimeMS) {
        if (!finished) {
            run();
            finished = true;
        }
    }

    @Override
    public final boolean finished() { return finished; }

    @Override
    public void cancel() {
        finished = true;
    }

    @Override
    public SGAnimation build() { return this; }

    protected abstract void run();
}

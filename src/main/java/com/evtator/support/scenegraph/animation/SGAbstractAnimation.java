/*
 * Time-based animation: maps the wall-clock time elapsed since init to a fraction t in [0,1] and
 * passes it to tickImpl. It is finished after the tick that reaches t=1. init reads
 * System.currentTimeMillis, so tick times must come from the same clock.
 */
package com.evtator.support.scenegraph.animation;

public abstract class SGAbstractAnimation implements SGAnimation {

    private final int durationMS;
    private long startTimeMS;
    private boolean finished;

    protected SGAbstractAnimation(int durationMS) {
        this.durationMS = durationMS;
    }

    @Override
    public final void init() {
        startTimeMS = System.currentTimeMillis();
        finished = false;
    }

    @Override
    public final void tick(long currentTimeMS) {
        if (finished) return;
        // Time is capped at the end of the duration. Example: start 1000 and duration 200. A tick
        // at 1100 gives t=0.5, and a tick at 1500 is capped to 1200, giving t=1 and finishing.
        long timeMS = Math.min(startTimeMS + durationMS, currentTimeMS);
        // A duration of 0 jumps straight to the end value.
        double t = durationMS == 0 ? 1 : (double)(timeMS - startTimeMS) / durationMS;
        // Guards against a tick time earlier than the start.
        if (t < 0) t = 0;
        if (t > 1) t = 1;
        tickImpl(t);
        finished = t >= 1;
    }

    @Override
    public final boolean finished() { return finished; }

    @Override
    public void cancel() {
        finished = true;
    }

    @Override
    public SGAnimation build() { return this; }

    // t is between 0 and 1
    protected abstract void tickImpl(double t);
}

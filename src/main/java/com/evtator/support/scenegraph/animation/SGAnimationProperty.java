/*
 * Base for animatable values: a subclass calls handleChanged after changing its value, which runs
 * the optional updater to push the value to its target.
 */
package com.evtator.support.scenegraph.animation;

public abstract class SGAnimationProperty {
    private Runnable updater;

    public void setUpdater(Runnable updater) {
        this.updater = updater;
    }

    protected void handleChanged() {
        if (updater != null) {
            updater.run();
        }
    }
}

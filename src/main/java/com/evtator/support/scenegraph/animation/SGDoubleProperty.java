package com.evtator.support.scenegraph.animation;

/**
 * Animated double value; set stores the value and calls the updater.
 */
public class SGDoubleProperty extends SGAnimationProperty {
    private double value;

    public SGDoubleProperty(double value) {
        this.value = value;
    }

    public double get() {
        return value;
    }

    public void set(double value) {
        this.value = value;
        handleChanged();
    }
}

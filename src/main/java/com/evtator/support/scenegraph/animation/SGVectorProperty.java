package com.evtator.support.scenegraph.animation;

/**
 * Animated 2D point; set stores both coordinates and then calls the updater once.
 */
public class SGVectorProperty extends SGAnimationProperty {
    private double x;
    private double y;

    public SGVectorProperty(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void set(double x, double y) {
        this.x = x;
        this.y = y;
        handleChanged();
    }
}

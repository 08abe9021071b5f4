/*
 * Stroke type that reports the outer bounds of an outlined rectangle.
 */
package com.evtator.support.scenegraph;

public interface SGStroke {
    SGRect createOuterBounds(double x, double y, double width, double height);
}

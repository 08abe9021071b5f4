/*
 * Filters a rendered image and gives the offset for drawing the result.
 */
package com.evtator.support.scenegraph;

public interface SGEffect {
	double xOffset();
	double yOffset();
	SGBufferedImage filter(SGBufferedImage picture);
}

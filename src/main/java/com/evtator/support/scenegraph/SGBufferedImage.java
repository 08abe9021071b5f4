/*
 * Platform image that reports its pixel size and gives out graphics for drawing into it.
 */
package com.evtator.support.scenegraph;

public interface SGBufferedImage {
	SGGraphics createGraphics();
    
    int getWidth();
    int getHeight();
}

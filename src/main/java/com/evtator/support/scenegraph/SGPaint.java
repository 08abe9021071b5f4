package com.evtator.support.scenegraph;

/**
 * Representation of a paint object.
 * 
 * The actual representation depends on the platform and thus cannot directly be
 * dealt with in scenegraph code. To use a paint though, pass it to the graphics' setPaint method.
 * To get a paint, call {@link SGFactory#colorPaint(int, int, int, int)}.
 */
public interface SGPaint {
	
}

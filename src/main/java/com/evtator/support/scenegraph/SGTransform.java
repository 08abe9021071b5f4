/*
 * Marker type for platform-created transforms; it declares no operations.
 */
package com.evtator.support.scenegraph;

public interface SGTransform {
}

/*
 * Callback that receives a map's new bounds as a GeoBounds.
 */
package com.evtator.support.util.maps;

public interface MapBoundsChangeListener {
	
	public void boundsChanged(GeoBounds newBounds);
	
}

/*
 * Notified when a marker is moved, created or selected.
 */
package com.evtator.support.util.maps;

public interface MarkerChangeListener {

	public void markerMoved(Marker marker);

	public void markerCreated(Marker marker);

	public void markerSelected(Marker marker);
}

/*
 * A GeoPosition carrying marker data, with coordinates copied from the given position. The id-only
 * constructor leaves title, description and type null. The others leave markerId null, and passing
 * no type gives null.
 */
package com.evtator.support.util.maps;

public class Marker extends GeoPosition {
	
	public static enum MarkerType {
		DEFAULT, MULTI
	}
	
	/**
	 * Not final, so it can be assigned after construction.
	 */
	public String markerId;
	public final String title;
	public final String description;
	public final MarkerType type;

	public Marker(String markerId, GeoPosition position) {
		super(position.latitude, position.longitude);
		this.markerId = markerId;
		this.title = null;
		this.description = null;
		this.type = null;
	}
	
	public Marker(GeoPosition position, String title, String description) {
		this(position, title, description, null);
	}
	
	public Marker(GeoPosition position, String title, String description, MarkerType type) {
		super(position.latitude, position.longitude);
		this.title = title;
		this.description = description;
		this.type = type;
	}
}

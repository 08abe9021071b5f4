/*
 * Holds a rectangle as a north-west and a south-east GeoPosition in final fields. Equality and
 * hash code compare both corners and tolerate nulls.
 */
package com.evtator.support.util.maps;

public class GeoBounds {
	public final GeoPosition nwCorner;
	public final GeoPosition seCorner;

	public GeoBounds(GeoPosition ulCorner, GeoPosition lrCorner) {
		this.nwCorner = ulCorner;
		this.seCorner = lrCorner;
	}

	/**
	 * The first pair is the NW corner and the second the SE corner, so callers must pass north
	 * latitude and west longitude first.
	 */
	public GeoBounds(double lat1, double lng1, double lat2, double lng2) {
		this.nwCorner = new GeoPosition(lat1, lng1);
		this.seCorner = new GeoPosition(lat2, lng2);
	}

	public String toString() {
		return "NW: " + nwCorner +  ", SE: " + seCorner;
	}
	
	/**
	 * Combines both corner hashes with 31 and counts null as 0, so equal bounds give equal hashes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((seCorner == null) ? 0 : seCorner.hashCode());
		result = prime * result + ((nwCorner == null) ? 0 : nwCorner.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Compares exact classes, so a subclass instance never equals a plain GeoBounds.
		if (getClass() != obj.getClass()) {
			return false;
		}
		GeoBounds other = (GeoBounds) obj;
		if (seCorner == null) {
			if (other.seCorner != null) {
				return false;
			}
		} else if (!seCorner.equals(other.seCorner)) {
			return false;
		}
		if (nwCorner == null) {
			if (other.nwCorner != null) {
				return false;
			}
		} else if (!nwCorner.equals(other.nwCorner)) {
			return false;
		}
		return true;
	}
}

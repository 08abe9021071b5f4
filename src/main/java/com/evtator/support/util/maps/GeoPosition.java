package com.evtator.support.util.maps;

/**
 * A position on earth in degrees. The fields are mutable so a cluster can move its centre.
 */
public class GeoPosition {

	public double latitude;
	public double longitude;

	public GeoPosition(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof GeoPosition)) return false;
		GeoPosition other = (GeoPosition) obj;
		return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(latitude) + Double.hashCode(longitude);
	}

	@Override
	public String toString() {
		return latitude + "/" + longitude;
	}
}

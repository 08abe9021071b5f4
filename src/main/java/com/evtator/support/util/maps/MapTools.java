package com.evtator.support.util.maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MapTools {

	/**
	 * A cluster is itself a position, its centroid, so distance() can measure to it directly.
	 */
	public static class Cluster <T extends GeoPosition> extends GeoPosition {

		public List<T> list = new ArrayList<T>();
		public int id = 0;
		
		public Cluster(T pos, int id) {
			super(pos.latitude, pos.longitude);
			list.add(pos);
			this.id = id;
		}
		
		public void add(T pos) {
			list.add(pos);
			int l = list.size();
			// Running mean, e.g. centre 10 holding one point, add 20, gives (10*1+20)/2 = 15.
			// Degrees are averaged arithmetically.
			latitude = (latitude * (l - 1)  + pos.latitude) / l;
			longitude = (longitude * (l - 1)  + pos.longitude) / l;
		}
				
		public String toString() {
			return "Cluster " + id + " size " + list.size() + " at " + latitude + "/" + longitude;
		}
	}
	
	/**
	 * Approximate distance between the two coordinates. The distance is calculated on earth surface 
	 * with the well known Haversine formula. The result is the air distance in km.
	 * 
	 * @param p1
	 * @param p2
	 * @return
	 */
	public static double distance(GeoPosition p1, GeoPosition p2) {
		// In km, so every distance here is in km.
		final double R = 6371; // Radius of the earth

		double dLat = (p2.latitude - p1.latitude) * Math.PI / 180;  // deg2rad below
		double dLng = (p2.longitude - p1.longitude) * Math.PI / 180;
		double a = 
				Math.sin(dLat/2) * Math.sin(dLat/2) +
				Math.cos(p1.latitude * Math.PI / 180) * Math.cos(p2.latitude * Math.PI / 180) * 
				Math.sin(dLng/2) * Math.sin(dLng/2); 
		// c is the central angle in radians.
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)); 
		return R * c;
	}

	/**
	 * Groups the given positions into clusters. A position joins the nearest existing cluster closer than
	 * mindist, otherwise it starts a new cluster.
	 * 
	 * @param <T>
	 * @param positions
	 * @param mindist
	 * @return All clusters, clusters with just one element correspond directly to one position. 
	 */
	public static <T extends GeoPosition> List<Cluster<T>> cluster(Collection<T> positions, double mindist) {
		int n = 0;
		List<Cluster<T>> clusters = new ArrayList<Cluster<T>>(positions.size());
		for (T pos : positions) {
			Cluster<T> found = null;
			// 40000 km is longer than any distance on the earth's surface, so any cluster closer
			// than mindist can win.
			double d = 40000;
			for (Cluster<T> cluster : clusters) {
				// Measures to the current centroid, which moves as points join, so the clusters
				// depend on input order.
				double dist = distance(pos, cluster);
				if ((dist < mindist) && (dist < d)) {
					d = dist;
					found = cluster;
				}
			}
			if (found != null) {
				found.add(pos);
			} else {
				// create a new one
				found = new Cluster<T>(pos, n++);
				clusters.add(found);
			}
		}
		return clusters;
	}
	
	/**
	 * Calculates the final minimal distance of regions for clustering. 
	 * @param mapWidthPx Width of the map control.
	 * @param mapHeightPx Height of the map control.
	 * @param bounds Corner coordinates of the map control.
	 * @return The minimal size of the clustering regions.
	 */
	public static double getClusterMinDistance(int mapWidthPx, int mapHeightPx, GeoBounds bounds) {
		// The map diagonal in pixels, e.g. 800x600 gives 1000. A bounds diagonal of 50 km over
		// 1000 px then gives a minDist of 0.5 km.
		int mapPixels = (int) Math.round(Math.sqrt(mapWidthPx * mapWidthPx  + mapHeightPx * mapHeightPx));
		double mapSize = MapTools.distance(bounds.nwCorner, bounds.seCorner);
		double minDist = 10 * mapSize / mapPixels; // 10 pixels as distance is used
		return minDist;
	}
}

package com.calvato.metam.utils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/***
 * Light-weight polygons used to test whether a point lies over the US.
 * 
 */
public class MapUtils {

	/***
	 * Outer boundaries for testing
	 */
	private static final ArrayList<LatLng> polyCONUS = new ArrayList<LatLng>();

	// Start from the north-west area point and draw outer boundary
	static {
		// Each ring repeats its first vertex at the end. That closing edge has zero length, so the
		// crossing test never counts it.
		polyCONUS.add(new LatLng(49.092303, -126.243877)); // North-West
															// Washington
		polyCONUS.add(new LatLng(49.092303, -88.363018)); // North of Lake
															// Superior
		polyCONUS.add(new LatLng(44.836881, -79.222393)); // North-Central NY
		polyCONUS.add(new LatLng(48.396840, -68.323955)); // North-East Maine
		polyCONUS.add(new LatLng(44.899172, -66.302471)); // East of New
															// Brunswick
		polyCONUS.add(new LatLng(24.202504, -75.618877)); // South of Nassau
		polyCONUS.add(new LatLng(24.921934, -97.152080)); // South-West corner
															// of Texas
		polyCONUS.add(new LatLng(31.948082, -122.991923)); // West of San Diego
		polyCONUS.add(new LatLng(49.092303, -126.243877)); // North-West
															// Washington
	}

	private static final ArrayList<LatLng> polyAlaska = new ArrayList<LatLng>();
	static {
		polyAlaska.add(new LatLng(66.633649, -169.332255));
		polyAlaska.add(new LatLng(67.082678, -143.052959));
		polyAlaska.add(new LatLng(54.133879, -124.639873));
		polyAlaska.add(new LatLng(54.056565, -166.212138));
		polyAlaska.add(new LatLng(66.633649, -169.332255));
	}

	private static final ArrayList<LatLng> polyHawaii = new ArrayList<LatLng>();
	static {
		polyHawaii.add(new LatLng(24.0, -163.0));
		polyHawaii.add(new LatLng(24.0, -152.0));
		polyHawaii.add(new LatLng(18.0, -152.0));
		polyHawaii.add(new LatLng(18.0, -163.0));
		polyHawaii.add(new LatLng(24.0, -163.0));
	}

	/**
	 * Point-in-polygon test: casts a ray from the point and toggles the
	 * result on every polygon edge it crosses (odd = inside, even = outside).
	 * 
	 * @param tap
	 *            : LatLng
	 * @param vertices
	 *            : ArrayList<LatLng>
	 * @return boolean
	 */
	public static boolean isPointInPolygon(LatLng tap, ArrayList<LatLng> vertices) {
		boolean inside = false;
		// j starts at the last vertex and then trails i, so every edge, including last-to-first,
		// is tested once. An empty list returns false.
		for (int i = 0, j = vertices.size() - 1; i < vertices.size(); j = i++) {
			LatLng vertI = vertices.get(i);
			LatLng vertJ = vertices.get(j);
			// The half-open latitude test counts a vertex level with the point only once. It also
			// guarantees the two latitudes differ before the division. The point is inside when an
			// odd number of edges cross east of it.
			if ((vertI.latitude > tap.latitude) != (vertJ.latitude > tap.latitude)
					&& tap.longitude < vertI.longitude + (vertJ.longitude - vertI.longitude)
							* (tap.latitude - vertI.latitude) / (vertJ.latitude - vertI.latitude)) {
				inside = !inside;
			}
		}

		return inside;
	}

	/***
	 * Test whether the map center point is over the continental US, Alaska or
	 * Hawaii.
	 * 
	 * @param mapCenterPoint
	 * @return true if the point lies inside one of the US polygons
	 */
	public static boolean isOverUS(LatLng mapCenterPoint) {
		// Latitude and longitude are treated as flat x/y values. Every vertex has a negative
		// longitude, so no ring crosses the 180th meridian.
		return isPointInPolygon(mapCenterPoint, polyCONUS)
				|| isPointInPolygon(mapCenterPoint, polyAlaska)
				|| isPointInPolygon(mapCenterPoint, polyHawaii);
	}

}

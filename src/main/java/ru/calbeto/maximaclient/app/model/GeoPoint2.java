/*
 * A latitude/longitude pair in which (0, 0) counts as empty and equality is checked strictly
 * through DoubleUtils.
 */
package ru.calbeto.maximaclient.app.model;

import ru.calbeto.maximaclient.util.DoubleUtils;
import ru.calbeto.util.geo.GeoUtils;

public class GeoPoint2 {
	
	public static final GeoPoint2 ORIGIN = new GeoPoint2(0, 0);
	
	/**
	 * True for null, for the shared ORIGIN instance, or when both coordinates are zero according
	 * to DoubleUtils.isZero.
	 */
	public static boolean isEmpty(GeoPoint2 point) {
		return point == null || point == ORIGIN || (DoubleUtils.isZero(point.latitude) && DoubleUtils.isZero(point.longitude));
	}
	
	public double latitude;
	public double longitude;
	
	public GeoPoint2(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	public GeoPoint2(String s) {
		this(GeoUtils.parsePoint(s));
	}
	
	/**
	 * Index 0 is the latitude and index 1 the longitude; a null array gives (0, 0).
	 */
	public GeoPoint2(double[] point) {
		this(point == null ? 0d : point[0], point == null ? 0d : point[1]);
	}

	/**
	 * Returns false for null.
	 */
	public boolean isSameAs(GeoPoint2 point) {
		return point != null
				&& DoubleUtils.isEqualStrict(this.latitude, point.latitude)
				&& DoubleUtils.isEqualStrict(this.longitude, point.longitude);		
	}
}

package ru.calbeto.maximaclient.geo;

import java.util.Vector;

import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.util.DoubleUtils;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.log.LogUtils;

/**
 * A region outline held as a list of points. With fewer than three points, contains always returns
 * false.
 */
public class Polygon {
	
	public String regionId;
	public String regionName;
	
	public enum CoordinateOrder {
		lat_lon,
		lon_lat,
	}

	Vector<GeoPoint2> points = new Vector<GeoPoint2>();
	
	public Polygon() {
		
	}
	
	/**
	 * Both delimiters are regular expressions, because they are passed to String.split. Example:
	 * "37.5 55.7,37.6 55.8" with "," and " " in lon_lat order yields GeoPoint2(55.7, 37.5) and
	 * GeoPoint2(55.8, 37.6). Blank entries and entries without exactly two parts are skipped. A
	 * single unparsable number clears every point.
	 */
	public Polygon(String str, String pointDelim, String coordDelim, CoordinateOrder order) {
		this();
		
		if ( StringUtils.isBlank(str) ) {
			return;
		}
		
		String[] pointArray = str.split(pointDelim);
		if ( pointArray == null || pointArray.length < 1 ) {
			return;
		}
		
		for (int i = 0; i < pointArray.length; ++i) {
			String p = pointArray[i];
			if ( StringUtils.isBlank(p) ) {
				continue;
			}
			try {
				String[] coords = p.split(coordDelim);
				if ( coords.length != 2 ) {
					continue;
				}
				double a = Double.parseDouble(coords[0]);
				double b = Double.parseDouble(coords[1]);
				if ( order == CoordinateOrder.lat_lon ) {
					points.add(new GeoPoint2(a, b));
				} else {
					points.add(new GeoPoint2(b, a));
				}
			} catch (NumberFormatException nfe) {
				LogUtils.logError(nfe);
				points.clear();				
				return;
			}
		}
		
	}
	
	
	/**
	 * Z-component of the 2D cross product. Its sign tells which side of the first vector the
	 * second lies on, and zero means collinear. For example, (1,0)×(0,1) = 1.
	 */
	public static double crossProduct(double x1, double y1, double x2, double y2)
	{
		return x1 * y2 - x2 * y1;
	}

	// Ray casting: counts edges crossed by a segment from the point to beyond the smallest latitude; odd means inside
	public static boolean containsPoint(Vector<GeoPoint2> polygon, GeoPoint2 point)
	{
		double maxX = 0;
		for (GeoPoint2 polygonVertex:polygon){
		if (polygonVertex.latitude < maxX)
			maxX = polygonVertex.latitude;
		}
		
			// The ray's far end shares the point's longitude. Because the minimum starts at 0, its
			// latitude is -1 or lower.
			GeoPoint2 rayP2 = new GeoPoint2(maxX-1,point.longitude);
			
			int number = 0;
			// Edges join vertex i to vertex i+1 only, so no edge is formed from the last vertex
			// back to the first.
			for (int i = 0; i < polygon.size()-1; i++) 
			{
				
			// Edges whose ends lie on the same side of the ray's longitude are skipped, a vertex on
			// that longitude counting as west of it, so a collinear edge is not counted as a
			// crossing and a vertex on the ray is counted once.
			if ((polygon.elementAt(i).longitude > rayP2.longitude) == (polygon.elementAt(i+1).longitude > rayP2.longitude))
				continue;
				
				if(segmentsIntersect(polygon.elementAt(i),polygon.elementAt(i+1),rayP2,point))
				{ 
					number++;
				}
				
			}
			
			return ((number % 2) == 1);

	}
	
	public static boolean segmentsIntersect(GeoPoint2 a, GeoPoint2 b, GeoPoint2 p, GeoPoint2 q) {
		// A bounding-box overlap test rejects distant segments before any cross products are
		// computed.
		Boolean first1 = Math.max( a.latitude, b.latitude ) >= Math.min( p.latitude, q.latitude );
		Boolean sec1 = Math.max( p.latitude, q.latitude ) >= Math.min( a.latitude, b.latitude );
		Boolean first2 = Math.max( a.longitude, b.longitude ) >= Math.min( p.longitude, q.longitude );
		Boolean sec2 = Math.max( p.longitude, q.longitude ) >= Math.min( a.longitude, b.longitude );
		Boolean ret1 = first1&&sec1&&first2&&sec2;
		if (!ret1)
		return false;
		Double v1 = crossProduct(p.latitude-a.latitude, p.longitude-a.longitude, b.latitude-a.latitude, b.longitude-a.longitude);

		Double v2 = crossProduct(q.latitude-a.latitude, q.longitude-a.longitude, b.latitude-a.latitude, b.longitude-a.longitude);

		Double v3 = crossProduct(a.latitude-p.latitude, a.longitude-p.longitude, q.latitude-p.latitude, q.longitude-p.longitude);

		Double v4 = crossProduct(b.latitude-p.latitude, b.longitude-p.longitude, q.latitude-p.latitude, q.longitude-p.longitude);

		// each segment's ends must lie on opposite sides of (or on) the other segment
		Double side1 = v1 * v2;
		Double side2 = v3 * v4;
		// isZero treats near-zero products as touching, so an endpoint lying on the other segment
		// counts as an intersection.
		Boolean ret2 = (side1<0 || DoubleUtils.isZero(side1)) && (side2<0 || DoubleUtils.isZero(side2));
		return ret2;
	}
	
	
	public boolean contains(double latitude, double longitude) {
		if ( points.size() <= 2 ) {
			return false;
		}
		return containsPoint(points, new GeoPoint2(latitude, longitude));
	}
}

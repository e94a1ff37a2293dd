/*
 * Geographic helpers for distances between coordinates, for text forms of points and for checks on
 * missing coordinates. A coordinate counts as missing when it is null or exactly zero. The
 * GeoPoint2 overloads unpack the point and reuse the coordinate versions.
 */
package ru.calbeto.util.geo;

import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.log.LogUtils;

public class GeoUtils {
    /**
     * The equatorial radius, which makes distances come out in kilometres.
     */
    static double R = 6378.137;// radius of earth in Km
    /**
     * π/180, the factor that turns degrees into radians.
     */
    static double PI_d = 0.017453292519943295;// degrees to radians


    // haversine distance; 0 if either point is invalid or on error
    public static double distanceKm(final double lat1,
                                    final double lon1,
                                    final double lat2,
                                    final double lon2) {
        double result = 0.0;
        try {
            if (!isInvalidCoordinate(lat1, lon1) &&
                    !isInvalidCoordinate(lat2, lon2)) {
                double dLon = PI_d * (lon2 - lon1);
                double dLat = PI_d * (lat2 - lat1);
                double sqr1 = Math.pow(Math.sin(dLat / 2), 2);
                double sqr2 = Math.cos(PI_d * lat1) *
                        Math.cos(PI_d * lat2) *
                        Math.pow(Math.sin(dLon / 2), 2);
                // Example, one degree of latitude along a meridian: a = sin²(0.008727) ≈
                // 0.0000762, c ≈ 0.017453 and the result ≈ 111.3 km.
                double a = sqr1 + sqr2;
                double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
                result = R * c;
            }
        } catch (Exception e) {
            LogUtils.logError(e);
        }
        return result;
    }

    public static double distanceKm(final GeoPoint2 g1,
                                    final GeoPoint2 g2) {
        return distanceKm(g1.latitude, g1.longitude, g2.latitude, g2.longitude);
    }

    public static String formatCoordinates(final double lat,
                                           final double lon) {
        // Seven decimals joined by '~', with a locale comma turned into a dot: 55.75 and 37.62
        // give "55.7500000~37.6200000".
        return String.format("%.7f~%.7f", lat, lon).replace(',', '.');
    }

    public static String formatPoint(final GeoPoint2 point) {
        // Comma-joined text in the "lat,lon" form that parsePoint reads back.
        return "" + Double.toString(point.latitude).replace(',', '.') + ","
                + Double.toString(point.longitude).replace(',', '.');
    }

    public static boolean isInvalidCoordinate(final Double lat, final Double lon) {
        // Math.abs(x) < Double.MIN_VALUE holds only for 0.0 and -0.0, so any zero latitude or
        // longitude is treated as missing.
        return lat == null || lon == null ||
                Math.abs(lat) < Double.MIN_VALUE || Math.abs(lon) < Double.MIN_VALUE;
    }

    public static boolean isEmptyLocation(Double lat, Double lon) {
        // Applies the same test as isInvalidCoordinate.
        return lat == null || lon == null ||
                Math.abs(lat) < Double.MIN_VALUE || Math.abs(lon) < Double.MIN_VALUE;
    }

    public static boolean isInvalidPoint(final GeoPoint2 point) {
        return point == null ||
                (isInvalidCoordinate(point.latitude, point.longitude));
    }

    public static String formatLocation(final GeoPoint2 point) {
        return point == null ? "" : String.format("%.7f~%.7f", point.latitude, point.longitude).replace(',', '.');
    }

    public static boolean  isEmptyPoint(final GeoPoint2 point) {
        return point == null || (isInvalidCoordinate(point.latitude, point.longitude));
    }


    /**
     * Expects "lat,lon" as formatPoint writes it. Parts after the second are ignored, and blank
     * input returns null.
     */
    public static double[] parsePoint(String s) {
        double[] c = null;
        if (!StringUtils.isBlank(s)) {
            String[] parts = s.split(",");
            c = new double[]{
                    Double.parseDouble(parts[0]),
                    Double.parseDouble(parts[1])
            };
        }
        return c;
    }
}

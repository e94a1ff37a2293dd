/*
 * Holds one cached server entry for a city/zone pair: its address, coordinates, service radius,
 * rating and two timestamps, plus optional ExtraParams that are either parsed from JSON or set
 * through configure. fetchedAt drives the five-minute staleness check and is reset by touch, while
 * createdMillis, supplied by the caller, drives the daily refresh check. configure both stores the
 * parameters and hands the instance to ConnectionsStore, whereas setParams only swaps them in
 * memory.
 */
package ru.calbeto.maximaclient.app.api;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.order.Trip;
import ru.calbeto.maximaclient.app.reason.Review;
import ru.calbeto.maximaclient.db.ConnectionsStore;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.geo.GeoUtils;

public class CachedInstance
{
    public int cityId;
    public int zoneId;
    public String serverAddress;
    /**
     * Center used by isWithinRadius; an empty point makes this entry match every location.
     */
    GeoPoint2 coords;
    /**
     * Radius in meters, since isWithinRadius compares it with kilometers times 1000; zero or less
     * turns the distance check off.
     */
    int maxDistance;
    /**
     * Set to the current time on construction and again by touch; isStale measures from it.
     */
    long fetchedAt;
    /**
     * Supplied by the caller rather than read from the clock; needsRefresh measures the 24-hour
     * age from it.
     */
    private final long createdMillis;
    double rating;

    /**
     * True only while params holds a value set by configure or by a non-null setParams.
     */
    boolean hasDetails;
    private int retryCount=0;

    private ExtraParams params;

    /**
     * Server-side options for an instance; the fields have no access modifier, so code in this
     * package reads them directly.
     */
    public static class ExtraParams {
        String callback;
        boolean allowCallToDriver;
        int callToDriverMode;
        String ykey;
        Dictionary<Integer, Vector<Review>> scores;
        boolean useTripRating;
        String extraTag;
        long scoresCrc;
        String dispName;
        GeoPoint2 cityCoords;

        public ExtraParams(GeoPoint2 cityCoords, String callback, String dispName, String ykey,
                           boolean useTripRating, boolean allowCallToDriver, int callToDriverMode,
                           String extraTag, long scoresCrc, Dictionary<Integer, Vector<Review>> scores) {
            super();
            this.cityCoords=cityCoords;
            this.callback = callback;
            this.dispName = dispName;
            this.ykey = ykey;
            this.useTripRating = useTripRating;
            this.allowCallToDriver = allowCallToDriver;
            this.callToDriverMode = callToDriverMode;
            this.extraTag = extraTag;
            this.scoresCrc = scoresCrc;
            this.scores = scores;
        }

        /**
         * Parses a JSON object string; each absent key falls back to an empty string, false, 0 or
         * GeoPoint2.ORIGIN, and blank input throws JSONException before any parsing.
         */
        public ExtraParams(String extraParams) throws JSONException {
            if (StringUtils.isBlank(extraParams))
                throw new JSONException("extraParams = null");

            JSONObject o=new JSONObject(extraParams);

            if (o.has("city_coords"))
                cityCoords=new GeoPoint2(o.getString("city_coords"));
            else
                cityCoords= GeoPoint2.ORIGIN;

            if (o.has("callback"))
                callback=o.getString("callback");
            else
                callback="";

            if (o.has("disp_name"))
                dispName=o.getString("disp_name");
            else
                dispName="";

            if (o.has("allow_call_to_driver"))
                allowCallToDriver=o.getBoolean("allow_call_to_driver");
            else
                allowCallToDriver=false; // default for server param

            if (o.has("call_to_driver_mode"))
                callToDriverMode=o.getInt("call_to_driver_mode");
            else
                callToDriverMode=0; // default for server param

            if (o.has("ykey"))
                this.ykey=o.getString("ykey");
            else
                this.ykey="";

            if (o.has("use_trip_raiting"))
                useTripRating=o.getBoolean("use_trip_raiting");
            else
                useTripRating=false;

            if (o.has("scores_crc"))
                scoresCrc=o.getLong("scores_crc");
            else
                scoresCrc=0;

            // Reviews are grouped by score, each key holding a Vector in array order; e.g. scores
            // 5, 3, 5 give key 5 with two reviews and key 3 with one. Without this key, scores
            // stays null.
            if (o.has("scores")) {
                scores=new Hashtable<>();
                JSONArray arr=o.getJSONArray("scores");
                for (int i = 0; i < arr.length(); i++) {
                    Review review=new Review(arr.getJSONObject(i));
                    if (scores.get(review.getScore())==null)
                        scores.put(review.getScore(), new Vector<Review>());
                    scores.get(review.getScore()).add(review);
                }
            }
        }

        public String getCallback() {
            return callback;
        }

        public boolean getAllowCallToDriver() {
            return allowCallToDriver;
        }

        public int getCallToDriverMode() {
            return callToDriverMode;
        }

        /**
         * Writes the scalar fields under the same keys that the parsing constructor reads.
         */
        public String toJson() throws JSONException {
            JSONObject o=new JSONObject();
            o.put("city_coords", GeoUtils.formatPoint(cityCoords));
            o.put("callback", callback);
            o.put("disp_name", dispName);
            o.put("allow_call_to_driver", allowCallToDriver);
            o.put("call_to_driver_mode", callToDriverMode);
            o.put("ykey", ykey);
            o.put("use_trip_raiting", useTripRating);
            o.put("scores_crc", scoresCrc);
            if (scores!=null) {
            }
            return o.toString();
        }

    }

    /**
     * name becomes serverAddress; fetchedAt starts at now while createdMillis keeps itemDate, so
     * an entry restored with an old itemDate can be fresh for isStale yet due under needsRefresh.
     */
    public CachedInstance(int cityId, int zoneId, String name, GeoPoint2 coords, int maxDistance, long itemDate, double rating) {
        this.cityId = cityId;
        this.zoneId = zoneId;
        this.serverAddress = name;
        this.coords = coords;
        this.maxDistance = maxDistance;
        this.fetchedAt = System.currentTimeMillis();
        this.createdMillis = itemDate;
        this.rating=rating;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

   public void configure(GeoPoint2 cityCoords, String callback, String dispName, String ykey,
                         boolean useTripRating, boolean allowCallToDriver, int callToDriverMode,
                         String extraTag, long scoresCrc, Dictionary<Integer, Vector<Review>> scores) {
       // hasDetails and params are set before the store call, so updateExtraParams receives the
       // instance already holding the new parameters.
       hasDetails = true;
       params = new ExtraParams(cityCoords, callback, dispName, ykey, useTripRating, allowCallToDriver,
                                callToDriverMode, extraTag, scoresCrc, scores);

       // Кэшировать координаты города для случаев, когда пользователь не выбрал другие координаты
       if (!AppConfig.positionSaved && !GeoPoint2.isEmpty(cityCoords))
           AppConfig.cachedLocation = cityCoords;
       ConnectionsStore.getInstance().updateExtraParams(this);
   }

    /**
     * A null argument clears hasDetails; unlike configure, nothing is persisted and the cached
     * location is left alone.
     */
    public void setParams(ExtraParams params) {
        hasDetails = params != null;
        this.params = params;
    }

    /**
     * True when createdMillis is more than 86400000 ms (24 hours) old and no trip equals (cityId,
     * zoneId, 0); e.g. an entry created 25 hours ago with no such trip needs a refresh.
     */
    public boolean needsRefresh(Vector<Trip> trips) {
        return (System.currentTimeMillis() - createdMillis > (86400000))
                && !trips.contains(new Trip(cityId, zoneId, 0));
    }

    /**
     * Matches any location when coords is empty or maxDistance is not positive; otherwise the
     * distance is turned into meters, e.g. 1.2 km gives 1200, which is inside a maxDistance of
     * 1500.
     */
    public boolean isWithinRadius(GeoPoint2 location) {
        return GeoPoint2.isEmpty(coords) || maxDistance <= 0
                || GeoUtils.distanceKm(coords, location) * 1000 < maxDistance;
    }

    /**
     * True when a trip equals this city/zone pair with 0 as its third value, as in needsRefresh.
     */
    public boolean containsTrips(Vector<Trip> trips) {
        return trips.contains(new Trip(cityId, zoneId, 0));
    }

    public int getMaxDistance() {
        return maxDistance;
    }

    public double getRating() {
        return rating;
    }

    /**
     * True once more than 300000 ms (5 minutes) have passed since construction or the last touch.
     */
    public boolean isStale() {
        return System.currentTimeMillis()-fetchedAt > (60000*5);
    }

    public void touch() {
        fetchedAt = System.currentTimeMillis();
    }

    public boolean hasParams() {
        return hasDetails;
    }

    public ExtraParams getParams() {
        return params;
    }

    public GeoPoint2 getCoords() {
        return coords;
    }

    public long getCreatedMillis() {
        return createdMillis;
    }
}

/*
 * Parses trip settings from the reply. Only id_o and id_d must be present; any other absent key
 * leaves its field at the Java default, so cityCoords and scores can be null. Reviews are grouped
 * by their score into a table of vectors.
 */
package ru.calbeto.maximaclient.response;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.reason.Review;
import ru.calbeto.maximaclient.util.net.HttpRequest;

public class TripInfoResponse extends JsonResponse {

	public int idOrigin;
	public int idDestination;

	public boolean allowCallToDriver;
	public int callToDriverMode;

	public String dispName;
	public String addrMain;
	public String callback;
	public String ykey;
	public boolean useTripRating;

	/** Координаты города */
	public GeoPoint2 cityCoords;

	public long scoresCrc;

	public Dictionary<Integer, Vector<Review>> scores;

	public TripInfoResponse(String json) {
		super(json);
	}

	/**
	 * An existing TripInfoResponse is returned as it is, an HttpRequest is parsed from its body,
	 * and any other argument throws IllegalArgumentException.
	 */
	public static TripInfoResponse fromObject(Object arg) {
		final TripInfoResponse res;
		if (arg instanceof TripInfoResponse) {
			res = (TripInfoResponse) arg;
		} else if (arg instanceof HttpRequest) {
			res = new TripInfoResponse(((HttpRequest) arg).getResponse());
		} else {
			throw new IllegalArgumentException();
		}
		return res;
	}

	@Override
	protected void parseResponse(JSONObject root) throws Exception {
		super.parseResponse(root);
		// Both ids are read without a has check; a missing one throws and the reply becomes an
		// error with no further fields set.
		idOrigin = root.getInt("id_o");
		idDestination = root.getInt("id_d");

		if (root.has("callback")) {
			callback = root.getString("callback");
		}

		if (root.has("disp_name")) {
			dispName = root.getString("disp_name");
		}

		if (root.has("allow_call_to_driver")) {
			allowCallToDriver = root.getBoolean("allow_call_to_driver");
		}

		if (root.has("call_to_driver_mode")) {
			callToDriverMode = root.getInt("call_to_driver_mode");
		}

		if (root.has("addr_main")) {
			addrMain = root.getString("addr_main");
		}

		if (root.has("ykey")) {
			ykey = root.getString("ykey");
		}

		if (root.has("use_trip_rating")) {
			useTripRating = root.getBoolean("use_trip_rating");
		}

		if (root.has("city_coords")) {
			JSONObject citySimpleJson = root.getJSONObject("city_coords");
			cityCoords = new GeoPoint2(citySimpleJson.getDouble("lat"), citySimpleJson.getDouble("lon"));
		}

		if (root.has("scores_crc")) {
			scoresCrc = root.getLong("scores_crc");
		}

		// Example: reviews with scores 5, 3, 5 give {5: [first, third], 3: [second]}, keeping
		// arrival order within each group; an empty array leaves an empty table.
		if (root.has("scores")) {
			scores = new Hashtable<Integer, Vector<Review>>();
			JSONArray scoreList = root.getJSONArray("scores");
			if (scoreList != null && scoreList.length() > 0) {
				for (int i = 0; i < scoreList.length(); i++) {
					Review score = Review.fromJson(scoreList.getJSONObject(i));
					Vector<Review> scoreGroup = scores.get(score.getScore());
					if (scoreGroup == null) {
						scoreGroup = new Vector<Review>();
						scores.put(score.getScore(), scoreGroup);
					}
					scoreGroup.add(score);
				}
			}
		}
	}

}

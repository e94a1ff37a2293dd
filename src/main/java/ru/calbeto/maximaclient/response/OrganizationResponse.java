/*
 * Reads the organization settings nested under the org key; when that key is absent nothing is
 * set, so each field keeps its Java default.
 */
package ru.calbeto.maximaclient.response;

import org.json.JSONObject;

import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.util.net.HttpRequest;

public class OrganizationResponse extends JsonResponse {
	
public int idOrigin;
public int idDestination;
public int radius;
public int searchMode;
public double bonusFactor;
public GeoPoint2 location;
 public String address;

	public OrganizationResponse(String json) {
		super(json);
	}

	public static OrganizationResponse fromObject(Object arg) {
		final OrganizationResponse res;
		if (arg instanceof HttpRequest) {
			res = new OrganizationResponse(((HttpRequest) arg).getResponse());
		} else if (arg instanceof String) {
			res = new OrganizationResponse((String) arg);
		} else {
			throw new IllegalArgumentException();
		}
		return res;
	}

	@Override
	protected void parseResponse(JSONObject root) throws Exception {
		super.parseResponse(root);
		// Without org, bonusFactor stays 0.0 and location stays null, unlike the 1 and
		// GeoPoint2.ORIGIN given when org exists but lacks those keys.
		if (root.has("org")) {
			JSONObject org = root.getJSONObject("org");
			if (org.has("id_o")) {
				idOrigin = org.getInt("id_o");
			}
			if (org.has("id_d")) {
				idDestination = org.getInt("id_d");
			}
			if (org.has("geo")) {
				JSONObject geo = org.getJSONObject("geo");
				location = new GeoPoint2(geo.getDouble("lat"),
						geo.getDouble("lon"));
			} else {
				// A missing geo gives GeoPoint2.ORIGIN rather than null.
				location = GeoPoint2.ORIGIN;
			}

			// radius has no explicit default, so it stays 0 when org lacks the key.
			if (org.has("radius")) {
				radius = org.getInt("radius");
			}

			if (org.has("address_search_mode")) {
				searchMode = org.getInt("address_search_mode");
			} else {
				searchMode = 0;
			}

			if (org.has("bonus_factor")) {
				bonusFactor = org.getDouble("bonus_factor");
			} else {
				bonusFactor = 1;
			}

			// address must be present inside org: without it the call throws and the reply becomes
			// an error, with the fields read before it already set.
			address = org.getString("address");
		}
	}

}

/*
 * Turns the crews_online array into CarMarker objects, each built from one crew's state, latitude
 * and longitude.
 */
package ru.calbeto.maximaclient.response;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.CarMarker;
import ru.calbeto.maximaclient.util.net.HttpRequest;

/***
 * 
 List of online crews
 * 
 */
public class CrewsOnlineResponse extends JsonResponse {
	public Vector<CarMarker> crews;

	public CrewsOnlineResponse(String json) {
		super(json);
	}

	public static CrewsOnlineResponse fromObject(Object arg) {
		if (!(arg instanceof HttpRequest)) {
			throw new IllegalArgumentException();
		}
		CrewsOnlineResponse res = new CrewsOnlineResponse(((HttpRequest) arg).getResponse());
		return res;
	}

	@Override
	protected void parseResponse(JSONObject root) throws Exception {
		super.parseResponse(root);

		// Created before the key check, so crews is empty rather than null when the server sends
		// no crews_online key.
		crews = new Vector<CarMarker>();
		
		if (root.has("crews_online")) {
			JSONArray tags = root.getJSONArray("crews_online");
			for (int i = 0; i < tags.length(); i++) {
				JSONObject tag = tags.getJSONObject(i);
				// Each crew must carry state, lat and lon; a missing one throws, the reply becomes
				// an error and crews keeps only the markers added before it.
				crews.add(new CarMarker(tag.getInt("state"), tag.getDouble("lat"), tag.getDouble("lon")));
			}
		}
	}

}

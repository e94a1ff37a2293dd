/*
 * Keeps a static list of named region polygons read from a bundled JSON asset and finds which
 * region holds a given coordinate. load must run before findRegion, because the list is null until
 * then.
 */
package ru.calbeto.maximaclient.geo;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RegionRegistry {

	static Vector<Polygon> regions;
	
	/**
	 * Walks the regions in file order and returns the first one that contains the point, so the
	 * earlier entry wins where regions overlap. Returns null when no region matches.
	 */
	public static Polygon findRegion(double latitude, double longitude) {
		for (Polygon region: regions) {
			if ( region.contains(latitude, longitude)) {
				return region;
			}
		}
		return null;
	}
	
	public static void load(Context context) throws IOException, JSONException {
		// The list is replaced before reading, so a failed read or a missing result or items key
		// leaves it empty or holding only the regions added so far.
		regions = new Vector<Polygon>();
		BufferedReader in = new BufferedReader(new InputStreamReader(context.getResources().getAssets().open("2gis_regions.json")));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ( (line = in.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} finally {
			in.close();
		}
		JSONObject json = new JSONObject(sb.toString().trim());
		if ( !json.has("result")) {
			return;
		}
		JSONObject result = json.getJSONObject("result");
		if ( !result.has("items")) {
			return;
		}
		JSONArray array = result.getJSONArray("items");
		for (int i = 0; i < array.length(); ++i) {
			JSONObject obj = array.getJSONObject(i);
			String pointStr = obj.getString("bounds");
			// Bounds arrive as well-known text such as POLYGON((30 59,31 60,30 60)). Stripping the
			// wrapper leaves comma-separated points, each giving longitude then latitude separated
			// by a space.
			pointStr = pointStr.replace("POLYGON((", "");
			pointStr = pointStr.replace("))", "");
			Polygon region = new Polygon(pointStr, ",", " ", Polygon.CoordinateOrder.lon_lat);
			region.regionName = obj.getString("name");
			region.regionId = obj.getString("id");
			regions.add(region);
		}			
	}
	
}

/*
 * Converts the geocoder's featureMember list into AddressItem entries and keeps only locality,
 * street, area and house results. A result is dropped when it lies farther than the search radius
 * from the cached location, provided both are set. Its display name is replaced by the full
 * address text when that text lacks the city filter. getGeoObjects returns the same Vector that
 * the parse fills.
 */
package ru.calbeto.maximaclient.response;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calbeto.maximaclient.adapter.AddressItem;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.util.net.ServerResponse;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.geo.GeoUtils;

/**
 * Class representing a geocoder server response 
 * This content the list of geoobjects with locating information and address description
 */
public class GeocoderResponse extends ServerResponse{

	Vector<AddressItem> geoObjects;

	public GeocoderResponse(String json) {
		super(json);
	}

	public List<AddressItem> getGeoObjects() {
		return geoObjects;
	}

	@Override
	protected void parseResponse(JSONObject root) throws Exception {
		super.parseResponse(root);

		geoObjects = new Vector<AddressItem>();
		JSONArray members = root.getJSONObject("GeoObjectCollection")
				.getJSONArray("featureMember");
		for (int i = 0; i < members.length(); i++) {
			JSONObject tag = members.getJSONObject(i);
			tag = tag.getJSONObject("GeoObject");
			JSONObject point = tag.getJSONObject("Point");
			String location = point.getString("pos");
			String name = tag.getString("name");

			JSONObject metaData = tag
					.getJSONObject("metaDataProperty")
					.getJSONObject("GeocoderMetaData");
			String kind = metaData.getString("kind");
			if (kind.equalsIgnoreCase("locality")
					|| kind.equalsIgnoreCase("street")
					|| kind.equalsIgnoreCase("area")
					|| kind.equalsIgnoreCase("house")) {
				String text = metaData.getString("text");
				// pos holds longitude first, then latitude, separated by a space: "37.61 55.75"
				// gives lat 55.75 and lon 37.61.
				String[] parts = location.split(" ");
				double lat = Double.parseDouble(parts[1]);
				double lon = Double.parseDouble(parts[0]);

				// Skip objects outside the search radius
				if (!GeoUtils.isEmptyPoint(AppConfig.cachedLocation)
						&& AppConfig.searchRadiusKm != 0) {
					double distance = GeoUtils.distanceKm(lat, lon,
							AppConfig.cachedLocation.latitude,
							AppConfig.cachedLocation.longitude);
					if (distance > AppConfig.searchRadiusKm) {
						continue;
					}
				}

				// The text is lower-cased before the contains check but the filter is not, so the
				// filter only matches when it is itself lower case.
				if (!StringUtils.isBlank(AppConfig.cityFilter)
						&& !StringUtils.isBlank(text)
						&& !text.toLowerCase().contains(AppConfig.cityFilter)) {
					name = text;
				}

				geoObjects.add(new AddressItem(0, text, name, kind, lat, lon));
			}
		}
	}

}

/*
 * Stand-in (stubs/server): the geocoding part of the stand-in dispatch server. It stands in for the outside geocoders
 * the app names (Yandex geocoder and suggest, 2GIS catalogue) and for the dispatcher's find_address, searching the small
 * gazetteer of data.json by text and by nearest point and answering in the shapes the app's parsers read.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Gazetteer {

	/** One entry of the gazetteer: a street (house null), a house of a street, or a named place. */
	static class Entry {
		final String street, house, place;
		final double lat, lon;

		Entry(String street, String house, String place, double lat, double lon) {
			this.street = street;
			this.house = house;
			this.place = place;
			this.lat = lat;
			this.lon = lon;
		}

		String kind() {
			return place != null ? "place" : house != null ? "house" : "street";
		}

		String name() {
			return place != null ? place : house != null ? street + ", " + house : street;
		}
	}

	final List<Entry> entries = new ArrayList<>();
	final String city;

	Gazetteer(JSONObject data) throws JSONException {
		city = data.getJSONObject("city").getString("name");
		JSONArray streets = data.getJSONArray("streets");
		for (int i = 0; i < streets.length(); i++) {
			JSONObject s = streets.getJSONObject(i);
			JSONObject houses = s.getJSONObject("houses");
			double sumLat = 0, sumLon = 0;
			for (java.util.Iterator<String> it = houses.keys(); it.hasNext();) {
				String h = it.next();
				JSONArray p = houses.getJSONArray(h);
				entries.add(new Entry(s.getString("name"), h, null, p.getDouble(0), p.getDouble(1)));
				sumLat += p.getDouble(0);
				sumLon += p.getDouble(1);
			}
			entries.add(new Entry(s.getString("name"), null, null, sumLat / houses.length(), sumLon / houses.length()));
		}
		JSONArray places = data.getJSONArray("places");
		for (int i = 0; i < places.length(); i++) {
			JSONObject p = places.getJSONObject(i);
			entries.add(new Entry(null, null, p.getString("name"), p.getDouble("lat"), p.getDouble("lon")));
		}
	}

	/** Entries whose name contains every word of the text (case-insensitive); a house number word matches the house exactly. */
	List<Entry> search(String text, int limit) {
		List<Entry> found = new ArrayList<>();
		String[] words = text.toLowerCase(Locale.ROOT).replace(',', ' ').trim().split("\\s+");
		for (Entry e : entries) {
			String name = e.name().toLowerCase(Locale.ROOT);
			boolean all = words.length > 0 && !words[0].isEmpty();
			for (String w : words) {
				boolean number = Character.isDigit(w.charAt(0));
				if (number ? !w.equals(e.house) : !name.contains(w)) {
					all = false;
					break;
				}
			}
			if (all && found.size() < limit) {
				found.add(e);
			}
		}
		return found;
	}

	/** The entries nearest to a point, nearest first; none farther than 2 km (open country has no address). */
	List<Entry> nearest(double lat, double lon, int limit) {
		List<Entry> sorted = new ArrayList<>(entries);
		sorted.removeIf(e -> Dispatch.distanceKm(lat, lon, e.lat, e.lon) > 2);
		sorted.sort((a, b) -> Double.compare(Dispatch.distanceKm(lat, lon, a.lat, a.lon), Dispatch.distanceKm(lat, lon, b.lat, b.lon)));
		return sorted.subList(0, Math.min(limit, sorted.size()));
	}

	/** Yandex geocoder shape: {"response":{"GeoObjectCollection":{"featureMember":[{"GeoObject":{...}}]}}}, "lon lat" positions. */
	JSONObject yandexGeocoder(List<Entry> list) throws JSONException {
		JSONArray members = new JSONArray();
		for (Entry e : list) {
			JSONObject meta = new JSONObject().put("kind", e.kind()).put("text", city + ", " + e.name());
			JSONObject geo = new JSONObject()
					.put("name", e.name())
					.put("description", city)
					.put("Point", new JSONObject().put("pos", e.lon + " " + e.lat))
					.put("metaDataProperty", new JSONObject().put("GeocoderMetaData", meta));
			members.put(new JSONObject().put("GeoObject", geo));
		}
		JSONObject collection = new JSONObject().put("featureMember", members);
		return new JSONObject().put("response", new JSONObject().put("GeoObjectCollection", collection));
	}

	/** Yandex suggest shape: a root array whose element 1 holds the items. */
	JSONArray yandexSuggest(String part, List<Entry> list) throws JSONException {
		JSONArray items = new JSONArray();
		for (Entry e : list) {
			items.put(new JSONObject().put("name_short", e.name()).put("name", city + ", " + e.name())
					.put("kind", e.kind()).put("lat", e.lat).put("lon", e.lon));
		}
		return new JSONArray().put(part).put(items);
	}

	/** 2GIS catalogue 2.0 shape. */
	JSONObject twoGis(List<Entry> list) throws JSONException {
		JSONArray items = new JSONArray();
		for (Entry e : list) {
			items.put(new JSONObject().put("name", e.name()).put("full_name", city + ", " + e.name())
					.put("type", e.house != null || e.place != null ? "building" : "street")
					.put("geometry", new JSONObject().put("selection", "POINT(" + e.lon + " " + e.lat + ")")));
		}
		return new JSONObject().put("result", new JSONObject().put("items", items));
	}

	/** 2GIS catalogue 1.3 shape. */
	JSONObject twoGisOld(List<Entry> list) throws JSONException {
		JSONArray items = new JSONArray();
		for (Entry e : list) {
			items.put(new JSONObject().put("name", e.name()).put("address", city).put("lat", e.lat).put("lon", e.lon));
		}
		return new JSONObject().put("result", items);
	}

	/** The dispatcher's find_address shape: {"data":{"addrs":[{id,name,fullname,type,pos{lat,lon}}]}}. */
	JSONObject findAddress(List<Entry> list) throws JSONException {
		JSONArray addrs = new JSONArray();
		for (Entry e : list) {
			addrs.put(new JSONObject().put("id", String.valueOf(entries.indexOf(e) + 1)).put("name", e.name())
					.put("fullname", city + ", " + e.name()).put("type", e.kind())
					.put("pos", new JSONObject().put("lat", String.valueOf(e.lat)).put("lon", String.valueOf(e.lon))));
		}
		return new JSONObject().put("result", "OK").put("data", new JSONObject().put("addrs", addrs));
	}
}

/*
 * Turns a free-text address query into a list of AddressItem results from a configurable web
 * source. Each source is described by a JSON config parsed in the constructor: a URL template with
 * %s for the query and {#lat#}, {#lon#}, {#lang#} and {#earp#} placeholders, a path of steps from
 * the response root to each address object, and '/'-separated field paths for names, kind and
 * position. A caller builds the request with buildUrl and passes the response to search with the
 * same index. search optionally decodes the response, then walks the path through
 * parseNestedObject and parseArray down to parseItem. CompositeSource groups several sources
 * behind indices, and some static factories cache shared sources in static fields that setRegion
 * and getDefault work with.
 */
package ru.calbeto.maximaclient.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.util.CipherHelper;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.log.LogUtils;
import ru.calbeto.maximaclient.adapter.AddressItem;
import ru.calbeto.maximaclient.app.AddressDisplayMode;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.api.CachedInstance;
import ru.calbeto.maximaclient.app.api.RequestParams;

public class GeoSearch {
	/**
	 * When this is true and current is set, getDefault returns current ahead of every built-in
	 * source.
	 */
	public static boolean enabled = false;
	public static GeoSearch current;
	/**
	 * Lazily built singletons returned by suggest, get2GisSource and getGeocoder; setRegion nulls
	 * the three 2GIS ones so they are rebuilt.
	 */
	static GeoSearch suggestSource;
	static GeoSearch gis2GisCatalog;
	static GeoSearch gis2GisSearch;
	static GeoSearch gisComposite;
	static GeoSearch geocoder;
	public static boolean use2Gis = false;
	/**
	 * Baked into the 2GIS URLs when they are built, so a new value only takes effect through
	 * setRegion, which also clears those cached sources.
	 */
	private static String regionId = "0";

	public static interface SearchCallback {
		public void onSearch(long seq, String text,
				ResultCallback resultCallback);
	}

	public static interface ResultCallback {
		public void onResults(long seq, Vector<AddressItem> results,
				boolean silent);
	}

	/**
	 * Builds the suggest source once and reuses it. If construction throws, the error is logged,
	 * suggestSource stays null and null is returned, so the next call tries again.
	 */
	public static GeoSearch suggest() {
		GeoSearch geo = null;
		try {
			// '%%2C' in the template becomes '%2C', an encoded comma, once buildUrl runs
			// String.format, because a single '%' would be read as a format specifier. The path
			// takes element 1 of the root array and treats each of its entries as one address.
			if (suggestSource == null)
				suggestSource = new GeoSearch("{type: 'json', url: "
						+ "'"
						+ "http://suggest-maps.yandex.ru/suggest-geo"
						+ ""
						+ "?"
						+ "callback=&"
						+ "search_type=all&"
						+ "v=8&"
						+ "kind=street,metro&"
						+ "results=7&"
						+ "part=%s&"
						+ "ll={#lon#}%%2C{#lat#}&"
						+ "spn=2.0,2.0"
						+ "', "
						+ "json: {root: 'array'}, path: [{type: 'array', index: 1}, {type: 'array', is_main_arr: true}], short_name: 'name_short', full_name: 'name', kind:{kind_value_field: 'kind', translates: [['bars', 'house'],['metro', 'house'],['restaurants', 'house'],['services', 'house']]}, pos: {type: 'splitted', splitted_field_lat: 'lat', splitted_field_lon: 'lon'}}");
			geo = suggestSource;
		} catch (JSONException e) {
			LogUtils.logError(e);
		}
		return geo;
	}
	
	public static GeoSearch createComposite(final String instance) {
		GeoSearch geo = null;
		try {
			// Index 0 is the server's find_address source and index 1 the suggest source, so index
			// order decides which is queried first.
			geo = new CompositeSource(new Vector<GeoSearch>() {{
				add(findAddressSource(instance, true));
				add(suggest());
			}});
		} catch (JSONException e) {
			LogUtils.logError(e);
		}
		return geo;
	}

	/**
	 * Builds a new, uncached source on each call, so the current app parameters are baked into its
	 * URL every time.
	 */
	public static GeoSearch findAddressSource(String instance, boolean id) {
		GeoSearch geo = null;
		try {
			// Newlines in the app parameter block become '&', so each line turns into its own
			// query parameter, followed by addr=%s. The true argument sets encodeQuery, so
			// responses are run through CipherHelper before parsing.
			geo = new GeoSearch(
					"{type: 'json', url: "
							+ "'http://"
							+ instance
							+ "/clientapi_2/find_address?"
							+ RequestParams.buildAppParams().replace('\n',
									'&') + "addr=%s"
							+ "', "
							+ "json: {root: 'item'}, path: [{type: 'node', name: 'data'}, {type: 'node', name: 'addrs'}, {type: 'array', is_main_arr: true}], short_name: 'name', full_name: 'fullname', kind:{kind_value_field: 'type', translates: []}, pos: {type: 'splitted', splitted_field_lat: 'pos/lat', splitted_field_lon: 'pos/lon'}}",
					true);
			// The id flag controls only URL encoding of the query; id fields are read anyway
			// because setIdEnabled(true) follows.
			geo.setUrlEncode(id);
			geo.setIdEnabled(true);
			geo.setDisplayMode(AddressDisplayMode.FullName);
		} catch (JSONException e) {
			LogUtils.logError(e);
		}
		return geo;
	}
	
	/**
	 * Chooses by retry count: 3 gives the server's find_address source and 4 the
	 * server-plus-suggest composite. Any other count, and a null instance, falls back to
	 * getDefault; for example, a count of 5 uses getDefault.
	 */
	public static GeoSearch forRequest(CachedInstance instance) {
		return instance != null && instance.getRetryCount() == 3 ? findAddressSource(instance.serverAddress, true) : instance != null && instance.getRetryCount() == 4 ? createComposite(instance.serverAddress)
				: GeoSearch.getDefault();
	}
	
	/**
	 * Forwards each call to the child at the given index, and getCount reports the number of
	 * children. A caller must therefore build the URL and parse its response with the same index.
	 */
	static class CompositeSource extends GeoSearch {
		Vector<GeoSearch> sources;
		
		public CompositeSource(Vector<GeoSearch> sources) throws JSONException {
			// A blank config makes the base constructor skip all parsing, leaving this object's
			// own config fields null; it only delegates.
			super("");
			this.sources = sources;
		}
		
		@Override
		public String buildUrl(int index, String address, String lang,
				GeoPoint2 startLocation, String extra_options) {
			// The index is forwarded, but a plain child's buildUrl ignores it.
			return sources.elementAt(index).buildUrl(index, address, lang, startLocation, extra_options);
		}
		
		@Override
		public boolean search(int index, String json, Vector<AddressItem> items) {
			return sources.elementAt(index).search(index, json, items);
		}
		
		@Override
		public int getCount() {
			return sources.size();
		}
	}

	enum NodeType {
		Node, Array
	};

	/**
	 * One step on the route from the response root to each address object. A Node step names the
	 * child to fetch from an object; an Array step picks the element at index or, when isMainArray
	 * is set, iterates every element.
	 */
	class PathStep {
		NodeType type;
		int index;
		String name;
		boolean isMainArray;

		PathStep(NodeType type, int index, String name, boolean isMainArray) {
			this.type = type;
			this.index = index;
			this.name = name;
			this.isMainArray = isMainArray;
		}
	}

	/**
	 * keyField is the '/'-split path to the item's kind value. translates maps raw values to
	 * replacements; for example, the suggest source maps 'metro' to 'house'.
	 */
	class KindConfig {
		String[] keyField;
		HashMap<String, String> translates;

		KindConfig(String[] keyField) {
			this.keyField = keyField;
			translates = new HashMap<String, String>();
		}
	}

	enum ResponseFormat {
		Xml, Json
	}

	enum LatLonOrder {
		lat_lon, lon_lat
	}

	String urlTemplate;
	ResponseFormat format;
	String[] shortNameKeys;
	String[] fullNameKeys;
	KindConfig kindConfig;
	JsonConfig jsonConfig;

	/**
	 * isArray is true only when json.root is 'array'; any other root value, such as 'item' or
	 * 'none', makes parseJson read an object.
	 */
	class JsonConfig {
		boolean isArray;
	}

	/**
	 * With hasSingleField, one field is split by delimiter into two coordinates; otherwise
	 * latField and lonField are separate '/'-split paths.
	 */
	class PosConfig {
		boolean hasSingleField;
		String[] singleField;
		String delimiter;
		String[] latField;
		String[] lonField;
	}

	PosConfig posConfig;
	private AddressDisplayMode displayMode = AddressDisplayMode.Default;
	private boolean urlEncode = false;
	public boolean encodeQuery;
	private boolean idEnabled = false;
	/**
	 * Order of the two coordinate parts; lon_lat swaps them before the point is built.
	 */
	LatLonOrder latLonOrder = LatLonOrder.lat_lon;
	Vector<PathStep> pathSteps = new Vector<PathStep>();

	public GeoSearch(String json) throws JSONException {
		this(json, false);
	}

	/**
	 * Reads the keys url, type, short_name, full_name, pos and path, plus json.root for any
	 * non-xml type. A missing required key throws JSONException out of the constructor, and a
	 * blank string skips all of this and leaves the fields null.
	 */
	public GeoSearch(String json, boolean encodeQuery) throws JSONException {
		this.encodeQuery = encodeQuery;
		if (!StringUtils.isBlank(json)) {
			JSONObject obj = new JSONObject(json);
			urlTemplate = obj.getString("url");
			String type = obj.getString("type");
			if (type.equalsIgnoreCase("xml")) {
				format = ResponseFormat.Xml;
			} else {
				format = ResponseFormat.Json;
				jsonConfig = new JsonConfig();
				JSONObject jsonConf = obj.getJSONObject("json");
				String root = jsonConf.getString("root");
				jsonConfig.isArray = root.equalsIgnoreCase("array");
			}
			// An absent lat_lon_mode keeps lat_lon; any value other than lat_lon means lon_lat.
			if (obj.has("lat_lon_mode")) {
				if (obj.getString("lat_lon_mode")
						.equalsIgnoreCase("lat_lon"))
					latLonOrder = LatLonOrder.lat_lon;
				else
					latLonOrder = LatLonOrder.lon_lat;
			}
			String shortName = obj.getString("short_name");
			// Name fields are '/'-separated paths into nested objects, resolved later by getValue.
			shortNameKeys = shortName.split("/");
			String fullName = obj.getString("full_name");
			fullNameKeys = fullName.split("/");
			String[] kindKey = null;
			// A kind object without kind_value_field, such as the catalog source's empty one,
			// leaves kindConfig null, and every item is then treated as 'house'.
			if (obj.has("kind")) {
				JSONObject kindObj = obj.getJSONObject("kind");
				if (kindObj.has("kind_value_field")) {
					kindKey = kindObj.getString("kind_value_field").split("/");
					kindConfig = new KindConfig(kindKey);
					// Each entry is a two-element array [raw, replacement]; a later duplicate raw
					// value overwrites an earlier one.
					JSONArray translates = kindObj.getJSONArray("translates");
					for (int i = 0, count = translates.length(); i < count; i++) {
						JSONArray translate = translates.getJSONArray(i);
						kindConfig.translates.put(translate.getString(0),
								translate.getString(1));
					}
				} else
					kindConfig = null;
			} else
				kindConfig = null;
			JSONObject pos = obj.getJSONObject("pos");
			posConfig = new PosConfig();
			// Only type 'single' selects the single-field layout; a missing type or any other
			// value uses the separate lat/lon fields.
			posConfig.hasSingleField = pos.has("type")
					&& pos.getString("type").equalsIgnoreCase("single");
			if (posConfig.hasSingleField) {
				posConfig.delimiter = pos.getString("single_delimeter");
				posConfig.singleField = pos.getString("single_field")
						.split("/");
			} else {
				posConfig.latField = pos.getString("splitted_field_lat").split(
						"/");
				posConfig.lonField = pos.getString("splitted_field_lon").split(
						"/");
			}
			JSONArray path = obj.getJSONArray("path");
			for (int i = 0, j = path.length(); i < j; i++) {
				JSONObject step = path.getJSONObject(i);
				NodeType type2 = step.getString("type").equalsIgnoreCase(
						"node") ? NodeType.Node : NodeType.Array;
				// A missing index defaults to 0 and a missing name to the empty string.
				int index = step.has("index") ? step.getInt("index") : 0;
				String name = step.has("name") ? step.getString("name") : "";
				boolean isMainArray = step.has("is_main_arr") ? step
						.getBoolean("is_main_arr") : false;
				pathSteps.add(new PathStep(type2, index, name, isMainArray));
			}
		}
	}

	/**
	 * Applies path step index to a JSON array. On the last step, a main Array step yields each
	 * element as an item, a Node step yields the element at step.index, and a non-main Array step
	 * adds nothing. Before the last step, a main array sends every element on as an object;
	 * otherwise element step.index is taken as an object or an array according to the next step's
	 * type.
	 */
	private void parseArray(int index, JSONArray array,
			Vector<AddressItem> items) throws JSONException {

		PathStep step = pathSteps.get(index);
		if (index == pathSteps.size() - 1) {
			if (step.type == NodeType.Array) {
				if (step.isMainArray) {
					for (int i = 0, j = array.length(); i < j; i++) {
						JSONObject entry = array.getJSONObject(i);
						parseItem(entry, items);
					}
				}
			} else {
				JSONObject entry = array.getJSONObject(step.index);
				parseItem(entry, items);
			}
		} else {
			PathStep step2 = pathSteps.get(index + 1);
			// Elements of a main array always go on as objects, so the step after a main array has
			// to be a Node step.
			if (step.isMainArray) {
				for (int i = 0, j = array.length(); i < j; i++) {
					JSONObject item = array.getJSONObject(i);
					parseNestedObject(index + 1, item, items);
				}
			} else {
				if (step2.type == NodeType.Node) {
					JSONObject node = array.getJSONObject(step.index);
					parseNestedObject(index + 1, node, items);
				} else {
					JSONArray array2 = array.getJSONArray(step.index);
					parseArray(index + 1, array2, items);
				}
			}
		}
	}

	/**
	 * Fetches child step.name from obj. On the last step that child is the item; otherwise the
	 * next step's type decides whether it is read as an object or an array. With the geocoder path
	 * this walks response, GeoObjectCollection and featureMember, iterates featureMember, then
	 * takes GeoObject from each element.
	 */
	private void parseNestedObject(int index, JSONObject obj,
			Vector<AddressItem> items) throws JSONException {
		PathStep step = pathSteps.get(index);
		if (index == pathSteps.size() - 1) {
			JSONObject item = obj.getJSONObject(step.name);
			parseItem(item, items);
		} else {
			PathStep step2 = pathSteps.get(index + 1);
			if (step2.type == NodeType.Node) {
				JSONObject object = obj.getJSONObject(step.name);
				parseNestedObject(index + 1, object, items);
			} else {
				JSONArray array = obj.getJSONArray(step.name);
				parseArray(index + 1, array, items);
			}
		}
	}

	/**
	 * Builds one AddressItem from a matched object: kind first, then names, id and position. Any
	 * failure, such as a missing field or an unparsable coordinate, is logged and skips only this
	 * item.
	 */
	private void parseItem(JSONObject item, Vector<AddressItem> items) {
		try {
			String kind;
			if (kindConfig != null) {
				kind = getValue(item, kindConfig.keyField);
				// Unmapped raw kinds pass through unchanged and are then filtered by
				// isAcceptedKind.
				if (kindConfig.translates.containsKey(kind))
					kind = kindConfig.translates.get(kind);
			} else
				kind = "house";
			if (!isAcceptedKind(kind))
				return;
			String shortName = "";
			if (shortNameKeys != null && shortNameKeys.length > 0)
				shortName = getValue(item, shortNameKeys);
			String fullName = "";
			if (fullNameKeys != null && fullNameKeys.length > 0)
				fullName = getValue(item, fullNameKeys);
			// The id is read only when enabled and present, and is 0 otherwise.
			int id = item.has("id") && isIdEnabled() ? item.getInt("id") : 0;
			GeoPoint2 point = GeoPoint2.ORIGIN;
			String[] parts;
			if (posConfig.hasSingleField) {
				String val = getValue(item,
						posConfig.singleField);
				if (posConfig.delimiter.startsWith("transform:")) {
					// "transform:" holds regex#replacement pairs joined by '&'; the last part is the split pattern
					String[] actions = posConfig.delimiter.replace("transform:","").split("&");
					for (String a : actions) {
						if (a.contains("#")) {
							String[] ps = a.split("#");
							// A pair with nothing after '#' has its matches removed, since
							// "x#".split("#") gives just ["x"].
							val = val.replaceAll(ps[0], ps.length == 1 ? "" : ps[1]);
						}
					}
					// The split pattern is a regular expression applied after all replacements.
					parts = val.split(actions[actions.length-1]);
				} else {
					// The delimiter is a regular expression, so the geocoder's single space splits
					// "a b" into ["a", "b"].
					parts = val.split(posConfig.delimiter);
				}
			} else {
				parts = new String[] { getValue(item, posConfig.latField),
						getValue(item, posConfig.lonField) };
			}
				
			// Only the first two parts are used. For example, parts ["55.7", "37.6"] give latitude
			// 55.7 under lat_lon and latitude 37.6 under lon_lat.
			if (latLonOrder == LatLonOrder.lat_lon) {
				point = new GeoPoint2(Double.parseDouble(parts[0]),
						Double.parseDouble(parts[1]));
			} else {
				point = new GeoPoint2(Double.parseDouble(parts[1]),
						Double.parseDouble(parts[0]));
			}
			items.add(new AddressItem(id, fullName, shortName, kind,
					point.latitude, point.longitude, displayMode));
		} catch (Exception e) {
			LogUtils.logError(e);
		}
	}

	/**
	 * Priority order: an enabled custom current source, then the 2GIS composite when use2Gis is
	 * set, then suggest for a Russian locale, and otherwise the geocoder.
	 */
	public static GeoSearch getDefault() {
		return enabled && current != null ? current : use2Gis ? get2GisSource()
				: AppConfig.isRussianLocale() ? suggest() : getGeocoder();
	}

	public static GeoSearch getGeocoder() {
		GeoSearch geo = null;
		try {
			if (geocoder == null) {
				// Built once. Root 'none' makes parseJson read an object, and buildUrl fills
				// {#lat#}, {#lon#}, {#lang#} and {#earp#}.
				geocoder = new GeoSearch(
						"{type: 'json', json: {root: 'none'}, url: "
								+ "'"
								+ "http://geocode-maps.yandex.ru/1.x/"
								+ ""
								+ "?"
								+ "format=json&"
								+ "results=15&"
								+ "geocode=%s&"
								+ "ll={#lat#},{#lon#}&"
								+ "spn=2.0,2.0&"
								+ "rspn=0&"
								+ "sco=latlong&"
								+ "lang={#lang#}{#earp#}"
								+ "', "
								+ "path: [{type: 'node', name: 'response'}, {type: 'node', name: 'GeoObjectCollection'}, {type: 'node', name: 'featureMember'}, {type: 'array', is_main_arr: true}, {type: 'node', name: 'GeoObject'}], short_name: 'name', full_name: 'metaDataProperty/GeocoderMetaData/text', kind: {kind_value_field: 'metaDataProperty/GeocoderMetaData/kind', translates: []}, pos: {type: 'single', single_field: 'Point/pos', single_delimeter: ' '}}");
			}
			geo = geocoder;
		} catch (JSONException e) {
			LogUtils.logError(e);
		}
		return geo;
	}

	/**
	 * Builds the two 2GIS sources and their composite once, using regionId as it stands at that
	 * moment. Index 0 is the geo search source shown by full name; index 1 is the catalog source
	 * shown as name plus full name.
	 */
	public static GeoSearch get2GisSource() {
		GeoSearch geo = null;
		try {
			if (gis2GisSearch == null) {
				gis2GisSearch = new GeoSearch(
						"{\"type\":\"json\", \"lat_lon_mode\": \"lon_lat\", \"url\":\""
								+ "http://catalog.api.2gis.ru/2.0/geo/search"
								+ "?page_size=20&key="
								+ "YOUR_2GIS_API_KEY"
								+ "&q=%s&region_id="
								+ regionId
								+ "&fields=items.geometry.selection\",\"json\":{\"root\":\"item\"},\"path\":[{\"type\":\"node\",\"name\":\"result\"},{\"type\":\"node\",\"name\":\"items\"},{\"type\":\"array\",\"is_main_arr\":true}],\"short_name\":\"name\",\"full_name\":\"full_name\",\"kind\":{\"kind_value_field\":\"type\",\"translates\":[[\"adm_div\", \"street\"],[\"adm_div.city\", \"street\"],[\"adm_div.district\", \"street\"],[\"adm_div.division\", \"street\"],[\"adm_div.living_area\", \"street\"],[\"adm_div.settlement\", \"street\"],[\"road\", \"street\"],[\"street\", \"street\"],[\"adm_div.place\", \"house\"],[\"attraction\", \"house\"],[\"building\", \"house\"],[\"crossroad\", \"house\"],[\"gate\", \"house\"],[\"parking\", \"house\"],[\"poi\", \"house\"]]},\"pos\":{\"type\":\"single\",\"single_field\":\"geometry/selection\",\"single_delimeter\":\"transform:.*\\\\(#&\\\\).*#&,.*#& \"}}");
				gis2GisSearch.displayMode = AddressDisplayMode.FullName;
			}
			if (gis2GisCatalog == null) {
				gis2GisCatalog = new GeoSearch(
						"{\"type\":\"json\", \"lat_lon_mode\": \"lat_lon\", \"url\":\""
								+ "http://catalog.api.2gis.ru/search"
								+ "?pagesize=20&key="
								+ "YOUR_2GIS_API_KEY"
								+ "&version=1.3&project="
								+ regionId
								+ "&output=json&what=%s\",\"json\":{\"root\":\"item\"},\"path\":[{\"type\":\"node\",\"name\":\"result\"},{\"type\":\"array\",\"is_main_arr\":true}],\"short_name\":\"name\",\"full_name\":\"address\",\"kind\":{},\"pos\":{type: 'splitted', splitted_field_lat: 'lat', splitted_field_lon: 'lon'}}");
				gis2GisCatalog.displayMode = AddressDisplayMode.Name_FullName;
			}
			// The composite is rebuilt only when null, and setRegion clears it together with its
			// children so all three are rebuilt together.
			if (gisComposite == null) {
				gisComposite = new CompositeSource(new Vector<GeoSearch>() {
					{
						add(gis2GisSearch);
						add(gis2GisCatalog);
					}
				});
			}
			geo = gisComposite;

		} catch (JSONException e) {
			LogUtils.logError(e);
		}
		return geo;
	}

	/**
	 * Compares null-safely and returns true only on a real change. With regionId "0",
	 * setRegion("0") returns false and keeps the cached sources, while setRegion("12") clears them
	 * for rebuilding on the next get2GisSource call.
	 */
	public static boolean setRegion(String region) {
		boolean changed = false;
		if (region == null ? regionId != null : !region.equals(regionId)) {
			gisComposite = null;
			gis2GisCatalog = null;
			gis2GisSearch = null;
			regionId = region;
			changed = true;
		}
		return changed;
	}

	private boolean parseXml(String xml, Vector<AddressItem> items) {
		return false;
	}

	/**
	 * Blank kinds are accepted, and the listed kinds are compared case-insensitively. Anything
	 * else, such as an untranslated 'metro', drops the item.
	 */
	private boolean isAcceptedKind(String kind) {
		return StringUtils.isBlank(kind) || kind.equalsIgnoreCase("locality")
				|| kind.equalsIgnoreCase("street")
				|| kind.equalsIgnoreCase("area")
				|| kind.equalsIgnoreCase("house")
				|| kind.equalsIgnoreCase("place");
	}

	/**
	 * Clears items first so results replace any earlier ones. A JSONException from the walk
	 * returns false, but items added before it stay in the list.
	 */
	private boolean parseJson(String json, Vector<AddressItem> items) {
		boolean ok = true;
		items.clear();
		try {
			if (jsonConfig.isArray) {
				JSONArray array = new JSONArray(json);
				parseArray(0, array, items);
			} else {
				JSONObject obj = new JSONObject(json);
				parseNestedObject(0, obj, items);
			}
		} catch (JSONException e) {
			LogUtils.logError(e);
			ok = false;
		}
		return ok;
	}

	/**
	 * A plain source has one URL and one parser; CompositeSource overrides this with its child
	 * count.
	 */
	public int getCount() {
		return 1;
	}

	/**
	 * The index is ignored here; it only matters for CompositeSource.
	 */
	public String buildUrl(int index, String address, String lang,
			GeoPoint2 startLocation, String extraOptions) {
		return buildUrl(address, lang, startLocation, extraOptions);
	}

	public String buildUrl(String address, String lang,
			GeoPoint2 startLocation, String extraOptions) {
		// Line breaks become spaces. Without URL encoding, spaces become '+'; with it, URLEncoder
		// turns them into '+' itself, so "Main St" gives "Main+St" either way.
		if (!StringUtils.isBlank(address))
			address = address.replace('\n', ' ').replace('\r', ' ')
					.replace(' ', urlEncode ? ' ' : '+');
		
		String url;
		try {
			// The query fills the template's single %s, so any literal '%' in a template must be
			// doubled.
			url = String.format(urlTemplate,
					urlEncode ? URLEncoder.encode(address, "utf-8") : address);
		} catch (UnsupportedEncodingException e) {
			LogUtils.logError(e);
			url = String.format(urlTemplate, address);
		}
		String url2;
		// With no start location the placeholders are removed, so the suggest template's
		// ll={#lon#}%2C{#lat#} becomes ll=%2C. Otherwise both coordinates are formatted by
		// StringUtils.formatDouble.
		if (GeoPoint2.isEmpty(startLocation)) {
			url2 = url.replace("{#lat#}", "").replace("{#lon#}", "");
		} else {
			String lat = StringUtils.formatDouble(startLocation.latitude, '.',
					5);
			String lon = StringUtils.formatDouble(startLocation.longitude, '.',
					5);
			url2 = url.replace("{#lat#}", lat).replace("{#lon#}", lon);
		}
		// A null lang or null extra options become empty strings; templates without these
		// placeholders are left unchanged.
		return url2.replace("{#lang#}", lang == null ? "" : lang).replace(
				"{#earp#}", extraOptions == null ? "" : extraOptions);
	}

	public boolean search(int index, String response, Vector<AddressItem> items) {
		return search(response, items);
	}

	/**
	 * An encoded source's response is first passed through CipherHelper with the two configured
	 * keys. Any exception while decoding or parsing yields false.
	 */
	public boolean search(String response, Vector<AddressItem> items) {
		boolean ok;
		try {
			if (encodeQuery) {
				response = CipherHelper.getInstance().transform(response,
						AppConfig.encryptionKeyA, AppConfig.encryptionKeyB);
			}
			ok = format == ResponseFormat.Json ? parseJson(response, items)
					: parseXml(response, items);
		} catch (Exception e) {
			LogUtils.logError(e);
			ok = false;
		}
		return ok;
	}

	/**
	 * Walks all keys but the last as nested objects and reads the last as a string, so "Point/pos"
	 * reads obj.Point.pos. A missing key throws JSONException, which parseItem catches.
	 */
	String getValue(JSONObject obj, String[] keys) throws JSONException {
		JSONObject target = obj;
		for (int i = 0; i < keys.length - 1; i++) {
			String key = keys[i];
			target = target.getJSONObject(key);
		}
		return target.getString(keys[keys.length - 1]);
	}

	public void setDisplayMode(AddressDisplayMode displayMode) {
		this.displayMode = displayMode;
	}

	private boolean isIdEnabled() {
		return idEnabled;
	}

	public void setIdEnabled(boolean idEnabled) {
		this.idEnabled = idEnabled;
	}

	public void setUrlEncode(boolean urlEncode) {
		this.urlEncode = urlEncode;
	}
}

/*
 * Parses the reasons array into Item objects through Item.fromJson.
 */
package ru.calbeto.maximaclient.response;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.order.Item;
import ru.calbeto.maximaclient.util.net.HttpRequest;

public class ReasonsResponse extends JsonResponse {
	public Vector<Item> reasons;

	public static ReasonsResponse of(Object arg) {
		if (!(arg instanceof HttpRequest)) {
			throw new IllegalArgumentException();
		}
		ReasonsResponse res = new ReasonsResponse(((HttpRequest) arg).getResponse());
		return res;
	}

		public ReasonsResponse(String json) {
		super(json);
	}

	@Override
	protected void parseResponse(JSONObject root) throws Exception {
		super.parseResponse(root);
		reasons = new Vector<Item>();

		// The reasons key must be present; without it getJSONArray throws and JsonResponse marks
		// the reply as an error.
		JSONArray array = root.getJSONArray("reasons");
		for (int i = 0; i < array.length(); i++) {
			Item tag = Item.fromJson(array.getJSONObject(i));
			// Elements for which Item.fromJson returns null are skipped rather than stored.
			if (tag != null)
				reasons.add(tag);
		}
	}
	
}

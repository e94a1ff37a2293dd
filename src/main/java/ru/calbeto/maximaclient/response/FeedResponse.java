/*
 * Parses a feed reply on its own, without the result and data handling of JsonResponse: the
 * constructor builds a JSONObject and calls parseResponse itself.
 */
package ru.calbeto.maximaclient.response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.util.net.HttpRequest;
import ru.calbeto.maximaclient.util.net.ServerResponse;
import ru.calbeto.util.log.LogUtils;

public class FeedResponse extends ServerResponse {

	public String title;

	public FeedResponse(String json) {
		JSONObject jo = null;
		try {
			jo = new JSONObject(json);
			if (jo == null) {
				throw new NullPointerException("No server answer");
			}
			parseResponse(jo);
		} catch (Exception e) {
			// Invalid JSON or a missing nested key ends here: the error flag is set and the
			// exception text becomes the message.
			LogUtils.logError(e);

			error = true;
			message = e.getMessage();
		}
	}

	public static FeedResponse from(Object arg) {
		if (!(arg instanceof HttpRequest)) {
			throw new IllegalArgumentException();
		}
		FeedResponse res = new FeedResponse(((HttpRequest) arg).getResponse());
		return res;
	}

	@Override
	protected void parseResponse(JSONObject root) throws JSONException {
		// Only the title of the first entry is used
		title = "";
		if (root.has("feed") && root.getJSONObject("feed").has("entry")) {
			JSONArray entries = root.getJSONObject("feed").getJSONArray("entry");
			if (entries.length() > 0) {
				// Example: {"feed":{"entry":[{"title":{"$t":"News"}}]}} gives title News, while an
				// empty entry array leaves the title empty.
				title = entries.getJSONObject(0).getJSONObject("title").getString("$t");
			}
		}
	}

}

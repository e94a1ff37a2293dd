/*
 * Turns a JSON answer holding a messages array into Notice objects. The input may be an
 * HttpRequest, whose response body is used, or a raw JSON string.
 */
package ru.calbeto.maximaclient.response;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calbeto.maximaclient.notice.Notice;
import ru.calbeto.maximaclient.util.net.HttpRequest;

public class MessagesResponse extends JsonResponse {

	public static MessagesResponse fromObject(Object response) {
		if ( response instanceof HttpRequest ) {
			return new MessagesResponse(((HttpRequest)response).getResponse());
		}
		if ( response instanceof String ) {
			return new MessagesResponse((String)response);
		}
		throw new IllegalArgumentException();
	}
	
	public MessagesResponse(String jsonStr) {
		super(jsonStr);
	}

	Vector<Notice> messages;
	
	/**
	 * Null until parseResponse has run.
	 */
	public Vector<Notice> getMessages() {
		return messages;
	}
	
	@Override
	protected void parseResponse(JSONObject json) throws Exception {
		// getJSONArray throws JSONException when the key is missing or is not an array, so parsing
		// stops here in that case.
		final JSONArray msgs = json.getJSONArray("messages");
		// Created before the loop, so an empty array gives an empty vector rather than null.
		messages = new Vector<Notice>();
		if ( msgs != null ) {
			for (int i = 0; i < msgs.length(); ++i) {
				messages.add(Notice.fromJson(msgs.getJSONObject(i)));
			}
		}
		super.parseResponse(json);
	}
	
	
}

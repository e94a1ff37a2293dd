/*
 * Builds a direct-call answer from an HttpRequest's response body. It reads whether a direct call
 * is allowed, a phone number and a message, on top of what the base JSON parsing reads.
 */
package ru.calbeto.maximaclient.response;

import org.json.JSONObject;

import ru.calbeto.maximaclient.util.net.HttpRequest;

public class DirectCallResponse extends JsonResponse {
	
	/**
	 * Only an HttpRequest is accepted. Any other object, including null, throws
	 * IllegalArgumentException.
	 */
	public static DirectCallResponse fromObject(Object obj) {
		if ( obj instanceof HttpRequest) {
			return new DirectCallResponse(((HttpRequest)obj).getResponse());
		}
		throw new IllegalArgumentException();
	}

	public boolean allowDirectCall;
	public String directPhone;
	
	public DirectCallResponse(String json) {
		super(json);
	}
	
	@Override
	protected void parseResponse(JSONObject json) throws Exception {
		super.parseResponse(json);
		// A missing key leaves its field at the default, false or null.
		if ( json.has("allow_direct_call")) {
			allowDirectCall = json.getBoolean("allow_direct_call");
		}
		if ( json.has("message")) {
			this.message = json.getString("message");
		}
		if ( json.has("direct_phone")) {
			directPhone = json.getString("direct_phone");
		}
	}
}

/*
 * Sets success when the parsed object's result equals success, ignoring case.
 */
package ru.calbeto.maximaclient.response;

import org.json.JSONObject;

import ru.calbeto.maximaclient.util.net.HttpRequest;

public class SuccessResponse extends JsonResponse {

	public SuccessResponse(String json) {
		super(json);
	}

	public boolean success;

	public static SuccessResponse of(Object arg) {
		if (!(arg instanceof HttpRequest)) {
			throw new IllegalArgumentException();
		}
		SuccessResponse res = new SuccessResponse(((HttpRequest) arg).getResponse());
		return res;
	}

	@Override
	protected void parseResponse(JSONObject response) throws Exception {
		super.parseResponse(response);

		// This reads result from the object passed in, which is the data object when the reply has
		// one, so it can differ from the top-level result that JsonResponse reads.
		if (response.has("result") && response.getString("result").equalsIgnoreCase("success")) {
			success = true;
		} else {
			success = false;
		}

		if (response.has("message")) {
			message = response.getString("message");
		}
	}

}

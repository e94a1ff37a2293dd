/*
 * Reads the server version from srv.ver and falls back to an empty string when either key is
 * missing.
 */
package ru.calbeto.maximaclient.response;

import org.json.JSONObject;

public class VersionResponse extends JsonResponse {

	public String version;

	public VersionResponse(String json) {
		super(json);
	}

	@Override
	protected void parseResponse(JSONObject root) throws Exception {
		super.parseResponse(root);

		// Set here rather than at the declaration; on an error reply this never runs and version
		// stays null.
		version = "";
		if (root.has("srv")) {
			JSONObject joSrv = root.getJSONObject("srv");
			if (joSrv.has("ver")) {
				version = joSrv.getString("ver");
			}
		}
	}

}

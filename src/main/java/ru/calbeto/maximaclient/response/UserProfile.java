/*
 * Parses the user profile; uid and phone must be present and are reachable only through getters,
 * while the name parts, extra message and hash are optional public fields.
 */
package ru.calbeto.maximaclient.response;

import org.json.JSONObject;

import ru.calbeto.maximaclient.util.net.HttpRequest;
import ru.calbeto.util.StringUtils;

public class UserProfile extends JsonResponse {
	public String name;
	public String surname;
	public String patronymic;
	public String extraMessage;
	String uid;
	public long hash;

	String phone;

	public UserProfile(String json) {
		super(json);
	}

	public static UserProfile of(Object arg) {
		if (!(arg instanceof HttpRequest)) {
			throw new IllegalArgumentException();
		}
		UserProfile res = new UserProfile(((HttpRequest) arg).getResponse());
		return res;
	}

	public String getPhone() {
		return phone;
	}

	@Override
	protected void parseResponse(JSONObject root) throws Exception {
		super.parseResponse(root);

		// Read without a has check: a missing uid or phone throws, the reply becomes an error and
		// the optional fields stay unset.
		uid = root.getString("uid");
		phone = root.getString("phone");
		if (root.has("name")) {
			name = root.getString("name");
		}
		if (root.has("surname")) {
			surname = root.getString("surname");
		}
		if (root.has("patronymic")) {
			patronymic = root.getString("patronymic");
		}

		if (root.has("extra_message")) {
			// The extra message passes through StringUtils.unescapeSeparators before it is stored.
			extraMessage = StringUtils.unescapeSeparators(root
					.getString("extra_message"));
		}

		if (root.has("hash")) {
			hash = root.getLong("hash");
		}
	}

	public String getUid() {
		return uid;
	}
}

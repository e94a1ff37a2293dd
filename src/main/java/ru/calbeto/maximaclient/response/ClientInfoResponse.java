/*
 * Parses a client record from the server reply; every key is optional, so an absent key leaves its
 * field at the Java default (null strings, zero id and hash).
 */
package ru.calbeto.maximaclient.response;

import org.json.JSONObject;

import ru.calbeto.maximaclient.util.net.HttpRequest;

public class ClientInfoResponse extends JsonResponse {
	public String uid;
	public int id;
	public String name;
	public String surname;
	public String patronymic;
	public String phone;
	public String referalCode;
	public long hash;

	public ClientInfoResponse(String json) {
		super(json);
	}

	/**
	 * Only an HttpRequest is accepted; its body text goes to the JsonResponse constructor, which
	 * calls parseResponse below.
	 */
	public static ClientInfoResponse fromObject(Object arg) {
		if (!(arg instanceof HttpRequest)) {
			throw new IllegalArgumentException();
		}
		ClientInfoResponse res = new ClientInfoResponse(((HttpRequest) arg).getResponse());
		return res;
	}

	@Override
	protected void parseResponse(JSONObject root) throws Exception {
		super.parseResponse(root);
		if (root.has("uid")) {
			uid = root.getString("uid");
		}

		if (root.has("id")) {
			id = root.getInt("id");
		}

		if (root.has("name")) {
			name = root.getString("name");
		}
		if (root.has("surname")) {
			surname = root.getString("surname");
		}
		if (root.has("patronymic")) {
			patronymic = root.getString("patronymic");
		}
		if (root.has("phone")) {
			phone = root.getString("phone");
		}
		if (root.has("referal_code")) {
			referalCode = root.getString("referal_code");
		}
		// hash is read as a long; a value that is not numeric throws, and JsonResponse then marks
		// the whole reply as an error.
		if (root.has("hash")) {
			hash = root.getLong("hash");
		}
	}

}

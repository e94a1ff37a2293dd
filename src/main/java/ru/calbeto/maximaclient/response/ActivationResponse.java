/*
 * Holds the reply to an activation request; parseResponse fills each field and uses an empty
 * string or zero when a key is absent. The promo-code and invitation fields are read only when
 * AppConfig.positionSaved is set; otherwise they stay false, false and empty.
 */
package ru.calbeto.maximaclient.response;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.util.net.HttpRequest;
import ru.calbeto.util.StringUtils;

public class ActivationResponse extends JsonResponse {
	public String msgActivation;
	public String callback;
	public String activationPhones;
	public String clientPhone;
	public int activationMode;
	public String guid;

	public boolean usePromoCode, invited;
	public String invitedBy;

	/**
	 * Accepts only an HttpRequest and builds the response from its body text; any other argument,
	 * null included, throws IllegalArgumentException.
	 */
	public static ActivationResponse of(Object arg) {
		if (!(arg instanceof HttpRequest)) {
			throw new IllegalArgumentException();
		}
		ActivationResponse res = new ActivationResponse(((HttpRequest) arg).getResponse());
		
		return res;
	}

	public ActivationResponse(String json) {
		super(json);
	}

	/**
	 * True when the inherited message, taken from the msg or message key by JsonResponse, is not
	 * blank.
	 */
	public boolean hasMessage() {
		return !StringUtils.isBlank(message);
	}

	@Override
	protected void parseResponse(JSONObject root) throws JSONException {
		if (root.has("msg_activation")) {
			msgActivation = root.getString("msg_activation");
		} else {
			msgActivation = "";
		}

		if (root.has("callback")) {
			callback = root.getString("callback");
		} else {
			callback = "";
		}

		if (root.has("activation_phones")) {
			activationPhones = root.getString("activation_phones");
		} else {
			activationPhones = "";
		}

		if (root.has("client_phone")) {
			clientPhone = root.getString("client_phone");
		} else {
			clientPhone = "";
		}

		if (root.has("activation_mode")) {
			activationMode = root.getInt("activation_mode");
		} else {
			activationMode = 0;
		}
		
		// Unlike the fields above, guid gets no default, so it stays null when the key is absent.
		if (root.has("guid")) {
			guid = root.getString("guid");
		}
		
		usePromoCode = false;
		invited = false;
		invitedBy = "";
		if (AppConfig.positionSaved) {

			if (root.has("use_promo_code")) {
				usePromoCode = root.getBoolean("use_promo_code");
			}
			if (root.has("invited")) {
				invited = root.getBoolean("invited");
			}
			if (root.has("invited_by")) {
				invitedBy = root.getString("invited_by");
			}
		}
	}
}

/*
 * Reads result, answer_code and msg or message from the top level and flags an error when result
 * equals ERROR in any case. Otherwise it hands the data object, or the root when there is none, to
 * parseResponse. That call runs inside this constructor, so a subclass field initializer would
 * overwrite the parsed value afterwards. Any exception becomes an error reply that carries its
 * text.
 */
package ru.calbeto.maximaclient.response;

import org.json.JSONObject;

import ru.calbeto.maximaclient.util.net.HttpRequest;
import ru.calbeto.maximaclient.util.net.ServerResponse;
import ru.calbeto.util.log.LogUtils;

public class JsonResponse extends ServerResponse {

	public String result;

	public JsonResponse(String json) {
		JSONObject jo = null;
		try {
			// Replace the escaped separator sequence before parsing
			json = json.replace("#\\#", "#-#");

			jo = new JSONObject(json);

			if (jo.has("result")) {
				result = jo.getString("result");
			} else {
				result = "";
			}
			if (jo.has("answer_code")) {
				answerCode = jo.getInt("answer_code");
			}

			if (result.equalsIgnoreCase("ERROR")) {
				error = true;
			}

			if (jo.has("msg")) {
				message = jo.getString("msg");
			}

			// Read after msg, so message wins when both keys are present.
			if (jo.has("message")) {
				message = jo.getString("message");
			}

			if (!isError()) {
				JSONObject joData;
				if (jo.has("data")) {
					joData = jo.getJSONObject("data");
				} else {
					joData = jo;
				}

				if (joData == null) {
					throw new NullPointerException("No server answer");
				}

				parseResponse(joData);
			}

		} catch (Exception e) {
			LogUtils.logError(e);

			error = true;
			message = e.getMessage();
		}
	}

	public static JsonResponse from(Object arg){
		if(!(arg instanceof HttpRequest))
			throw new IllegalArgumentException();
		JsonResponse res=new JsonResponse(((HttpRequest)arg).getResponse());
		return res;
	}
}

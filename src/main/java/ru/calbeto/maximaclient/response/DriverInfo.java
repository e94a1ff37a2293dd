/*
 * Parses the server's driver-details answer, taken from an HttpRequest body, into a direct-call
 * flag, an optional message and the driver's phone.
 */
package ru.calbeto.maximaclient.response;

import org.json.JSONObject;

import ru.calbeto.maximaclient.util.net.HttpRequest;
import ru.calbeto.maximaclient.util.net.ServerResponse;

public class DriverInfo extends ServerResponse {

	public boolean allowDirectCall;
	
	public String driverPhone;
	
	/**
	 * A null or non-HttpRequest argument fails the instanceof test and throws
	 * IllegalArgumentException.
	 */
	public static DriverInfo fromObject(Object response) {
		if ( !(response instanceof HttpRequest) ) {
			throw new IllegalArgumentException();
		}
		return new DriverInfo(((HttpRequest)response).getResponse());
	}
	
	public DriverInfo(String response) {
		super(response);
	}

	@Override
	protected void parseResponse(JSONObject json) throws Exception {
		super.parseResponse(json);
		if ( json.has("allow_direct_call") ) {
			allowDirectCall = json.getBoolean("allow_direct_call");
		}
		if ( json.has("message")) {
			message = json.getString("message");
		}
		
		// Unlike allowDirectCall, the phone is always assigned here: an absent key yields an empty
		// string, so it is not null after this step.
		if ( json.has("driver_phone") ) {
			driverPhone = json.getString("driver_phone");
		} else {
			driverPhone = "";
		}
	}
}

/*
 * Parses the state of one order: an id and an order object that must both be present, plus plan
 * and fact strings that stay null when absent.
 */
package ru.calbeto.maximaclient.response;

import org.json.JSONObject;

import ru.calbeto.maximaclient.app.order.Order2;
import ru.calbeto.maximaclient.util.net.HttpRequest;

public class OrderStateResponse extends JsonResponse{

	public int id;
	public String plan;
	public String fact;
	public Order2 order;
	
	public OrderStateResponse(String json) {
		super(json);
	}

	public static OrderStateResponse fromObject(Object arg) {
		if (!(arg instanceof HttpRequest)) {
			throw new IllegalArgumentException();
		}
		OrderStateResponse res = new OrderStateResponse(((HttpRequest) arg).getResponse());
		return res;
	}

	@Override
	protected void parseResponse(JSONObject root) throws Exception {
		super.parseResponse(root);
		id = root.getInt("id");
		if(root.has("plan"))
			plan = root.getString("plan");
		if(root.has("fact"))
			fact = root.getString("fact");
		// The nested order object goes to Order2.fromJson; a missing id or order key throws and
		// the reply becomes an error.
		order = Order2.fromJson(root.getJSONObject("order"));
	}

}

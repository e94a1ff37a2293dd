/*
 * Builds a list of Order objects, one for each element of the orders array, each constructed from
 * its JSON object.
 */
package ru.calbeto.maximaclient.response;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.util.net.HttpRequest;

/**
 * Список заказов
 */
public class OrdersResponse extends JsonResponse {
	Vector<Order> orders;

	public OrdersResponse(String json) {
		super(json);
	}

	/**
	 * Accepts an HttpRequest, whose body is parsed, or the raw JSON string itself; anything else
	 * throws IllegalArgumentException.
	 */
	public static OrdersResponse fromObject(Object arg) {
		final OrdersResponse res;
		if (arg instanceof HttpRequest) {
			res = new OrdersResponse(((HttpRequest) arg).getResponse());
		} else if (arg instanceof String) {
			res = new OrdersResponse((String) arg);
		} else {
			throw new IllegalArgumentException();
		}
		return res;
	}

	public Vector<Order> getOrders() {
		return orders;
	}

	@Override
	protected void parseResponse(JSONObject root) throws Exception {
		super.parseResponse(root);
		// Created first, so an absent orders key yields an empty list; on an error reply parse
		// never runs and getOrders returns null.
		orders = new Vector<Order>();

		JSONArray orders2 = null;
		if (root.has("orders")) {
			orders2 = root.getJSONArray("orders");
			for (int i = 0; i < orders2.length(); i++) {
				JSONObject orderJSON = orders2.getJSONObject(i);
				Order order = new Order(orderJSON);
				orders.add(order);
			}
		}
	}

}

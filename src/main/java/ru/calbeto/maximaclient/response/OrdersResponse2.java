/*
 * Parses the orders array of a reply into Order objects built directly from each JSON element.
 * fromObject accepts an HttpRequest or raw response text. Unlike most sibling classes, it does not
 * pass an existing instance through and throws for one.
 */
package ru.calbeto.maximaclient.response;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.util.net.HttpRequest;

/** Ответ JSON, содержит список заказов. */
public class OrdersResponse2 extends JsonResponse {

	Vector<Order> orders;


	public OrdersResponse2( String data ) {
		super(data);
	}
	
	/** Конструирует ответ исходя из полученного сетевого запроса. */
	static public OrdersResponse2 fromObject( Object value ) {
		OrdersResponse2 retval;

		if( value instanceof HttpRequest ) {
			retval = new OrdersResponse2( ((HttpRequest) value).getResponse() );
		} else if( value instanceof String )
			retval = new OrdersResponse2( (String)value );
		else
			throw new IllegalArgumentException();
		
		return retval;
	}
	
	
	public Vector<Order> getOrders() {
		return orders;
	}


	@Override
	protected void parseResponse(JSONObject data) throws Exception {
		super.parseResponse(data);
		// Reset to an empty vector before reading, so a reply without orders gives an empty list
		// rather than null or an exception.
		orders = new Vector<Order>();
		
		if( data.has("orders") ) {
			JSONArray arr = data.getJSONArray("orders");
			
			for( int i = 0; i < arr.length(); i++ ) {
				JSONObject e = arr.getJSONObject(i);
				orders.add( new Order(e) );
			}
		}
	}
}

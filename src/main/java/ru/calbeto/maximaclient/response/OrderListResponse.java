/*
 * Parses a list of Order2 orders from the orders array and lets callers filter that list against
 * trips they already hold. fromObject accepts an HttpRequest, raw response text or an existing
 * instance. getOrdersExcluding builds a new vector and leaves the parsed list unchanged.
 */
package ru.calbeto.maximaclient.response;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.order.Order2;
import ru.calbeto.maximaclient.app.order.Trip;
import ru.calbeto.maximaclient.util.net.HttpRequest;

/** Ответ JSON, содержащий массив заказов. */
public class OrderListResponse extends JsonResponse {

	Vector<Order2> orders;


	public OrderListResponse( String data ) {
		super(data);
	}
	
	/** Конструирует ответ исходя из полученного сетевого запроса. */
	static public OrderListResponse fromObject( Object value ) {
		OrderListResponse retval;

		if( value instanceof HttpRequest ) {
			retval = new OrderListResponse( ((HttpRequest) value).getResponse() );
		} else if( value instanceof OrderListResponse)
			retval = (OrderListResponse)value;
		else if( value instanceof String )
			retval = new OrderListResponse( (String)value );
		else
			throw new IllegalArgumentException();
		
		return retval;
	}
	
	
	public Vector<Order2> getOrders() {
		return orders;
	}

	/** Возвращает список заказов не содержащихся в excl. */ 
	public Vector<Order2> getOrdersExcluding( Vector<Trip> excl ) {
		Vector<Order2> retval = new Vector<Order2>();
		
		if( orders != null ) {
			for( Order2 order : orders ) {
				if( !excl.contains( order.getIdent() ) ) {
					retval.add(order);
				}
			}
			
		} // orders != null
		
		return retval;
	}
	

	@Override
	protected void parseResponse(JSONObject data) throws Exception {
		super.parseResponse(data);
		orders = new Vector<Order2>();

		// The orders key is required: org.json's getJSONArray throws on a missing key, which fails
		// the whole parse.
		JSONArray arr = data.getJSONArray("orders");
		if( arr != null && arr.length() > 0 ) {

			for( int i = 0; i < arr.length(); i++ ) {
				JSONObject e = arr.getJSONObject(i);
				orders.add( Order2.fromJson(e) );
			}
			
		}
	}
}

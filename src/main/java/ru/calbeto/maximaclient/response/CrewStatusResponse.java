/*
 * Turns a server reply into the current order state plus markers for the crews online. fromObject
 * wraps an HttpRequest's response text or passes an existing instance through. parseResponse calls
 * the base class first, reads the order update from the top-level object, and then reads the
 * crews_online array when it is present.
 */
package ru.calbeto.maximaclient.response;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.CarMarker;
import ru.calbeto.maximaclient.app.order.OrderUpdate;
import ru.calbeto.maximaclient.util.net.HttpRequest;

/** Ответ JSON, содержит состояние заказа и экипажи онлайн. */
public class CrewStatusResponse extends JsonResponse {

	/**
	 * Built by OrderUpdate.fromJson from the same top-level JSON object, not from a nested key.
	 */
	public OrderUpdate info;
	
	/**
	 * Stays null when the reply has no crews_online key, so callers must check it before
	 * iterating.
	 */
	public Vector<CarMarker> crewsOnline;
	
	public CrewStatusResponse( String data ) {
		super(data);
	}
	
	
	/** Конструирует ответ исходя из полученного сетевого запроса. */
	static public CrewStatusResponse fromObject( Object value ) {
		CrewStatusResponse retval;

		if( value instanceof HttpRequest ) {
			retval = new CrewStatusResponse( ((HttpRequest) value).getResponse() );
		} else if( value instanceof CrewStatusResponse )
			retval = (CrewStatusResponse)value;
		else
			throw new IllegalArgumentException();
		
		return retval;
	}
	

	@Override
	protected void parseResponse(JSONObject data) throws Exception {
		super.parseResponse(data);
		info = OrderUpdate.fromJson(data);
		
		if( data.has("crews_online") ) {
			crewsOnline = new Vector<CarMarker>();
			JSONArray crews = data.getJSONArray("crews_online");
			
			for( int i = 0; i < crews.length(); i++ ) {
				JSONObject e = crews.getJSONObject(i);
				// Every crew entry must carry state, lat and lon; a missing one makes the getter
				// throw and aborts the parse.
				crewsOnline.add( new CarMarker( e.getInt("state"), e.getDouble("lat"), e.getDouble("lon") ) );
			}
		}
	}

}

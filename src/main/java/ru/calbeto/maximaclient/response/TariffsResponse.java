/*
 * Parses the tariffs array into Option entries, each made of an id, a name and a comment.
 * fromObject accepts only an HttpRequest and throws for anything else.
 */
package ru.calbeto.maximaclient.response;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.option.Option;
import ru.calbeto.maximaclient.util.net.HttpRequest;

/** Список тарифов */
public class TariffsResponse extends JsonResponse {

	public Vector<Option> tariffs;
	
	public TariffsResponse( String data ) {
		super(data);
	}


	/** Конструирует ответ исходя из полученного сетевого запроса. */
	static public TariffsResponse fromObject( Object value ) {
		TariffsResponse retval;

		if( value instanceof HttpRequest ) {
			retval = new TariffsResponse( ((HttpRequest) value).getResponse() );
		} else
			throw new IllegalArgumentException();

		return retval;
	}
	
	
	@Override
	protected void parseResponse(JSONObject data) throws Exception {
		super.parseResponse(data);
		tariffs = new Vector<Option>();
		// The tariffs key is required; a missing key makes getJSONArray throw and aborts the
		// parse.
		JSONArray arr = data.getJSONArray("tariffs");
		
		for( int i = 0; i < arr.length(); i++ ) {
			JSONObject item = arr.getJSONObject(i);
			// Each element must have all three fields; a missing id, name or comment throws rather
			// than being skipped.
			tariffs.add( new Option( item.getInt("id"), 
									 item.getString("name"), 
									 item.getString("comment") ) );
		}
	}
	
}

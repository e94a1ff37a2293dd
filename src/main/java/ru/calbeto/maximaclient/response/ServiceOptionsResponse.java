/*
 * Builds the list of extra service options from the options array, turning each element into a
 * Param through ParamFactory.parse. fromObject accepts only an HttpRequest and throws
 * IllegalArgumentException otherwise.
 */
package ru.calbeto.maximaclient.response;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.params.Param;
import ru.calbeto.maximaclient.app.params.ParamFactory;
import ru.calbeto.maximaclient.util.net.HttpRequest;

/** Список дополнительных услуг. */
public class ServiceOptionsResponse extends JsonResponse {

	public Vector<Param> options;

	
	public ServiceOptionsResponse( String data ) {
		super(data);
	}


	/** Конструирует ответ исходя из полученного сетевого запроса. */
	static public ServiceOptionsResponse fromObject( Object value ) {
		ServiceOptionsResponse retval;

		if( value instanceof HttpRequest ) {
			retval = new ServiceOptionsResponse( ((HttpRequest) value).getResponse() );
		} else
			throw new IllegalArgumentException();
		
		return retval;
	}
	
	
	@Override
	protected void parseResponse(JSONObject data) throws Exception {
		super.parseResponse(data);
		options = new Vector<Param>();
		// Required key: a reply without options makes getJSONArray throw and aborts the parse.
		JSONArray arr = data.getJSONArray("options");
		
		for( int i = 0; i < arr.length(); i++ ) {
			// параметры полей вызова 
			Param param = ParamFactory.parse( arr.getJSONObject(i) );
			
			// Elements for which ParamFactory returns null are dropped, so options may hold fewer
			// entries than the array and their indexes need not match.
			if(param != null) {
				options.add(param);
			}
		}
	}
}

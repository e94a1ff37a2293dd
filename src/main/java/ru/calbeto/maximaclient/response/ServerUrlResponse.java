/*
 * Extracts the address of the server to connect to from a reply parsed by ServerResponse.
 * fromObject accepts raw response text or an HttpRequest and throws for anything else.
 */
package ru.calbeto.maximaclient.response;

import org.json.JSONObject;

import ru.calbeto.maximaclient.util.net.HttpRequest;
import ru.calbeto.maximaclient.util.net.ServerResponse;

/** URL сервера, к которому подключаться */
public class ServerUrlResponse extends ServerResponse {

	String server;

	public ServerUrlResponse(String data) {
		super(data);
	}


	/** Конструирует ответ исходя из полученного сетевого запроса. */
	static public ServerUrlResponse fromObject( Object value ) {
		ServerUrlResponse retval;

		if( value instanceof String ) {
			retval = new ServerUrlResponse( (String)value );
		} else if( value instanceof HttpRequest ) {
			retval = new ServerUrlResponse( ((HttpRequest) value).getResponse() );
		} else
			throw new IllegalArgumentException();

		return retval;
	}


	public String getServer() {
		return server;
	}


	@Override
	protected void parseResponse(JSONObject data) throws Exception {
		super.parseResponse(data);
		// The server key is required; getString throws when it is missing, so no default address
		// is ever set.
		server = data.getString("server");
	}

}

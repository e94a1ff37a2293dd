/*
 * Reads a single prediction string from a reply handled by ServerResponse rather than
 * JsonResponse. fromObject wraps an HttpRequest's response or returns an existing instance
 * unchanged, and throws for anything else.
 */
package ru.calbeto.maximaclient.response;

import org.json.JSONObject;

import ru.calbeto.maximaclient.util.net.HttpRequest;
import ru.calbeto.maximaclient.util.net.ServerResponse;

/** Ответ с подсказкой (prediction). */
public class PredictionResponse extends ServerResponse {

	String prediction;

	public PredictionResponse(String data) {
		super(data);
	}


	/** Конструирует ответ исходя из полученного сетевого запроса. */
	static public PredictionResponse fromObject( Object value ) {
		PredictionResponse retval;

		if( value instanceof HttpRequest ) {
			retval = new PredictionResponse( ((HttpRequest) value).getResponse() );
		} else if( value instanceof PredictionResponse )
			retval = (PredictionResponse)value;
		else
			throw new IllegalArgumentException();

		return retval;
	}


	public String getPrediction() {
		return prediction;
	}


	@Override
	protected void parseResponse(JSONObject data) throws Exception {
		super.parseResponse(data);

		// An absent prediction key becomes an empty string, so after parsing getPrediction returns
		// a non-null value.
		if(data.has("prediction")) {
			prediction = data.getString("prediction");
		} else {
			prediction = "";
		}
	}

}

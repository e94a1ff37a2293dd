package ru.calbeto.maximaclient.response;

import org.json.JSONObject;

import ru.calbeto.maximaclient.util.net.HttpRequest;

/** Ответ с информацией о приглашениях клиента */
public class InvitationResponse extends JsonResponse {

	//! Признак что кого-то приглашали
	public int inviting;
	//! Признак что текущего пользователя пригласили
	public int invited;
	//! Промо-код
	public String promo;

	public InvitationResponse(String data) {
		super(data);
	}

	
	/** Конструирует ответ исходя из полученного сетевого запроса. */
	static public InvitationResponse fromObject( Object value ) {
		InvitationResponse retval;

		if( value instanceof HttpRequest ) {
			retval = new InvitationResponse( ((HttpRequest) value).getResponse() );
		} else
			throw new IllegalArgumentException();
		
		return retval;
	}
	
	
	@Override
	protected void parseResponse(JSONObject data) throws Exception {
		super.parseResponse(data);
		
		// -1 marks an absent key, which sets it apart from a 0 sent by the server. promo falls
		// back to an empty string.
		if( data.has("inviting") ) {
			inviting = data.getInt("inviting");
		} else {
			inviting = -1;
		}

		if( data.has("invited") ) {
			invited = data.getInt("invited");
		} else {
			invited = -1;
		}
		
		if( data.has("promo") ) {
			promo = data.getString("promo");
		} else {
			promo = "";
		}
	}
}

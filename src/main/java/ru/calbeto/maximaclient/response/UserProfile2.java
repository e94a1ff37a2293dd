/*
 * Reads a user profile answer from an HttpRequest body. It covers identity fields, authorization
 * and change flags, service-desk state, bonus balances, confirmation messages and two payment
 * lines decrypted from an encrypted field. Promo input and bonuses are read only when
 * AppConfig.positionSaved is set at parse time. The accessor methods only report on the parsed
 * fields.
 */
package ru.calbeto.maximaclient.response;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.news.NewsItem;
import ru.calbeto.maximaclient.util.net.HttpRequest;
import ru.calbeto.util.CipherHelper;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.log.LogUtils;

public class UserProfile2 extends JsonResponse {

	public static UserProfile2 fromObject(Object o) {
		if ( !(o instanceof HttpRequest) ) {
			throw new IllegalArgumentException();
		}
		return new UserProfile2(((HttpRequest)o).getResponse());
	}
	
	public UserProfile2(String json) {
		super(json);
	}

	public String uid, name, surname, patronymic, phone, referralCode;
	public int userId;
	public long hash;
	public boolean needAuthorization;
	public String paymentFirstLine, paymentSecondLine;
	public boolean allowPromoInput;
	boolean idChanged;
	boolean idLoading;
	public boolean serviceDeskAnswers;
	public int serviceDeskMessagesCounter;
	public int bonusesAvailable;
	public int bonusesActivated;
	public int bonusesReserved;
	public int bonusesForActivation;
	
	Vector<NewsItem> confirmMessages;
	
	@Override
	protected void parseResponse(JSONObject json) throws Exception {
		super.parseResponse(json);
		
		if ( json.has("uid")) {
			uid = json.getString("uid");
		}
		
		if ( json.has("id") ) {
			userId = json.getInt("id");
		}
		
    	if ( json.has("name") ) {
    		name = json.getString("name");
    	}
    	
    	if ( json.has("surname") ) {
    		surname = json.getString("surname");
    	}
    	
    	if ( json.has("patronymic")) {
    		patronymic = json.getString("patronymic");
    	}
    	
    	if ( json.has("phone")) {
    		phone = json.getString("phone");
    	}
    	
    	if ( json.has("referal_code") ) {
    		referralCode = json.getString("referal_code");
    	}
    	
    	// needAuthorization is reset to false when the key is absent, while identity fields such
    	// as name or phone keep whatever value they had.
    	if ( json.has("need_autorization")) {
    		needAuthorization = json.getBoolean("need_autorization");
    	} else {
    		needAuthorization = false;
    	}
    	
    	if ( json.has("hash")) {
    		hash = json.getLong("hash");
    	}
    	
    	if ( json.has("id_changed")) {
    		idChanged = json.getBoolean("id_changed");
    	}
    	
    	// Without a saved position, promo input is always off, even if the server allows it.
    	if ( AppConfig.positionSaved && json.has("allow_input_promo")) {
    		allowPromoInput = json.getBoolean("allow_input_promo");
    	} else {
    		allowPromoInput = false;
    	}
    	
    	if ( json.has("id_loading") ) {
    		idLoading = json.getBoolean("id_loading");
    	}
    	
    	if ( json.has("service_desk_answers") ) {
    		serviceDeskAnswers = json.getBoolean("service_desk_answers");
    		// The counter is read only together with service_desk_answers, and getInt throws if
    		// that key is present without the counter.
    		serviceDeskMessagesCounter = json.getInt("service_desk_messages_counter");
    	}
    	
    	// Without a saved position the whole bonuses block is skipped, so the four counts keep
    	// their zero defaults or earlier values.
    	if ( AppConfig.positionSaved && json.has("bonuses") ) {
    		JSONObject jsonBonuses = json.getJSONObject("bonuses");
    		if (jsonBonuses.has("availible")) {
    			bonusesAvailable = jsonBonuses.getInt("availible");	
    		}
    		
    		if (jsonBonuses.has("reserved")) {
    			bonusesReserved = jsonBonuses.getInt("reserved");	
    		}
    		
    		if ( jsonBonuses.has("activated") ) {
    			bonusesActivated = jsonBonuses.getInt("activated");
    		}
    		
    		if ( jsonBonuses.has("for_activation")) {
    			bonusesForActivation = jsonBonuses.getInt("for_activation");
    		}
    	}
    	
    	// A fresh list on each parse means hasConfirmMessages reflects only this response.
    	confirmMessages = new Vector<>();
    	if ( json.has("messages_confirm")) {
    		JSONArray messages = json.getJSONArray("messages_confirm");
    		for (int i = 0; i < messages.length(); ++i) {
    			confirmMessages.add(new NewsItem(messages.getJSONObject(i)));
    		}
    	}
    	
		if ( json.has("payment_params")) {
			String params = json.getString("payment_params");
			// A blank value sets both lines to empty strings. Being non-null, they still make
			// hasPaymentChanges return true.
			if ( StringUtils.isBlank(params)) {
				paymentFirstLine = "";
				paymentSecondLine = "";
			} else {
				// the decrypted payload carries the two payment lines separated by a newline
				String param = "";
				try {
					param = CipherHelper.getInstance().decrypt(
							StringUtils.unescapeNewlines(params), 
							AppConfig.encryptionKeyA, 
							AppConfig.encryptionKeyB);
				} catch (Exception e) {
					LogUtils.logError(e);
				}
				// For a payload "a\nb", the first line is "a" and the second is "b"; extra lines
				// are ignored. If decryption failed, param stays empty and split yields a single
				// element, so both lines keep their previous values.
				String[] lines = param.split("\n");
				if ( lines != null && lines.length > 1 ) {
					paymentFirstLine = lines[0];
					paymentSecondLine = lines[1];
				}
			}
		}
	}
	
	public boolean isIdChanged() {
		return idChanged;
	}
	
	/**
	 * Reports the server's id_loading flag.
	 */
	public boolean hasProfileChanges() {
		return idLoading;
	}
	
	/**
	 * True when this response carried usable payment params, i.e. the payment lines were set.
	 */
	public boolean hasPaymentChanges() {
		// Stays false when payment_params is absent or yields fewer than two lines, unless an
		// earlier parse already set the field.
		return paymentFirstLine != null;
	}

	public boolean hasConfirmMessages() {
		return confirmMessages != null && confirmMessages.size() > 0;
	}
	
	public Vector<NewsItem> getConfirmMessages() {
		return confirmMessages;
	}
}

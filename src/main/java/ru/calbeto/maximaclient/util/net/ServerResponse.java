/*
 * Parses a JSON server reply, after unwrapping one outer "response" object, into flags and texts.
 * An error result, at the top or in a nested "response", throws inside parseResponse, and the
 * constructor turns that into error and failed with the exception text as message. Otherwise a
 * warning or message result sets its flag and message, extra_message is read only when neither
 * applies, and any action is kept for isAction.
 */
package ru.calbeto.maximaclient.util.net;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.util.StringUtils;
import ru.calbeto.util.log.LogUtils;

public class ServerResponse {
	
	protected boolean error = false;
	
	protected String message;
	
	protected String action;
	
	protected int answerCode;
	
	protected boolean failed;
	
	boolean warning = false;
	
	boolean notice = false;
	
	private boolean hasExtraMessage;
	
	private String extraMessage;
	
	public ServerResponse()
	{		
		error = false;
		warning = false;
		notice = false;
		message = "";		
	}
	
	/**
	 * Unlike the no-argument constructor, this one leaves message null unless the reply supplies
	 * one.
	 */
	public ServerResponse(String response)
	{
		try {
			
        	JSONObject json = new JSONObject(response);
        	
        	if (json.has("response")) {
        		json = json.getJSONObject("response");
        	}
        			    	
        	if (json == null)
        		throw new NullPointerException("No server answer");	        	
        	
        	parseResponse(json);        	
		}
		catch (Exception e)
		{
			LogUtils.logError(e);
			error = true;
			failed = true;
			// For {"result":"error","message":"Bad"} this gives isError true and getMessage "Bad".
			message = e.getMessage();
		}		
	}
	
	protected void parseResponse(JSONObject json) throws Exception
	{
		// Проверка на стандартную ошибку
		if (json.has("result") && json.getString("result").equalsIgnoreCase("error")) {
    		throw new Exception(json.getString("message"));
    	}
		
		// Проверка на ошибку в теле стандартного ответа сервера
		try {
	    	if (json.has("response")) {
	    		JSONObject response = json.getJSONObject("response");
	    		if (response != null) {
		    		if (response.has("result") && response.getString("result").equalsIgnoreCase("error")) {
		            	// answer_code is stored before the throw, so getAnswerCode still returns
		            	// it after the constructor marks the error.
		            	if (response.has("answer_code"))
		            		answerCode = response.getInt("answer_code");
		            	
		        		throw new Exception(response.getString("message"));
		        	}			    		
	    		}
	    	}
		}
		catch (JSONException e)
		{
			// Only JSON read errors in the nested check are swallowed; the plain Exception thrown
			// for an error result passes on to the constructor.
			LogUtils.logError(e);
		}
    	
    	if (json.has("result") && json.getString("result").equalsIgnoreCase("error")) {
    		throw new Exception(json.getString("message"));
    	}
    	
    	if (json.has("result") && json.getString("result").equalsIgnoreCase("warning")) {
    		warning = true;
    		message = json.getString("message");
    	}
    	else
    	if (json.has("result") && json.getString("result").equalsIgnoreCase("message")) {
    		notice = true;
    		message = json.getString("message");
    	}
    	else
    	if (json.has("extra_message")) {
    		hasExtraMessage = true;
    		extraMessage = json.getString("extra_message");
    	}
    	
    	if (json.has("action")) {
    		action = json.getString("action");
    	}
	}
	
	public boolean isAction(String action)
	{
		// Matching ignores case, so "LOGOUT" matches a stored "logout"; a blank argument or no
		// stored action never matches.
		return !StringUtils.isBlank(action) && !StringUtils.isBlank(this.action) 
				&& this.action.equalsIgnoreCase(action);
	}

	public int getAnswerCode() {
		return answerCode;
	}
	
	public final boolean isError()
	{
		return error;
	}
	
	public final boolean isNotice()
	{
		return notice;
	}

	public final String getMessage() {
		return message;
	}
	
	public final boolean hasExtraMessage() {
		return hasExtraMessage;
	}
	
	public String getExtraMessage() {
		return extraMessage;
	}
}

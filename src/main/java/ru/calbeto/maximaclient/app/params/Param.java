/*
 * Base for named options that subclasses turn into JSON and a key string. toJson calls
 * writeFields, and subclasses extend it by calling super first, which keeps name and uname, then
 * adding their type, value and param block.
 */
package ru.calbeto.maximaclient.app.params;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Param{
	String name;
	String uname;
	
	
	public Param(String name, String uname){
		this.name = name;
		this.uname = uname;
	}
	public Param(JSONObject json) throws JSONException{
		this(json.getString("name"), json.getString("uname"));
	}

	public String getName(){
		return name;
	}
	
	
	protected void writeFields(JSONObject out) throws JSONException{
		out.put("name", name);
		out.put("uname", uname);
	}

	public abstract boolean isModified();
	
	/**
	 * Joins name and getValueString as "name:value", e.g. "x:3".
	 */
	public final String getKey(){
		return String.format("%s:%s", name, getValueString());
	}
	
	protected abstract String getValueString();

	public abstract String getDisplayValue();

	public String getUname() {
		return uname;
	}

	public abstract void resetToDefault();
	
	public JSONObject toJson() throws JSONException{
		JSONObject out = new JSONObject();
		writeFields(out);
		return out;
	}
}

/*
 * Builds a Param from JSON according to its type, "bool" or "list"; a missing type or any other
 * type returns null, which callers must handle.
 */
package ru.calbeto.maximaclient.app.params;

import org.json.JSONException;
import org.json.JSONObject;

public final class ParamFactory {
	public static Param parse(JSONObject json) throws JSONException{
		Param p = null;
		if(json.has("type")){
			switch (json.getString("type")){
				case "bool": {
					p = BoolParam.fromJson(json);
					break;
				}
				case "list":{
					p = ListParam.fromJson(json);
					break;
				}
			}
		}
		return p;
	}
}

/*
 * Option that is either checked or not, with a default and a label shown when checked. It is built
 * directly or from JSON and written back in the same JSON shape with type "bool".
 */
package ru.calbeto.maximaclient.app.params;

import org.json.JSONException;
import org.json.JSONObject;

public class BoolParam extends Param{
	boolean value;
	boolean defaultValue;
	
	private String checkedText;

	public BoolParam(String name, String uname, boolean checked, String checkedText){
		super(name, uname);
		setValueAndText(checked, checkedText);
	}
	
	public BoolParam(JSONObject json) throws JSONException{
		super(json);
		JSONObject p = json.getJSONObject("param");
		// checked_text is required and default is optional, falling back to false; a top-level
		// value then overrides the current state but not the default.
		setValueAndText(p.has("default") ? p.getBoolean("default") : false, p.getString("checked_text"));
		if(json.has("value")){
			value = json.getBoolean("value");
		}
	}

	private final void setValueAndText(boolean defChecked, String checkedText) {
		value=defChecked;
		defaultValue=defChecked;
		this.checkedText = checkedText;
	}
	public static Param fromJson(JSONObject json) throws JSONException{
		return new BoolParam(json);
	}
	
	@Override
	protected void writeFields(JSONObject out) throws JSONException{
		super.writeFields(out);
		out.put("type", "bool");
		out.put("value", value);
		JSONObject ext = new JSONObject();
		ext.put("default", defaultValue);
		ext.put("checked_text", checkedText);
		out.put("param", ext);
	}
	public void setValue(boolean val){
		value=val;
	}

	@Override
	public boolean isModified(){
		// Checked counts as modified and unchecked as not modified, whatever the default is.
		return value;
	}
	@Override
	protected String getValueString(){
		// The key always ends in true, e.g. name "x" gives "x:true", whatever the value.
		return "true";
	}
	@Override
	public String getDisplayValue(){
		return checkedText;
	}

	@Override
	public void resetToDefault() {
		this.value = this.defaultValue;		
	}
	public boolean isChecked(){
		return value;
	}
}

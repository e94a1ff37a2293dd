/*
 * Option chosen from a list of id/name items, read from and written to JSON with type "list".
 * valueIndex holds the current choice and defaultIndex the choice resetToDefault restores.
 * getDisplayValue looks valueIndex up among the item ids, not the list positions.
 */
package ru.calbeto.maximaclient.app.params;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.model.TaggedIdName;

public class ListParam extends Param{
	
	public Vector<TaggedIdName> items;
	public int valueIndex;
	protected int defaultIndex;
	
	public ListParam(JSONObject json) throws JSONException{
		super(json);
		// Without a param block, items stays null and both indexes stay 0 unless value is given.
		if(json.has("param")){
			JSONObject j2 = json.getJSONObject("param");
			if(j2.has("default")){
				this.defaultIndex = j2.getInt("default");
			}
			valueIndex = defaultIndex;
			items = new Vector<TaggedIdName>();
			if(j2.has("items")){
				JSONArray array = j2.getJSONArray("items");
				for(int i=0;i<array.length();i++){
					JSONObject jitem = array.getJSONObject(i);
					items.add(new TaggedIdName(jitem.getInt("id"), jitem.getString("name"), ""));
				}
			} else {
				// When the items array is missing, a single placeholder item with id 0 and name
				// "-" is added.
				items.add(new TaggedIdName(0, "-", ""));
			}
		}
		if(json.has("value")){
			valueIndex = json.getInt("value");
		}
	}
	

	public static Param fromJson(JSONObject json) throws JSONException{
		return new ListParam(json);
	}
	
	
	@Override
	protected void writeFields(JSONObject out) throws JSONException{
		super.writeFields(out);
		out.put("type", "list");
		// A negative valueIndex counts as no choice: it is not written here, and isModified
		// returns false for it.
		if(valueIndex>=0){
			out.put("value", valueIndex);
		}
		JSONObject j2 = new JSONObject();
		j2.put("default", defaultIndex);
		JSONArray jarr = new JSONArray();
		if (items != null) for (TaggedIdName item : items) {
			JSONObject ji = new JSONObject();
			ji.put("id", item.getId());
			ji.put("name", item.getName());
			jarr.put(ji);
		}
		j2.put("items", jarr);
		out.put("param", j2);
	}


	@Override
	public boolean isModified(){
		return valueIndex>=0&&valueIndex!=defaultIndex;
	}
	@Override
	protected String getValueString(){
		return ""+valueIndex;
	}


	@Override
	public String getDisplayValue(){
		// E.g. items with ids 5 and 7 and a valueIndex of 7 return the second item's name; with no
		// matching id the result is an empty string.
		for(int i=0;items!=null&&i<items.size();i++){
			if(items.elementAt(i).getId()==valueIndex)
				return items.elementAt(i).getName();
		}
		return "";
	}


	@Override
	public void resetToDefault() {
		valueIndex=defaultIndex;
	}
}

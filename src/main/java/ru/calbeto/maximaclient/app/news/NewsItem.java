/*
 * Holds one news entry, built directly or from JSON where id is required and missing title or
 * content become empty strings.
 */
package ru.calbeto.maximaclient.app.news;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.util.StringUtils;

public class NewsItem {

	public int id;
	public String title;
	public String content;
	
	public NewsItem(int id, String title, String content){
		this.id=id;
		this.title=title;
		this.content = content;
	}
	public NewsItem(JSONObject j) throws JSONException{
		this.id = j.getInt("id");
		if(j.has("title")){
			this.title = j.getString("title");
		} else {
			title = "";
		}
		if(j.has("content")){
			// Only content goes through newline unescaping; title is kept as received.
			this.content = StringUtils.unescapeNewlines(j.getString("content"));
		} else {
			this.content = "";
		}
	}
}

/*
 * Describes an order option with an id, a name and a free-text comment, built from JSON or from a
 * bare name, where a bare name gets id -1 and an empty comment; getLabel gives the display text
 * and subclasses may change it.
 */
package ru.calbeto.maximaclient.app.order;

import org.json.JSONException;
import org.json.JSONObject;

public class Item {
    public int id;
    private String name;
    private String comment;

    public Item(int id, String name, String comment) {
        this.id = id;
        this.name = name;
        this.comment = comment;
    }

    public Item(String name) {
        this(-1, name, "");
    }

    public static Item fromJson(JSONObject json) throws JSONException {
        // id and name are required and throw JSONException when absent; comment is optional and
        // defaults to an empty string.
        Item item = new Item(json.getInt("id"), json.getString("name"), json.has("comment") ? json.getString("comment") : "");
        return item;
    }

    public String getName() {
        return name;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    public String getLabel() {
        return name;
    }
}

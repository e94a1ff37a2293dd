/*
 * Represents a notice tied to a Trip, with a date, title, content, read state, push permission and
 * expiry time. fromJson builds one from a JSON object, and callers assign the id afterwards with
 * setId.
 */
package ru.calbeto.maximaclient.notice;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.order.Trip;

public class Notice {
    Trip ident;

    String date;
    String title;
    String content;

    boolean read;
    /**
     * Fixed at construction; unlike id, these have no setter.
     */
    private final boolean allowPush;
    private final long validUntil;

    long id;

    public Notice(long _id, Trip order, String _dt, String _tt, String _et, boolean _read,
                  boolean _allowPush, long _validUntil) {
        id = _id;

        ident = order;

        date = _dt;
        title = _tt;
        content = _et;
        read = _read;
        allowPush = _allowPush;
        validUntil = _validUntil;
    }

    public static Notice fromJson(JSONObject jsonNotice) throws JSONException {

        // The id starts at -1 and read starts at false. An allow_push value of 1 gives true and
        // any other value gives false. A missing key makes the JSON getters throw JSONException.
        Notice notice = new Notice(
                -1,
                Trip.fromJson(jsonNotice.getJSONObject("ident")),
                jsonNotice.getString("date"),
                jsonNotice.getString("title"),
                jsonNotice.getString("content"),
                false,
                jsonNotice.getInt("allow_push") == 1,
                jsonNotice.getLong("valid_until")
        );

        return notice;
    }

    public Trip getIdent() {
        return ident;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public boolean isAllowPush() {
        return allowPush;
    }

    public long getValidUntil() {
        return validUntil;
    }
    public boolean isRead() {
        return read;
    }
    public long getId() {
        return id;
    }
}

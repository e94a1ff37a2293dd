/*
 * Immutable review reason with an id, score, order and text. The JSONObject constructor tolerates
 * missing keys and falls back to 0 or an empty string for each. getLocalizedText and getShownText
 * both return the text here; these are the methods subclasses override to show something else.
 */
package ru.calbeto.maximaclient.app.reason;

import android.content.res.Resources;

import org.json.JSONException;
import org.json.JSONObject;

public class Review {

    private final int reviewId;
    private final int score;
    private final int order;
    private final String text;

    public Review(int reviewId, int score, int order, String text) {
        this.reviewId = reviewId;
        this.score = score;
        this.text = text;
        this.order = order;
    }

    public Review(JSONObject jsonObject) throws JSONException {
        super();
        if (jsonObject.has("id")) {
            reviewId = jsonObject.getInt("id");
        } else reviewId = 0;

        if (jsonObject.has("score")) {
            score = jsonObject.getInt("score");
        } else score = 0;

        if (jsonObject.has("order")) {
            order = jsonObject.getInt("order");
        } else order = 0;

        if (jsonObject.has("text")) {
            text = jsonObject.getString("text");
        } else text = "";
    }

    /**
     * Unlike the JSONObject constructor, this requires all four keys, so a missing key makes the
     * org.json getter throw JSONException instead of defaulting.
     */
    public static Review fromJson(JSONObject json) throws JSONException {
        return new Review(
                json.getInt("id"),
                json.getInt("score"),
                json.getInt("order"),
                json.getString("text"));
    }

    public int getId() {
        return reviewId;
    }

    /**
     * @param resources Resources for localized strings
     * @return Text to display for this review
     */
    public String getLocalizedText(Resources resources) {
        return getText();
    }

    public int getOrder() {
        return order;
    }

    public int getScore() {
        return score;
    }

    public String getText() {
        return text;
    }

    /**
     * @return Text shown for this review
     */
    public String getShownText() {
        return getText();
    }
}

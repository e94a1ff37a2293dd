/*
 * Carries a vector of news items under code 54. The constructor keeps it in its own field and
 * leaves payload null.
 */
package ru.calbeto.maximaclient.event;

import java.util.Vector;

import ru.calbeto.maximaclient.app.news.NewsItem;

public class EntriesEnvelope extends Envelope  {
    public EntriesEnvelope(Vector<NewsItem> news) {
        super(54);

        entries = news;
    }

    Vector<NewsItem> entries;

    public Vector<NewsItem> getEntries() {
        return entries;
    }

}

/*
 * Flattens the service-desk conversation into one list of NewsItem entries. For each element of
 * replies, its tickets are added first, paired with the service_desk__answer string. Its own
 * message follows, if there is one, paired with the service_desk__query string. Texts pass through
 * StringUtils.unescapeNewlines, and both strings come from resources through the application
 * context.
 */
package ru.calbeto.maximaclient.response;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.AppApplication;
import ru.calbeto.maximaclient.app.news.NewsItem;
import ru.calbeto.maximaclient.util.net.HttpRequest;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.util.StringUtils;

public class ServiceDeskResponse extends JsonResponse {

	Vector<NewsItem> tickets;

	public ServiceDeskResponse(String json) {
		super(json);
	}

	public static ServiceDeskResponse fromObject(Object arg) {
		if (!(arg instanceof HttpRequest)) {
			throw new IllegalArgumentException();
		}
		ServiceDeskResponse res = new ServiceDeskResponse(((HttpRequest) arg).getResponse());
		return res;
	}

	public Vector<NewsItem> getTickets() {
		return tickets;
	}

	@Override
	protected void parseResponse(JSONObject root) throws Exception {
		super.parseResponse(root);

		tickets = new Vector<NewsItem>();

		if (root.has("replies")) {
			JSONArray replies = root.getJSONArray("replies");
			
			for (int i = 0; i < replies.length(); i++) {
				JSONObject json = replies.getJSONObject(i);
				
				if (json.has("tickets")) {
					JSONArray ticketsJson = json.getJSONArray("tickets");
					// Each ticket needs id and text; a missing one throws and the whole reply
					// becomes an error.
					for (int j = 0; j < ticketsJson.length(); j++) {
						JSONObject ticketJson = ticketsJson.getJSONObject(j);
						tickets.add(new NewsItem(ticketJson.getInt("id"), AppApplication.getAppContext()
								.getString(R.string.service_desk__answer), StringUtils.unescapeNewlines(ticketJson.getString("text"))));
					}
				}

				if (json.has("message")) {
					int id = 0;
					// A reply message without an id gets id 0.
					if (json.has("id")) {
						id = json.getInt("id");
					}
					tickets.add(new NewsItem(id, AppApplication.getAppContext().getString(
							R.string.service_desk__query), StringUtils.unescapeNewlines(json
							.getString("message"))));
				}

			}
		}
	}

}

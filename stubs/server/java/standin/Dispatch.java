/*
 * Stand-in (stubs/server): the state and rules of the stand-in dispatch server — clients and their registration codes,
 * profiles, orders (priced from their addresses, tariff and options; tracked, edited, re-priced, cancelled, rated,
 * archived), news, messages to confirm and the service desk. The real dispatch server is another program; this one keeps
 * everything in memory. Drivers are another program's part too: advance() moves an order the way a driver's app would.
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dispatch {

	public static final int CREATED = 1, LEAVE = 2, WAIT = 3, RUNNING = 4, STOP = 5, COMPLETED = 6, CANCELED = 7;

	/** A registered (or registering) client. */
	public static class Client {
		public String uid = "", phone, name = "", guid, code, promo;
		public int id;
		public long hash = 1;
		public int activationMode;
		public boolean activated;
		/** The client's bonus account as the dispatcher keeps it: available, activated, reserved, due on activation. */
		public int bonusesAvailable, bonusesActivated, bonusesReserved, bonusesForActivation;
		public final Map<String, String> extra = new LinkedHashMap<>();
		public final List<JSONObject> messagesToConfirm = new ArrayList<>();
		public final List<Integer> readNews = new ArrayList<>();
	}

	/** One order as the dispatcher keeps it. */
	public static class Order {
		public int id;
		public String uid;
		public int state = CREATED;
		public long hash = 1;
		public final List<JSONObject> addresses = new ArrayList<>();
		public String phone = "", comment = "", dateTime = "", created;
		public int tariffId = 1, closeResult, score;
		public final List<String> options = new ArrayList<>();
		public double cost, manualCost;
		public int car = -1;
		public double carLat, carLon;
		public boolean paidByCard, editing;
		public String paymentStatus = "", cancelReason = "", completeDate = "";
		/** The texts of the reasons sent with the trip's rating (trip_ratings). */
		public final List<String> ratingReasons = new ArrayList<>();
		public long closedAt;
		public int customPriceOperation;
		/** The price the dispatcher offered; the order's own price changes only when the client agrees (change_order_price). */
		public double offeredCost;

		void changed() {
			hash++;
		}
	}

	/** A service-desk ticket and the operator's answers. */
	public static class Ticket {
		public int id, category;
		public String member, text;
		public final List<String> answers = new ArrayList<>();
		public boolean read;
	}

	final JSONObject data;
	final Gazetteer gazetteer;
	final Random random = new Random();
	public final Map<String, Client> clientsByUid = new LinkedHashMap<>();
	final Map<String, Client> clientsByGuid = new LinkedHashMap<>();
	public final Map<Integer, Order> orders = new LinkedHashMap<>();
	public final Map<Integer, Ticket> tickets = new LinkedHashMap<>();
	public final List<JSONObject> news = new ArrayList<>();
	/** The dispatcher's fixed prices: get_pre_order_price offers the quote and dearer prices to choose from (extra_pricing). */
	public boolean allowPrices;
	/** Activation mode given to new registrations: 1 SMS code, 2 incoming call. */
	public int activationMode = 1;
	/** get_app tells the app its version is too old (need_update) and where the new one is. */
	public boolean needUpdate;
	/** How often get_app tells the app to poll its current orders, seconds. */
	public int ordersRefreshSec = 45;
	/** The "SMS" the server sent last, per phone: what a person would read on the phone. */
	public final Map<String, String> sentCodes = new LinkedHashMap<>();
	/** Callback requests of request_call, by phone. */
	public final List<String> callbackRequests = new ArrayList<>();
	/** Friends invited (invite_friend): the inviting client by the friend's number (its last 10 digits). */
	public final Map<String, Client> invitations = new LinkedHashMap<>();
	String selfAddress = "";
	int nextClientId = 100, nextOrderId = 1000, nextTicketId = 1, nextOperation = 1;

	Dispatch(JSONObject data) throws JSONException {
		this.data = data;
		this.gazetteer = new Gazetteer(data);
		JSONArray n = data.getJSONArray("news");
		for (int i = 0; i < n.length(); i++) {
			addNews(n.getJSONObject(i).getString("title"), n.getJSONObject(i).getString("content"), n.getJSONObject(i).getInt("allow_push"));
		}
	}

	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static String now() {
		return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(new Date());
	}

	JSONObject dispatcher() throws JSONException {
		return data.getJSONObject("dispatcher");
	}

	// ---- clients ----

	public synchronized Client register(String phone, String name, String promo) {
		Client c = new Client();
		c.phone = phone;
		c.name = name;
		c.promo = promo;
		c.guid = Long.toHexString(random.nextLong());
		c.code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
		c.activationMode = activationMode;
		clientsByGuid.put(c.guid, c);
		sentCodes.put(phone, c.code);
		return c;
	}

	/** Checks the code (null = confirmed by the incoming call) and activates the client. Null when refused. */
	public synchronized Client activate(String guid, String code) {
		Client c = clientsByGuid.get(guid);
		if (c == null || (code == null ? c.activationMode != 2 : !code.equals(c.code))) {
			return null;
		}
		for (Client other : clientsByUid.values()) {
			if (other.phone.equals(c.phone)) {
				other.hash++;
				return other;
			}
		}
		c.activated = true;
		c.id = nextClientId++;
		c.uid = Long.toHexString(random.nextLong()) + c.id;
		clientsByUid.put(c.uid, c);
		return c;
	}

	/** Records that c invites the number; the refusal, or null when accepted. */
	public synchronized String invite(Client c, String phone) {
		String digits = phone.replaceAll("[^0-9]", "");
		if (digits.length() < 10) {
			return "Неверный номер телефона";
		}
		String number = digits.substring(digits.length() - 10);
		for (Client other : clientsByUid.values()) {
			if (other.phone.replaceAll("[^0-9]", "").endsWith(number)) {
				return "Уже пользуется сервисом";
			}
		}
		return invitations.putIfAbsent(number, c) == null ? null : "Уже приглашён";
	}

	synchronized Client client(String uid) {
		return uid == null ? null : clientsByUid.get(uid);
	}

	synchronized Client clientById(int id) {
		for (Client c : clientsByUid.values()) {
			if (c.id == id) {
				return c;
			}
		}
		return null;
	}

	JSONObject profile(Client c) throws JSONException {
		JSONObject p = new JSONObject().put("result", "OK").put("uid", c.uid).put("id", c.id).put("name", c.name)
				.put("surname", "").put("patronymic", "").put("phone", c.phone).put("referal_code", "R" + c.id)
				.put("hash", c.hash).put("bonuses", new JSONObject().put("availible", c.bonusesAvailable)
						.put("activated", c.bonusesActivated).put("reserved", c.bonusesReserved).put("for_activation", c.bonusesForActivation));
		JSONArray msgs = new JSONArray();
		for (JSONObject m : c.messagesToConfirm) {
			msgs.put(m);
		}
		if (msgs.length() > 0) {
			p.put("messages_confirm", msgs);
		}
		int answers = 0;
		for (Ticket t : tickets.values()) {
			if (t.member.equals(c.uid) && !t.read && !t.answers.isEmpty()) {
				answers++;
			}
		}
		if (answers > 0) {
			p.put("service_desk_answers", true).put("service_desk_messages_counter", answers);
		}
		if (c.extra.containsKey("PAYMENT_PARAMS")) {
			p.put("payment_params", c.extra.get("PAYMENT_PARAMS"));
		}
		return p;
	}

	/** A message the client must confirm (the dispatcher's guaranteed-delivery message). */
	public synchronized void addMessageToConfirm(Client c, String title, String content) throws JSONException {
		c.messagesToConfirm.add(new JSONObject().put("id", nextOperation++).put("title", title).put("content", content));
		c.hash++;
	}

	public synchronized JSONObject addNews(String title, String content, int allowPush) throws JSONException {
		JSONObject d = dispatcher();
		JSONObject ident = new JSONObject().put("id_o", d.getInt("id_o")).put("id_d", d.getInt("id_d")).put("id", news.size() + 1);
		JSONObject item = new JSONObject().put("ident", ident).put("date", now()).put("title", title).put("content", content)
				.put("allow_push", allowPush).put("valid_until", System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
		news.add(item);
		return item;
	}

	// ---- orders ----

	synchronized Order order(int id) {
		return orders.get(id);
	}

	/** Price of a route: the tariff's base plus its rate per km of the straight legs, plus the chosen options. */
	double price(Order o) throws JSONException {
		JSONObject tariff = tariff(o.tariffId);
		double km = 0;
		for (int i = 1; i < o.addresses.size(); i++) {
			JSONObject a = o.addresses.get(i - 1), b = o.addresses.get(i);
			km += distanceKm(a.getDouble("lat"), a.getDouble("lon"), b.getDouble("lat"), b.getDouble("lon"));
		}
		double cost = tariff.getDouble("base") + tariff.getDouble("per_km") * km;
		JSONArray options = data.getJSONArray("options");
		for (int i = 0; i < options.length(); i++) {
			if (o.options.contains(options.getJSONObject(i).getString("name"))) {
				cost += options.getJSONObject(i).getDouble("cost");
			}
		}
		return Math.round(cost / 10.0) * 10.0;
	}

	JSONObject tariff(int id) throws JSONException {
		JSONArray t = data.getJSONArray("tariffs");
		for (int i = 0; i < t.length(); i++) {
			if (t.getJSONObject(i).getInt("id") == id) {
				return t.getJSONObject(i);
			}
		}
		return t.getJSONObject(0);
	}

	/** Reads the order params and options block of get_pre_order_price / create_order / edit_order__complited. */
	void readOrder(Order o, Map<String, String> p) throws JSONException {
		o.addresses.clear();
		o.addresses.add(address(p, "from"));
		int count = Server.intOf(p.get("to_count"), 0);
		for (int i = 1; i <= count; i++) {
			o.addresses.add(address(p, "to" + i));
		}
		o.tariffId = Server.intOf(p.get("id_tariff"), 1);
		o.options.clear();
		for (Map.Entry<String, String> e : p.entrySet()) {
			if (e.getKey().startsWith("option_") && e.getValue().endsWith(":true")) {
				o.options.add(e.getValue().substring(0, e.getValue().length() - 5));
			}
		}
		o.phone = p.getOrDefault("phone", "");
		o.comment = p.getOrDefault("comment", "");
		o.dateTime = "true".equals(p.get("is_specified_time")) ? p.getOrDefault("date_time", "") : "";
		o.paidByCard = "1".equals(p.get("is_payment_by_card"));
		o.cost = price(o);
		if (p.containsKey("custom_price")) {
			o.manualCost = Double.parseDouble(p.get("custom_price"));
		}
	}

	private JSONObject address(Map<String, String> p, String key) throws JSONException {
		String geo = p.getOrDefault(key + "_geo", "0~0");
		String[] ll = geo.split("~");
		return new JSONObject().put("id", Server.intOf(p.get(key + "_id"), 0)).put("type", 0)
				.put("name", p.getOrDefault(key, "")).put("lat", Double.parseDouble(ll[0])).put("lon", Double.parseDouble(ll[1]))
				.put("entrance", p.getOrDefault(key + "_entrance", "")).put("comment", p.getOrDefault(key + "_comment", ""));
	}

	public synchronized Order create(String uid, Map<String, String> p) throws JSONException {
		Order o = new Order();
		o.id = nextOrderId++;
		o.uid = uid;
		o.created = now();
		readOrder(o, p);
		orders.put(o.id, o);
		return o;
	}

	String plan(Order o) {
		return String.format(Locale.ROOT, "%.0f руб.", o.manualCost > 0 ? o.manualCost : o.cost);
	}

	JSONObject toJson(Order o) throws JSONException {
		JSONObject d = dispatcher();
		JSONObject ident = new JSONObject().put("id_o", d.getInt("id_o")).put("id_d", d.getInt("id_d")).put("id", o.id);
		JSONArray addrs = new JSONArray();
		for (JSONObject a : o.addresses) {
			addrs.put(a);
		}
		JSONObject j = new JSONObject().put("ident", ident).put("id", o.id).put("hash", o.hash).put("state", o.state)
				.put("addresses", addrs).put("created", o.created).put("cost", o.manualCost > 0 ? o.manualCost : o.cost)
				.put("is_payment_by_card", o.paidByCard).put("is_finished", o.state == COMPLETED)
				.put("plan", plan(o)).put("fact", o.state == COMPLETED ? plan(o) : "")
				.put("id_tariff", o.tariffId).put("tariff", tariff(o.tariffId).getString("name"))
				.put("id_tariff_plan", 1).put("is_specified_time", !o.dateTime.isEmpty())
				.put("is_preliminary", !o.dateTime.isEmpty()).put("comment", o.comment)
				.put("score_info", new JSONObject().put("allow", o.state == COMPLETED && o.score == 0).put("score", o.score))
				.put("close_result", o.closeResult);
		if (!o.dateTime.isEmpty()) {
			j.put("date_from", o.dateTime);
		}
		if (o.state >= COMPLETED) {
			j.put("complite_date", o.completeDate);
		}
		// the numbers the dispatcher's SMS and calls about this order come from
		j.put("sms_notify", d.getString("phone")).put("call_notify", o.car >= 0 ? data.getJSONArray("cars").getJSONObject(o.car).getString("phone") : d.getString("phone"));
		if (o.car >= 0) {
			j.put("crew", car(o)).put("driver_phone", data.getJSONArray("cars").getJSONObject(o.car).getString("phone"));
		}
		return j;
	}

	JSONObject car(Order o) throws JSONException {
		JSONObject c = data.getJSONArray("cars").getJSONObject(o.car);
		return new JSONObject().put("color", c.getString("color")).put("mark", c.getString("mark")).put("num", c.getString("num"))
				.put("id", o.car + 1).put("pos", new JSONObject().put("lat", o.carLat).put("lon", o.carLon))
				.put("driver_info", new JSONObject().put("id", o.car + 1).put("crc_small", 1000 + o.car).put("fio", c.getString("fio")));
	}

	/**
	 * What a driver's app does: moves an order to a new state. LEAVE assigns a car near the pickup; the car then drives to
	 * the pickup (WAIT) and to the last address (COMPLETED). Cancelled or finished orders don't move.
	 */
	public synchronized Order advance(int orderId, int state) throws JSONException {
		Order o = orders.get(orderId);
		if (o == null || o.state >= COMPLETED || state <= o.state) {
			return o;
		}
		JSONObject from = o.addresses.get(0), to = o.addresses.get(o.addresses.size() - 1);
		if (o.car < 0) {
			o.car = o.id % data.getJSONArray("cars").length();
			o.carLat = from.getDouble("lat") + 0.005;
			o.carLon = from.getDouble("lon") + 0.005;
		}
		if (state == WAIT || state == RUNNING) {
			o.carLat = from.getDouble("lat");
			o.carLon = from.getDouble("lon");
		} else if (state >= STOP) {
			o.carLat = to.getDouble("lat");
			o.carLon = to.getDouble("lon");
		}
		if (state >= COMPLETED) {
			o.completeDate = now();
			o.closedAt = System.currentTimeMillis();
		}
		o.state = state;
		o.changed();
		return o;
	}

	/** The dispatcher offers the client another price (custom price operation); returns the operation id. */
	public synchronized int offerPrice(int orderId, double price) {
		Order o = orders.get(orderId);
		o.customPriceOperation = nextOperation++;
		o.offeredCost = price;
		o.changed();
		return o.customPriceOperation;
	}

	public synchronized String cancel(Order o, String reason, int reasonId) {
		if (o.state >= RUNNING && o.state != CANCELED) {
			return o.state >= COMPLETED ? "Заказ уже завершён" : "Заказ выполняется, отменить его нельзя";
		}
		o.state = CANCELED;
		o.closeResult = reasonId;
		o.cancelReason = reason;
		o.completeDate = now();
		o.closedAt = System.currentTimeMillis();
		o.changed();
		return null;
	}

	// ---- service desk ----

	public synchronized Ticket ticket(String member, int category, String text) {
		Ticket t = new Ticket();
		t.id = nextTicketId++;
		t.member = member;
		t.category = category;
		t.text = text;
		tickets.put(t.id, t);
		return t;
	}

	/** The desk operator's answer to a ticket. */
	public synchronized void answer(int ticketId, String text) {
		Ticket t = tickets.get(ticketId);
		t.answers.add(text);
		t.read = false;
		Client c = client(t.member);
		if (c != null) {
			c.hash++;
		}
	}
}

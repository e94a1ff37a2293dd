/*
 * Stand-in (stubs/server): the stand-in dispatch server. It listens on 127.0.0.1 (port 18731 by default) and answers
 * every HTTP call the app makes: the dispatcher's clientapi_2 API, the root-level service-desk calls, discovery
 * (get_server_address_by_id, the Sheets feed), ping, the driver photo, the outside geocoders the app's host setting
 * points here, and the "For drivers" page (/for-drivers, plain HTML made from the dispatcher's name and phone).
 * Bodies are "key=value" lines; a request encrypted with the app's own CipherHelper gets its answer encrypted the same
 * way. State and rules live in Dispatch, geocoding in Gazetteer.
 * Drivers: POST /standin/advance?order_id=N&state=S moves an order as a driver's app would (or Dispatch.advance).
 * Start: see README ("Stand-in server").
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.util.CipherHelper;

public class Server {

	public static final int DEFAULT_PORT = 18731;

	public final Dispatch dispatch;
	/** The names of the calls served, in order (e.g. "request_crews_info"): what the dispatcher's log shows. */
	public final List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
	/** The dispatcher's setting call_to_driver_mode: 1 lets clients dial the driver directly. */
	public int callToDriverMode;
	private final HttpServer http;

	public Server(int port) throws IOException, JSONException {
		try (InputStream in = Server.class.getResourceAsStream("/standin/data.json")) {
			dispatch = new Dispatch(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		dispatch.selfAddress = "127.0.0.1:" + http.getAddress().getPort();
		http.createContext("/", this::handle);
	}

	public Server start() {
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	/** "127.0.0.1:port" of this server. */
	public String address() {
		return dispatch.selfAddress;
	}

	public static void main(String[] args) throws Exception {
		Server s = new Server(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT).start();
		System.out.println("stand-in dispatch server on " + s.address());
	}

	static int intOf(String s, int def) {
		try {
			return s == null ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Parses "key=value" lines (or a URL query with '&'); empty lines are skipped, the last duplicate wins. */
	static Map<String, String> params(String text, String separator) {
		Map<String, String> p = new LinkedHashMap<>();
		if (text == null) {
			return p;
		}
		for (String line : text.split(separator)) {
			int eq = line.indexOf('=');
			if (eq > 0) {
				String v = line.substring(eq + 1);
				p.put(line.substring(0, eq).trim(), separator.equals("&") ? URLDecoder.decode(v, StandardCharsets.UTF_8) : v);
			}
		}
		return p;
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] out;
		String type = "application/json; charset=utf-8";
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			boolean encrypted = false;
			if (!body.isEmpty() && body.indexOf('\n') < 0 && body.indexOf('=') != 0) {
				try {
					String plain = CipherHelper.getInstance().decrypt(body, AppConfig.encryptionKeyA, AppConfig.encryptionKeyB);
					if (plain.contains("=")) {
						body = plain;
						encrypted = true;
					}
				} catch (Exception notEncrypted) {
					// a plain body
				}
			}
			String path = ex.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			calls.add(name);
			Map<String, String> p = params(ex.getRequestURI().getRawQuery(), "&");
			p.putAll(params(body, "\n"));
			if (name.equals("get_driver_small_foto")) {
				out = photo(intOf(p.get("id_driver"), 0));
				type = "image/png";
			} else if (name.equals("for-drivers")) {
				JSONObject disp = dispatch.dispatcher();
				out = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Водителям</title></head><body><h1>Водителям</h1><p>"
						+ disp.getString("name") + " приглашает водителей: " + disp.getString("phone") + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
				type = "text/html; charset=utf-8";
			} else {
				Object answer = answer(path, name, p);
				String text = answer.toString();
				if (answer instanceof String) {
					type = "text/plain; charset=utf-8";
				}
				if (encrypted || name.equals("find_address")) {
					text = CipherHelper.getInstance().encrypt(text, AppConfig.encryptionKeyA, AppConfig.encryptionKeyB);
				}
				out = text.getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			out = ("{\"result\":\"ERROR\",\"message\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("result", "OK");
	}

	private static JSONObject error(String message) throws JSONException {
		return new JSONObject().put("result", "ERROR").put("message", message);
	}

	private Object answer(String path, String name, Map<String, String> p) throws Exception {
		Dispatch d = dispatch;
		Gazetteer g = d.gazetteer;
		Dispatch.Client c = d.client(p.get("uid"));
		Dispatch.Order o = d.order(intOf(p.containsKey("order_id") ? p.get("order_id").split(",")[0] : p.get("id_order"), 0));
		switch (name) {
		// ---- outside hosts, pointed here by the app's host setting ----
		case "suggest-geo":
			return g.yandexSuggest(p.getOrDefault("part", ""), g.search(p.getOrDefault("part", "").replace('+', ' '), 7));
		case "": // Yandex geocoder: /1.x/?geocode=lat,lon (reverse) or text
			// Neither format nor apikey is read here, so JSON comes back without any key check;
			// the public Yandex geocoder answers in XML unless format=json is sent, and it refuses
			// requests that lack an apikey.
			if (path.startsWith("/1.x")) {
				String q = p.getOrDefault("geocode", "");
				String[] ll = q.split(",");
				// The first number is taken as the latitude, and no sco parameter is read; the
				// public Yandex geocoder reads longitude first unless sco=latlong is given.
				if (ll.length == 2 && ll[0].matches("-?[0-9.]+") && ll[1].matches("-?[0-9.]+")) {
					// The count is fixed at 5 for a point here and at 15 for text, and the results
					// parameter is ignored; the public geocoder takes results from the request,
					// with a default of 10.
					return g.yandexGeocoder(g.nearest(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]), 5));
				}
				return g.yandexGeocoder(g.search(q, 15));
			}
			return new JSONObject().put("srv", new JSONObject().put("ver", "5.0"));
		case "values": // Sheets feed /feeds/list/<key>/od6/public/values
			return new JSONObject().put("feed", new JSONObject().put("entry", new JSONArray()
					.put(new JSONObject().put("title", new JSONObject().put("$t", d.selfAddress)))));
		case "search":
			// Neither catalogue version's key parameter is checked here, whereas the public 2GIS
			// catalogue rejects requests without a key.
			return path.startsWith("/2.0") ? g.twoGis(g.search(p.getOrDefault("q", ""), 20)) : g.twoGisOld(g.search(p.getOrDefault("what", ""), 20));
		case "find_address":
			return g.findAddress(g.search(p.getOrDefault("addr", ""), 20));
		// ---- discovery and liveness ----
		case "ping":
			return "OK";
		case "get_server_address_by_id":
			return new JSONObject().put("server", d.selfAddress);
		case "get_by_id":
		case "get_by_geo":
			return organization(p);
		// ---- registration and profile ----
		case "get_code": {
			String phone = p.getOrDefault("phone", "").trim();
			if (phone.replaceAll("[^0-9]", "").length() < 10) {
				return error("Неверный номер телефона");
			}
			Dispatch.Client n = d.register(phone, p.getOrDefault("name", ""), p.getOrDefault("promo", ""));
			JSONObject r = ok().put("guid", n.guid).put("activation_mode", n.activationMode).put("client_phone", phone)
					.put("msg_activation", n.activationMode == 2 ? "Ожидайте звонка" : "Код отправлен в SMS");
			if (n.activationMode == 2) {
				r.put("activation_phones", d.dispatcher().getString("phone"));
			}
			return r;
		}
		case "check_code":
		case "confirmed_by_call": {
			Dispatch.Client n = d.activate(p.get("guid"), name.equals("check_code") ? p.getOrDefault("code", "").trim() : null);
			return n == null ? error("Неверный код активации") : d.profile(n);
		}
		case "get_client_id": {
			Dispatch.Client n = d.clientById(intOf(p.get("client_id"), -1));
			return n == null ? error("Клиент не найден") : d.profile(n);
		}
		case "get_profile":
			return c == null ? ok().put("need_autorization", true) : d.profile(c);
		case "change_profile_extra":
			if (c == null) {
				return error("Нужна авторизация");
			}
			for (int i = 0; i < intOf(p.get("chenge_fields_counter"), 0); i++) {
				String[] kv = p.getOrDefault("change" + i, "").split(":", 2);
				if (kv.length == 2) {
					c.extra.put(kv[0], kv[1]);
				}
			}
			c.hash++;
			return ok();
		case "messages_confirm":
			if (c != null) {
				List<String> ids = List.of(p.getOrDefault("id_list", "").split(","));
				c.messagesToConfirm.removeIf(m -> ids.contains(String.valueOf(m.optInt("id"))));
			}
			return ok();
		case "get_ref_params": {
			if (c == null) {
				return error("Нужна авторизация");
			}
			// the friends this client invited, and how many more the dispatcher's limit allows
			int inviting = java.util.Collections.frequency(d.invitations.values(), c);
			return ok().put("inviting", inviting).put("invited", Math.max(0, d.dispatcher().getInt("invitations_limit") - inviting))
					.put("promo", "R" + c.id);
		}
		case "invite_friend": {
			String refused = c == null ? "Нужна авторизация" : d.invite(c, p.getOrDefault("phone", ""));
			return refused == null ? ok() : error(refused);
		}
		case "get_app":
		case "get_app_extra":
		case "instance_info":
			return config(name);
		case "push_msg": {
			int known = 0;
			for (String ident : p.getOrDefault("msg_idents", "").split(";")) {
				String[] parts = ident.split(":");
				known = Math.max(known, parts.length == 3 ? intOf(parts[2], 0) : 0);
			}
			JSONArray list = new JSONArray();
			for (JSONObject n : d.news) {
				if (n.getJSONObject("ident").getInt("id") > known) {
					list.put(n);
				}
			}
			return ok().put("messages", list);
		}
		// ---- orders ----
		case "get_extra_order_options":
			return options();
		case "get_pre_order_price": {
			Dispatch.Order quote = new Dispatch.Order();
			d.readOrder(quote, p);
			if (quote.addresses.get(0).getString("name").isEmpty()) {
				return error("Не указан адрес подачи");
			}
			JSONObject r = ok().put("plan", d.plan(quote)).put("alg", "distance");
			if (d.allowPrices) {
				JSONArray prices = new JSONArray();
				for (int i = 0; i < 4; i++) {
					prices.put(new JSONObject().put("cost", quote.cost + 50 * i).put("wait_time_sec", 600 - 120 * i));
				}
				r.put("extra_pricing", new JSONObject().put("is_fix_price", true).put("allow_prices", prices)
						.put("default_price", d.plan(quote)).put("default_price_idx", 0));
			}
			return r;
		}
		case "create_order": {
			if (c == null) {
				return error("Необходимо зарегистрироваться").put("answer_code", 1001);
			}
			Dispatch.Order n = d.create(c.uid, p);
			return ok().put("id", n.id).put("plan", d.plan(n)).put("order", d.toJson(n));
		}
		case "edit_order__start":
			if (o == null || o.state > Dispatch.LEAVE) {
				return error("Заказ нельзя изменить");
			}
			o.editing = true;
			return ok();
		case "edit_order__complited":
			if (o == null || !o.editing) {
				return error("Заказ нельзя изменить");
			}
			d.readOrder(o, p);
			o.editing = false;
			o.changed();
			return ok().put("id", o.id).put("plan", d.plan(o)).put("order", d.toJson(o));
		case "get_order_info": {
			JSONArray list = new JSONArray();
			for (String id : p.getOrDefault("order_id", "").split(",")) {
				Dispatch.Order n = d.order(intOf(id, 0));
				if (n != null) {
					list.put(d.toJson(n));
				}
			}
			return ok().put("orders", list);
		}
		case "get_order_detail_info":
			return o == null ? error("Заказ не найден") : ok().put("order", d.toJson(o));
		case "orders_list":
		case "get_archive_orders": {
			JSONArray list = new JSONArray();
			for (Dispatch.Order n : d.orders.values()) {
				boolean finished = n.state >= Dispatch.COMPLETED;
				// current orders: unfinished, and for 10 minutes after their end completed ones not yet rated and cancelled ones
				boolean current = !finished || System.currentTimeMillis() - n.closedAt < 600000
						&& (n.score == 0 && n.state == Dispatch.COMPLETED || n.state == Dispatch.CANCELED);
				if (c != null && n.uid.equals(c.uid) && (name.equals("orders_list") ? current : finished)) {
					list.put(d.toJson(n));
				}
			}
			return ok().put("orders", list);
		}
		case "request_crews_info":
			return o == null ? crewsOnline() : crewInfo(o, p);
		case "change_order_price":
			if (o == null || o.state >= Dispatch.RUNNING) {
				return error("Ошибка при изменении стоимости");
			}
			o.manualCost = Double.parseDouble(p.getOrDefault("new_manual_cost", "0"));
			o.changed();
			return ok();
		case "change_order_price_disagree":
			if (o != null) {
				o.customPriceOperation = 0;
			}
			return ok();
		case "confirm_custom_price_operation": // the app names only the operation
			for (Dispatch.Order n : d.orders.values()) {
				if (n.customPriceOperation == intOf(p.get("id_operation"), -1)) {
					n.customPriceOperation = 0;
				}
			}
			return ok();
		case "cancel_order": {
			if (o == null) {
				return error("Заказ не найден");
			}
			String refused = d.cancel(o, p.getOrDefault("reason", ""), intOf(p.get("reason_id"), -1));
			return refused == null ? ok() : error(refused);
		}
		case "get_order_cancel_reasons": {
			JSONArray r = d.data.getJSONArray("cancel_reasons");
			return ok().put("reasons", new JSONArray(r.toString()));
		}
		case "trip_ratings":
			if (o != null && o.state == Dispatch.COMPLETED) {
				o.score = intOf(p.get("trip"), 0);
				for (int i = 0; i < intOf(p.get("count"), 0); i++) {
					o.ratingReasons.add(p.getOrDefault("text" + i, ""));
				}
				o.changed();
			}
			return ok();
		case "request_call":
			d.callbackRequests.add(p.getOrDefault("phone", ""));
			return ok().put("allow_direct_call", false).put("message", "Оператор перезвонит вам в ближайшее время");
		case "request_drver_call":
			if (o == null || o.car < 0) {
				return error("Водитель ещё не назначен");
			}
			return ok().put("allow_direct_call", true).put("driver_phone", d.data.getJSONArray("cars").getJSONObject(o.car).getString("phone"));
		case "card_payment_start":
			if (o == null) {
				return error("Заказ не найден");
			}
			o.paymentStatus = "started";
			return ok();
		case "card_payment_finished":
			if (o != null) {
				o.paymentStatus = p.containsKey("is_success") ? "paid" : p.containsKey("is_canceled") ? "canceled" : "failed";
				o.changed();
			}
			return ok();
		// ---- service desk (plain text) ----
		case "get_chain_categoryes": {
			StringBuilder sb = new StringBuilder();
			JSONArray cats = d.data.getJSONArray("desk_categories");
			for (int i = 0; i < cats.length(); i++) {
				sb.append(cats.getJSONObject(i).getInt("id")).append('=').append(cats.getJSONObject(i).getString("title")).append('\n');
			}
			return sb.toString();
		}
		case "new_chain_and_ticket": {
			String message = p.getOrDefault("message", "").trim();
			if (message.isEmpty() || intOf(p.get("id_class"), 0) <= 0) {
				return "ERROR=Не заполнено обращение";
			}
			return "RESULT=OK\nID=" + d.ticket(p.getOrDefault("member_info", ""), intOf(p.get("id_class"), 0), message).id;
		}
		case "get_reply": {
			JSONArray replies = new JSONArray();
			for (Dispatch.Ticket t : d.tickets.values()) {
				if (t.member.equals(p.getOrDefault("member_info", "")) && !t.answers.isEmpty()) {
					JSONArray answers = new JSONArray();
					for (String a : t.answers) {
						answers.put(new JSONObject().put("id", t.id).put("text", a));
					}
					replies.put(new JSONObject().put("id", t.id).put("message", t.text).put("tickets", answers));
				}
			}
			return ok().put("replies", replies);
		}
		case "reply_read":
			for (String id : p.getOrDefault("ticket", "").split(",")) {
				Dispatch.Ticket t = d.tickets.get(intOf(id, 0));
				if (t != null) {
					t.read = true;
				}
			}
			return ok();
		case "confirm_read_service_desk_messages":
			return ok();
		// ---- drivers (another program's part) ----
		case "advance":
			return d.toJson(d.advance(intOf(p.get("order_id"), 0), intOf(p.get("state"), 0)));
		default:
			return error("Неизвестный запрос " + path);
		}
	}

	private JSONObject organization(Map<String, String> p) throws JSONException {
		JSONObject city = dispatch.data.getJSONObject("city"), disp = dispatch.dispatcher();
		String geo = p.getOrDefault("geo", p.getOrDefault("pos", ""));
		String[] ll = geo.split("[,~]");
		if (ll.length == 2 && Dispatch.distanceKm(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]),
				city.getDouble("lat"), city.getDouble("lon")) > city.getDouble("radius_km")) {
			return ok();
		}
		if (p.containsKey("id_o") && intOf(p.get("id_o"), 0) != disp.getInt("id_o")) {
			return ok();
		}
		return ok().put("org", new JSONObject().put("id_o", disp.getInt("id_o")).put("id_d", disp.getInt("id_d"))
				.put("geo", new JSONObject().put("lat", city.getDouble("lat")).put("lon", city.getDouble("lon")))
				.put("radius", city.getInt("radius_km") * 1000).put("address_search_mode", 0).put("bonus_factor", 1)
				.put("address", dispatch.selfAddress));
	}

	private JSONObject config(String name) throws JSONException {
		JSONObject city = dispatch.data.getJSONObject("city"), disp = dispatch.dispatcher();
		JSONObject c = ok().put("current_orders_refresh", dispatch.ordersRefreshSec).put("active_order_refresh", 15).put("background_monitor_sec", 600)
				.put("read", 60).put("write", 60).put("disp_name", disp.getString("name")).put("tariff_plan_id", 1)
				.put("ykey", "").put("phone_mask", "+7 (###) ###-##-##").put("service_desk_url", dispatch.selfAddress)
				.put("allow_service_desk", true).put("id_o", disp.getInt("id_o")).put("id_d", disp.getInt("id_d"))
				.put("use_trip_rating", true).put("callback", disp.getString("phone")).put("allow_call_to_driver", true)
				.put("call_to_driver_mode", callToDriverMode).put("addr_search_radius_km", city.getInt("radius_km"))
				.put("addr_main", city.getString("name")).put("scores_crc", 1)
				.put("scores", new JSONArray(dispatch.data.getJSONArray("scores").toString()));
		if (name.equals("instance_info")) {
			return c.put("city_coords", new JSONObject().put("lat", city.getDouble("lat")).put("lon", city.getDouble("lon")));
		}
		c.put("city_coords", city.getDouble("lat") + "," + city.getDouble("lon"));
		if (name.equals("get_app_extra")) {
			JSONArray orders = new JSONArray();
			return ok().put("profile", c.put("orders", orders));
		}
		return c.put("update_info", new JSONObject().put("update_avilible", dispatch.needUpdate).put("need_update", dispatch.needUpdate)
				.put("url", dispatch.needUpdate ? "http://" + dispatch.selfAddress + "/app.apk" : "").put("update_msg", ""))
				.put("payment_cards", new JSONObject().put("allow", 1).put("terminal_id", "standin").put("terminal_pass", "standin")
						.put("terminal_public_key", "standin"));
	}

	private JSONObject options() throws JSONException {
		JSONArray list = new JSONArray();
		JSONArray items = new JSONArray();
		JSONArray tariffs = dispatch.data.getJSONArray("tariffs");
		for (int i = 0; i < tariffs.length(); i++) {
			items.put(new JSONObject().put("id", tariffs.getJSONObject(i).getInt("id")).put("name", tariffs.getJSONObject(i).getString("name")));
		}
		list.put(new JSONObject().put("type", "list").put("name", "tariff").put("uname", "Тариф")
				.put("param", new JSONObject().put("default", tariffs.getJSONObject(0).getInt("id")).put("items", items)));
		JSONArray opts = dispatch.data.getJSONArray("options");
		for (int i = 0; i < opts.length(); i++) {
			JSONObject o = opts.getJSONObject(i);
			list.put(new JSONObject().put("type", "bool").put("name", o.getString("name")).put("uname", o.getString("uname"))
					.put("param", new JSONObject().put("default", false).put("checked_text", o.getString("checked_text"))));
		}
		return ok().put("options", list);
	}

	private JSONObject crewInfo(Dispatch.Order o, Map<String, String> p) throws JSONException {
		int old = intOf(p.get("state"), 0);
		long hash = Long.parseLong(p.getOrDefault("hash", "0").trim().isEmpty() ? "0" : p.get("hash").trim());
		JSONObject r = ok().put("id", o.id).put("is_changed_order", hash != o.hash).put("old_state", old)
				.put("new_state", o.state).put("is_removed", false).put("hash", o.hash).put("has_extra", o.car >= 0)
				.put("order", dispatch.toJson(o)).put("queue_position", o.state == Dispatch.CREATED ? "1" : "")
				.put("crews_online", crewsOnline().getJSONArray("crews_online"));
		if (o.car >= 0) {
			r.put("crew_info", dispatch.car(o));
		}
		if (o.customPriceOperation > 0) {
			r.put("service", new JSONObject().put("custom_price", new JSONObject()
					.put("msg", String.format(java.util.Locale.ROOT, "Диспетчер предлагает цену %.0f руб.", o.offeredCost)).put("id_operation", o.customPriceOperation)));
		}
		return r;
	}

	private JSONObject crewsOnline() throws JSONException {
		JSONArray crews = new JSONArray();
		for (Dispatch.Order n : dispatch.orders.values()) {
			if (n.car >= 0 && n.state < Dispatch.COMPLETED) {
				crews.put(new JSONObject().put("state", 2).put("lat", n.carLat).put("lon", n.carLon));
			}
		}
		return ok().put("crews_online", crews);
	}

	/** A small solid PNG for the driver photo (one colour per driver). */
	static byte[] photo(int driverId) throws IOException {
		int size = 16;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			raw.write(0);
			for (int x = 0; x < size; x++) {
				raw.write(40 * driverId % 256);
				raw.write(120);
				raw.write(200);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(png, "IHDR", java.nio.ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).put((byte) 0)
				.put((byte) 0).put((byte) 0).array());
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (java.util.zip.DeflaterOutputStream dz = new java.util.zip.DeflaterOutputStream(z)) {
			dz.write(raw.toByteArray());
		}
		chunk(png, "IDAT", z.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(type.getBytes(StandardCharsets.US_ASCII));
		out.write(data);
		out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}

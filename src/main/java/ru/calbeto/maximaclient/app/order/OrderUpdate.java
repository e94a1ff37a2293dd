/*
 * Describes one change to an order as reported in JSON: the old and new state codes, flags for
 * changed, removed and extra data, an optional full order, crew info and an optional service price
 * message. fromJson builds it and takes trip from the embedded order, so trip is null when no
 * order is sent.
 */
package ru.calbeto.maximaclient.app.order;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.CarInfo;

public class OrderUpdate {

	public Trip trip;
	public long hash;

	public boolean hasExtra;

	public int oldState;
	public int newState;

	boolean removed;

	public boolean changedOrder;

	public Order2 order;
	public CarInfo crew;

	public boolean hasService;
	public String serviceMessage;

	public int operationId;
	String queuePosition;

	/**
	 * The trip comes from order; it is null when order is null.
	 */
	public OrderUpdate(long hash, Order2 order, boolean isChanged, int oldState, int newState, boolean removed, boolean hasExtra, String queuePosition) {
		this(order != null ? order.getIdent() : null, hash);
		this.changedOrder = isChanged;
		this.oldState=oldState;
		this.newState=newState;
		this.removed = removed;
		this.hasExtra = hasExtra;
		this.order = order;
		this.queuePosition = queuePosition;
	}
	/**
	 * Sets only trip and hash; every other field keeps its Java default.
	 */
	public OrderUpdate(Trip key, long hash) {
		this.trip = key;
		this.hash = hash;
	}
	public static OrderUpdate fromJson(JSONObject json) throws JSONException {
		// The id value is discarded, but the call still makes id required: without it fromJson
		// throws JSONException, as it also does without is_changed_order, old_state or new_state.
		json.getInt("id");
		boolean removed = json.has("is_removed")?json.getBoolean("is_removed"):false;
		long hash = json.has("hash")?json.getLong("hash"):0;
		boolean changed = json.getBoolean("is_changed_order");
		int old = json.getInt("old_state");
		int s = json.getInt("new_state");
		boolean extra = json.has("has_extra")&&json.getBoolean("has_extra");
		Order2 order = json.has("order")?Order2.fromJson(json.getJSONObject("order")):null;
		// crew is parsed only when has_extra is true and crew_info is present; otherwise it is
		// null.
		CarInfo crew = extra&&json.has("crew_info")?CarInfo.fromJson(json.getJSONObject("crew_info")):null;
		String queue_pos = json.has("queue_position")?json.getString("queue_position"):"";
		OrderUpdate upd = new OrderUpdate(hash, order, changed, old, s, removed, extra, queue_pos);
		upd.crew = crew;
		// service is read only while AppConfig.positionSaved is set; otherwise hasService stays
		// false and serviceMessage stays null even when the block was sent.
		if(AppConfig.positionSaved&&json.has("service")){
			upd.hasService = true;
			JSONObject srv = json.getJSONObject("service");
			if(srv.has("custom_price")){
				JSONObject cp = srv.getJSONObject("custom_price");
				if(cp.has("msg")){
					upd.serviceMessage = cp.getString("msg");
				}
				if(cp.has("id_operation")){
					upd.operationId = cp.getInt("id_operation");
				}
			}
		}
		return upd;
	}

	public boolean isRemoved() {
		return removed;
	}
}

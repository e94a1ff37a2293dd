/*
 * Holds an order read from a JSON object and sends it back out in two forms: writeFields adds its
 * fields to a JSON object, and getRequestParams builds key=value lines for a request. The
 * constructor reads each key with an empty, zero or false default, splits date_from into year,
 * month, day, hour and minute, and fills the route only when the superclass left the address list
 * empty. The addresses share one list where index 0 is the start and later indices are
 * destinations; setFrom, setTo, getFirstAddress and getLastAddress all keep to that layout.
 * parseDateFrom and setDate keep the date parts and isSpecifiedTime in step.
 */
package ru.calbeto.maximaclient.app.order;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.util.StringUtils;
import ru.calbeto.util.geo.GeoUtils;
import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.CarInfo;
import ru.calbeto.maximaclient.app.ClientProfile;
import ru.calbeto.maximaclient.app.params.Param;
import ru.calbeto.maximaclient.app.params.ParamFactory;
import ru.calbeto.maximaclient.fragments.OrderStatus;

public class Order2 extends Order {
	
	public String tariff;
	
	/**
	 * Starts the phones as empty strings so the isBlank checks in writeFields and getRequestParams
	 * treat them as unset; the ids stay 0, which writeFields also reads as unset.
	 */
	public Order2() {
		driverPhone = "";
		callbackPhone = "";
		phone = "";
		this.serviceId = 0;
		this.carClassId = 0;
		this.tariffPlanId = 0;
		this.tariffId = 0; 
		this.isSpecifiedTime = false;
	}

	public int serviceId;
	public int carClassId;
	public int tariffPlanId;
	public int tariffId;
	public boolean isSpecifiedTime;
	private boolean hasDiscount;
	private String discountInfo;
	private boolean hasWinTrip;
	private String winTripInfo;
	private boolean hasPlan;
	private String plan;
	private boolean hasFact;
	private String fact;
	private String factDistance;
	private String srv;
	public String comment;
	public boolean isPreliminary;
	boolean hasCrewPlan;
	CarInfo crewPlan;
	boolean hasCrew;
	CarInfo crew;
	private String completeDate;
	public Vector<Param> options;
	public String smsNotify;
	public String callNotify;
	private String driverPhone;
	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;
	public String callbackPhone;
	public String phone;
	boolean hasBonusDiscount = false;
	double bonusFullCost = 0;  	// Полная стоимость заказа при скидке бонусами

	/**
	 * Optional keys fall back to an empty string, 0 or false, while options, crew and crewPlan
	 * stay null when their keys are absent. A key that is present with the wrong type, or a
	 * discount or win_trip object without info, throws JSONException and no order is built.
	 */
	public Order2(JSONObject json) throws JSONException {
		super(json);

		if(json.has("sms_notify")) {
			this.smsNotify = json.getString("sms_notify");
		} else {
			this.smsNotify = "";
		}

		if(json.has("call_notify")) {
			this.callNotify = json.getString("call_notify");
		} else {
			this.callNotify = "";
		}

		if(json.has("call")) {
			this.callbackPhone = json.getString("call");
		} else {
			this.callbackPhone = "";
		}

		if(json.has("id_service")) {
			this.serviceId = json.getInt("id_service");
		} else {
			this.serviceId = 0;
		}

		if(json.has("id_car_class")) {
			this.carClassId = json.getInt("id_car_class");
		} else {
			this.carClassId = 0;
		}

		if(json.has("id_tariff_plan")) {
			this.tariffPlanId = json.getInt("id_tariff_plan");
		} else {
			this.tariffPlanId = 0;
		}

		if(json.has("id_tariff")) {
			this.tariffId = json.getInt("id_tariff");
		} else {
			this.tariffId = 0;
		}
		
		if(json.has("tariff")) {
			this.tariff = json.getString("tariff");
		} else {
			this.tariff = "";
		}
		
		// A missing date_from goes through the same parser as a blank one, which zeroes every date
		// part and clears isSpecifiedTime.
		if(json.has("date_from")) {
			String date_from = json.getString("date_from");
			parseDateFrom(date_from);
		} else {
			parseDateFrom("");
		}

		// This runs after parseDateFrom, so an explicit is_specified_time overrides the value
		// derived from the date, and an absent key resets it to false even when date_from held a
		// full date.
		if(json.has("is_specified_time")) {
			this.isSpecifiedTime = json.getBoolean("is_specified_time");
		} else {
			this.isSpecifiedTime = false;
		}
		
		if(json.has("is_preliminary")) {
			this.isPreliminary = json.getBoolean("is_preliminary");
		} else {
			this.isPreliminary = false;
		}

		if(json.has("discount")) {
			hasDiscount = true;
			JSONObject discount = json.getJSONObject("discount");
			discountInfo = discount.getString("info");
		} else {
			hasDiscount = false;
			discountInfo = "";
		}

		if(json.has("win_trip")) {
			hasWinTrip = true;
			JSONObject win_trip = json.getJSONObject("win_trip");
			winTripInfo = win_trip.getString("info");
		} else {
			hasWinTrip = false;
			winTripInfo = "";
		}
		
		// The route is read only when the superclass produced no addresses. On the empty list
		// setFrom appends the start at index 0 and setTo appends the destination at index 1; if
		// from is missing, setTo inserts a null start first so the destination still lands at
		// index 1.
		if (addresses == null || addresses.size() == 0) {	
			if(json.has("route")) {		
				JSONObject route = json.getJSONObject("route");							
				if(route.has("from")) {	
					setFrom(Address.fromJson(route.getJSONObject("from")));
				}				
				if(route.has("to")) {
					setTo(Address.fromJson(route.getJSONObject("to")));
				}				
				if(route.has("through")) {
					// значение читается, но не используется
					int through = route.getInt("through");				
				}			
			}
		}

		if(json.has("plan")) {
			hasPlan = true;
			plan = json.getString("plan");
		} else {
			hasPlan = false;
			plan = "";
		}
		
		if(json.has("srv")) {
			srv = json.getString("srv");
		} else {
			srv = "";
		}

		if(json.has("fact")) {
			hasFact = true;
			fact = json.getString("fact");
		} else {
			fact = "";
			hasFact = false;
		}

		if(json.has("crew_plan")) {
			hasCrewPlan = true;
			crewPlan = CarInfo.fromJson(json.getJSONObject("crew_plan"));
		} else {
			hasCrewPlan = false;
			crewPlan = null;
		}

		if(json.has("crew")) {
			hasCrew = true;
			crew = CarInfo.fromJson(json.getJSONObject("crew"));
		} else {
			hasCrew = false;
			crew = null;
		}
		
		// For completed or canceled orders complite_date is required: without it getString throws
		// and construction fails.
		if(this.state == OrderStatus.Complited || 
				this.state == OrderStatus.Canceled) {
			completeDate = json.getString("complite_date");
		} else {
			completeDate = "";
		}
		
		if(json.has("comment")) {
			this.comment = json.getString("comment");
		} else {
			this.comment = "";
		}

		if(json.has("driver_phone")) {
			this.driverPhone = json.getString("driver_phone");
		} else {
			this.driverPhone = "";
		}
		
		if(json.has("fact_distance")) {
			this.factDistance = json.getString("fact_distance");
		} else {
			this.factDistance = "";
		}
			
		// Each option object is turned into a Param by ParamFactory, in array order; without the
		// key, options keeps whatever value it held before and writeFields skips it while it is
		// null.
		if(json.has("options")) {
			JSONArray options_array = json.getJSONArray("options");
			this.options = new Vector<Param>();
			for(int i=0; i < options_array.length(); i++) {
				JSONObject option = options_array.getJSONObject(i);
				Param param = ParamFactory.parse(option);
				this.options.add(param);
			}
		}
		
		
		this.hasBonusDiscount = false;
		this.bonusesDiscount = 0;
		// Bonus fields are read only when AppConfig.positionSaved is set, and both amounts must be
		// present; otherwise bonusesDiscount and bonusFullCost stay 0 even when
		// has_discount_by_bonuses is true.
		if (AppConfig.positionSaved) {
	
			if(json.has("has_discount_by_bonuses")) {
				this.hasBonusDiscount = json.getBoolean("has_discount_by_bonuses");				
			}
			
			if (this.hasBonusDiscount) {
				if(json.has("discount_by_bonuses_full_cost") && json.has("discount_by_bonuses")) {
					this.bonusesDiscount = json.getDouble("discount_by_bonuses");
					this.bonusFullCost = json.getDouble("discount_by_bonuses_full_cost");
				}
			}
			
			
		}
		
		
	}

	/**
	 * Numbers are not zero-padded, so a minute of 7 prints as 7, not 07; parseDateFrom reads this
	 * day.month.year hour:minute layout back.
	 */
	private String formatDateFrom() {
		String result = String.format("%d.%d.%d %d:%d", 
				this.day, this.month, this.year, 
				this.hour, this.minute);
		return result;
	}
	
	/**
	 * Expects three dot-separated numbers for the date, a space, then hour:minute; a non-blank
	 * string of another shape throws ArrayIndexOutOfBoundsException or NumberFormatException. A
	 * date with a zero year, month or day leaves isSpecifiedTime false.
	 */
	private void parseDateFrom(String dateFromRaw) {
		if (!StringUtils.isBlank(dateFromRaw)) {
			String[] parts = dateFromRaw.split(" ");
			String[] date_parts = parts[0].split("\\.");					
			String[] time_parts = parts[1].split(":");

			this.year = Integer.parseInt(date_parts[2]);
			this.month = Integer.parseInt(date_parts[1]);
			this.day = Integer.parseInt(date_parts[0]);
			this.isSpecifiedTime = (this.year != 0 && this.month != 0 && this.day != 0);
			this.hour = Integer.parseInt(time_parts[0]);
			this.minute = Integer.parseInt(time_parts[1]);
		} else {
			this.minute = 0;
			this.hour = 0;
			this.day = 0;
			this.month = 0;
			this.year = 0;
			this.isSpecifiedTime = false;
		}
	}		

	/**
	 * A null object yields a null order instead of an exception.
	 */
	public static Order2 fromJson(JSONObject jObject) throws JSONException {
		Order2 order = null;
		if (jObject == null) {
			return order;
		}
		order = new Order2(jObject);
		return order;
	}

	public String getPlan() {
		return plan;
	}

	public boolean hasCrewPlan() {
		return hasCrewPlan;
	}

	public boolean hasCrew() {
		return hasCrew;
	}

	public String getCompleteDate() {
		return completeDate;
	}

	public String getWinTripInfo() {
		return winTripInfo;
	}

	public String getDiscountInfo() {
		return discountInfo;
	}

	public CarInfo getCrew() {
		return crew;
	}

	public CarInfo getCrewPlan() {
		return crewPlan;
	}

	public String getDriverPhone() {
		return driverPhone;
	}
	
	public boolean isAllowScore() {
		return allowScore;
	}	
	
	public boolean hasBonusDiscount() {
		return this.hasBonusDiscount;
	}
	
	public double getBonusFullCost() {
		return this.bonusFullCost;
	}
	
	/**
	 * Changes only the time parts; isSpecifiedTime is decided by the date parts alone, so it is
	 * left as it was.
	 */
	public void setTime(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
	}

	/**
	 * isSpecifiedTime becomes true only when year, month and day are all non-zero, so setDate(0,
	 * 0, 0) clears it.
	 */
	public void setDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.isSpecifiedTime = (this.year != 0 && this.month != 0 && this.day != 0);
	}

	/**
	 * Replaces an existing point; the index must already be in the list, since Vector.set throws
	 * otherwise.
	 */
	public void setPoint(int index, Address addess) {
		this.addresses.set(index, addess);
	}
	
	/**
	 * Adds only fields that hold a non-default value, so an empty string, a 0 id or a false flag
	 * leaves its key out of the object.
	 */
	@Override
	protected void writeFields(JSONObject jObject) throws JSONException {
		super.writeFields(jObject);
		
		if (!StringUtils.isBlank(this.smsNotify)) {
			jObject.put("sms_notify", this.smsNotify);
		}

		if (!StringUtils.isBlank(this.callNotify)) {
			jObject.put("call_notify", this.callNotify);
		}

		if (!StringUtils.isBlank(this.callbackPhone)) {
			jObject.put("call", this.callbackPhone);
		}

		if (this.serviceId != 0) {
			jObject.put("id_service", this.serviceId);
		}

		if (this.carClassId != 0) {
			jObject.put("id_car_class", this.carClassId);
		}

		if (this.tariffPlanId != 0) {
			jObject.put("id_tariff_plan", this.tariffPlanId);
		}

		if (this.tariffId != 0) {
			jObject.put("id_tariff", this.tariffId);
		}

		if (!StringUtils.isBlank(this.tariff)) {
			jObject.put("tariff", this.tariff);
		}

		// Если указана время, всегда передаем true. Если время не указано, то пр этом isSpecifiedTime будет false
		if (isSpecifiedTime) {
			jObject.put("is_specified_time", this.isSpecifiedTime);
		}

		if(this.isPreliminary) {
			jObject.put("is_preliminary", this.isPreliminary);
		}

		// date_from is written when any part is non-zero, even when isSpecifiedTime is false, so a
		// time set with a zero date is still sent.
		if (this.year != 0 || this.month != 0 || this.day != 0 || this.hour != 0 || this.minute != 0) {
			String date_from = this.formatDateFrom();
			jObject.put("date_from", date_from);
		}

		if (this.hasDiscount) {
			JSONObject disc = new JSONObject();
			disc.put("info", this.discountInfo);
			jObject.put("discount", disc);
		}

		if (this.hasWinTrip) {
			JSONObject win_trip = new JSONObject();
			win_trip.put("info", this.winTripInfo);
			jObject.put("win_trip", win_trip);
		}
				
		if (this.hasPlan) {
			jObject.put("plan", this.plan);
		}

		if (this.hasFact) {
			jObject.put("fact", this.fact);
		}

		if (!StringUtils.isBlank(this.srv)) {
			jObject.put("srv", this.srv);
		}

		// The hasCrewPlan and hasCrew flags are set together with their objects in the
		// constructor, which keeps toJson from being called on a null crew that was parsed.
		if (this.hasCrewPlan) {
			jObject.put("crew_plan", this.crewPlan.toJson());
		}

		if (this.hasCrew) {
			jObject.put("crew", this.crew.toJson());
		}

		if (!StringUtils.isBlank(this.completeDate)) {
			jObject.put("complite_date", this.completeDate);
		}

		if (!StringUtils.isBlank(this.comment)) {
			jObject.put("comment", this.comment);
		}

		if (!StringUtils.isBlank(this.driverPhone)) {
			jObject.put("driver_phone", this.driverPhone);
		}

		if (!StringUtils.isBlank(this.factDistance)) {
			jObject.put("fact_distance", this.factDistance);
		}
		
		if (this.allowScore) {
			jObject.put("allow_score", this.allowScore);
		}
		
		if (this.options != null && this.options.size() > 0) {
			JSONArray options_array = new JSONArray();
			for (Param param : this.options) {
				JSONObject option = param.toJson();
				options_array.put(option);
			}
			jObject.put("options", options_array);
		}
	
		// The amounts go out as strings from StringUtils.formatDouble, using the same call that
		// getRequestParams uses for bonuses_discount.
		if (AppConfig.positionSaved && this.hasBonusDiscount) {
			jObject.put("has_discount_by_bonuses", this.hasBonusDiscount);
			
			String bonusFullCostStr = StringUtils.formatDouble(this.bonusFullCost, '.', 1);		
			jObject.put("discount_by_bonuses_full_cost", bonusFullCostStr); 
			
			String bonusSumDicsountStr = StringUtils.formatDouble(this.bonusesDiscount, '.', 1);		
			jObject.put("discount_by_bonuses", bonusSumDicsountStr);
		}
	
		
	}

	public void addRoutePoint(Address address) {
		this.addresses.add(address);
	}

	public void setOptions(Vector<Param> params) {
		this.options = params;
	}
	
	/**
	 * Index 0 is always the start: an existing start is replaced, otherwise the address becomes
	 * the first point.
	 */
	public void setFrom(Address address) {
		if (this.addresses.size() > 0) { // уже задан старт поездки
			this.setPoint(0, address);
		} else { // стартового адреса нет в списке точек маршрута
			this.addRoutePoint(address);
		}
	}

	public void setBonusFullCost(double bonusFullCost) {
		this.bonusFullCost = bonusFullCost;
	}
	
	/**
	 * With two or more points the last one is replaced, for example index 2 when there is a start
	 * and two stops. With only the start the destination is appended at index 1, and with no
	 * points a null start is added first, so a destination never sits at index 0.
	 */
	public void setTo(Address address) {
		if (this.addresses.size() > 1) {  
			this.setPoint(this.addresses.size()-1, address);
		} else {
			if (this.addresses.size() == 0) {
				this.addRoutePoint(null);
			} 
			this.addRoutePoint(address);
		}
	}

	public void setAllowScore(boolean allow) {
		this.allowScore = allow;
	}

	public void setHasBonusDiscount(boolean hasBonusDiscount) {
		this.hasBonusDiscount = hasBonusDiscount;
	}
	
	@Override
	public Address getFirstAddress() {
		return (this.addresses == null || this.addresses.size() <= 0) ? null : this.addresses.firstElement();
	}

	@Override
	public Address getLastAddress() {
		// Needs at least two points because index 0 is the start, so a lone start gives null
		// rather than being returned as its own destination.
		return (this.addresses == null || this.addresses.size() <= 1) ? null : this.addresses.lastElement();
	}

	@Override
	public int getOrderType() {
		return 1;
	}

	/**
	 * Calendar months are zero-based, hence month - 1. The calendar starts at the current instant
	 * and set leaves seconds and milliseconds alone, so those come from the moment of the call.
	 */
	public long getDateMillis() {
		Calendar when = new GregorianCalendar();
		when.set(year, month - 1, day, hour, minute);		
		return when.getTimeInMillis();
	}

	/**
	 * Requires at least one address, because index 0 is read as the start without a check. The
	 * output has one key=value pair per line: the tariff ids, the start, then to_count and
	 * numbered destination keys from to1 up. For example, a start and two stops give a list of
	 * size 3, to_count=2 and keys to1 and to2.
	 */
	public String getRequestParams() {
		StringBuilder builder = new StringBuilder();

		builder.append(String.format("id_tariff_plan=%d\n", this.tariffPlanId));
		builder.append(String.format("id_tariff=%d\n", this.tariffId));

		Address from = this.addresses.get(0);		
		builder.append(String.format("from=%s\n", from.getModeName()));
		builder.append(String.format("from_geo=%s\n", GeoUtils.formatCoordinates(from.lat, from.lon)));
		builder.append(String.format("from_type=%s\n", from.type));
		if("place".equals(from.type)) {
			builder.append(String.format("from_id=%s\n", from.id));
		}
		
		if (!StringUtils.isBlank(from.entrance)) {
			builder.append(String.format("from_entrance=%s\n", from.entrance));
		}


		if (!StringUtils.isBlank(from.comment)) {
			// The start comment goes through escapeSeparators, while destination comments and the
			// order comment go through encodeNewlines with the same marker.
			builder.append(String.format("from_comment=%s\n", StringUtils.escapeSeparators(from.comment)));
		}

		builder.append(String.format("to_count=%s\n", this.addresses.size()-1));
		for (int i=1; i < this.addresses.size(); i++) {
			Address p = this.addresses.get(i);
			builder.append(String.format("to%d=%s\n", i, p.getModeName()));
			builder.append(String.format("to%d_geo=%s\n", i, GeoUtils.formatCoordinates(p.lat, p.lon)));
			builder.append(String.format("to%d_type=%s\n", i, p.type));
			if("place".equals(p.type)) {
				builder.append(String.format("to%d_id=%s\n", i, p.id));
			}

			if (!StringUtils.isBlank(p.comment)) {
				builder.append(String.format("to%d_comment=%s\n", i, StringUtils.encodeNewlines(p.comment, "#\\#")));
			}
		}
		
		builder.append(String.format("is_specified_time=%s\n", this.isSpecifiedTime ? "true" : "false"));
		builder.append(String.format("preliminary=%s\n", this.isPreliminary ? "true" : "false"));
				
		if(this.isSpecifiedTime) {
			// date_time is rebuilt from getDateMillis with date-time conversions, so day, month,
			// hour and minute are zero-padded here, unlike in formatDateFrom.
			builder.append(String.format("date_time=%td.%<tm.%<tY %<tH:%<tM\n", this.getDateMillis()));			
		}

		// Если телефон не задан, берём его из профиля клиента
		if (StringUtils.isBlank(phone)) {
			// The profile phone is stored in the field, so later calls reuse it without another
			// lookup.
			phone = ClientProfile.getInstance().getPhone();
		}
		
		builder.append(String.format("phone=%s\n", phone));
		
		// A callback phone is sent only when it differs from phone, ignoring case.
		if(!StringUtils.isBlank(callbackPhone) && !callbackPhone.equalsIgnoreCase(phone)){
			builder.append(String.format("callback_phone=%s\n", callbackPhone));
		}
		
		if(!StringUtils.isBlank(comment)) {
			builder.append(String.format("comment=%s\n", StringUtils.encodeNewlines(comment, "#\\#")));
		}
		
		// The three price values are sent only when hasCoords is set, and they are formatted with
		// %s as they stand.
		if (this.hasCoords) {
			builder.append(String.format("custom_price=%s\n", this.coordA));
			builder.append(String.format("custom_price_base=%s\n", this.coordB));
			builder.append(String.format("default_price=%s\n", this.coordC));
		}

		// Inside this branch use_bonuses is always 1; bonuses_discount uses the same number
		// formatting as writeFields.
		if (this.usesBonuses) {
			builder.append(String.format("use_bonuses=%d\n", this.usesBonuses ? 1 : 0));
			builder.append(String.format("bonuses_used=%d\n", this.bonusesUsed));
			final String price = StringUtils.formatDouble(bonusesDiscount, '.', 1);
			builder.append(String.format("bonuses_discount=%s\n", price));
		}

		if (this.isPaidByCard()) {
			builder.append(String.format("is_payment_by_card=%d\n", 1));
		}


		return builder.toString();
	}

	public boolean hasDiscount() {
		return hasDiscount;
	}

	public boolean hasWinTrip() {
		return hasWinTrip;
	}

	/**
	 * Created is not counted here, unlike in OrderNotifications.isActiveOrder.
	 */
	public boolean isActive() {
	       return this.state == OrderStatus.Leave || 
				this.state == OrderStatus.Wait || 
				this.state == OrderStatus.Running || 
				this.state == OrderStatus.Stop;
	}

	public boolean hasFact() {
		return hasFact;
	}

	public boolean isCarOnTheWay() {
		return this.state == OrderStatus.Leave;
	}

	public boolean isCarWaiting() {
		return this.state == OrderStatus.Wait;
	}

	public boolean hasPlan() {
		return hasPlan;
	}

	public String getFact() {
		return this.fact;
	}

}

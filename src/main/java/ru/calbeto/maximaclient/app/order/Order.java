/*
 * Holds one order with its trip identity, addresses, state, cost, score, bonus and payment-card
 * data, and converts it to and from JSON. The JSON constructor reads each key leniently and keeps
 * defaults for missing ones, and writeFields writes the same keys back for it to read.
 * toJsonString is final and always goes through writeFields, so subclasses add keys by overriding
 * writeFields. The server's integer state code becomes an OrderStatus through stateFromCode.
 */
package ru.calbeto.maximaclient.app.order;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.fragments.OrderStatus;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.log.LogUtils;

public class Order {
	/**
	 * A new Order shares the Trip.EMPTY instance until setIdent or the JSON constructor replaces
	 * it, so changing its public fields in place would change EMPTY everywhere.
	 */
	private Trip ident;
	public long hash;

	protected Vector<Address> addresses;
	public OrderStatus state;

	private double cost;
	private String created;
	public boolean deleted;
	public int score;
	public boolean allowScore;
	protected String coordA;
	protected String coordB;
	protected String coordC;
	protected boolean hasCoords;

	protected boolean paidByCard;
	protected boolean usesBonuses;
	protected int bonusesUsed;
	protected double bonusesDiscount;
	private int closeResult;
	protected boolean finished;
	protected boolean hasBonusDiscount;
	protected double costWithoutBonuses;

	boolean hasArriveTime = false;
	String arriveTime = "";

	public Order() {
		ident = Trip.EMPTY;
		hash = 0;
		addresses = new Vector<>();
		state = OrderStatus.Unknown;
		cost = 0.0;
		created = "";
		deleted = false;
		score = -1;
		allowScore = true;
		closeResult = 0;
		paidByCard = false;
	}

	/**
	 * Only ident, or id when ident is absent, is required; every other key is optional, except
	 * that has_bonus_discount set to true requires cost_without_bonuses.
	 */
	public Order(JSONObject o) throws JSONException {
		// Without ident, the plain id fills the third Trip slot, tripId, and the first two slots
		// stay 0.
		if(!o.has("ident")){
			this.ident = new Trip(0, 0, o.getInt("id"));
		} else {
			// ident is accepted either as a string holding JSON text or as a nested object, which
			// is the form writeFields produces.
			try{
				this.ident = Trip.fromJson(new JSONObject(o.getString("ident")));
			} catch (JSONException e){
				this.ident = Trip.fromJson(o.getJSONObject("ident"));
			}
		}
		if(o.has("hash")) {
			hash = o.getLong("hash");
		}
		if(o.has("deleted")){
			deleted = o.getBoolean("deleted");
		} else {
			deleted = false;
		}
		allowScore = true;
		score = -1;
		// A malformed score_info block is logged rather than thrown, and any value not yet read
		// keeps its default of allow true and score -1.
		if (o.has("score_info")) {
			try {
				JSONObject si = o.getJSONObject("score_info");
				if (si.has("allow")) {
					allowScore = si.getBoolean("allow");
				}
				if (si.has("score")) {
					score = si.getInt("score");
				}
			} catch (JSONException e) {
				LogUtils.logError(e);
			}
		}
		// The top-level score is used only when score_info is absent, and allowScore is true only
		// for a score of 0 or below: 4 gives false, 0 gives true.
		if(o.has("score")&&!o.has("score_info")){
			this.score = o.getInt("score");
			this.allowScore = this.score<=0;
		} else if(!o.has("score_info")) {
			this.score = -1;
		}
		addresses = new Vector<>();
		if(o.has("addresses")) {
			JSONArray ar = o.getJSONArray("addresses");
			if (ar.length() > 0) {
				for (int i = 0; i < ar.length(); i++) {
					JSONObject oaddr = ar.getJSONObject(i);
					this.addresses.add(Address.fromJson(oaddr));
				}
			}
		}
		state = OrderStatus.Unknown;
		if(o.has("state")) {
			int stateCode = o.getInt("state");
			state = this.stateFromCode(stateCode);
		}
		if(o.has("close_result")){
			closeResult =o.getInt("close_result");
		} else {
			closeResult = 0;
		}
		if(o.has("created")){
			created = o.getString("created");
		}
		cost = 0.0;
		if(o.has("cost")) {
			cost = o.getDouble("cost");
		}
		paidByCard = false;
		if(o.has("is_payment_by_card")) {
			paidByCard = o.getBoolean("is_payment_by_card");
		}

		usesBonuses = false;
		bonusesUsed = 0;
		bonusesDiscount = 0.0;
		// bonuses_used and bonuses_discount are read only under bonuses_use, which matches
		// writeFields writing all three only when usesBonuses is true.
		if(o.has("bonuses_use")) {
			usesBonuses = o.getBoolean("bonuses_use");
			if(o.has("bonuses_used")) {
				bonusesUsed = o.getInt("bonuses_used");
			}
			if(o.has("bonuses_discount")) {
				bonusesDiscount = o.getDouble("bonuses_discount");
			}
		}
		if(o.has("arrive_time")){
			hasArriveTime = true;
			arriveTime = o.getString("arrive_time");
		} else {
			hasArriveTime = false;
		}
		if(o.has("is_finished")){
			finished = o.getBoolean("is_finished");
		} else {
			finished = false;
		}
		// When the key is absent, costWithoutBonuses falls back to cost. writeFields emits this
		// pair only for finished orders, so an unfinished order re-read from its own JSON gets
		// costWithoutBonuses equal to cost.
		if(o.has("has_bonus_discount")){
			hasBonusDiscount = o.getBoolean("has_bonus_discount");
			if(hasBonusDiscount){
				costWithoutBonuses = o.getDouble("cost_without_bonuses");
			}
		} else {
			hasBonusDiscount = false;
			costWithoutBonuses = cost;
		}

		if(o.has("payment_card")){
			JSONObject card = o.getJSONObject("payment_card");
			if(card.has("id")){
				cardId = card.getString("id");
			}
			if(card.has("name")){
				cardName = card.getString("name");
			}
		}
	}

	/**
	 * These initializers run before any constructor body even though they are declared here, so
	 * both card strings start empty when payment_card is missing.
	 */
	String cardId = "";
	String cardName = "";

	public double getCost() {
		return cost;
	}
	/**
	 * Codes 1 to 7 map in turn to Created, Leave, Wait, Running, Stop, Complited and Canceled; 0
	 * and any other code, e.g. 9, give Unknown.
	 */
	OrderStatus stateFromCode(int code) {
		OrderStatus state;
		switch (code) {
			case 0:
				state = OrderStatus.Unknown;
				break;						
			case 1:
				state = OrderStatus.Created;	
				break;
			case 2:
				state = OrderStatus.Leave;	
				break;							
			case 3:
				state = OrderStatus.Wait;	
				break;
			case 4:
				state = OrderStatus.Running;	
				break;
			case 5:
				state = OrderStatus.Stop;	
				break;
			case 6:
				state = OrderStatus.Complited;	
				break;
			case 7:
				state = OrderStatus.Canceled;
				break;
		default:
			state = OrderStatus.Unknown;
			break;
		}
		return state;
	}

	
	public void setCost(double cost) {
		this.cost = cost;
	}

	/**
	 * Stores a, b and c as text via StringUtils.formatDouble, sets hasCoords and records the
	 * bonuses as setBonuses does; writeFields does not output the coordinate strings.
	 */
	public void setPrice(double a, double b, double c, boolean usesBonuses, int usedBonuses, double discout) {
		this.hasCoords = true;

		this.coordA = StringUtils.formatDouble(a, '.', 1);
		this.coordB = StringUtils.formatDouble(b, '.', 1);
		this.coordC = StringUtils.formatDouble(c, '.', 1);

		setBonuses(usesBonuses, usedBonuses, discout);
	}


	/**
	 * A null argument empties the current list in place; a non-null one is kept by reference, so
	 * the caller's later changes to it appear in this order.
	 */
	public void setAddresses(Vector<Address> addresses) {
		if(addresses==null){
			if(this.addresses!=null)
				this.addresses.clear();
		} else {
			this.addresses = addresses;
		}
	}

	/**
	 * An override that skips calling this loses every base key. When the address list is empty the
	 * addresses key is left out, and the constructor then starts with an empty vector.
	 */
	protected void writeFields(JSONObject json) throws JSONException {
		json.put("ident", this.ident.toJson());
		json.put("hash", hash);
		json.put("deleted", deleted);

		JSONObject j_sc = new JSONObject();
		j_sc.put("score", score);
		j_sc.put("allow", allowScore);
		json.put("score_info", j_sc);

		JSONArray ar = new JSONArray();
		if(this.addresses!=null&&this.addresses.size()>0) {
			for (Address adr : this.addresses) {
				ar.put(adr.toJson());
			}
			json.put("addresses", ar);
		}
		json.put("state", OrderNotifications.getStateCode(state));
		json.put("close_result", closeResult);
		json.put("created", created);

		json.put("is_payment_by_card", paidByCard);
		json.put("cost", cost);

		if(usesBonuses){
			json.put("bonuses_use", usesBonuses);
			json.put("bonuses_used", bonusesUsed);
			json.put("bonuses_discount", bonusesDiscount);
		}
		if(hasArriveTime){
			json.put("arrive_time", arriveTime);
		}

		json.put("is_finished", finished);
		if(finished){
			json.put("has_bonus_discount", hasBonusDiscount);
			if(hasBonusDiscount){
				json.put("cost_without_bonuses", costWithoutBonuses);
			}
		}

		// The card block is written only for a non-blank cardId, so a cardName without an id is
		// not saved.
		if(!StringUtils.isBlank(cardId)) {
			JSONObject card = new JSONObject();
			card.put("id", cardId);
			card.put("name", cardName);
			json.put("payment_card", card);
		}
	}

	public void setFinished(boolean isFinished) {
		this.finished = isFinished;
	}

	public void setBonuses(boolean usesBonuses, int usedBonuses, double discount){
		this.usesBonuses = usesBonuses;
		this.bonusesUsed = usedBonuses;
		this.bonusesDiscount = discount;
	}

	public String getCreated() {
		return created;
	}

	public Trip getIdent() {
		return ident;
	}

	public void setIdent(Trip ident) {
		this.ident = ident;
	}

	public void setCostWithoutBonuses(double costWithoutBonuses) {
		this.costWithoutBonuses = costWithoutBonuses;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setHasBonusDiscount(boolean hasBonusDiscount) {
		this.hasBonusDiscount = hasBonusDiscount;
	}

	/**
	 * Returns null after logging if writeFields throws, so callers must handle null.
	 */
	public final String toJsonString() {
		try {
			JSONObject json = new JSONObject();
			writeFields(json);
			return json.toString();
		} catch (JSONException e){
			LogUtils.logError(e);
		}
		return null;
	}

	public void setPaidByCard(boolean paidByCard) {
		this.paidByCard = paidByCard;
	}

	public OrderStatus getState() {
		return state;
	}

	public int getScore(){
		return score;
	}

	public Vector<Address> getAddresses() {
		return addresses;
	}

	public int getOrderType(){
		return 0;
	}

	/**
	 * Decides from the state alone, separately from the finished flag that comes from is_finished
	 * or setFinished.
	 */
	public final boolean isFinishedState() {
		return state == OrderStatus.Complited || state == OrderStatus.Canceled;
	}

	public boolean isFinished(){
		return finished;
	}

	public boolean hasBonusDiscount() {
		return hasBonusDiscount;
	}

	public double getCostWithoutBonuses() {
		return costWithoutBonuses;
	}

	public boolean hasArriveTime(){
		return hasArriveTime;
	}

	public String getArriveTime() {
		return arriveTime;
	}

	public boolean isPaidByCard() {
		return paidByCard;
	}

	public String getCardId() {
		return cardId;
	}

	public Address getFirstAddress() {
		return addresses==null||addresses.size()==0?null:addresses.elementAt(0);
	}

	public Address getLastAddress() {
		return this.addresses==null||this.addresses.size()<1?null:addresses.lastElement();
	}
}

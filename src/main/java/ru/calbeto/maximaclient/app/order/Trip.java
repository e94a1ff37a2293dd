/*
 * Identifies an order by three integers, originId, destId and tripId, and converts it to and from
 * JSON and a colon-separated string. equals, hashCode and matches all compare the three fields, so
 * Trip works as a map key. EMPTY, with all three fields at 0, marks a missing identity for
 * isNullOrEmpty.
 */
package ru.calbeto.maximaclient.app.order;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.util.StringUtils;

public class Trip {
    public int originId;
    public int destId;
    public int tripId;

    /**
     * Arguments are stored by position: the first goes to originId, the second to destId and the
     * third to tripId.
     */
    public Trip(int tripId, int sourceId, int orderId) {
        this.originId = tripId;
        this.destId = sourceId;
        this.tripId = orderId;
    }
    public Trip() {
        originId = 0;
        destId = 0;
        tripId = 0;
    }

    public static final Trip EMPTY = new Trip();

    /**
     * Reads the format toString writes, e.g. "3:4:5" gives originId 3, destId 4 and tripId 5. A
     * blank key or one without exactly three parts gives a fresh empty copy, and a non-numeric
     * part throws NumberFormatException.
     */
    public static Trip parse(String key) {
        Trip result = null;
        if(StringUtils.isBlank(key)) {
            result = EMPTY.copy();
        } else {
            String[] args = key.split(":");
            if(args.length!=3){
                result = EMPTY.copy();
            } else {
                result = new Trip(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
            }
        }
        return result;
    }

    /**
     * Each missing key leaves its field at 0.
     */
    public static Trip fromJson(JSONObject json) throws JSONException {
        Trip res = new Trip();
        if(json.has("id_o")){
            res.originId = json.getInt("id_o");
        }
        if(res.originId==0){}
        if(json.has("id_d")){
            res.destId = json.getInt("id_d");
        }
        if(json.has("id")){
            res.tripId = json.getInt("id");
        }
        return res;
    }

    public static boolean isNullOrEmpty(Trip ident) {
        return ident == null || ident.matches(EMPTY);
    }

    public final JSONObject toJson() throws JSONException{
        JSONObject json = new JSONObject();
        json.put("id_o", originId);
        json.put("id_d", destId);
        json.put("id", tripId);
        return json;
    }

    public boolean matches(Trip other){
        return other.destId==this.destId&&other.originId==this.originId&&other.tripId==this.tripId;
    }

    protected Trip copy() {
        return new Trip(originId, destId, tripId);
    }

    @Override
    protected Object clone() {
        return copy();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Trip&&((Trip)obj).matches(this);
    }

    @Override
    public int hashCode() {
        // Hashes the text "%d_%d_%d" built from the fields, so trips that match on all three
        // fields get equal hashes.
        return (String.format("%d_%d_%d", originId, destId, tripId).hashCode());
    }

    @Override
    public String toString(){
        return String.format("%d:%d:%d", originId, destId, tripId);
    }
}

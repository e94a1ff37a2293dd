/*
 * Holds one address (id, short and full names, coordinates, type, entrance, comment and display
 * mode) and converts it to and from JSON, from an AddressItem, and into display strings.
 * fromLocation goes through createAddress, which picks the short name against
 * AppConfig.cityFilter. fromJson fills a default-constructed instance key by key. getModeName
 * picks the text shown for the display mode, and formatWithEntrance adds the entrance and comment
 * to it.
 */
package ru.calbeto.maximaclient.app;

import android.content.Context;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.adapter.AddressItem;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.geo.GeoUtils;

public class Address {
    public Address(int id, String name, String fullName, double lat, double lon, String type, AddressDisplayMode displayMode) {
        // Chains to the no-arg constructor so comment starts as an empty string; neither
        // constructor sets entrance, so it stays null.
        this();

        this.id = id;
        this.name = name;
        this.fullName = fullName;
        this.lat = lat;
        this.lon = lon;
        this.type = type;
        this.displayMode = displayMode;
    }

    /**
     * Every String field except entrance starts empty, coordinates start at 0,0 and the mode at
     * Default, so fromJson only has to overwrite the keys it finds.
     */
    public Address() {
        id = 0;
        displayMode = AddressDisplayMode.Default;
        comment = "";
        fullName="";
        name="";
        type="";
        lon=0;
        lat=0;
    }

    public int id;
    public String name;
    public String fullName;
    public double lat;
    public double lon;
    public String type;
    public String entrance;
    public AddressDisplayMode displayMode;
    public String comment;


    private static int parseType(String type){
        int nType = 0;
        if (!StringUtils.isBlank(type)){
            if (type.equalsIgnoreCase("none")){
                nType = 0;
            }
        }

        return nType;
    }

    private static String typeToString(int type){
        return "none";
    }

    /**
     * Starts from getModeName, adds ", " plus the localized short entrance label and the entrance
     * when it is non-blank, then the comment in parentheses when non-blank; e.g. name "Main 1",
     * entrance "3", comment "gate" gives "Main 1, " followed by the label and "3 (gate)".
     */
    public String formatWithEntrance(Context c) {
        StringBuilder sb = new StringBuilder();

        sb.append(getModeName());

        if (!StringUtils.isBlank(entrance)) {
            sb.append(", ");
            sb.append(c.getString(R.string.quick_order_confirm_address_entrance_short));
            sb.append(entrance);
        }

        if (!StringUtils.isBlank(comment)) {
            sb.append(" (");
            sb.append(comment);
            sb.append(")");
        }

        return sb.toString();
    }

    /**
     * Joins each address name with an arrow separator, leaving the separator decision to
     * StringUtils.appendIf and passing its returned flag into the next call; null or empty input
     * gives an empty string.
     */
    public static String joinNames(Vector<Address> addresses){
        StringBuilder builder = new StringBuilder();
        if (addresses != null && addresses.size() > 0){
            boolean isFirst = false;
            for (Address address:addresses){
                isFirst = StringUtils.appendIf(builder, address.name, " → ", isFirst);
            }
        }
        return builder.toString();
    }

    /**
     * Keeps the given short name unless a city filter is set and the full name doesn't contain it,
     * in which case the full name becomes the short name; only fullName is lowercased, so the
     * filter must be lowercase to match, e.g. filter "alpha" with fullName "Oak St, Beta" makes
     * name "Oak St, Beta".
     */
    static Address createAddress(int id, String name, String fullName, double lat, double lon, String type, AddressDisplayMode displayMode) {
        String shortName = name;
        if (!StringUtils.isBlank(AppConfig.cityFilter) && !StringUtils.isBlank(fullName)) {
            if (!fullName.toLowerCase().contains(AppConfig.cityFilter)) {
                shortName = fullName;
            }
        }

        return new Address(id, shortName, fullName, lat, lon, type, displayMode);
    }

    /**
     * Missing keys keep the constructor defaults, and a present key of the wrong type throws
     * JSONException. Coordinates are read from top-level lat/lon, then pos, then geo, each later
     * source overwriting the earlier one, so geo wins when several are present; top-level lat and
     * lon are used only as a pair.
     */
    public static final Address fromJson(JSONObject address) throws JSONException {
        Address addr = new Address();

        if (address.has("id")) {
            addr.id = address.getInt("id");
        }

        if (address.has("type")) {
            addr.type =  typeToString(address.getInt("type"));
        }

        if (address.has("name")) {
            addr.name = address.getString("name");
        }

        if (address.has("lat") && address.has("lon")) {
            addr.lat = address.getDouble("lat");
            addr.lon = address.getDouble("lon");
        }

        if (address.has("pos")) {
            JSONObject pos = address.getJSONObject("pos");
            addr.lat = pos.getDouble("lat");
            addr.lon = pos.getDouble("lon");
        }

        if (address.has("geo")) {
            JSONObject pos = address.getJSONObject("geo");
            addr.lat = pos.getDouble("lat");
            addr.lon = pos.getDouble("lon");
        }

        if (address.has("entrance")) {
            addr.entrance = address.getString("entrance");
        }

        if (address.has("comment")) {
            // Separator escapes in the stored comment are undone with
            // StringUtils.unescapeSeparators.
            addr.comment = StringUtils.unescapeSeparators(address.getString("comment"));
        }

        return addr;
    }

    /**
     * Goes through createAddress so the city-filter short-name rule applies; the display mode is
     * taken from the item's style field.
     */
    public static Address fromLocation(AddressItem location) {
        return Address.createAddress(location.getId(),
                location.getName(), location.getFullAddress(),
                location.getLatitude(),
                location.getLongitude(),
                location.getType(),
                location.style);
    }

    /**
     * Always writes id, the numeric type and name. Coordinates are written only when GeoUtils
     * accepts them, so reading them back yields 0,0. Entrance is put even when null, which
     * org.json's put treats as removing the key. The comment is written only when non-blank.
     * fullName and displayMode are not written.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject address = new JSONObject();
        address.put("id", id);
        address.put("type", parseType(type));
        address.put("name", name);

        if (!GeoUtils.isInvalidCoordinate(lat, lon)) {
            address.put("lat", lat);
            address.put("lon", lon);
        }

        address.put("entrance", entrance);

        if (!StringUtils.isBlank(comment)) {
            address.put("comment", comment);
        }


        return address;
    }

    /**
     * Prefers fullName and falls back to name when fullName is null or blank.
     */
    public String getDisplayName() {
        if (!StringUtils.isBlank(fullName)) {
            return fullName;
        } else return name;
    }

    /**
     * Returns null instead of a point when GeoUtils reports the pair invalid, so callers must
     * check for null.
     */
    public GeoPoint2 getLocation() {
        if (!GeoUtils.isInvalidCoordinate(lat, lon)) {
            return new GeoPoint2(lat, lon);
        } else {
            return null;
        }
    }

    /**
     * Default and Name both show name. Name_FullName joins both with ", " and drops a blank one:
     * "Home" and "Oak St 5" give "Home, Oak St 5", and a blank name gives just "Oak St 5". A null
     * displayMode throws NullPointerException at the switch, and the trailing empty string covers
     * any constant not listed.
     */
    public String getModeName() {
        switch (displayMode) {
            case Default:
            case Name:
                return name;
            case FullName:
                return fullName;
            case Name_FullName:

                if (StringUtils.isBlank(name)) {
                    return fullName;
                }

                if (StringUtils.isBlank(fullName)) {
                    return name;
                }

                return name + ", " + fullName;
        }

        return "";
    }
}

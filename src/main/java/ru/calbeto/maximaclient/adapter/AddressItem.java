/*
 * Holds one address entry for the address lists: an id, the full address text, a display name, a
 * type string and coordinates, plus a public kind flag and a display style. The short constructor
 * passes the default style to the long one, and the long one replaces a null style with the
 * default, so style is never null after construction.
 */
package ru.calbeto.maximaclient.adapter;

import ru.calbeto.maximaclient.app.AddressDisplayMode;

public class AddressItem {
    int itemId;
    String fullAddress;
    String name;
    String type;
    double latitude;
    double longitude;
    public int kind=0;
    public AddressDisplayMode style = AddressDisplayMode.Default;

    public AddressItem(int addressId, String fullAddress, String name, String type, double latitude, double longitude) {
        this(addressId, fullAddress, name, type, latitude, longitude, AddressDisplayMode.Default);
    }

    public AddressItem(int addressId, String fullAddress, String name, String type, double latitude, double longitude, AddressDisplayMode style) {
        this.itemId = addressId;
        this.fullAddress = fullAddress;
        this.name = name;
        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
        this.style = style==null?AddressDisplayMode.Default:style;
    }

    public int getId() {
        return itemId;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getFullAddress() {
        return fullAddress;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}

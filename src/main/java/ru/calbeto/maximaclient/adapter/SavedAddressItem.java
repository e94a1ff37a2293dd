package ru.calbeto.maximaclient.adapter;

import ru.calbeto.maximaclient.app.AddressDisplayMode;

/**
 * savedId is the id passed to ServiceProxy.cancelItem; itemId holds the address id.
 */
public class SavedAddressItem extends AddressItem {
	public int savedId;
	public SavedAddressItem(int savedId, int addressId, String fullAddress0, String name, String type, double latitude, double longitude, AddressDisplayMode style) {
		super(addressId,fullAddress0,name,type, latitude,longitude, style);
		super.kind = 1;
		this.savedId=savedId;
	}
}

/*
 * Holds one server entry: a numeric kind that ConnectionInitializer switches on, an address, a
 * label and a primary flag.
 */
package ru.calbeto.maximaclient.app.api;

public final class ServerAddress {
	public int kind;
	public String address;
	public String label;
	/**
	 * For kind 0, decides whether the lookup reply is decrypted.
	 */
	public boolean primary;

	public ServerAddress(int kind, String address, boolean primary) {
		this(kind, address, "", primary);
	}
	
	public ServerAddress(int kind, String address, String label, boolean primary) {
		super();
	
		this.kind = kind;
		this.address = address;
		this.label = label;
		this.primary = primary;
	}
	
	
}

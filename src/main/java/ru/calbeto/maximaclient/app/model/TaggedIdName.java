/*
 * Adds a string tag to IdName and exposes the id and name through final getters.
 */
package ru.calbeto.maximaclient.app.model;

public class TaggedIdName extends IdName {
	protected String tag;

	public TaggedIdName(int id, String name, String tag) {
		super(id, name);
		this.tag = tag;
	}
	
	public final int getId() {
		return id;
	}

	public final String getName() {
		return name;
	}
}

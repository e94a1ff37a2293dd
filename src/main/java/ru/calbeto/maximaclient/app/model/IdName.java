/*
 * Holds an integer id and a name, with no accessors.
 */
package ru.calbeto.maximaclient.app.model;

public class IdName {

	protected int id;
	protected String name;

	public IdName(int id, String name) {
		this.id = id;
		this.name = name;
	}

}

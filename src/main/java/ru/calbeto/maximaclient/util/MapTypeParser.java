/*
 * Maps a map-type name, ignoring case, to a number: default or scheme 1, hybrid 2, public 3, osm
 * 4, any other name 1; a null name throws.
 */
package ru.calbeto.maximaclient.util;

public final class MapTypeParser {

	public final static int parse(String value)
	{
		int type = 1;
		
		value = value.toLowerCase();
		
		if (value.equalsIgnoreCase("default") || value.equalsIgnoreCase("scheme")) {
			type = 1;
		}
		else 
		if (value.equalsIgnoreCase("hybrid")) {
			type = 2;
		}
		else if (value.equalsIgnoreCase("public")) {
			type = 3;
		}
		else if (value.equalsIgnoreCase("osm")) {
			type = 4;
		}
		
		return type;
	}
}

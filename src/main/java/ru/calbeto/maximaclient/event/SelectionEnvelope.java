/*
 * Carries a vector of GeoPoint2 targets under code 62. It is kept in items rather than payload,
 * which stays null.
 */
package ru.calbeto.maximaclient.event;

import java.util.Vector;

import ru.calbeto.maximaclient.app.model.GeoPoint2;

public class SelectionEnvelope extends Envelope {

	public SelectionEnvelope(Vector<GeoPoint2> newTargets) {
		super(62);

	  items = newTargets;
	}
	Vector<GeoPoint2> items;

	public Vector<GeoPoint2> getItems() {
		return items;
	}
}

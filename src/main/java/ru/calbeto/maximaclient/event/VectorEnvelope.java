/*
 * Carries a vector of car markers under code 21 in items, leaving payload null.
 */
package ru.calbeto.maximaclient.event;

import java.util.Vector;

import ru.calbeto.maximaclient.app.CarMarker;

public class VectorEnvelope extends Envelope {
	public Vector<CarMarker> items;

	public VectorEnvelope(Vector<CarMarker> n) {
		super(21);

		items = n;
	}
}

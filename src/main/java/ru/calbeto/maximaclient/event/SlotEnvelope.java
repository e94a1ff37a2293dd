/*
 * Carries an int position, a GeoPoint2 target, a count and a boolean under code 34, each stored
 * exactly as passed.
 */
package ru.calbeto.maximaclient.event;

import ru.calbeto.maximaclient.app.model.GeoPoint2;

public class SlotEnvelope extends Envelope {

	public int position;
	public GeoPoint2 target;
	public int count;
	public boolean active;

	public SlotEnvelope(int i, GeoPoint2 p, int size, boolean inactive) {
		super(34);

		position = i;
		target = p;
		count = size;
		active = inactive;
	}
}

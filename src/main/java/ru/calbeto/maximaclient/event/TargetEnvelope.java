/*
 * Carries a GeoPoint2 under code 38, both as the payload and as target. The index field starts at
 * 0 for callers to set.
 */
package ru.calbeto.maximaclient.event;

import ru.calbeto.maximaclient.app.model.GeoPoint2;

public class TargetEnvelope extends Envelope {

	public TargetEnvelope(GeoPoint2 n) {
		super(38, n);

		target = n;
	}
	public int index;
	public GeoPoint2 target;
}

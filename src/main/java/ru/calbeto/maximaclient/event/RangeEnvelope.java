/*
 * Carries a string key with two long bounds, start and end, under code 22.
 */
package ru.calbeto.maximaclient.event;

public class RangeEnvelope extends Envelope {

	public String key;
	public long start;
	public long end;

	public RangeEnvelope(String v, long a, long b) {
		super(22);

		key = v;
		start = a;
		end = b;
	}
}

/*
 * Carries a mode with parallel arrays of names and int ids under code 49. The arrays are stored as
 * given, not copied.
 */
package ru.calbeto.maximaclient.event;

public class IndexedListEnvelope extends Envelope {
	public String[] names;
	public int mode;
	public int[] ids;

	public IndexedListEnvelope(int m, String[] s, int[] id) {
		super(49);

		mode = m;
		names = s;
		ids = id;
	}

}

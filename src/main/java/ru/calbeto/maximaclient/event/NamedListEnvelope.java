/*
 * Carries an array of names with a count and a label under code 48. The count is stored separately
 * from the array length.
 */
package ru.calbeto.maximaclient.event;

public class NamedListEnvelope extends Envelope {
    public String[] names;
    public String label;
    public int count;

    public NamedListEnvelope(int c, String[] s, String capt) {
        super(48);
        names = s;
        count = c;
        label = capt;
    }
}

/*
 * Holds a size and a long offset under code 0. The protected constructor limits creation to
 * subclasses and this package.
 */
package ru.calbeto.maximaclient.event;

public class TotalsEnvelope extends Envelope {
    public int getSize() {
        return size;
    }
    public long getOffset() {
        return offset;
    }

    int size;
    long offset;

    protected TotalsEnvelope() {
        super(0);
    }
}

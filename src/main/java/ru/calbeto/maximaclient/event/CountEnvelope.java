/*
 * Carries an int count under code 29, optionally with an extra payload object; the one-argument
 * form leaves payload null.
 */
package ru.calbeto.maximaclient.event;

public class CountEnvelope extends Envelope {

    public CountEnvelope(int value) {
        this(value, null);
    }
    public CountEnvelope(int value, Object param) {
        super(29, param);

        this.value = value;
    }

    public int getValue() {
        return value;
    }

    int value = 0;

}

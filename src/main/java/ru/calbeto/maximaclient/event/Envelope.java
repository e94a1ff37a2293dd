/*
 * Base message handed to dispatchers: an int code selects the kind of event, and an optional
 * payload object carries data. Subclasses fix the code and add typed fields.
 */
package ru.calbeto.maximaclient.event;

public class Envelope {

    public int code;
    public Object payload;

    public Envelope(int code) {
        this(code, null);
    }

    public Envelope(int code, Object obj) {
        this.code = code;
        this.payload = obj;
    }

    @Override
    public String toString() {
        // A null payload yields the literal text NULL instead of throwing.
        return payload == null ? "NULL" : payload.toString();
    }
}

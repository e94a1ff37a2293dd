/*
 * Describes a request under code 53 by name, int kind, string value and count. It optionally
 * carries a token and success and failure callbacks.
 */
package ru.calbeto.maximaclient.event;

public class RequestEnvelope extends Envelope {

    /**
     * A no-argument action, held as onDone or onFail.
     */
    public interface Callback {

        void run();
    }

    public String token;
    public Callback onDone;
    public Callback onFail;

    public String name;
    public int kind;
    public String value;
    public int count;

    public RequestEnvelope(String n, int k, String v, int increment, Callback cb, String tt, Callback fl) {
        super(53);

        name = n;
        kind = k;
        value = v;
        count = increment;
        onDone = cb;
        token = tt;
        onFail = fl;
    }

    public RequestEnvelope(String n, int k, String v, int increment) {
        // Short form: the token and both callbacks are null, so anyone running them must check for
        // null first.
        this(n, k, v, increment, null, null, null);
    }
}

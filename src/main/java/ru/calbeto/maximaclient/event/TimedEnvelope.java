/*
 * Carries a long id, a flag and text under code 17; payload stays null.
 */
package ru.calbeto.maximaclient.event;

public class TimedEnvelope extends Envelope {
    public boolean flag;
    public String text;
    public long id = 0;

    public TimedEnvelope(long n, boolean b, String s) {
        super(17);

        flag = b;
        text = s;
        id = n;
    }
}

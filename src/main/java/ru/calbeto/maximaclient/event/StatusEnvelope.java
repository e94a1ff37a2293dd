/*
 * Carries an int, a flag and text under code 28. The int goes to code2, so the inherited code
 * stays 28; only the flag and the text have getters.
 */
package ru.calbeto.maximaclient.event;

public class StatusEnvelope extends Envelope {

    public StatusEnvelope(int code, boolean flag, String subtitle) {
        super(28);
        code2 = code;
        this.flag = flag;
        text = subtitle;
    }

    int code2;
    boolean flag;
    String text;

    public boolean getFlag() { return flag; }
    public String getText() { return text; }
}

/*
 * Wraps a Screen as the payload of an envelope with code 35.
 */
package ru.calbeto.maximaclient.event;

import ru.calbeto.maximaclient.activeorder.Screen;

public class ExceptionEnvelope extends Envelope {

    public ExceptionEnvelope(Screen src) {
        super(35, src);
    }

}

/*
 * Wraps an array of acquiring-SDK cards as the payload of an envelope with code 66.
 */
package ru.calbeto.maximaclient.event;

import ru.tinkoff.acquiring.sdk.Card;

public class CardsEnvelope extends Envelope {
    public CardsEnvelope(Card[] cards) {
        super(66, cards);
    }

}

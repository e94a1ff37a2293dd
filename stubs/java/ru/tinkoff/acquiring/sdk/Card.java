// Stand-in for the Tinkoff acquiring SDK (payment service), which no registry reachable here serves: ru.tinkoff.acquiring.sdk.Card.
package ru.tinkoff.acquiring.sdk;

import java.io.Serializable;

/** A card linked to a customer: its id, masked number, rebill id (for charges without the form) and status. */
public class Card implements Serializable {
    private String cardId;
    private String pan;
    private String rebillId;
    private CardStatus status;

    public Card() {
    }

    Card(String cardId, String pan, String rebillId, CardStatus status) {
        this.cardId = cardId;
        this.pan = pan;
        this.rebillId = rebillId;
        this.status = status;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getRebillId() {
        return rebillId;
    }

    public CardStatus getStatus() {
        return status;
    }
}

/*
 * Describes a payment request under code 64: a double amount plus an order id, a description and a
 * card id, each readable through a getter.
 */
package ru.calbeto.maximaclient.event;

public class PriceEnvelope extends Envelope {

    double amount;
    String cardId;
    String orderId;
    String description;

    /**
     * The parameter order differs from the field order: orderId and description come before
     * cardId.
     */
    public PriceEnvelope(double amount, String orderId, String description, String cardId) {
        super(64);

        this.amount = amount;
        this.cardId = cardId;
        this.orderId = orderId;
        this.description = description;
    }

    public double getAmount() {
        return amount;
    }
    public String getOrderId() { return orderId; }
    public String getCardId() {
        return cardId;
    }
    public String getDescription() {
        return description;
    }

}

package ru.calbeto.maximaclient.event;

public class PriceEnvelope extends Envelope {

    double amount;
    String currency;
    String orderId;
    String description;

    /**
     * Code 64. Fields are package-private and set only here. Outside the package they are
     * read-only through the getters.
     */
    public PriceEnvelope(double amount, String currency, String orderId, String description) {
        super(64);

        this.amount = amount;
        this.currency = currency;
        this.orderId = orderId;
        this.description = description;
    }

    public double getAmount() {
        return amount;
    }
    public String getOrderId() { return orderId; }
    public String getCurrency() {
        return currency;
    }
    public String getDescription() {
        return description;
    }

}

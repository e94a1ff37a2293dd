// Stand-in for the Tinkoff acquiring SDK (payment service), which no registry reachable here serves: ru.tinkoff.acquiring.sdk.AcquiringSdk.
// It answers unpaid: no charge goes through. Only tests may set paidInTests (package-private) to let payments succeed.
package ru.tinkoff.acquiring.sdk;

/** The client of the acquiring API for one terminal. */
public class AcquiringSdk {

    /** Test-only switch: true lets charges and form payments succeed. No app code sets it. */
    static volatile boolean paidInTests = false;

    private final String terminalKey;
    private final String password;
    private final String publicKey;

    public AcquiringSdk(String terminalKey, String password, String publicKey) {
        this.terminalKey = terminalKey;
        this.password = password;
        this.publicKey = publicKey;
    }

    /** The cards linked to the customer; empty (never null) when there are none. */
    public Card[] getCardList(String customerKey) {
        return StandInBank.cards(customerKey);
    }

    /** Registers a payment and returns its id; nothing is charged yet. */
    public long init(Money amount, String orderId, String customerKey, String description, String payForm,
                     boolean recurrent) {
        return StandInBank.init(amount, orderId, customerKey);
    }

    /** Charges an initialised payment to the linked card with rebillId; throws AcquiringSdkException when declined. */
    public boolean charge(long paymentId, Long rebillId) {
        StandInBank.charge(paymentId, rebillId);
        return true;
    }

    /** Cancels a payment and returns its state afterwards. */
    public PaymentStatus cancel(long paymentId) {
        return StandInBank.cancel(paymentId);
    }

    /** Unlinks the card; false when the customer has no such card. */
    public boolean removeCard(String customerKey, String cardId) {
        return StandInBank.removeCard(customerKey, cardId);
    }
}

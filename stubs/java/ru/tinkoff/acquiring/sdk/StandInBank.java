// Stand-in for the Tinkoff acquiring SDK (payment service), which no registry reachable here serves:
// the in-memory acquirer behind the stand-in's AcquiringSdk and PayFormActivity (no network, no money moves).
package ru.tinkoff.acquiring.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Payments and linked cards of this process. It answers unpaid: every charge and every payment
 * through the form is declined, so no card gets linked either, unless a test has set
 * AcquiringSdk.paidInTests.
 */
final class StandInBank {

    private static final class Payment {
        final Money amount;
        final String orderId;
        final String customerKey;
        PaymentStatus status = PaymentStatus.NEW;

        Payment(Money amount, String orderId, String customerKey) {
            this.amount = amount;
            this.orderId = orderId;
            this.customerKey = customerKey;
        }
    }

    private static final Map<String, List<Card>> cardsByCustomer = new HashMap<String, List<Card>>();
    private static final Map<Long, Payment> payments = new HashMap<Long, Payment>();
    private static long lastPaymentId = 1000;
    private static long lastCardId = 100;

    private StandInBank() {
    }

    private static boolean paid() {
        return AcquiringSdk.paidInTests;
    }

    private static AcquiringSdkException declined(Payment payment) {
        if (payment != null)
            payment.status = PaymentStatus.REJECTED;
        return new AcquiringSdkException("Платёж отклонён: оплата картой недоступна");
    }

    static synchronized long init(Money amount, String orderId, String customerKey) {
        if (amount == null)
            throw new AcquiringSdkException("amount is required");
        long id = ++lastPaymentId;
        payments.put(id, new Payment(amount, orderId, customerKey));
        Journal.log("init " + id + " order " + orderId + " amount " + amount);
        return id;
    }

    static synchronized Card[] cards(String customerKey) {
        List<Card> cards = cardsByCustomer.get(customerKey);
        return cards == null ? new Card[0] : cards.toArray(new Card[cards.size()]);
    }

    static synchronized boolean removeCard(String customerKey, String cardId) {
        List<Card> cards = cardsByCustomer.get(customerKey);
        if (cards == null || cardId == null)
            return false;
        for (Card card : cards) {
            if (cardId.equals(card.getCardId())) {
                cards.remove(card);
                return true;
            }
        }
        return false;
    }

    static synchronized PaymentStatus cancel(long paymentId) {
        Payment payment = payments.get(paymentId);
        if (payment == null)
            throw new AcquiringSdkException("unknown payment " + paymentId);
        payment.status = PaymentStatus.CANCELLED;
        return payment.status;
    }

    /** Charges the payment to the customer's linked card with that rebill id. */
    static synchronized void charge(long paymentId, Long rebillId) {
        Payment payment = payments.get(paymentId);
        if (payment == null)
            throw new AcquiringSdkException("unknown payment " + paymentId);
        if (!paid())
            throw declined(payment);
        Card card = null;
        List<Card> cards = cardsByCustomer.get(payment.customerKey);
        if (cards != null && rebillId != null) {
            for (Card c : cards) {
                if (String.valueOf(rebillId).equals(c.getRebillId()))
                    card = c;
            }
        }
        if (card == null)
            throw new AcquiringSdkException("no linked card with rebill id " + rebillId);
        payment.status = PaymentStatus.CONFIRMED;
        Journal.log("charged " + paymentId);
    }

    /**
     * A payment entered in the form: declined unless a test allows payments. A paid recurrent
     * payment links the card to the customer.
     */
    static synchronized long payWithForm(Money amount, String orderId, String customerKey, String cardNumber,
                                         boolean recurrent) {
        long id = init(amount, orderId, customerKey);
        Payment payment = payments.get(id);
        if (!paid())
            throw declined(payment);
        payment.status = PaymentStatus.CONFIRMED;
        if (recurrent && customerKey != null && !customerKey.isEmpty()) {
            List<Card> cards = cardsByCustomer.get(customerKey);
            if (cards == null) {
                cards = new ArrayList<Card>();
                cardsByCustomer.put(customerKey, cards);
            }
            long cardId = ++lastCardId;
            cards.add(new Card(String.valueOf(cardId), mask(cardNumber), String.valueOf(cardId * 7919), CardStatus.ACTIVE));
        }
        return id;
    }

    /** The first 6 and last 4 digits, the rest as '*'. */
    static String mask(String number) {
        if (number.length() <= 10)
            return number;
        StringBuilder masked = new StringBuilder(number.substring(0, 6));
        for (int i = 6; i < number.length() - 4; i++)
            masked.append('*');
        return masked.append(number.substring(number.length() - 4)).toString();
    }
}

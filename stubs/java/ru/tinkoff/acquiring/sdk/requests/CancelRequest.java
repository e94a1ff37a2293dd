// Stand-in for the Tinkoff acquiring SDK (payment service), which no registry reachable here serves: ru.tinkoff.acquiring.sdk.requests.CancelRequest.
package ru.tinkoff.acquiring.sdk.requests;

/** A request to cancel the payment with the given id. */
public class CancelRequest {
    private long paymentId;

    public void setPaymentId(long paymentId) {
        this.paymentId = paymentId;
    }

    public long getPaymentId() {
        return paymentId;
    }
}

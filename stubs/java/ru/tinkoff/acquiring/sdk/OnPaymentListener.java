// Stand-in for the Tinkoff acquiring SDK (payment service), which no registry reachable here serves: ru.tinkoff.acquiring.sdk.OnPaymentListener.
package ru.tinkoff.acquiring.sdk;

/** Receives the outcome of the payment form (see PayFormActivity.dispatchResult). */
public interface OnPaymentListener {
    void onSuccess(long paymentId);

    void onCancelled();

    void onError(Exception e);
}

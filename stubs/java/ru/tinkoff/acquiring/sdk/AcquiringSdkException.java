// Stand-in for the Tinkoff acquiring SDK (payment service), which no registry reachable here serves: ru.tinkoff.acquiring.sdk.AcquiringSdkException.
package ru.tinkoff.acquiring.sdk;

/** Thrown by the SDK calls when a request fails; a refusal of the bank comes as an AcquiringApiException cause. */
public class AcquiringSdkException extends RuntimeException {
    public AcquiringSdkException(String message) {
        super(message);
    }

    public AcquiringSdkException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public AcquiringSdkException(String message, Throwable cause) {
        super(message, cause);
    }
}

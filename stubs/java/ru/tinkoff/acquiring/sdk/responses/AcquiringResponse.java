// Stand-in for the Tinkoff acquiring SDK (payment service), which no registry reachable here serves: an acquiring API response.
package ru.tinkoff.acquiring.sdk.responses;

import java.io.Serializable;

/** The error part of an API answer: a code and a message. */
public class AcquiringResponse implements Serializable {
    private final String errorCode;
    private final String message;

    public AcquiringResponse(String errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}

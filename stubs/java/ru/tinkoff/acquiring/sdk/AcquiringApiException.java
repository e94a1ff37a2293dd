// Stand-in for the Tinkoff acquiring SDK (payment service), which no registry reachable here serves: ru.tinkoff.acquiring.sdk.AcquiringApiException.
package ru.tinkoff.acquiring.sdk;

import ru.tinkoff.acquiring.sdk.responses.AcquiringResponse;

/** A refusal answered by the acquiring API; the response holds its error code. */
public class AcquiringApiException extends Exception {
    private final AcquiringResponse response;

    public AcquiringApiException(AcquiringResponse response) {
        super(response == null ? null : response.getMessage());
        this.response = response;
    }

    public AcquiringResponse getResponse() {
        return response;
    }
}

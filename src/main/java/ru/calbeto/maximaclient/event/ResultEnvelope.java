/*
 * Reports a result status under code 65, optionally with a payload.
 */
package ru.calbeto.maximaclient.event;

public class ResultEnvelope extends Envelope {

    public enum ResultStatus {
        Unknown,
        Success,
        Failed,
        Cancelled,
        Success_IsPaymentYet,
    }

    ResultStatus inner;
    public ResultEnvelope(ResultStatus p) {
        super(65);
        inner  = p;
    }
    public ResultEnvelope(ResultStatus s, Object param) {
        // this(s) sets payload to null through the base constructor, so the parameter is assigned
        // here afterwards.
        this(s);
        payload = param;
    }

    public ResultStatus getInner() {
        return inner;
    }
}

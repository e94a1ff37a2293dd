package ru.calbeto.maximaclient.payments.tinkoff;

import ru.tinkoff.acquiring.sdk.AcquiringSdk;
import ru.tinkoff.acquiring.sdk.PaymentStatus;

/**
 * Thin client for the acquiring Cancel call of the configured terminal. The terminal key and
 * password come in the same order as every AcquiringSdk built from TinkoffSettings (token,
 * terminalKey); errors of the call are thrown as AcquiringSdkException.
 */
public class TinkoffPaymentClient {

	/** The answer of a Cancel call: the state the payment is in afterwards. */
	public static class CancelResult {
		private final PaymentStatus status;

		CancelResult(PaymentStatus status) {
			this.status = status;
		}

		public PaymentStatus getStatus() {
			return status;
		}
	}

	public CancelResult cancelPayment(String terminalKey, long paymentId, String password) {
		AcquiringSdk sdk = new AcquiringSdk(terminalKey, password, TinkoffSettings.password);
		return new CancelResult(sdk.cancel(paymentId));
	}
}

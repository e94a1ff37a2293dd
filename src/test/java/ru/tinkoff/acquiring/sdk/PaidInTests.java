package ru.tinkoff.acquiring.sdk;

/** Test code's hand on the acquiring stand-in, which answers unpaid unless a test lets payments through. */
public final class PaidInTests {

	private PaidInTests() {
	}

	public static void set(boolean paid) {
		AcquiringSdk.paidInTests = paid;
	}

	/** A card the customer linked through the payment form in an earlier session of the app; returns it. */
	public static Card linkedEarlier(String customerKey, String cardNumber) {
		boolean was = AcquiringSdk.paidInTests;
		AcquiringSdk.paidInTests = true;
		try {
			StandInBank.payWithForm(Money.ofRubles(1L), "linkCard", customerKey, cardNumber, true);
		} finally {
			AcquiringSdk.paidInTests = was;
		}
		Card[] cards = StandInBank.cards(customerKey);
		return cards[cards.length - 1];
	}
}

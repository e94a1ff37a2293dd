// Stand-in for the Tinkoff acquiring SDK (payment service), which no registry reachable here serves: ru.tinkoff.acquiring.sdk.PaymentStatus.
package ru.tinkoff.acquiring.sdk;

/** The state of a payment: NEW after init, CONFIRMED once charged, REJECTED when declined, CANCELLED when cancelled. */
public enum PaymentStatus {
    NEW, CONFIRMED, REJECTED, CANCELLED
}

// Stand-in for the Tinkoff acquiring SDK (payment service), which no registry reachable here serves: ru.tinkoff.acquiring.sdk.CardStatus.
package ru.tinkoff.acquiring.sdk;

/** The state of a card linked to a customer. */
public enum CardStatus {
    ACTIVE, INACTIVE, DELETED
}

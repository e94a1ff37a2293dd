/*
 * Callbacks for choosing or removing a Card, or cancelling without either.
 */
package ru.calbeto.maximaclient.fragments;

import ru.tinkoff.acquiring.sdk.Card;

interface CardListener {

    void onCardSelected(Card card);

    void onCardRemoved(Card card);

    void onCancel();
}

/*
 * Contract for items exposing a display name and a description.
 */
package ru.calbeto.maximaclient.order.contract;

public interface NamedItem {
    String getName();

    String getDescription();
}

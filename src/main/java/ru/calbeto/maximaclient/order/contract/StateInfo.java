/*
 * Contract for items reporting enabled, active and visible flags plus an integer state.
 */
package ru.calbeto.maximaclient.order.contract;

public interface StateInfo {
    boolean isEnabled();

    boolean isActive();

    boolean isVisible();

    int getState();
}

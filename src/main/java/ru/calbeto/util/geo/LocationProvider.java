/*
 * Lifecycle of a location source that LocationTracker drives: start, stop and request a fresh fix.
 */
package ru.calbeto.util.geo;

public interface LocationProvider {
    void start();

    void stop();

    void requestUpdate();
}

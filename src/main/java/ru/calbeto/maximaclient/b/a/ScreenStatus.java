package ru.calbeto.maximaclient.b.a;

/**
 * A fragment that decides the main activity's map pin, back button, menu and map offset while it
 * is shown.
 */
public interface ScreenStatus {
    /** True when the pin in the middle of the map is shown. */
    boolean isPinVisible();

    /** True when the toolbar menu is shown. */
    boolean isEnabled();

    /** True when the back button is hidden. */
    boolean isBlocked();

    /** Vertical scroll of the map in pixels. */
    int getMode();
}

/*
 * Theme levels a screen reports; ScreenController drops Light screens that lie below the top.
 */
package ru.calbeto.maximaclient.order.state;

public enum ScreenLevel {
    Unknown,
    Light,
    Main
}

/*
 * Holds the navigation codes that ScreenController handles itself instead of passing them to the
 * current screen.
 */
package ru.calbeto.maximaclient.order.state;

import java.util.Arrays;
import java.util.List;

public class ScreenCodes {
    public static final List<Integer> codes = Arrays.asList(2, 3, 5, 7, 8, 9, 10, 11);
}

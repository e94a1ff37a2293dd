// Stand-in for daimajia AndroidSwipeLayout 1.1.x: com.daimajia.swipe.util.Attributes.
// The library is served by no registry reachable here; only what the app uses is written.
package com.daimajia.swipe.util;

public class Attributes {
    /** Single: at most one row of an adapter is open at a time; Multiple: any number. */
    public enum Mode {
        Single, Multiple
    }
}

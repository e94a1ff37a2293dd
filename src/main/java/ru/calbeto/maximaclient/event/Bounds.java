/*
 * Carries a rectangle's four int edges in an envelope with code 41. The edges are set once in the
 * constructor and only read afterwards.
 */
package ru.calbeto.maximaclient.event;

public class Bounds extends Envelope {
    public Bounds(int left, int top, int right, int bottom) {
        // Passing only the code leaves payload null, so toString prints NULL rather than the
        // edges.
        super(41);
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getBottom() {
        return bottom;
    }
    public int getRight() {
        return right;
    }

    public int getTop() {
        return top;
    }

    public int getLeft() {
        return left;
    }

    private int left;
    private int top;
    private int right;
    private int bottom;
}

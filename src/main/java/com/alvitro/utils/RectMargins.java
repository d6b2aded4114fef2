package com.alvitro.utils;

/**
 * Space between a container's edges and its contents, in pixels; any side may be negative.
 */
public class RectMargins {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public RectMargins() {
        this(0, 0, 0, 0);
    }

    public RectMargins(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public String toString() {
        return "(" + left + ", " + top + ", " + right + ", " + bottom + ")";
    }
}

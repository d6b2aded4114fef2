package com.alvitro.gl;

/**
 * An RGB colour for editor elements, each channel 0 to 255.
 */
public class EditorColor {
    public final int r;
    public final int g;
    public final int b;

    public EditorColor(int r, int g, int b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }

    @Override
    public String toString() {
        return "(" + r + ", " + g + ", " + b + ")";
    }
}

package com.alvitro.imageprocessing;

import android.graphics.Color;

/**
 * How steady the detected document outline is; the overlay is drawn in the status colour.
 */
public enum ScanStability {
    UNSTABLE(Color.argb(128, 255, 255, 255)),
    STABLE(Color.argb(128, 255, 198, 41)),
    DONE(Color.argb(160, 52, 199, 89)),
    ;

    private final int color;

    ScanStability(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}

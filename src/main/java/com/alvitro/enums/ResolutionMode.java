package com.alvitro.enums;

import com.alvitro.utils.RectSize;

/**
 * Photo resolution: the longest edge a still keeps. ULTRA keeps the sensor's full size.
 */
public enum ResolutionMode {
    NORMAL(1, "normal", 1024),
    HIGH(2, "high", 2048),
    SUPER(3, "super", 3072),
    ULTRA(4, "ultra", 0),
    ;

    public int toInt() {
        return intVal;
    }

    @Override
    public String toString() {
        return stringVal;
    }

    /**
     * The factor that brings the longest edge of the given size down to this mode's edge, or null
     * when no scaling is needed (ULTRA, or the size already fits): 4000x3000 in HIGH gives 0.512.
     */
    public Float getImageScale(RectSize size) {
        if (maxEdge <= 0 || size.dimMax() <= maxEdge) {
            return null;
        }
        return (float) maxEdge / (float) size.dimMax();
    }

    public static ResolutionMode fromInt(int val) {
        for (ResolutionMode enu : values()) {
            if (enu.toInt() == val) return enu;
        }
        // Unknown ints and strings fall back to HIGH, the camera's default, rather than null.
        return HIGH;
    }

    public static ResolutionMode fromString(String val) {
        for (ResolutionMode enu : values()) {
            if (enu.toString().equals(val)) return enu;
        }
        return HIGH;
    }

    private final int intVal;
    private final String stringVal;
    private final int maxEdge;

    ResolutionMode(int intVal, String stringVal, int maxEdge) {
        this.intVal = intVal;
        this.stringVal = stringVal;
        this.maxEdge = maxEdge;
    }
}

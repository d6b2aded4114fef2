package com.alvitro.utils;

import android.graphics.Matrix;
import android.view.Surface;

/**
 * A quarter-turn rotation.
 */
public enum CCOrientationEnum {
    ROTATION_0(0, Surface.ROTATION_0),
    ROTATION_90(90, Surface.ROTATION_90),
    ROTATION_180(180, Surface.ROTATION_180),
    ROTATION_270(270, Surface.ROTATION_270),
    ;

    private final int degrees;
    private final int surfaceEnum;

    CCOrientationEnum(int degrees, int surfaceEnum) {
        this.degrees = degrees;
        this.surfaceEnum = surfaceEnum;
    }

    /**
     * Any whole multiple of 90 (450 and -90 included) maps to its quarter turn; anything else gives
     * null.
     */
    public static CCOrientationEnum fromDegrees(int degrees) {
        int normalized = ((degrees % 360) + 360) % 360;
        for (CCOrientationEnum value : values()) {
            if (value.degrees == normalized) return value;
        }
        return null;
    }

    /**
     * The quarter turn from a Surface.ROTATION_* constant; unknown constants give ROTATION_0.
     */
    public static CCOrientationEnum fromSurfaceEnum(int surfaceEnum) {
        for (CCOrientationEnum value : values()) {
            if (value.surfaceEnum == surfaceEnum) return value;
        }
        return ROTATION_0;
    }

    public int toDegrees() {
        return degrees;
    }

    public int toSurfaceEnum() {
        return surfaceEnum;
    }

    /**
     * The same turn the other way round: 90 becomes 270, 0 and 180 stay.
     */
    public CCOrientationEnum flipDirection() {
        return fromDegrees(360 - degrees);
    }

    /**
     * This turn followed by another.
     */
    public CCOrientationEnum plus(CCOrientationEnum other) {
        return fromDegrees(degrees + other.degrees);
    }

    /**
     * Turns points of the unit square about its centre by this many degrees counter-clockwise as
     * seen on screen (y down), so (1, 0) goes to (0, 0) for ROTATION_90.
     */
    public Matrix rotateNormalizedPoint() {
        Matrix matrix = new Matrix();
        matrix.setRotate(-degrees, 0.5f, 0.5f);
        return matrix;
    }
}

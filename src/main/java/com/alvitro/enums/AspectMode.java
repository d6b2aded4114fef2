package com.alvitro.enums;

import com.alvitro.utils.RectSize;

/*
 * Enum used to represent an aspect ratio.
 */

public enum AspectMode {
    ASPECT4X3(1, "aspect4x3", 4, 3),
    ASPECT16X9(2, "aspect16x9", 16, 9),
    ASPECT1X1(3, "aspect1x1", 1, 1),
    ;

    private final int intVal;
    private final String stringVal;
    private final int width;
    private final int height;

    // Checks if the given size matches this aspect ratio
    public boolean checkSize(RectSize size) {
        // Cross-multiplies instead of dividing, so there is no rounding: 1920x1080 matches
        // ASPECT16X9 because 1920*9 == 1080*16.
        return size.width * this.height == size.height * this.width;
    }

    // Checks if the given size matches this aspect ratio whether or not the orientation is landscape or portrait
    public boolean checkSizeOrientationAgnostic(RectSize size) {
        // The second test accepts the swapped ratio, so portrait 1080x1920 also matches ASPECT16X9
        // (1080*16 == 1920*9).
        return size.width * this.height == size.height * this.width || size.width * this.width == size.height * this.height;
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    public int toInt() {
        return this.intVal;
    }

    @Override
    public String toString() {
        return this.stringVal;
    }

    public static AspectMode fromInt(int val) {
        for (AspectMode enu : values()) {
            if (enu.toInt() == val) {
                return enu;
            }
        }
        // Unknown ints and strings both fall back to ASPECT4X3 rather than null.
        return ASPECT4X3;
    }

    public static AspectMode fromString(String val) {
        for (AspectMode enu : values()) {
            if (enu.toString().equals(val)) {
                return enu;
            }
        }
        return ASPECT4X3;
    }

    AspectMode(int intVal, String stringVal, int width, int height) {
        this.intVal = intVal;
        this.stringVal = stringVal;
        this.width = width;
        this.height = height;
    }
}

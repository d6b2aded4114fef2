/*
 * Lists video resolution tiers, each with integer and string codes and a square maximum size.
 * Unknown codes map to HD.
 */
package com.alvitro.enums;

import com.alvitro.utils.RectSize;

public enum VideoResolutionMode {
    HD(1, "hd", 1920),
    ULTRA(2, "ultra", 3840),
    ;

    public int toInt() {
        return intVal;
    }

    @Override
    public String toString() {
        return stringVal;
    }

    /**
     * Returns the one RectSize built in the constructor, so every call gets the same instance.
     */
    public RectSize toRectSize() {
        return videoMaxDim;
    }

    public static VideoResolutionMode fromInt(int val) {
        for (VideoResolutionMode enu : values()) {
            if (enu.toInt() == val) return enu;
        }
        return HD;
    }

    public static VideoResolutionMode fromString(String val) {
        for (VideoResolutionMode enu : values()) {
            if (enu.toString().equals(val)) return enu;
        }
        return HD;
    }

    private final int intVal;
    private final String stringVal;
    private final RectSize videoMaxDim;

    VideoResolutionMode(int intVal, String stringVal, int numberOfPixels) {
        this.intVal = intVal;
        this.stringVal = stringVal;
        // Both sides take the same value, so HD gives 1920 by 1920 and ULTRA gives 3840 by 3840.
        this.videoMaxDim = new RectSize(numberOfPixels, numberOfPixels);
    }
}

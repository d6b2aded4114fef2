/*
 * Names which way a camera faces and gives each direction integer and string codes for storage. It
 * also maps the Android Camera facing constant to a direction, and every lookup falls back to
 * BACK.
 */
package com.alvitro.enums;

import android.hardware.Camera;

public enum FacingMode {
    BACK(1, "back"),
    FRONT(2, "front"),
    ;

    public int toInt() {
        return intVal;
    }

    @Override
    public String toString() {
        return stringVal;
    }

    public static FacingMode fromInt(int val) {
        for (FacingMode enu : FacingMode.values()) {
            if (enu.toInt() == val) return enu;
        }
        return BACK;
    }

    /**
     * Null or unmatched strings return BACK.
     */
    public static FacingMode fromString(String val) {
        for (FacingMode enu : FacingMode.values()) {
            if (enu.toString().equals(val)) return enu;
        }
        return BACK;
    }

    /**
     * Translates a Camera.CameraInfo.facing value: CAMERA_FACING_FRONT gives FRONT, while
     * CAMERA_FACING_BACK and any other value give BACK.
     */
    public static FacingMode fromCameraInfo(int val) {
        if (val == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return FRONT;
        } else if (val == Camera.CameraInfo.CAMERA_FACING_BACK) {
            return BACK;
        }
        return BACK;
    }

    private final int intVal;
    private final String stringVal;

    FacingMode(int intVal, String stringVal) {
        this.intVal = intVal;
        this.stringVal = stringVal;
    }
}

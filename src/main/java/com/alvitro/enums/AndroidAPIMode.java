/*
 * Maps the camera API choice to fixed integer and string codes and back. Any code that matches no
 * constant falls back to CAMERA1.
 */
package com.alvitro.enums;

public enum AndroidAPIMode {
    CAMERA1(1, "camera1"),
    CAMERA2(2, "camera2"),
    ;

    public int toInt() {
        return _intVal;
    }

    @Override
    public String toString() {
        return _stringVal;
    }

    /**
     * Scans values() in order, so an unmatched number such as 0 or 3 yields CAMERA1, never null.
     */
    public static AndroidAPIMode fromInt(int val) {
        for (AndroidAPIMode enu : AndroidAPIMode.values()) {
            if (enu.toInt() == val) return enu;
        }
        return CAMERA1;
    }

    /**
     * A null argument also yields CAMERA1, because equals(null) is false for each constant.
     */
    public static AndroidAPIMode fromString(String val) {
        for (AndroidAPIMode enu : AndroidAPIMode.values()) {
            if (enu.toString().equals(val)) return enu;
        }
        return CAMERA1;
    }

    private final int _intVal;
    private final String _stringVal;

    AndroidAPIMode(int intVal, String stringVal) {
        _intVal = intVal;
        _stringVal = stringVal;
    }
}

/*
 * Gives each camera implementation kind a fixed integer code and a lowercase string code. Lookups
 * turn either code back into a constant and return PHOTO for any code that matches none.
 */
package com.alvitro.enums;

public enum CameraImplementation {
    PHOTO(1, "photo"),
    SCANNER(2, "scanner"),
    VIDEO(3, "video"),
    ;



    public int toInt() {
        return intVal;
    }

    @Override
    public String toString() {
        return stringVal;
    }

    public static CameraImplementation fromInt(int val) {
        for (CameraImplementation enu : values()) {
            if (enu.toInt() == val) return enu;
        }
        return PHOTO;
    }

    /**
     * A null argument matches no constant, because equals(null) is false, so it returns PHOTO.
     */
    public static CameraImplementation fromString(String val) {
        for (CameraImplementation enu : values()) {
            if (enu.toString().equals(val)) return enu;
        }
        return PHOTO;
    }

    private final int intVal;
    private final String stringVal;

    CameraImplementation(int intVal, String stringVal) {
        this.intVal = intVal;
        this.stringVal = stringVal;
    }
}

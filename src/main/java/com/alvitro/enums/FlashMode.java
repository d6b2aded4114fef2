package com.alvitro.enums;

public enum FlashMode {
    OFF(1, "off"),
    ON(2, "on"),
    AUTO(3, "auto"),
    TORCH(4, "torch"),
    ;

    public int toInt() {
        return intVal;
    }

    @Override
    public String toString() {
        return stringVal;
    }

    public static FlashMode fromInt(int val) {
        for (FlashMode enu : values()) {
            if (enu.toInt() == val) return enu;
        }
        // Unknown ints and strings fall back to OFF rather than null.
        return OFF;
    }

    public static FlashMode fromString(String val) {
        for (FlashMode enu : values()) {
            if (enu.toString().equals(val)) return enu;
        }
        return OFF;
    }

    private final int intVal;
    private final String stringVal;

    FlashMode(int intVal, String stringVal) {
        this.intVal = intVal;
        this.stringVal = stringVal;
    }
}

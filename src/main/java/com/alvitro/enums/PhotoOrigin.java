package com.alvitro.enums;

/**
 * Where a reported photo came from; JS receives the string.
 */
public enum PhotoOrigin {
    STANDARD_CAMERA("standard_camera"),
    STANDARD_CAMERA_FASTCAM("standard_camera_fastcam"),
    STANDARD_CAMERA_DOCSCAN("standard_camera_docscan"),
    ;

    private final String stringVal;

    PhotoOrigin(String stringVal) {
        this.stringVal = stringVal;
    }

    @Override
    public String toString() {
        return stringVal;
    }
}

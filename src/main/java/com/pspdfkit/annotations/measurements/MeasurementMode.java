package com.pspdfkit.annotations.measurements;

/** What a measurement measures. */
public enum MeasurementMode {
    DISTANCE, PERIMETER, AREA
}

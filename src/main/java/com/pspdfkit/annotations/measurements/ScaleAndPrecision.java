/*
 * Subclasses supply the scale and precision, and equality and hashing read them only through the
 * two getters, so instances of different subclasses can compare equal.
 */
package com.pspdfkit.annotations.measurements;

import java.util.Objects;

/** A measurement's scale and precision; equal when both are. */
public abstract class ScaleAndPrecision {
    public abstract Scale getScale();

    public abstract MeasurementPrecision getPrecision();

    public boolean equals(Object obj) {
        if (!(obj instanceof ScaleAndPrecision)) return false;
        ScaleAndPrecision other = (ScaleAndPrecision) obj;
        return Objects.equals(getScale(), other.getScale()) && getPrecision() == other.getPrecision();
    }

    public int hashCode() {
        // Hashes the same two values that equals compares, so equal instances hash alike, null
        // scale included.
        return Objects.hash(getScale(), getPrecision());
    }
}

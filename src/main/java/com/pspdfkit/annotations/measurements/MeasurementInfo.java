/*
 * Holds a measurement result made of scale, precision and mode, each required to be non-null at
 * construction, plus a float value and an optional label. Equality first defers to the superclass,
 * then compares value, mode and label itself; hashing mixes all five fields.
 */
package com.pspdfkit.annotations.measurements;

import java.util.Objects;

import util.Preconditions;

public class MeasurementInfo extends ScaleAndPrecision
{
    public final Scale scale;
    public final MeasurementPrecision precision;
    public final MeasurementMode measurementMode;
    public final float value;
    public final String label;

    public MeasurementInfo(Scale scale, MeasurementPrecision precision, MeasurementMode mode, float value, String label) {
        Preconditions.checkNotNull(scale, "scale");
        Preconditions.checkNotNull(precision, "precision");
        Preconditions.checkNotNull(mode, "mode");
        this.scale = scale;
        this.precision = precision;
        this.measurementMode = mode;
        this.value = value;
        this.label = label;
    }

    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        } else if (!(obj instanceof MeasurementInfo)) {
            return false;
        } else if (this == obj) {
            return true;
        } else {
            MeasurementInfo other = (MeasurementInfo)obj;
            // Float.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, unlike the ==
            // operator.
            if (Float.compare(other.value, this.value) != 0) {
                return false;
            } else if (this.measurementMode != other.measurementMode) {
                return false;
            } else {
                return Objects.equals(this.label, other.label);
            }
        }
    }

    public int hashCode() {
        int result = 17;
        result = 31 * result + this.scale.hashCode();
        result = 31 * result + this.precision.hashCode();
        result = 31 * result + this.measurementMode.hashCode();
        // A null label adds 0, matching Objects.equals treating two null labels as equal.
        result = 31 * result + (this.label != null ? this.label.hashCode() : 0);
        // Both 0.0 and -0.0 add 0 here, so they share a hash even though equals tells them apart.
        result = 31 * result + (this.value != 0.0F ? Float.floatToIntBits(this.value) : 0);
        return result;
    }

    public MeasurementPrecision getPrecision() {
        return this.precision;
    }

    public Scale getScale() {
        return this.scale;
    }
}
